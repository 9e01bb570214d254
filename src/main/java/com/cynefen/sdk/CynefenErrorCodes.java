package com.cynefen.sdk;

/**
 * All codes are negative and run from -1001 to -1009. Callers compare the int given to onFailure
 * against these constants, so existing values must stay fixed and new codes need unused numbers.
 */
public class CynefenErrorCodes {
    /**
     * Example of use
     *
     *     new CynefenOnActionCallback<List<Pass>>() {
     *         @Override
     *         public void onSuccess(List<Pass> passes) {
     *             progressDialog.dismiss();
     *             isLoading = false;
     *             PassActivity.this.passes = passes;
     *             filteredPasses = passes;
     *             passesRecyclerView.setAdapter(new PassAdapter(filteredPasses, onPassSelected));
     *             Toast.makeText(PassActivity.this, "Found " + passes.size() + " passes", Toast.LENGTH_LONG).show();
     *         }
     *
     *         @Override
     *         public void onFailure(int it, String description) {
     *             progressDialog.dismiss();
     *             isLoading = false;
     *             if (it == CynefenErrorCodes.SDK_NOT_CONFIGURED_FOR_LOCAL_STORAGE) {
     *                 showDialogAndRetryLogin();
     *             }
     *         }
     *     }
     */

    public static final int SDK_NOT_INITIALIZED = -1001;
    public static final int SDK_NOT_CONFIGURED_FOR_LOCAL_STORAGE = -1002;
    public static final int SDK_NO_PASSES_FOUND_IN_LOCAL_STORAGE = -1003;
    public static final int SDK_ACCESS_POINT_NOT_FOUND_IN_LOCAL_STORAGE = -1004;
    public static final int SDK_PASS_NOT_FOUND_IN_LOCAL_STORAGE = -1005;
    public static final int SDK_BLE_ACCESS_POINT_NOT_FOUND_IN_GIVEN_PASS = -1006;
    public static final int SDK_BLE_ACCESS_POINT_INVALID_DOOR_TYPE = -1007;
    public static final int SDK_REQUIRES_INTERNET_CONNECTION = -1008;
    public static final int SDK_NOT_ALLOWED_TO_CONTINUE = -1009;
}
