/*
 * Launches the activity under Robolectric and checks that its Flutter engine's messenger holds a
 * method handler and a scan stream handler, and that the app singleton is the running application.
 */
package com.valretix.fh_agri_res;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Test
    public void launchRegistersBothChannelsUnderTheApp() {
        // setup() runs onCreate, which builds the engine and calls configureFlutterEngine.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The messenger returns null for names never registered, so any change to a channel name
        // fails here.
        assertNotNull(messenger.getMethodCallHandler("com.valretix.agricultural_res_management"));
        assertNotNull(messenger.getStreamHandler("com.valretix.agricultural_res_management/scan"));
        // assertSame checks identity, not equality.
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
    }
}
