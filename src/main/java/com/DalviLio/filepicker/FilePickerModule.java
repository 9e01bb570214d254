/*
 * Lets JavaScript open the system chooser for files of any type and get back a promise of an array
 * of maps, each holding a file's uri, name, size and MIME type. pickFiles stores the caller's
 * promise in a field and starts the chooser under a fixed request code. onActivityResult matches
 * that code, builds the array through getFileData, then settles the stored promise and clears it.
 * That field is the only state shared between the two calls.
 */
package com.DalviLio.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = FilePickerModule.NAME)
public class FilePickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    public static final String NAME = "FilePickerModule";
    /**
     * Results arriving with any other request code are ignored by onActivityResult.
     */
    private static final int PICK_FILES_REQUEST = 1;

    /**
     * Promise waiting for the chooser result, or null when none is pending.
     */
    private Promise pickerPromise;

    public FilePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onActivityResult is never delivered, and the stored promise
        // would never settle.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void pickFiles(Promise promise) {
        // When no activity is in the foreground, the call is rejected at once and any pending
        // promise is left untouched.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("Activity doesn't exist");
            return;
        }

        // Only one pending promise is kept: calling pickFiles again before a result arrives
        // rejects the earlier one as cancelled, and the result settles the new one.
        if (pickerPromise != null) {
            pickerPromise.reject("File selection cancelled");
        }
        pickerPromise = promise;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*"); // Allows any file type
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent = Intent.createChooser(intent, "Select Files");
            activity.startActivityForResult(intent, PICK_FILES_REQUEST);
        } catch (Exception e) {
            // Clearing the field stops a later result with this request code from settling a
            // promise that was already rejected.
            pickerPromise.reject("Failed to open file picker", e);
            pickerPromise = null;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILES_REQUEST) {
            if (pickerPromise != null) {
                // A result code other than OK, or OK without data, is reported to the caller as a
                // cancellation.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    WritableArray files = new WritableNativeArray();
                    if (data.getClipData() != null) {
                        // Multiple files selected
                        int count = Math.min(data.getClipData().getItemCount(), 3); // Limit to 3 files
                        for (int i = 0; i < count; i++) {
                            Uri fileUri = data.getClipData().getItemAt(i).getUri();
                            files.pushMap(getFileData(fileUri));
                        }
                    } else if (data.getData() != null) {
                        // Single file selected
                        Uri fileUri = data.getData();
                        files.pushMap(getFileData(fileUri));
                    }
                    // If the data carries neither clip data nor a single URI, the promise resolves
                    // with an empty array.
                    pickerPromise.resolve(files);
                } else {
                    pickerPromise.reject("File selection cancelled");
                }
                // After this, a repeated or late result with the same request code is ignored.
                pickerPromise = null;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Do nothing
    }

    /**
     * The uri key is always set; name and size are added only when the query returns a row.
     */
    private WritableMap getFileData(Uri uri) {
        WritableMap fileData = new WritableNativeMap();
        fileData.putString("uri", uri.toString());

        Context context = getReactApplicationContext();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

            String name = cursor.getString(displayNameIndex);
            long size = cursor.getLong(sizeIndex);

            fileData.putString("name", name);
            fileData.putDouble("size", size); // React Native uses double for large numbers
        }
        // The cursor is closed even when it had no rows.
        if (cursor != null) {
            cursor.close();
        }

        String type = context.getContentResolver().getType(uri);
        fileData.putString("type", type);

        return fileData;
    }
}
