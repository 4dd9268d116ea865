/*
 * Test harness around a started MainActivity. post builds the JSON message the page's JavaScript
 * would send and hands it to the androidBridge interface. pump drives the bridge's plugin thread
 * and the main looper and records every fromNative script the bridge evaluates. answers, events
 * and call then filter that log by callback id. Page keeps the growing log and the next callback
 * id, so use one Page per test and read only after a pump. later advances Robolectric's clock for
 * delayed work, while await sleeps in real time for work on real threads.
 */
package com.brarelia.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page of the started app, for tests: posts plugin calls to the {@code androidBridge}
 * interface and reads back every {@code window.Capacitor.fromNative(...)} the Bridge evaluates.
 */
final class Page {
    /**
     * Start of the script the bridge evaluates to deliver a result. Cutting it off, along with the
     * closing parenthesis, leaves the JSON object.
     */
    private static final String PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    private final WebView webView;
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * pump compares each new script with this one by reference. Re-reading the shadow's single
     * last-script slot after a task that evaluated nothing therefore does not record the same
     * script twice.
     */
    private String lastSeen;
    /**
     * Callback ids run 1, 2, 3 for each Page.
     */
    private int nextId = 1;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.bridge = controller.get().getBridge();
        this.webView = bridge.getWebView();
    }

    /** Starts MainActivity as Android does, with a WebView provider installed. */
    static Page start() throws Exception {
        // Resets static state an earlier test may have left, the foreground flag and
        // PushNotificationsPlugin's static bridge and last message, so none of it leaks into this
        // test.
        AppForegroundState.setForeground(false);
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        // Gives Robolectric's WebView shadow a current WebView package so the activity can set up
        // its WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // ends in the foreground.
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        // Lets plugin loading and start-up work finish before the first test call.
        page.pump();
        return page;
    }

    /** Posts a call as the page does and returns its callback id; answers arrive with pump(). */
    String post(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        // A null options becomes an empty object, and a string that is not JSON throws here.
        JSONObject msg = new JSONObject()
            .put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
            .put("options", new JSONObject(options == null ? "{}" : options)).put("type", "message");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        // Pump before returning, so an answer given right away is already in messages.
        pump();
        return id;
    }

    /** Calls a plugin method and returns the data of its answer. */
    JSONObject call(String pluginId, String method, String options) throws Exception {
        List<JSONObject> answers = answers(post(pluginId, method, options));
        // Only the first answer is used. Getting no answer (for example, a call still pending) or
        // getting success false fails the test with the answer's text.
        if (answers.isEmpty()) throw new AssertionError(pluginId + "." + method + " gave no answer");
        JSONObject answer = answers.get(0);
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("data");
    }

    /** Registers a page listener for an event and returns its callback id. */
    String listen(String pluginId, String event) throws Exception {
        // The returned id belongs to the listener, and each later event for it arrives as another
        // message with this id.
        return post(pluginId, "addListener", new JSONObject().put("eventName", event).toString());
    }

    /** Every message the page got for a callback id, oldest first. */
    List<JSONObject> answers(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) {
            // optString gives an empty string when the key is absent, so messages without a
            // callbackId never match.
            if (callbackId.equals(m.optString("callbackId"))) out.add(m);
        }
        return out;
    }

    /** The event data an addListener call got, oldest first. */
    List<JSONObject> events(String listenerId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : answers(listenerId)) out.add(m.getJSONObject("data"));
        return out;
    }

    /** Waits, in real time, until a listener gets its first event or the time is up. */
    void await(String listenerId, long millis) throws Exception {
        // Checks every 50 ms, so 2500 ms means at most 50 sleeps, and returns at once if an event
        // has already arrived. On timeout it returns quietly and leaves the failure to the
        // caller's assertions.
        for (long waited = 0; waited < millis && answers(listenerId).isEmpty(); waited += 50) {
            Thread.sleep(50);
            pump();
        }
    }

    /** Lets time pass, then runs what became due. */
    void later(long millis) throws Exception {
        // Moving the shadow clock makes delayed main-looper tasks due, and pump then runs them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        pump();
    }

    /** Runs the plugin thread and the main looper until both are idle, keeping what the page got. */
    void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Four rounds let work pass back and forth between the plugin thread and the main looper.
        // Each round first queues a latch behind the plugin thread's pending tasks and waits up to
        // 5 s for it, then carries on even if the wait timed out.
        for (int round = 0; round < 4; round++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            while (!main.isIdle()) {
                // Runs one task at a time so each evaluated script is read before the next one
                // overwrites the shadow's last-script slot.
                main.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != null && js != lastSeen && js.startsWith(PREFIX)) {
                    // For window.Capacitor.fromNative({...}), cutting off the prefix and the final
                    // character leaves {...}.
                    messages.add(new JSONObject(js.substring(PREFIX.length(), js.length() - 1)));
                }
                lastSeen = js;
            }
        }
    }
}
