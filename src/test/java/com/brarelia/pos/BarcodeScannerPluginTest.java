/*
 * Drives the BarcodeScanner plugin through Page and fakes scanner results by broadcasting the
 * scanner's result action, then pumping so the plugin's receiver runs and its events reach the
 * page. scanReceivers counts receivers registered for that action on the Robolectric application
 * shadow. This shows that a repeated start registers one receiver and that a stop unregisters it.
 * Events are read per listener callback id from listen.
 */
package com.brarelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The iMin scanner is played by broadcasts of its result action. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerPluginTest {
    private static final String SCAN_ACTION = "com.imin.scanner.api.RESULT_ACTION";

    private Page page;
    private Application app;

    @Before
    public void start() throws Exception {
        page = Page.start();
        app = RuntimeEnvironment.getApplication();
    }

    private void scan(Intent intent) throws Exception {
        // setAction returns the same intent, so the caller's extras go with it. The pump is needed
        // because the broadcast is delivered on the main looper.
        app.sendBroadcast(intent.setAction(SCAN_ACTION));
        page.pump();
    }

    private JSONObject scanner(String method) throws Exception {
        return page.call("BarcodeScanner", method, null);
    }

    private long scanReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
            .filter(w -> w.getIntentFilter().hasAction(SCAN_ACTION)).count();
    }

    @Test
    public void scansReachThePageWhileListening() throws Exception {
        String scans = page.listen("BarcodeScanner", "barcodeScan");
        assertEquals("{\"listening\":true}", scanner("startListening").toString());
        // A second startListening must not register a second receiver, which the count below
        // checks.
        assertEquals("{\"listening\":true}", scanner("startListening").toString());
        assertEquals(1, scanReceivers());
        assertEquals("{\"listening\":true}", scanner("isListening").toString());

        scan(new Intent().putExtra("decode_data_str", "4006381333931"));
        // An empty decode_data_str makes the plugin use the decode_data bytes, which the event
        // shows as the text TABLE-7.
        scan(new Intent().putExtra("decode_data_str", "").putExtra("decode_data", "TABLE-7".getBytes(StandardCharsets.UTF_8)));
        // An empty string with no bytes gives nothing to report, so only two events arrive.
        scan(new Intent().putExtra("decode_data_str", ""));

        List<JSONObject> events = page.events(scans);
        assertEquals(2, events.size());
        assertEquals("4006381333931", events.get(0).getString("data"));
        assertEquals("TABLE-7", events.get(1).getString("data"));
        assertTrue(events.get(1).getLong("timestamp") >= events.get(0).getLong("timestamp"));

        assertEquals("{\"listening\":false}", scanner("stopListening").toString());
        assertEquals(0, scanReceivers());
        assertEquals("{\"listening\":false}", scanner("isListening").toString());
        // After the stop no receiver takes the broadcast, so the count stays at two.
        scan(new Intent().putExtra("decode_data_str", "after-stop"));
        assertEquals(2, page.events(scans).size());
    }

    @Test
    public void removeAllListenersEndsDelivery() throws Exception {
        String scans = page.listen("BarcodeScanner", "barcodeScan");
        scanner("startListening");
        // Scanning was started, yet with the page's listeners removed a scan must reach no one.
        page.post("BarcodeScanner", "removeAllListeners", null);
        scan(new Intent().putExtra("decode_data_str", "4006381333931"));
        assertTrue(page.events(scans).isEmpty());
    }
}
