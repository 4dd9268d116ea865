/*
 * Relays scanner broadcasts to JavaScript. startListening registers a receiver for the scan result
 * action. Each scan with usable data becomes a "barcodeScan" event carrying the text and a
 * millisecond timestamp. stopListening, or destruction of the plugin, unregisters the receiver.
 * The listening flag and the scanReceiver field together keep at most one receiver registered.
 */
package com.brarelia.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BarcodeScanner")
public class BarcodeScannerPlugin extends Plugin {

    private static final String SCAN_ACTION = "com.imin.scanner.api.RESULT_ACTION";
    private static final String EXTRA_DATA_STR = "decode_data_str";
    private static final String EXTRA_DATA_BYTES = "decode_data";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver scanReceiver;
    private boolean listening = false;

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        // A repeated start call resolves success without registering a second receiver.
        if (listening) {
            JSObject ok = new JSObject();
            ok.put("listening", true);
            call.resolve(ok);
            return;
        }

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !SCAN_ACTION.equals(intent.getAction())) return;

                String decodedData = intent.getStringExtra(EXTRA_DATA_STR);
                // The string extra is preferred; the byte-array extra is used only when the string
                // is missing or empty.
                if (decodedData == null || decodedData.isEmpty()) {
                    byte[] bytes = intent.getByteArrayExtra(EXTRA_DATA_BYTES);
                    if (bytes != null && bytes.length > 0) {
                        // Bytes are decoded with the platform default charset.
                        decodedData = new String(bytes);
                    }
                }

                // A broadcast with neither extra filled produces no event.
                if (decodedData == null || decodedData.isEmpty()) return;

                JSObject data = new JSObject();
                data.put("data", decodedData);
                data.put("timestamp", System.currentTimeMillis());

                // notifyListeners runs from a task queued on the main looper, after onReceive has
                // returned.
                mainHandler.post(() -> notifyListeners("barcodeScan", data));
            }
        };

        IntentFilter filter = new IntentFilter(SCAN_ACTION);
        Context ctx = getContext();
        // From Android 13 a runtime receiver can state whether it is exported; exported lets
        // broadcasts sent by other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(scanReceiver, filter);
        }

        listening = true;
        JSObject ok = new JSObject();
        ok.put("listening", true);
        call.resolve(ok);
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        unregisterReceiver();
        JSObject ok = new JSObject();
        ok.put("listening", false);
        call.resolve(ok);
    }

    @PluginMethod
    public void isListening(PluginCall call) {
        JSObject result = new JSObject();
        result.put("listening", listening);
        call.resolve(result);
    }

    @Override
    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        super.removeAllListeners(call);
    }

    @Override
    protected void handleOnDestroy() {
        unregisterReceiver();
        super.handleOnDestroy();
    }

    /**
     * Can be called any number of times: unregister errors are swallowed, the field is nulled, and
     * listening always ends false.
     */
    private void unregisterReceiver() {
        if (scanReceiver != null) {
            try {
                getContext().unregisterReceiver(scanReceiver);
            } catch (Exception e) {
                // already unregistered
            }
            scanReceiver = null;
        }
        listening = false;
    }
}
