/*
 * Thin wrappers over android.util.Log at info, error, warning and debug levels that tag each line
 * with the calling class name, found by walking the current thread's stack. String.format runs
 * only when arguments are passed, so a message without arguments is logged verbatim and a literal
 * % needs no escaping. The variant that takes an exception prints its stack trace to standard
 * error, then logs only the message text.
 */
package com.cynefen.sdk;

import android.util.Log;

import java.util.UnknownFormatConversionException;

public class CynefenLog {

    public static void i(String message, Object... args) {
        if (args != null && args.length > 0) {
            // An unknown conversion such as %q drops the line and prints only the exception's
            // stack trace. Other format errors, like a missing argument, are not caught here and
            // reach the caller.
            try {
                Log.i(getCallerCallerClassName(), String.format(message, args));
            } catch (UnknownFormatConversionException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(getCallerCallerClassName(), message);
        }
    }

    public static void e(String message, Object... args) {
        if (args != null && args.length > 0) {
            try {
                Log.e(getCallerCallerClassName(), String.format(message, args));
            } catch (UnknownFormatConversionException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(getCallerCallerClassName(), message);
        }
    }

    public static void w(String message, Object... args) {
        if (args != null && args.length > 0) {
            try {
                Log.w(getCallerCallerClassName(), String.format(message, args));
            } catch (UnknownFormatConversionException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(getCallerCallerClassName(), message);
        }
    }

    public static void d(String message, Object... args) {
        if (args != null && args.length > 0) {
            try {
                Log.d(getCallerCallerClassName(), String.format(message, args));
            } catch (UnknownFormatConversionException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(getCallerCallerClassName(), message);
        }
    }

    public static void e(Exception e, String message, Object... args) {
        // Printed first, so the exception trace appears even when formatting the message fails
        // below.
        e.printStackTrace();
        if (args != null && args.length > 0) {
            try {
                Log.e(getCallerCallerClassName(), String.format(message, args));
            } catch (UnknownFormatConversionException ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e(getCallerCallerClassName(), message);
        }
    }

    // Skips CynefenLog and Thread frames and returns the second distinct class name found on the stack.
    private static String getCallerCallerClassName() {
        // This returns the first class that is neither CynefenLog nor a java.lang.Thread-prefixed
        // class, that is, the direct caller. It does so only once a later frame from another class
        // follows. Otherwise it returns null.
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        String callerClassName = null;
        // Example: after the skipped frames the stack reads Foo, Foo, Bar. Foo is recorded first,
        // the second Foo is ignored, and Bar causes Foo to be returned. If Foo's frames are the
        // last non-skipped ones, the loop ends and null comes back.
        for (int i = 1; i < stElements.length; i++) {
            StackTraceElement ste = stElements[i];
            if (!ste.getClassName().equals(CynefenLog.class.getName())
                    && ste.getClassName().indexOf("java.lang.Thread") != 0) {
                if (callerClassName == null) {
                    callerClassName = ste.getClassName();
                } else if (!callerClassName.equals(ste.getClassName())) {
                    return callerClassName;
                }
            }
        }
        return null;
    }
}
