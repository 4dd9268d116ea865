package com.brarelia.pos;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PrinterDiscoveryPlugin — Capacitor Android plugin for network printer
 * discovery (mDNS via NsdManager + Epson subnet probe).
 *
 * <p>Each {@code startScan} call constructs a fresh {@link DiscoveryHandle}
 * per service type, tagged with a scan generation, so events from an older
 * scan are not mixed into a newer one. Every listener is stopped
 * independently via {@code stopServiceDiscovery(listener)}.
 *
 * <p>{@link #stopScan} sets {@link #mdnsScanActive} = false and clears the
 * internal resolve queue. A resolve already in flight is marked settled, so
 * its later callback is dropped.
 *
 * <p>{@link #drainResolveQueue} dispatches only one resolve at a time; on
 * completion it dispatches the next queued entry.
 */
@CapacitorPlugin(name = "PrinterDiscovery")
public class PrinterDiscoveryPlugin extends Plugin {

    // ------------------------------------------------------------------
    // Defaults
    // ------------------------------------------------------------------

    private static final String[] DEFAULT_TYPES = new String[] {
        "_ipp._tcp.",
        "_ipps._tcp.",
        "_printer._tcp.",
        "_pdl-datastream._tcp.",
    };

    private static final String DEFAULT_DOMAIN = "local.";

    /**
     * If a {@code resolveService} call does not return a callback within
     * this time, the watchdog Runnable fires and dispatches the next
     * queued resolve.
     */
    private static final long RESOLVE_TIMEOUT_MS = 5000L;

    /**
     * Max attempts for {@code FAILURE_ALREADY_ACTIVE} resolves.
     * After 2 attempts the resolve is reported as an error.
     */
    private static final int MAX_RESOLVE_ATTEMPTS = 2;

    /**
     * Max attempts for {@code stopServiceDiscovery} after failures. Retries
     * are posted on the main handler after a delay.
     */
    private static final int MAX_STOP_ATTEMPTS = 3;
    private static final long STOP_RETRY_DELAY_MS = 500L;

    // ------------------------------------------------------------------
    // State — guarded by `this` where stated
    // ------------------------------------------------------------------

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NsdManager nsdManager;
    private WifiManager.MulticastLock multicastLock;

    /** mDNS scan-active flag — gates resolves & emissions. */
    private volatile boolean mdnsScanActive = false;

    /** All DiscoveryHandles currently belonging to the (single) active scan. */
    private final Set<DiscoveryHandle> activeDiscoveries = Collections.synchronizedSet(new HashSet<>());

    /** Monotonically-increasing scan generation — handles started in gen N
     *  refuse to dispatch resolves once gen N+1 takes over.  */
    private int scanGeneration = 0;

    /** Number of service types in the current scan and how many of them
     *  failed to start; once all have failed, scanError is emitted. */
    private int scanTypeCount = 0;
    private int scanTypeFailures = 0;

    /** Pending resolves, dispatched one at a time. */
    private final Queue<ResolveQueueEntry> resolveQueue = new LinkedList<>();
    private volatile boolean resolving = false;
    /** Settle flag for the current resolveService() callback — null when idle.
     *  Replaced with a fresh AtomicBoolean per resolveService() dispatch. */
    private AtomicBoolean resolveSettled = null;
    /** Main-thread watchdog Runnable for the current resolve — cancelled when
     *  the callback fires, cleared by {@link #cancelInFlightResolve}. */
    private Runnable resolveWatchdog = null;

    /** Pending scan-stop scheduler. */
    private ScheduledExecutorService scanStopScheduler;

    /** Epson State — kept disjoint from the mDNS scan. */
    private volatile boolean epsonScanActive = false;
    private final Set<String> discoveredEpsonIps = Collections.synchronizedSet(new HashSet<>());
    private ExecutorService epsonExecutor;
    private ScheduledExecutorService epsonStopScheduler;

    /**
     * This is the connect timeout for each probe on port 9100.
     */
    private static final long EPSON_PROBE_TIMEOUT_MS = 400;

    @Override
    public void load() {
        super.load();
        // This may be null. startScan and the stop and resolve helpers check for null before use.
        nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
    }

    // ==================================================================
    // SCAN — startScan / stopScan (mDNS)
    // ==================================================================

    @PluginMethod
    public void startScan(PluginCall call) {
        String domain = call.getString("domain", DEFAULT_DOMAIN);
        double timeoutSec = call.getDouble("timeout", 8.0);

        // Resolve descriptors — caller-supplied OR DEFAULT_TYPES
        List<Object> descs = null;
        try {
            // A missing types array, or one that cannot be converted, falls back to DEFAULT_TYPES.
            descs = (call.getArray("types") != null) ? call.getArray("types").toList() : null;
        } catch (Exception ignored) {}

        List<String> types = new ArrayList<>();
        if (descs != null) {
            for (Object d : descs) {
                if (d instanceof String s) {
                    String trimmed = s.trim();
                    if (!trimmed.isEmpty()) types.add(trimmed);
                }
            }
        }
        // If nothing usable was given (only blank strings or non-strings), DEFAULT_TYPES is used.
        if (types.isEmpty()) {
            Collections.addAll(types, DEFAULT_TYPES);
        }

        // Replace any in-flight scan (caller never needs to call stopScan first).
        stopScanInternal(true);

        // The previous scan has already been stopped at this point, so a missing NsdManager still
        // ends any old scan.
        if (nsdManager == null) {
            JSObject empty = new JSObject();
            empty.put("started", false);
            empty.put("domain", domain);
            empty.put("types", new JSArray());
            empty.put("timeout", timeoutSec);
            call.resolve(empty);
            return;
        }

        // Bump generation, clear stale failure tracking, open multicast lock,
        // arm the scan-stop scheduler.
        final int gen;
        synchronized (this) {
            // The generation is bumped under the same lock that currentGeneration and
            // recordStartFailure use, so handles always compare against a consistent value.
            scanGeneration += 1;
            gen = scanGeneration;
            scanTypeCount = types.size();
            scanTypeFailures = 0;
        }
        mdnsScanActive = true;
        acquireMulticastLock();

        if (scanStopScheduler != null) {
            scanStopScheduler.shutdownNow();
            scanStopScheduler = null;
        }
        // A non-positive timeout arms no timer, and the scan runs until stopScan or the next
        // startScan. The cast truncates, so 2.5 s becomes 2500 ms.
        if (timeoutSec > 0) {
            scanStopScheduler = Executors.newSingleThreadScheduledExecutor();
            scanStopScheduler.schedule(() -> {
                // This runs on the scheduler thread, and emit moves the event onto the main
                // thread. The generation is checked under the lock that startScan bumps it in,
                // so a timer already running when a new scan replaced this one stops nothing.
                synchronized (PrinterDiscoveryPlugin.this) {
                    if (gen != scanGeneration) return;
                    stopScanInternal(false);
                    emit("scanStopped", new JSObject());
                }
            }, (long) (timeoutSec * 1000), TimeUnit.MILLISECONDS);
        }

        // One DiscoveryListener per service type, each tracked as a
        // DiscoveryHandle in `activeDiscoveries` so `stopScanInternal` can
        // stop every one of them.
        for (String type : types) {
            DiscoveryHandle handle = new DiscoveryHandle(type, domain, gen);
            // The handle is tracked before discoverServices, so a failure callback that fires at
            // once can remove it.
            activeDiscoveries.add(handle);
            try {
                nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, handle);
            } catch (Exception ex) {
                activeDiscoveries.remove(handle);
                // A throwing start counts as a failure with code -1, so scanError is still emitted
                // when every type throws.
                recordStartFailure(gen, -1);
            }
        }

        // This echoes every requested type, including any that failed to start.
        JSArray typesOut = new JSArray();
        for (String t : types) typesOut.put(t);

        JSObject resp = new JSObject();
        // started is true even if every type failed to start; those failures arrive later as
        // scanError.
        resp.put("started", true);
        resp.put("domain", domain);
        resp.put("types", typesOut);
        resp.put("timeout", timeoutSec);
        call.resolve(resp);
    }

    /** Snapshot generation so DiscoveryHandles can early-out. */
    private synchronized int currentGeneration() {
        return scanGeneration;
    }

    private synchronized void recordStartFailure(int gen, int code) {
        // Failures reported by handles from an earlier generation must not count against the
        // current scan.
        if (gen != scanGeneration) return;  // stale handle from older gen
        scanTypeFailures += 1;
        // scanError is emitted only when every requested type has failed. With four types, the
        // fourth failure emits it and flips mdnsScanActive off.
        if (scanTypeFailures >= scanTypeCount) {
            mdnsScanActive = false;
            JSObject err = new JSObject();
            err.put("error", errorMap(code));
            emit("scanError", err);
        }
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        // scanStopped is emitted even if no scan was active.
        stopScanInternal(false);
        emit("scanStopped", new JSObject());
        JSObject resp = new JSObject();
        resp.put("stopped", true);
        call.resolve(resp);
    }

    /**
     * Stops the active scan without blocking the caller. Cancels the
     * in-flight resolve and the pending stop-timer, requests a stop for every
     * DiscoveryHandle currently in {@link #activeDiscoveries}, and releases
     * the multicast lock.
     *
     * <p>A mid-flight {@code resolveService} callback is dropped because
     * {@link #cancelInFlightResolve} marks its settle flag as set.
     */
    private void stopScanInternal(boolean silent) {
        mdnsScanActive = false;
        cancelInFlightResolve();

        if (scanStopScheduler != null) {
            scanStopScheduler.shutdownNow();
            scanStopScheduler = null;
        }

        // Snapshot first to avoid ConcurrentModification while handles are removed
        List<DiscoveryHandle> snapshot;
        // A synchronizedSet must be locked by hand for iteration. The copy lets requestStop and
        // the callbacks remove handles without upsetting this loop.
        synchronized (activeDiscoveries) {
            snapshot = new ArrayList<>(activeDiscoveries);
        }
        for (DiscoveryHandle h : snapshot) {
            // A handle whose start is not yet confirmed is only flagged here, and
            // onDiscoveryStarted stops it later.
            requestStop(h);
        }

        // Close the multicast lock so the OS power-saves again.
        releaseMulticastLock();
    }

    /**
     * Clears the resolve queue and marks the in-flight resolve as settled.
     * Does not abort the underlying system resolve — its later callback is
     * dropped.
     */
    private void cancelInFlightResolve() {
        // This uses the same lock as drainResolveQueue, so a cancel cannot interleave with a poll
        // or dispatch.
        synchronized (resolveQueue) {
            resolveQueue.clear();
            resolving = false;
            if (resolveSettled != null) {
                // Mark as already-settled so the next real callback drops.
                resolveSettled.set(true);
                // The flag is set to true before being forgotten, so the still-running system
                // resolve finds it settled and drops its callback.
                resolveSettled = null;
            }
            if (resolveWatchdog != null) {
                mainHandler.removeCallbacks(resolveWatchdog);
                resolveWatchdog = null;
            }
        }
    }

    // ------------------------------------------------------------------
    // DiscoveryHandle — wraps a single serviceType DiscoveryListener so
    //                   we can call stopServiceDiscovery(listener)
    //                   independently and guard against stale events
    //                   from a prior scan generation.
    // ------------------------------------------------------------------

    private class DiscoveryHandle implements NsdManager.DiscoveryListener {
        final String type;
        final String domain;
        final int generation;
        volatile boolean started = false;
        volatile boolean stopRequested = false;
        volatile int stopAttempts = 0;

        DiscoveryHandle(String type, String domain, int generation) {
            this.type = type;
            this.domain = domain;
            this.generation = generation;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            activeDiscoveries.remove(this);
            recordStartFailure(generation, errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // Retry the stop on the main handler rather than emitting an error.
            stopAttempts++;
            // With MAX_STOP_ATTEMPTS = 3, the first and second failures each post a retry after
            // 500 ms. The third failure drops the handle, so stopServiceDiscovery is called at
            // most three times per handle.
            if (stopAttempts < MAX_STOP_ATTEMPTS) {
                mainHandler.postDelayed(() -> stopDiscovery(this), STOP_RETRY_DELAY_MS);
            } else {
                // Give up — remove from tracking.
                activeDiscoveries.remove(this);
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            started = true;
            // The stopScan call may have arrived during the async start
            // window. If so, re-issue stop now that the manager has
            // registered the listener.
            if (stopRequested) {
                // This issues the stop for a scan that was stopped before its listener was
                // registered.
                stopDiscovery(this);
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // Only removed once the stop is confirmed, so a failed stop
            // can still be retried.
            activeDiscoveries.remove(this);
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            if (!mdnsScanActive) return;
            // Both gates are needed. mdnsScanActive stops emissions after a stop, and the
            // generation check drops finds from listeners of a replaced scan that are still
            // stopping.
            if (generation != currentGeneration()) return;
            enqueueResolve(info, type, domain);
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            JSObject out = new JSObject();
            // This builds the id the same way as serviceResolved, so the JS side can match
            // removals when the reported type is non-null. It is emitted even after a stop.
            out.put("id", serviceId(info.getServiceName(), info.getServiceType(), domain));
            emit("serviceRemoved", out);
        }
    }

    /** Stops a single handle's discovery; if the call throws, the handle is
     *  dropped from tracking. Used on stop requests and stop retries. */
    private void stopDiscovery(DiscoveryHandle handle) {
        if (nsdManager == null) return;
        try {
            nsdManager.stopServiceDiscovery(handle);
        } catch (Exception ignored) {
            // If the stop call throws, the handle is forgotten so later stops do not retry it.
            activeDiscoveries.remove(handle);
        }
    }

    // ------------------------------------------------------------------
    // requestStop
    //   Marks the handle as stop-requested and only stops it once the
    //   manager has confirmed the start; otherwise onDiscoveryStarted
    //   issues the stop.
    // ------------------------------------------------------------------

    private void requestStop(DiscoveryHandle handle) {
        // stopRequested is written before started is read, the reverse of onDiscoveryStarted.
        // Because both fields are volatile, at least one side sees the other's write and issues
        // the stop.
        handle.stopRequested = true;
        if (handle.started) {
            stopDiscovery(handle);
        }
    }

    // ==================================================================
    // RESOLVE QUEUE — one-at-a-time
    // ==================================================================

    private static class ResolveQueueEntry {
        final NsdServiceInfo serviceInfo;
        final String type;
        final String domain;
        /**
         * The count persists across retries because the same entry object is re-queued.
         */
        int attempts;
        ResolveQueueEntry(NsdServiceInfo info, String type, String domain) {
            this.serviceInfo = info;
            this.type = type;
            this.domain = domain;
            this.attempts = 0;
        }
    }

    private void enqueueResolve(NsdServiceInfo info, String type, String domain) {
        synchronized (resolveQueue) {
            resolveQueue.add(new ResolveQueueEntry(info, type, domain));
        }
        drainResolveQueue();
    }

    /**
     * Serializes resolves (one in flight at a time), retries
     * {@code FAILURE_ALREADY_ACTIVE} with a 300 ms backoff (max 2 attempts),
     * and arms a 5 s main-handler watchdog per dispatch so a callback that
     * never fires can't stall the queue. The watchdog Runnable is stored so
     * {@link #cancelInFlightResolve} can remove it.
     */
    private void drainResolveQueue() {
        if (nsdManager == null) return;

        final ResolveQueueEntry entry;
        synchronized (resolveQueue) {
            // resolving is tested and set in the same lock as the poll, so two concurrent drains
            // can never both dispatch an entry.
            if (resolving) return;
            entry = resolveQueue.poll();
            if (entry == null) return;
            resolving = true;
        }

        // Cancelled between dequeue and dispatch (e.g. stopScan fired in flight).
        if (!mdnsScanActive) {
            cancelInFlightResolve();
            return;
        }

        // Per-dispatch settle flag + watchdog. The watchdog runs on the main
        // handler, flips the per-dispatch `settled` flag so the real callback
        // (if it ever fires) is dropped, and continues the queue. Per-dispatch
        // scoping also means stale callbacks from this entry can't clobber a
        // later dispatch's resolveSettled pointer.
        entry.attempts += 1;

        // The success, failure, watchdog and exception paths race for this one flag. compareAndSet
        // lets exactly one of them report and advance the queue, and the others return silently.
        final AtomicBoolean settled = new AtomicBoolean(false);
        NsdManager.ResolveListener listener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                if (!settled.compareAndSet(false, true)) return;
                // This clears the shared watchdog pointers only if they still refer to this
                // dispatch's flag. A late callback therefore cannot cancel the watchdog of a newer
                // dispatch.
                clearResolveWatchdog(settled);

                // Retry FAILURE_ALREADY_ACTIVE with backoff
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE
                        && entry.attempts < MAX_RESOLVE_ATTEMPTS) {
                    // The entry goes back to the head of the queue, so it keeps its place ahead of
                    // services found since. Clearing resolving inside the same lock lets the
                    // delayed drain dispatch it.
                    synchronized (resolveQueue) {
                        resolving = false;
                        ((LinkedList<ResolveQueueEntry>) resolveQueue).addFirst(entry);
                    }
                    mainHandler.postDelayed(PrinterDiscoveryPlugin.this::drainResolveQueue, 300);
                    return;
                }

                JSObject err = new JSObject();
                err.put("id", serviceId(info.getServiceName(), entry.type, entry.domain));
                err.put("error", errorMap(errorCode));
                emit("serviceResolveError", err);

                synchronized (resolveQueue) { resolving = false; }
                drainResolveQueue();  // continue queue
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                if (!settled.compareAndSet(false, true)) return;
                clearResolveWatchdog(settled);
                emitServiceResolved(info, entry.type, entry.domain);
                synchronized (resolveQueue) { resolving = false; }
                drainResolveQueue();  // continue queue
            }
        };

        // Watchdog Runnable — stop resolver (API 34+), drop real callback, continue queue.
        Runnable watchdog = () -> {
            if (!settled.compareAndSet(false, true)) return;
            // stopServiceResolution exists only from API 34. On older versions the system resolve
            // keeps running, and its callback is dropped by the settled flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try { nsdManager.stopServiceResolution(listener); } catch (Exception ignored) {}
            }
            JSObject err = new JSObject();
            err.put("id", serviceId(entry.serviceInfo.getServiceName(), entry.type, entry.domain));
            // Negative codes are produced here rather than by NsdManager: -2 marks a watchdog
            // timeout, and -1 marks a call that threw.
            err.put("error", errorMap(-2));
            emit("serviceResolveError", err);

            synchronized (resolveQueue) {
                resolving = false;
                resolveWatchdog = null;
                resolveSettled = null;
            }
            drainResolveQueue();
        };
        // The flag and watchdog are published before resolveService is called, so an immediate
        // callback or a concurrent cancelInFlightResolve can find and clear them.
        synchronized (resolveQueue) {
            resolveSettled = settled;
            resolveWatchdog = watchdog;
        }
        // The watchdog is armed before the dispatch. If no callback arrives within 5000 ms, it
        // reports the timeout and moves the queue on.
        mainHandler.postDelayed(watchdog, RESOLVE_TIMEOUT_MS);

        try {
            nsdManager.resolveService(entry.serviceInfo, listener);
        } catch (Exception ex) {
            if (!settled.compareAndSet(false, true)) return;
            clearResolveWatchdog(settled);
            JSObject err = new JSObject();
            err.put("id", serviceId(entry.serviceInfo.getServiceName(), entry.type, entry.domain));
            err.put("error", errorMap(-1));
            emit("serviceResolveError", err);
            synchronized (resolveQueue) { resolving = false; }
            drainResolveQueue();
        }
    }

    /** Clear the resolve-watchdog Runnable when the dispatch settles, but
     *  ONLY if the resolveSettled pointer still points to the same flag. */
    private void clearResolveWatchdog(AtomicBoolean forFlag) {
        synchronized (resolveQueue) {
            if (resolveSettled == forFlag) {
                if (resolveWatchdog != null) mainHandler.removeCallbacks(resolveWatchdog);
                resolveWatchdog = null;
                resolveSettled = null;
            }
        }
    }

    private void emitServiceResolved(NsdServiceInfo info, String type, String domain) {
        String name = info.getServiceName() != null ? info.getServiceName() : "";
        String ftype = info.getServiceType() != null ? info.getServiceType() : type;

        JSObject out = new JSObject();
        out.put("id", serviceId(name, ftype, domain));
        out.put("name", name);
        out.put("type", ftype);
        out.put("domain", domain);

        int port = info.getPort();
        List<String> ips = new ArrayList<>();
        // getHost() returns a single InetAddress — expand via a lookup of
        // its host name to collect further addresses.
        InetAddress ia = info.getHost();
        String hostStr = "";
        if (ia != null) {
            // getHostName may do a reverse lookup, and getAllByName a forward one. Both can block
            // the NSD callback thread.
            hostStr = ia.getHostName() != null ? ia.getHostName() : ia.getHostAddress();
            // The address NSD reported goes first; extra lookup results are appended without
            // duplicates.
            if (ia.getHostAddress() != null) ips.add(ia.getHostAddress());
            try {
                InetAddress[] resolved = InetAddress.getAllByName(ia.getHostName());
                for (InetAddress r : resolved) {
                    String a = r.getHostAddress();
                    if (a != null && !ips.contains(a)) ips.add(a);
                }
            } catch (Exception ignored) {}
        }
        out.put("host", hostStr);
        out.put("port", port);

        JSArray ipArr = new JSArray();
        for (String ip : ips) ipArr.put(ip);
        out.put("addresses", ipArr);

        JSObject txt = new JSObject();
        try {
            Map<String, byte[]> attrs = info.getAttributes();
            if (attrs != null) {
                for (Map.Entry<String, byte[]> e : attrs.entrySet()) {
                    byte[] v = e.getValue();
                    // Keys without a value are left out of txt. Values are decoded as UTF-8, with
                    // malformed bytes replaced.
                    if (v == null) continue;
                    String decoded = new String(v, StandardCharsets.UTF_8);
                    txt.put(e.getKey(), decoded);
                }
            }
        } catch (Exception ignored) {}
        out.put("txt", txt);

        emit("serviceResolved", out);
    }

    // ==================================================================
    // MULTICAST LOCK
    // ==================================================================

    private void acquireMulticastLock() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            if (multicastLock == null) {
                multicastLock = wm.createMulticastLock("butter-pos-mdns");
                // Because acquire runs only when the lock is not held, it holds at most one count,
                // and a single release frees it.
                multicastLock.setReferenceCounted(true);
            }
            if (!multicastLock.isHeld()) multicastLock.acquire();
        } catch (Exception ignored) {}
    }

    private void releaseMulticastLock() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception ignored) {}
    }

    // ==================================================================
    // EPSON SCAN — subnet probe on port 9100
    // ==================================================================

    @PluginMethod
    public void startEpsonScan(PluginCall call) {
        double timeoutSec = call.getDouble("timeout", 8.0);

        // Starting always replaces a running Epson scan, which is independent of the mDNS scan.
        stopEpsonScanInternal();

        String localIp = getLocalIPv4();
        if (localIp == null) {
            JSObject err = new JSObject();
            err.put("error", "Could not determine local IP address");
            emit("epsonScanError", err);
            JSObject resp = new JSObject();
            resp.put("started", false);
            resp.put("timeout", timeoutSec);
            call.resolve(resp);
            return;
        }

        String[] parts = localIp.split("\\.");
        if (parts.length != 4) {
            JSObject resp = new JSObject();
            resp.put("started", false);
            resp.put("timeout", timeoutSec);
            call.resolve(resp);
            return;
        }
        String subnet = parts[0] + "." + parts[1] + "." + parts[2];

        // The IPs are cleared per scan, so a printer found in an earlier scan is reported again.
        discoveredEpsonIps.clear();
        epsonScanActive = true;

        epsonStopScheduler = Executors.newSingleThreadScheduledExecutor();
        epsonStopScheduler.schedule(() -> {
            stopEpsonScanInternal();
            emit("epsonScanStopped", new JSObject());
        }, (long) (timeoutSec * 1000), TimeUnit.MILLISECONDS);

        JSObject resp = new JSObject();
        resp.put("started", true);
        resp.put("timeout", timeoutSec);
        resp.put("subnet", subnet);
        resp.put("localIP", localIp);
        call.resolve(resp);

        // This probes .1 to .254 on 50 threads. At up to 400 ms per connect, 254 probes take about
        // 6 rounds, roughly 2.4 s in the worst case.
        epsonExecutor = Executors.newFixedThreadPool(50);
        for (int i = 1; i <= 254; i++) {
            final String target = subnet + "." + i;
            epsonExecutor.submit(() -> probeEpson(target));
        }
        // shutdown lets the queued probes run. stopEpsonScanInternal uses shutdownNow, and probes
        // that are still queued then return at their first check.
        epsonExecutor.shutdown();
    }

    @PluginMethod
    public void stopEpsonScan(PluginCall call) {
        stopEpsonScanInternal();
        emit("epsonScanStopped", new JSObject());
        JSObject resp = new JSObject();
        resp.put("stopped", true);
        call.resolve(resp);
    }

    private void stopEpsonScanInternal() {
        epsonScanActive = false;
        if (epsonStopScheduler != null) {
            epsonStopScheduler.shutdownNow();
            epsonStopScheduler = null;
        }
        if (epsonExecutor != null) {
            try { epsonExecutor.shutdownNow(); } catch (Exception ignored) {}
            epsonExecutor = null;
        }
    }

    private void probeEpson(String ip) {
        if (!epsonScanActive) return;
        if (discoveredEpsonIps.contains(ip)) return;
        try (Socket socket = new Socket()) {
            // Any host that accepts a TCP connection on port 9100 is reported. There is no
            // protocol check.
            socket.connect(new InetSocketAddress(ip, 9100), (int) EPSON_PROBE_TIMEOUT_MS);
            // The scan may have been stopped while connect was waiting.
            if (!epsonScanActive) return;
            // add returns false for an IP already present, so each address is reported at most
            // once per scan.
            if (discoveredEpsonIps.add(ip)) {
                JSObject out = new JSObject();
                out.put("id", "epson|" + ip);
                out.put("name", "Epson Printer");
                out.put("ipAddress", ip);
                out.put("port", 9100);
                emit("epsonPrinterFound", out);
            }
        } catch (Exception e) {
            // host down / port closed — silent
        }
    }

    private String getLocalIPv4() {
        try {
            List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : ifaces) {
                if (iface == null || !iface.isUp() || iface.isLoopback()) continue;
                List<InetAddress> addrs = Collections.list(iface.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr instanceof Inet4Address) {
                        String s = addr.getHostAddress();
                        // This returns the first matching address in interface enumeration order,
                        // which may not be the Wi-Fi interface.
                        if (s != null && !s.startsWith("127.")) return s;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ==================================================================
    // UTILITIES
    // ==================================================================

    private static String serviceId(String name, String type, String domain) {
        // Example: name "Kitchen", type "_ipp._tcp." and a null domain give
        // "Kitchen|_ipp._tcp.|local.". A null name or type becomes "".
        return (name == null ? "" : name) + "|"
             + (type == null ? "" : type) + "|"
             + (domain == null ? DEFAULT_DOMAIN : domain);
    }

    private static JSObject errorMap(int code) {
        JSObject err = new JSObject();
        err.put("code", code);
        return err;
    }

    private void emit(String event, JSObject data) {
        // Every event is posted to the main looper, whatever thread produced it, so listeners are
        // notified in post order.
        mainHandler.post(() -> notifyListeners(event, data));
    }

    @Override
    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        super.removeAllListeners(call);
    }
}
