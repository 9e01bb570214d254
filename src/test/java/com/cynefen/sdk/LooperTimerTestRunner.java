package com.cynefen.sdk;

import android.os.Handler;
import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs tests with java.util.Timer and TimerTask, in the instrumented SDK classes, replaced by a
 * timer on the main looper, so that Robolectric's clock drives the SDK's timeouts.
 */
public class LooperTimerTestRunner extends RobolectricTestRunner {
    public LooperTimerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Every reference to java.util.Timer or TimerTask in the instrumented classes is swapped
        // for the classes below. So the SDK's delays run on the main looper and advance only with
        // Robolectric's clock.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addClassNameTranslation("java.util.Timer", Timer.class.getName())
                .addClassNameTranslation("java.util.TimerTask", Timer.Task.class.getName())
                .build();
    }

    /** java.util.Timer's members that the SDK calls, on the main looper. */
    public static class Timer {
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Each run is posted again only after it finishes. Cancelled is checked both before and
         * after, so a task cancelled during its own run is not posted again.
         */
        public void scheduleAtFixedRate(Task task, long delay, long period) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (task.cancelled) return;
                    task.run();
                    if (!task.cancelled) handler.postDelayed(this, period);
                }
            }, delay);
        }

        /**
         * The handler belongs to this timer alone, so this drops only this timer's pending runs.
         */
        public void cancel() {
            handler.removeCallbacksAndMessages(null);
        }

        public abstract static class Task implements Runnable {
            private boolean cancelled;

            /**
             * Returns true only on the first call. The task itself supplies run().
             */
            public boolean cancel() {
                boolean wasScheduled = !cancelled;
                cancelled = true;
                return wasScheduled;
            }
        }
    }
}
