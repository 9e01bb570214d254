/*
 * Tests CynefenSDK.init's input checks and the device id. assertRefused expects a
 * CynefenSDKInitializationException with an exact message and fails if init returns normally. The
 * first test shows a refused init keeps the configuration object set earlier. The second shows the
 * device id is 32 lowercase hex characters and is unchanged by further calls and by a second init
 * with another client id.
 */
package com.cynefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cynefen.sdk.model.CynefenConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CynefenSDKTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static CynefenConfiguration configuration(String clientId, String clientSecret) {
        // Urls and refresher are null here, since these tests make no server calls.
        return new CynefenConfiguration(clientId, clientSecret, true, false, null, null, null);
    }

    private static void assertRefused(Context context, CynefenConfiguration configuration, String message) {
        try {
            CynefenSDK.getInstance().init(context, configuration);
            fail("init accepted " + configuration);
        } catch (CynefenSDKInitializationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void initRefusesAnIncompleteSetupAndKeepsTheEarlierConfiguration() throws Exception {
        CynefenConfiguration good = configuration("client", "secret");
        CynefenSDK.getInstance().init(context, good);
        // assertSame shows init keeps the configuration instance itself rather than a copy.
        assertSame(good, CynefenSDK.getInstance().getCynefenConfiguration());

        // The null context, null configuration, empty clientId and null clientSecret are each
        // refused with their own message.
        assertRefused(null, good, "CynefenSDK init failed. Missing application context");
        assertRefused(context, null, "CynefenSDK init failed. SDK not configured");
        assertRefused(context, configuration("", "secret"), "CynefenSDK init failed. Missing Cynefen clientId");
        assertRefused(context, configuration("client", null), "CynefenSDK init failed. Missing Cynefen clientSecret");
        // None of the four refused calls replaced the configuration set at the start.
        assertSame(good, CynefenSDK.getInstance().getCynefenConfiguration());
    }

    @Test
    public void deviceIdIsThirtyTwoHexAndStaysAcrossCallsAndSetups() throws Exception {
        CynefenSDK.getInstance().init(context, configuration("client", "secret"));
        String id = CynefenSDK.getInstance().getDeviceId();
        // The id itself is the failure message, so a mismatch shows the value.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, CynefenSDK.getInstance().getDeviceId());

        CynefenSDK.getInstance().init(context, configuration("other", "secret"));
        // A second init with a different clientId leaves the device id as it was.
        assertEquals(id, CynefenSDK.getInstance().getDeviceId());
    }
}
