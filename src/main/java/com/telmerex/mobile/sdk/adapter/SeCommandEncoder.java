/*
 * Runs a batch of secure-element commands through the controller's plugin channel and returns
 * their replies. Each input object supplies a seData string and an operationId. The seData is sent
 * with sendPluginCommand, and the reply is paired with the same operationId in a new object,
 * keeping input order. The first malformed entry or controller failure aborts the whole batch, and
 * no partial result is returned.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.service.SeOperationRunner;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.OperationResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts the controller to the {@link SeOperationRunner} callback interface.
 */
public class SeCommandEncoder implements SeOperationRunner {
    private SdkController controller;
    public SeCommandEncoder(SdkController controller) {
        this.controller = controller;
    }
    @Override
    public JSONArray runSeOperations(JSONArray seEncodeInfoArray)
            throws ResponseParseException {
        JSONArray result = new JSONArray();
        // An empty input array yields an empty result. For [{seData:"A", operationId:7}] the
        // output is [{seData:<reply to A>, operationId:7}].
        for (int idx = 0; idx < seEncodeInfoArray.length(); idx++) {
            try {
                JSONObject seEncodeInfo = seEncodeInfoArray.getJSONObject(idx);
                String seData = seEncodeInfo.getString("seData");
                long opId = seEncodeInfo.getLong("operationId");

                seData = this.controller.sendPluginCommand(seData);

                JSONObject seDecodeInfo = new JSONObject();
                seDecodeInfo.put("seData", seData);
                seDecodeInfo.put("operationId", opId);
                result.put(seDecodeInfo);
            } catch (JSONException e) {
                // A missing or mistyped field in any entry is reported as GENERAL_ERROR with
                // detail code 1, with the JSONException attached as the cause.
                ErrorDetail detail = new ErrorDetail(1,
                        "Error while encode se commands");
                OperationResult error =
                        new OperationResult(OperationResult.ErrorKind.GENERAL_ERROR,
                                detail);
                throw new ResponseParseException(error, e);
            } catch (DetailedSdkException e) {
                throw new ResponseParseException(e.getError(), e);
            }
        }
        return result;
    }
}
