package com.cynefen.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store on Android SharedPreferences. Builder.build() selects the file that
 * the static getString and putString use afterwards: the app's default preferences, or the named
 * file when the default is not asked for.
 */
public class CynefenSharedPreferences {

    /**
     * This is null until a Builder has run build(), so getString and putString need that first.
     * Each later build() moves every caller to the newly chosen file.
     */
    private static SharedPreferences sharedPreferences;

    public static String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a getString
        // right afterwards sees the value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static class Builder {
        private Context context;
        /**
         * Private unless setMode is called.
         */
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefaultSharedPreference;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefaultSharedPreference) {
            this.useDefaultSharedPreference = useDefaultSharedPreference;
            return this;
        }

        public void build() {
            // The default preferences file is named after the package, as Android's own default.
            String name = useDefaultSharedPreference ? context.getPackageName() + "_preferences" : prefsName;
            sharedPreferences = context.getSharedPreferences(name, mode);
        }
    }
}
