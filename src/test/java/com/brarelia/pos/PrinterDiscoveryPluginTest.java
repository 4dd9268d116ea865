/*
 * Drives the PrinterDiscovery plugin's two scans. For the mDNS scan, the tests invoke NSD
 * callbacks by hand on the listeners the plugin registered with Robolectric's ShadowNsdManager.
 * startEpsonScan opens real sockets, so it needs the LAN named by POS_TEST_LAN. A timeout of 0
 * keeps an mDNS scan running, so only the test's own calls move it forward. Timed behaviour (the
 * resolve retry, the watchdog and the scan timeout) is reached with Page.later on the shadow clock
 * or Page.await in real time.
 */
package com.brarelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/** The LAN's mDNS responders are played through Robolectric's ShadowNsdManager. */
@RunWith(RobolectricTestRunner.class)
public class PrinterDiscoveryPluginTest {
    /**
     * Service type with its trailing dot, as NSD reports it; the shadow also files discovery
     * listeners under this key.
     */
    private static final String IPP = "_ipp._tcp.";

    private Page page;
    private ShadowNsdManager nsd;

    @Before
    public void start() throws Exception {
        page = Page.start();
        // Shadow of the activity's NsdManager, which records the listeners the plugin passes to
        // discoverServices and resolveService.
        nsd = Shadow.extract(page.controller.get().getSystemService(Context.NSD_SERVICE));
    }

