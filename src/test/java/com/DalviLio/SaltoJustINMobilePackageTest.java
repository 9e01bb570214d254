/*
 * Creates the unlock module from its package and checks its bridge name, that a non-empty access
 * token resolves with SUCCESS, and that an empty one rejects with UNLOCK_FAILED and a fixed
 * message.
 */
package com.DalviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaltoJustINMobilePackageTest {
    private SaltoJustINMobileNativeModule module() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        return (SaltoJustINMobileNativeModule) new SaltoJustINMobilePackage().createNativeModules(context).get(0);
    }

    @Test
    public void unlockResolvesWithAKeyAndRejectsAnEmptyOne() {
        SaltoJustINMobileNativeModule module = module();
        assertEquals("SaltoJustINMobileNativeModule", module.getName());

        TestPromise opened = new TestPromise();
        module.unlock("access-token-1", opened);
        assertTrue(opened.resolved());
        assertEquals("SUCCESS", opened.value);

        TestPromise refused = new TestPromise();
        // The empty token is the only refusal case here; resolved() also fails the test if the
        // promise settled other than once.
        module.unlock("", refused);
        assertFalse(refused.resolved());
        assertEquals("UNLOCK_FAILED", refused.code);
        assertEquals("The digital key is empty", refused.message);
    }
}
