/*
 * Defines the contract between the caller and a biometric prompt. The caller builds a PromptParams
 * through its Builder, which requires the host activity, and calls authenticate with a Callback.
 * The Callback may receive several results: zero or more INFO results, then one SUCCESS or ERROR.
 * If the prompt cannot be shown, onError is called instead. Result and PromptParams are immutable
 * holders passed one way, from the caller into the service and from the service back out.
 */
package com.cynefen.sdk.localauthentication.biometrics;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the biometric prompt and reports what the user did.
 */
public interface IBiometricsService {

    /**
     * An implementation may call the callback more than once for a single call.
     */
    void authenticate(PromptParams params, Callback callback);

    interface Callback {
        /**
         * In BiometricsService, SUCCESS comes with NONE, INFO with NOT_RECOGNIZED, and ERROR with
         * one of the remaining reasons.
         */
        void onResult(Result result);

        /** The prompt could not be shown. */
        void onError(Exception e);
    }

    /** SUCCESS and ERROR end the prompt; INFO (an attempt not recognised) leaves it open. */
    enum Type {
        SUCCESS,
        INFO,
        ERROR
    }

    /**
     * NONE is used only for a success; OTHER covers every error code without a specific mapping.
     */
    enum Reason {
        NONE,
        NOT_RECOGNIZED,
        USER_CANCELED,
        TIMEOUT,
        LOCKOUT,
        OTHER
    }

    /**
     * Both fields are final, and the class cannot be subclassed, so a Result never changes after
     * it is delivered.
     */
    final class Result {
        private final Type type;
        private final Reason reason;

        public Result(Type type, Reason reason) {
            this.type = type;
            this.reason = reason;
        }

        public Type type() {
            return type;
        }

        public Reason reason() {
            return reason;
        }
    }

    /**
     * The private constructor means instances come only from Builder. The package-private fields
     * are read directly by BiometricsService in the same package.
     */
    final class PromptParams {
        final FragmentActivity activity;
        final String title;
        final String subtitle;
        final String description;
        final String negativeButtonText;
        /**
         * When true, the prompt accepts a PIN, pattern or password and negativeButtonText is not
         * used.
         */
        final boolean deviceCredentialsAllowed;

        private PromptParams(Builder builder) {
            activity = builder.activity;
            title = builder.title;
            subtitle = builder.subtitle;
            description = builder.description;
            negativeButtonText = builder.negativeButtonText;
            deviceCredentialsAllowed = builder.deviceCredentialsAllowed;
        }

        public static class Builder {
            /**
             * The activity is fixed when the Builder is created, because the prompt attaches to
             * it. Every other field defaults to null or false.
             */
            private final FragmentActivity activity;
            private String title;
            private String subtitle;
            private String description;
            private String negativeButtonText;
            /**
             * Left false, the negative button is used, so negativeButtonText must be set or
             * building the prompt fails.
             */
            private boolean deviceCredentialsAllowed;

            public Builder(FragmentActivity activity) {
                this.activity = activity;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder subtitle(String subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public Builder negativeButtonText(String negativeButtonText) {
                this.negativeButtonText = negativeButtonText;
                return this;
            }

            public Builder deviceCredentialsAllowed(boolean deviceCredentialsAllowed) {
                this.deviceCredentialsAllowed = deviceCredentialsAllowed;
                return this;
            }

            /**
             * build copies the current values. Changing the builder afterwards does not change a
             * PromptParams that was already built.
             */
            public PromptParams build() {
                return new PromptParams(this);
            }
        }
    }
}
