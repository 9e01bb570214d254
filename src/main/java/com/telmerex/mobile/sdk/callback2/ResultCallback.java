/*
 * Single-method callback that is handed a Result wrapping a JSONObject.
 */
package com.telmerex.mobile.sdk.callback2;

import com.telmerex.mobile.sdk.http.Result;

import org.json.JSONObject;

public interface ResultCallback {
    void onResult(Result<JSONObject> result);
}