    private JSONObject startScan(String options) throws Exception {
        return page.call("PrinterDiscovery", "startScan", options);
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /** How many listeners the shadow holds (none: null). */
    private static int count(List<?> listeners) {
        // The shadow gives null rather than an empty list when nothing was registered.
        return listeners == null ? 0 : listeners.size();
    }

    /** The last resolve the plugin asked for this service. */
    private NsdManager.ResolveListener resolve(NsdServiceInfo info) {
        // Each attempt registers a new listener, so the newest is the live one. This throws if the
        // plugin has asked for no resolve yet.
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(info);
        return listeners.get(listeners.size() - 1);
    }

    @Test
    public void mdnsScanResolvesFoundPrintersOneAtATime() throws Exception {
        String resolved = page.listen("PrinterDiscovery", "serviceResolved");
        String stopped = page.listen("PrinterDiscovery", "scanStopped");
        // types mixes a padded valid type, an empty string and a number, and the answer shows only
        // the trimmed string kept. A timeout of 0 means the scan never stops on its own.
        JSONObject answer = startScan("{\"types\":[\" _ipp._tcp. \",\"\",5],\"timeout\":0}");
        assertEquals("{\"started\":true,\"domain\":\"local.\",\"types\":[\"_ipp._tcp.\"],\"timeout\":0}", answer.toString());

        NsdManager.DiscoveryListener lan = nsd.getDiscoveryListeners(IPP).get(0);
        NsdServiceInfo kitchen = service("Kitchen", IPP);
        NsdServiceInfo bar = service("Bar", IPP);
        lan.onServiceFound(kitchen);
        lan.onServiceFound(bar);
        // Resolves run one at a time, so Bar has no resolve until Kitchen's finishes.
        assertEquals("second resolve waits for the first", 0, count(nsd.getResolveListeners(bar)));

        NsdServiceInfo found = service("Kitchen", IPP);
        // getByAddress with a name keeps kitchen-printer as the host name without a DNS lookup.
        found.setHost(InetAddress.getByAddress("kitchen-printer", new byte[] {10, 77, 0, 9}));
        found.setPort(631);
        found.setAttribute("ty", "Kitchen Printer");
        // Answering Kitchen's resolve with a separate info that carries host, port and a TXT
        // attribute lets the plugin start Bar's resolve.
        resolve(kitchen).onServiceResolved(found);
        page.pump();
        assertEquals(1, count(nsd.getResolveListeners(bar)));
        // A resolved service with no host or port must still produce an event.
        resolve(bar).onServiceResolved(service("Bar", IPP));
        page.pump();

        List<JSONObject> events = page.events(resolved);
        assertEquals(2, events.size());
        JSONObject kitchenEvent = events.get(0);
        // Event ids are name, type and domain joined by a vertical bar.
        assertEquals("Kitchen|_ipp._tcp.|local.", kitchenEvent.getString("id"));
        assertEquals("Kitchen", kitchenEvent.getString("name"));
        assertEquals(IPP, kitchenEvent.getString("type"));
        assertEquals("local.", kitchenEvent.getString("domain"));
        assertEquals("kitchen-printer", kitchenEvent.getString("host"));
        assertEquals(631, kitchenEvent.getInt("port"));
        // addresses holds the host's address as dotted text, and txt holds the TXT attributes as
        // strings.
        assertEquals("10.77.0.9", kitchenEvent.getJSONArray("addresses").getString(0));
        assertEquals("Kitchen Printer", kitchenEvent.getJSONObject("txt").getString("ty"));
        assertEquals("Bar|_ipp._tcp.|local.", events.get(1).getString("id"));

        // stopScan unregisters every discovery listener and fires scanStopped exactly once.
        assertEquals("{\"stopped\":true}", page.call("PrinterDiscovery", "stopScan", null).toString());
        assertEquals(0, count(nsd.getDiscoveryListeners(IPP)));
        assertEquals(1, page.events(stopped).size());
    }

    @Test
    public void typesWithNothingUsableFallBackToTheFourDefaults() throws Exception {
        // A blank string and a number leave no usable type, so the four defaults are used, while
        // the given domain is kept.
        JSONObject answer = startScan("{\"types\":[\"  \",3],\"domain\":\"office.\",\"timeout\":0}");
        assertEquals("[\"_ipp._tcp.\",\"_ipps._tcp.\",\"_printer._tcp.\",\"_pdl-datastream._tcp.\"]",
            answer.getJSONArray("types").toString());
        assertEquals("office.", answer.getString("domain"));
        for (String type : new String[] {"_ipp._tcp.", "_ipps._tcp.", "_printer._tcp.", "_pdl-datastream._tcp."}) {
            // Each default type gets exactly one discovery listener.
            assertEquals(type, 1, count(nsd.getDiscoveryListeners(type)));
        }
    }

    @Test
    public void resolveFailuresAreRetriedOrReportedAndTheQueueGoesOn() throws Exception {
        String errors = page.listen("PrinterDiscovery", "serviceResolveError");
        startScan("{\"types\":[\"_ipp._tcp.\"],\"timeout\":0}");
        NsdManager.DiscoveryListener lan = nsd.getDiscoveryListeners(IPP).get(0);
        NsdServiceInfo busy = service("Busy", IPP);
        NsdServiceInfo silent = service("Silent", IPP);
        NsdServiceInfo broken = service("Broken", IPP);
        lan.onServiceFound(busy);
        lan.onServiceFound(silent);
        lan.onServiceFound(broken);

        // FAILURE_ALREADY_ACTIVE: retried once after 300 ms, then reported: two attempts at most.
        resolve(busy).onResolveFailed(busy, NsdManager.FAILURE_ALREADY_ACTIVE);
        // 300 ms on the shadow clock makes the retry due; Silent is still queued behind Busy.
        page.later(300);
        assertEquals(2, count(nsd.getResolveListeners(busy)));
        assertEquals(0, count(nsd.getResolveListeners(silent)));
        resolve(busy).onResolveFailed(busy, NsdManager.FAILURE_ALREADY_ACTIVE);
        page.later(300);
        // The second failure starts no third attempt, so there are still two listeners, and Busy's
        // error goes out, which lets Silent start.
        assertEquals(2, count(nsd.getResolveListeners(busy)));

        // A resolve that never answers is given up by the watchdog after 5 s.
        assertEquals(1, count(nsd.getResolveListeners(silent)));
        // 5000 ms with no answer lets the watchdog give up on Silent, with code -2 as checked
        // below, and the queue moves on to Broken.
        page.later(5000);
        // Any other failure is reported at once.
        resolve(broken).onResolveFailed(broken, NsdManager.FAILURE_INTERNAL_ERROR);
        page.pump();

        List<JSONObject> events = page.events(errors);
        // Errors arrive in queue order: Busy, Silent, Broken.
        assertEquals(3, events.size());
        assertEquals("Busy|_ipp._tcp.|local.", events.get(0).getString("id"));
        assertEquals(NsdManager.FAILURE_ALREADY_ACTIVE, events.get(0).getJSONObject("error").getInt("code"));
        assertEquals("Silent|_ipp._tcp.|local.", events.get(1).getString("id"));
        assertEquals(-2, events.get(1).getJSONObject("error").getInt("code"));
        assertEquals(NsdManager.FAILURE_INTERNAL_ERROR, events.get(2).getJSONObject("error").getInt("code"));
    }

    @Test
    public void lostServicesAndTypesThatFailToStartAreReported() throws Exception {
        String removed = page.listen("PrinterDiscovery", "serviceRemoved");
        String scanErrors = page.listen("PrinterDiscovery", "scanError");
        startScan("{\"types\":[\"_ipp._tcp.\",\"_printer._tcp.\"],\"timeout\":0}");
        NsdManager.DiscoveryListener ipp = nsd.getDiscoveryListeners(IPP).get(0);
        NsdManager.DiscoveryListener printer = nsd.getDiscoveryListeners("_printer._tcp.").get(0);

        // A lost service is reported even though it was never resolved.
        ipp.onServiceLost(service("Kitchen", IPP));
        ipp.onStartDiscoveryFailed(IPP, NsdManager.FAILURE_INTERNAL_ERROR);
        page.pump();
        assertTrue("one type still runs", page.events(scanErrors).isEmpty());
        // Only when the last running type fails does one scanError go out, carrying that type's
        // code.
        printer.onStartDiscoveryFailed("_printer._tcp.", NsdManager.FAILURE_MAX_LIMIT);
        page.pump();

        assertEquals("Kitchen|_ipp._tcp.|local.", page.events(removed).get(0).getString("id"));
        List<JSONObject> errors = page.events(scanErrors);
        assertEquals(1, errors.size());
        assertEquals(NsdManager.FAILURE_MAX_LIMIT, errors.get(0).getJSONObject("error").getInt("code"));
    }

    @Test
    public void aNewScanDropsTheOldOneAndTheTimeoutStopsIt() throws Exception {
        String stopped = page.listen("PrinterDiscovery", "scanStopped");
        startScan("{\"types\":[\"_ipp._tcp.\"],\"timeout\":0}");
        NsdManager.DiscoveryListener old = nsd.getDiscoveryListeners(IPP).get(0);
        // Starting again replaces the first scan, so only one listener remains for the type. The
        // short timeout lets the scan stop on its own in real time.
        startScan("{\"types\":[\"_ipp._tcp.\"],\"timeout\":0.2}");
        assertEquals(1, count(nsd.getDiscoveryListeners(IPP)));

        NsdServiceInfo stale = service("Stale", IPP);
        // Callbacks on the replaced scan's listener are ignored, so no resolve starts.
        old.onServiceFound(stale);
        assertEquals(0, count(nsd.getResolveListeners(stale)));

        // Polls in real time, pumping between waits, until scanStopped arrives or 2500 ms pass.
        page.await(stopped, 2500);
        assertEquals(1, page.events(stopped).size());
        assertEquals(0, count(nsd.getDiscoveryListeners(IPP)));
    }

    @Test
    public void removeAllListenersEndsDelivery() throws Exception {
        String removed = page.listen("PrinterDiscovery", "serviceRemoved");
        startScan("{\"types\":[\"_ipp._tcp.\"],\"timeout\":0}");
        // With the page's listeners removed, a lost service must reach none of them.
        page.post("PrinterDiscovery", "removeAllListeners", null);
        nsd.getDiscoveryListeners(IPP).get(0).onServiceLost(service("Kitchen", IPP));
        page.pump();
        assertTrue(page.events(removed).isEmpty());
    }

    /** The subnet of the test LAN that test.sh exports; the Epson scan must never probe another. */
    private static String testLan() {
        String lan = System.getenv("POS_TEST_LAN");
        // Fails the test instead of probing whatever network the machine happens to be on.
        assertNotNull("run the tests with ./test.sh: the Epson scan probes a whole /24 and must run in its test LAN", lan);
        return lan;
    }

    /** Printers are listeners on port 9100 in the test LAN that test.sh makes (10.77.0.1 and .2). */
    @Test
    public void epsonScanFindsEachPrinterOnceAndStopsAtTheTimeout() throws Exception {
        String lan = testLan();
        String found = page.listen("PrinterDiscovery", "epsonPrinterFound");
        String stopped = page.listen("PrinterDiscovery", "epsonScanStopped");
        // Listens on port 9100 on every local address and is closed once the scan is over.
        // setReuseAddress is set before bind so a port lingering from an earlier run does not fail
        // the bind.
        try (ServerSocket printer = new ServerSocket()) {
            printer.setReuseAddress(true);
            printer.bind(new InetSocketAddress(9100));
            JSONObject answer = page.call("PrinterDiscovery", "startEpsonScan", "{\"timeout\":4}");
            assertTrue(answer.getBoolean("started"));
            assertEquals(lan, answer.getString("subnet"));
            // localIP must be one of the two addresses this machine has in the test LAN.
            assertTrue(answer.getString("localIP").matches("10\\.77\\.0\\.[12]"));
            // Waits up to 10 s in real time, past the timeout of 4, for epsonScanStopped.
            page.await(stopped, 10000);
        }
        List<String> ids = new ArrayList<>();
        for (JSONObject event : page.events(found)) {
            ids.add(event.getString("id"));
            assertEquals(9100, event.getInt("port"));
            // Each id is epson| followed by the printer's address.
            assertEquals(event.getString("id"), "epson|" + event.getString("ipAddress"));
        }
        // Probes can finish in any order, so sort the ids; each printer must still appear exactly
        // once.
        ids.sort(null);
        assertEquals(List.of("epson|10.77.0.1", "epson|10.77.0.2"), ids);
        assertEquals(1, page.events(stopped).size());
    }

    @Test
    public void stopEpsonScanEndsTheScan() throws Exception {
        // Called only for its guard, since the start below would probe the LAN.
        testLan();
        String stopped = page.listen("PrinterDiscovery", "epsonScanStopped");
        page.call("PrinterDiscovery", "startEpsonScan", "{\"timeout\":30}");
        // Stopping answers stopped:true and fires epsonScanStopped once, long before the timeout
        // of 30.
        assertEquals("{\"stopped\":true}", page.call("PrinterDiscovery", "stopEpsonScan", null).toString());
        assertEquals(1, page.events(stopped).size());
    }
}
