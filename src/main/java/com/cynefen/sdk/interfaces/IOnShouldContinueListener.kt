package com.cynefen.sdk.interfaces

/**
 * A callback to asynchronously deliver the result of continuation that determine to fire the unlock
 * operation or to abort the operation.
 */
interface IOnShouldContinueListener {
    /**
     * Get called as soon as opening the access point operation requires to continue.
     *
     * @param shouldContinue - the boolean that determines to open an access point or not.
     */
    fun onShouldContinue(shouldContinue: Boolean)
}
