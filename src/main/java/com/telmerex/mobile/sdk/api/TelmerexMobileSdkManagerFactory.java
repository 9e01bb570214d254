/*
 * Public entry point of the SDK: getInstance passes the context to SdkManagerImpl.getInstance and
 * returns its manager, letting any SdkException through unchanged.
 */
package com.telmerex.mobile.sdk.api;

import android.content.Context;

import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;

/**
 * Hands out the SDK's manager, one for the application.
 */
public final class TelmerexMobileSdkManagerFactory {

    private TelmerexMobileSdkManagerFactory() {
    }

    public static TelmerexMobileSdkManager getInstance(Context context) throws SdkException {
        return SdkManagerImpl.getInstance(context);
    }
}
