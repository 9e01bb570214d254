/*
 * An AES cipher factory whose user-authentication-required hook answers false, inheriting
 * everything else.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto.impl;

import android.content.Context;

public class UnlockedAesCipherFactory extends AesCipherFactory {

    public UnlockedAesCipherFactory(Context context) {
        super(context);
    }

    @Override
    protected boolean isUserAuthRequired() {
        return false;
    }
}
