package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.common.ResponseParseException;

import org.json.JSONArray;

/**
 * Runs the SE operations a sync reply carries and gives their results for the next request.
 */
public interface SeOperationRunner {

    JSONArray runSeOperations(JSONArray seOperations) throws ResponseParseException;
}
