/*
 * Stand-in for the voice-calling React Native library's application proxy (not served; it sits on
 * React Native): only the members that the app calls.
 */
package com.twiliovoicereactnative;

import android.app.Application;

import com.facebook.react.defaults.DefaultReactNativeHost;

public class VoiceApplicationProxy {
    public VoiceApplicationProxy(VoiceReactNativeHost reactNativeHost) {
    }

    /** Called from the application's onCreate; the voice service has nothing to set up here. */
    public void onCreate() {
    }

    public void onTerminate() {
    }

    /** The React Native host that the voice library's modules are added to. */
    public abstract static class VoiceReactNativeHost extends DefaultReactNativeHost {
        protected VoiceReactNativeHost(Application application) {
            super(application);
        }
    }
}
