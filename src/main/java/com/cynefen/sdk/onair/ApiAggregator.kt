package com.cynefen.sdk.onair

import com.cynefen.sdk.model.CynefenError

/**
 * Gathers the pages of one paged retrieval. initialize starts a run; setTarget gives the number of
 * pages that follow the first; every page hands its items to doneApiCall, and once the first page
 * and target more have arrived, successfulCb gets all items. The first error ends the run through
 * errorCb. Pages may arrive on any thread and in any order.
 */
class ApiAggregator {
    private var errorCb: ((CynefenError) -> Unit)? = null
    private var successfulCb: ((List<Any>) -> Unit)? = null
    private val items = ArrayList<Any>()
    private var target = 0
    private var done = 0
    private var finished = false

    @Synchronized
    fun initialize(errorCb: (CynefenError) -> Unit, successfulCb: (List<Any>) -> Unit) {
        this.errorCb = errorCb
        this.successfulCb = successfulCb
        items.clear()
        target = 0
        done = 0
        finished = false
    }

    @Synchronized
    fun setTarget(target: Int) {
        // Set this before the first page lands: with the default 0, that page alone finishes the
        // run.
        this.target = target
    }

    @Synchronized
    fun doneApiCall(result: List<Any>) {
        // Pages after success or error are dropped, so each callback fires at most once per run.
        if (finished) return
        items.addAll(result)
        // The first page counts too, so done must exceed target: with target 2, the third page
        // finishes the run.
        done++
        if (done > target) {
            finished = true
            // Callbacks run under the lock, and a copy keeps a later initialize from emptying the
            // list handed out.
            successfulCb?.invoke(ArrayList(items))
        }
    }

    @Synchronized
    fun setError(error: CynefenError) {
        if (finished) return
        finished = true
        errorCb?.invoke(error)
    }
}
