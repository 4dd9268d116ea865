/*
 * Hands stored background push payloads to the web layer: getPendingPushes empties
 * BackgroundPushStore and resolves its contents as an array under "pushes".
 */
package com.brarelia.pos;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "BackgroundPush")
public class BackgroundPushPlugin extends Plugin {

    @PluginMethod
    public void getPendingPushes(PluginCall call) {
        // Draining also clears the store, so each payload is returned once only; a second call
        // made right after this one resolves an empty array.
        List<JSONObject> pending = BackgroundPushStore.drain(getContext());
        JSArray result = new JSArray();
        for (JSONObject entry : pending) {
            try {
                // An entry whose conversion throws is skipped, and the other entries keep their
                // order.
                result.put(JSObject.fromJSONObject(entry));
            } catch (Exception ignored) {}
        }
        JSObject ret = new JSObject();
        ret.put("pushes", result);
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        super.removeAllListeners(call);
    }
}
