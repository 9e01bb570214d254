/*
 * Tests the file picker module under Robolectric with a content provider registered for local
 * files and a started activity made the host's current one, since picking needs a current
 * activity. file() writes a file of zero bytes of the given size into the cache and addresses it
 * through the provider; pick() checks that the module starts a chooser around a multiple-selection
 * GET_CONTENT intent, then answers it through the context with the request code the module used.
 * Results resolve as an array of maps with uri, name, size and type.
 */
package com.DalviLio.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.DalviLio.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import host.LocalFilesProvider;

@RunWith(RobolectricTestRunner.class)
public class FilePickerPackageTest {
    private ReactApplicationContext context;
    private FilePickerModule module;
    private Activity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(LocalFilesProvider.class, LocalFilesProvider.AUTHORITY);
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (FilePickerModule) new FilePickerPackage().createNativeModules(context).get(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
    }

    /** A file on this machine, as the host's document provider serves it. */
    private Uri file(String name, int size) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the length matters; the content is all zeros.
            out.write(new byte[size]);
        }
        return Uri.parse("content://" + LocalFilesProvider.AUTHORITY + file.getAbsolutePath());
    }

    /** Starts the chooser and answers it as the picker activity would. */
    private TestPromise pick(int resultCode, Intent data) {
        TestPromise promise = new TestPromise();
        module.pickFiles(promise);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertTrue(target.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Reusing the captured request code lets the module match the result to its own request.
        context.onActivityResult(activity, started.requestCode, resultCode, data);
        return promise;
    }

    @Test
    public void pickFilesResolvesAtMostThreeFilesWithTheirDetails() throws IOException {
        // Five files with sizes 10 to 14; the module is expected to return only f0 to f2.
        ClipData clip = ClipData.newRawUri("files", file("f0.txt", 10));
        for (int i = 1; i < 5; i++) {
            clip.addItem(new ClipData.Item(file("f" + i + ".txt", 10 + i)));
        }
        Intent data = new Intent();
        data.setClipData(clip);

        TestPromise promise = pick(Activity.RESULT_OK, data);

        assertTrue(promise.resolved());
        List<Object> files = ((WritableArray) promise.value).toArrayList();
        assertEquals(3, files.size());
        for (int i = 0; i < 3; i++) {
            Map<?, ?> file = (Map<?, ?>) files.get(i);
            assertEquals("content://" + LocalFilesProvider.AUTHORITY + new File(context.getCacheDir(), "f" + i + ".txt"), file.get("uri"));
            assertEquals("f" + i + ".txt", file.get("name"));
            // Sizes come back as doubles, so f1 with 11 bytes is compared as 11.0.
            assertEquals(10.0 + i, file.get("size"));
            // The .txt names give the text/plain type.
            assertEquals("text/plain", file.get("type"));
        }
    }

    @Test
    public void pickFilesResolvesTheSingleFileOfADataUri() throws IOException {
        // A single pick arrives as the intent's data instead of clip data.
        TestPromise promise = pick(Activity.RESULT_OK, new Intent().setData(file("one.pdf", 7)));

        assertTrue(promise.resolved());
        List<Object> files = ((WritableArray) promise.value).toArrayList();
        assertEquals(1, files.size());
        assertEquals("one.pdf", ((Map<?, ?>) files.get(0)).get("name"));
        assertEquals(7.0, ((Map<?, ?>) files.get(0)).get("size"));
    }

    @Test
    public void pickFilesRejectsACancelAndAMissingActivity() {
        // A cancelled pick, with no data, rejects with this message.
        TestPromise cancelled = pick(Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.resolved());
        assertEquals("File selection cancelled", cancelled.message);

        // Resuming with null leaves no current activity, so pickFiles rejects at once.
        context.onHostResume(null);
        TestPromise noActivity = new TestPromise();
        module.pickFiles(noActivity);
        assertFalse(noActivity.resolved());
        assertEquals("Activity doesn't exist", noActivity.message);
    }
}
