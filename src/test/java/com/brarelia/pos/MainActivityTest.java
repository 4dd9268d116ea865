/*
 * Starts MainActivity through Page and checks four things: the bridge holds all five plugins,
 * BarcodeScanner answers a real call, the window is full screen with the navigation bar hidden,
 * and pause and resume switch AppForegroundState off and on.
 */
package com.brarelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheShellWithItsPluginsFullScreenAndTracksForeground() throws Exception {
        Page page = Page.start();

        for (String plugin : new String[] {"PrinterDiscovery", "BackgroundPush", "SystemSound", "BarcodeScanner", "PushNotifications"}) {
            assertNotNull(plugin, page.bridge.getPlugin(plugin));
        }
        // A real round trip through the bridge, which also shows that the scanner starts out not
        // listening.
        assertEquals("{\"listening\":false}", page.call("BarcodeScanner", "isListening", null).toString());

        MainActivity activity = page.controller.get();
        // Each flag is checked with a mask, so other window flags or UI visibility bits may also
        // be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        assertTrue(AppForegroundState.isForeground());
        page.controller.pause();
        assertFalse(AppForegroundState.isForeground());
        page.controller.resume();
        assertTrue(AppForegroundState.isForeground());
    }
}
