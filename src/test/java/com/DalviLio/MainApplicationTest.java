/*
 * Checks that Robolectric boots the manifest's application class with SoLoader initialised, that
 * the main and voice React hosts list the same four packages in the same order, and that the
 * console exposes one module per package, by name, in that order.
 */
package com.DalviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.DalviLio.cynefen.CynefenSDKPackage;
import com.DalviLio.filepicker.FilePickerPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.ReactConsole;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Reduces packages to their classes so the lists compare by type and order.
     */
    private static List<Class<?>> classes(List<ReactPackage> packages) {
        List<Class<?>> classes = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            classes.add(reactPackage.getClass());
        }
        return classes;
    }

    @Test
    public void bootsFromTheManifestAndOffersEveryModuleByName() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MainApplication);
        assertTrue(SoLoader.isInitialized());

        MainReactNativeHost host = (MainReactNativeHost) ((ReactApplication) application).getReactNativeHost();
        List<Class<?>> expected = List.of(FilePickerPackage.class, CynefenSDKPackage.class,
                DormakabaNativePackage.class, SaltoJustINMobilePackage.class);
        assertEquals(expected, classes(host.getPackages()));
        // The voice host must offer exactly the packages of the main host.
        assertEquals(expected, classes(host.getVoiceReactNativeHost().getPackages()));

        // The key set is copied into a list, so the map's iteration order is part of the check.
        assertEquals(List.of("FilePickerModule", "CynefenSDKModule", "DormakabaNativeModule",
                "SaltoJustINMobileNativeModule"), new ArrayList<>(new ReactConsole(application).getModules().keySet()));
    }
}
