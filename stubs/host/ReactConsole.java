/*
 * The host's part of the app's start, standing in for the app's JavaScript (not in this
 * repository): it creates every module of the app's React Native host, as React Native does, and
 * runs the calls typed on a console, "Module.method arg ...", printing how each promise settles.
 * A file picker's chooser is answered with "pick FILE ..." or "cancel"; "wait SECONDS" lets the
 * app's background work run; a word "$NAME" stands for a value the host names, such as a server's
 * URL.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReactConsole {
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private static final long WAIT_MILLIS = 45_000;

    private final Gson gson = new Gson();
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, Supplier<String>> variables = new LinkedHashMap<>();
    private final List<ConsolePromise> pending = new ArrayList<>();
    private final ReactApplicationContext context;
    private final Activity activity;

    /** Creates the modules of the application's packages, in the host's order. */
    public ReactConsole(Application application) {
        context = new ReactApplicationContext(application);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        for (ReactPackage reactPackage : ((ReactApplication) application).getReactNativeHost().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    public Map<String, NativeModule> getModules() {
        return modules;
    }

    /** Names a value that a word "$NAME" stands for, read when the line runs. */
    public void addVariable(String name, Supplier<String> value) {
        variables.put(name, value);
    }

    /** Reads calls until the input ends or "quit", printing one line for each outcome. */
    public void run(BufferedReader in, PrintStream out) throws IOException {
        out.println("Modules: " + String.join(", ", modules.keySet())
                + ". Type Module.method arg ..., or: pick FILE ..., cancel, wait SECONDS, quit. Values: $" + String.join(", $", variables.keySet()));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) {
                out.println(execute(line.trim()));
            }
        }
    }

    /** Runs one console line and returns what it printed. */
    public String execute(String line) {
        List<String> words = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            String word = matcher.group(2);
            if (word != null && word.startsWith("$") && variables.containsKey(word.substring(1))) {
                word = variables.get(word.substring(1)).get();
                if (word == null) {
                    return "error: " + matcher.group(2) + " has no value yet";
                }
            }
            words.add(matcher.group(1) != null ? matcher.group(1).replaceAll("\\\\(.)", "$1") : word);
        }
        String name = words.remove(0);
        try {
            if (name.equals("pick") || name.equals("cancel")) {
                return answerChooser(name.equals("pick") ? words : null);
            }
            if (name.equals("wait")) {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words.get(0)) * 1000);
                while (System.currentTimeMillis() < end) {
                    step();
                }
                return "waited " + words.get(0) + " s";
            }
            return call(name, words);
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    private String call(String name, List<String> args) throws Exception {
        int dot = name.indexOf('.');
        NativeModule module = dot < 0 ? null : modules.get(name.substring(0, dot));
        Method method = module == null ? null : findMethod(module, name.substring(dot + 1), args.size() + 1);
        if (method == null) {
            return "error: no module method " + name + " taking " + args.size() + " arguments";
        }
        Object[] values = new Object[args.size() + 1];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < args.size(); i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        ConsolePromise promise = new ConsolePromise(name);
        values[args.size()] = promise;
        method.invoke(module, values);
        return await(promise);
    }

    private static Method findMethod(NativeModule module, String name, int parameters) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }

    /**
     * React Native also converts JavaScript values to boolean, double, ReadableMap and
     * ReadableArray parameters, but this console converts only to int. Every other argument stays
     * a String, so a method with, for example, a boolean parameter fails inside invoke, and the
     * line prints as "error: ...".
     */
    private static Object convert(String value, Class<?> type) {
        if (value.equals("null") && !type.isPrimitive()) {
            return null;
        }
        if (type == int.class) {
            return Integer.parseInt(value);
        }
        return value;
    }

    /** Runs the main looper, with the clock following real time, until the promise settles. */
    private String await(ConsolePromise promise) {
        ShadowActivity shadowActivity = shadowOf(activity);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (promise.outcome == null && System.currentTimeMillis() < end) {
            if (shadowActivity.peekNextStartedActivityForResult() != null) {
                pending.add(promise);
                return promise.name + " -> pending: answer the chooser with pick FILE ... or cancel";
            }
            step();
        }
        return promise.outcome != null ? promise.outcome : promise.name + " -> no answer yet";
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Answers the activity started for a result, as the system's file chooser would. */
    private String answerChooser(List<String> files) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return "error: no chooser is open";
        }
        Intent data = null;
        if (files != null && !files.isEmpty()) {
            data = new Intent();
            ClipData clip = null;
            for (String file : files) {
                Uri uri = Uri.parse("content://" + LocalFilesProvider.AUTHORITY + new File(file).getAbsolutePath());
                if (clip == null) {
                    clip = ClipData.newRawUri("files", uri);
                } else {
                    clip.addItem(new ClipData.Item(uri));
                }
            }
            data.setClipData(clip);
        }
        context.onActivityResult(activity, started.requestCode,
                data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        StringBuilder settled = new StringBuilder();
        for (ConsolePromise promise : new ArrayList<>(pending)) {
            if (promise.outcome != null) {
                pending.remove(promise);
                settled.append(settled.length() > 0 ? "\n" : "").append(promise.outcome);
            }
        }
        return settled.toString();
    }

    private Object plain(Object value) {
        return value instanceof WritableArray ? ((WritableArray) value).toArrayList() : value;
    }

    private class ConsolePromise implements Promise {
        final String name;
        String outcome;

        ConsolePromise(String name) {
            this.name = name;
        }

        @Override
        public void resolve(Object value) {
            settle("resolve " + gson.toJson(plain(value)));
        }

        @Override
        public void reject(String code, String message) {
            settle("reject " + code + ": " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(code, String.valueOf(throwable.getMessage()));
        }

        @Override
        public void reject(String message) {
            reject(null, message);
        }

        private void settle(String text) {
            outcome = outcome == null ? name + " -> " + text : outcome + "\n" + name + " -> settled again: " + text;
        }
    }
}
