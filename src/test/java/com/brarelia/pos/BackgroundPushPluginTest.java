/*
 * Checks that getPendingPushes returns every push BackgroundPushStore has appended, in append
 * order, and leaves none behind for a second call. It also checks that a stored value that is not
 * valid JSON reads as an empty list instead of failing the call. Pushes are written before
 * Page.start(), so they are already waiting when the page first asks.
 */
package com.brarelia.pos;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPushPluginTest {

    @Test
    public void pendingPushesComeOldestFirstAndOnlyOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackgroundPushStore.append(app, new JSONObject().put("order_id", "1"));
        BackgroundPushStore.append(app, new JSONObject().put("order_id", "2"));
        Page page = Page.start();

        JSONArray pushes = page.call("BackgroundPush", "getPendingPushes", null).getJSONArray("pushes");
        assertEquals(2, pushes.length());
        assertEquals("1", pushes.getJSONObject(0).getString("order_id"));
        assertEquals("2", pushes.getJSONObject(1).getString("order_id"));
        // The call right after gets an empty list, because the first read took everything.
        assertEquals("{\"pushes\":[]}", page.call("BackgroundPush", "getPendingPushes", null).toString());
    }

    @Test
    public void aCorruptStoreReadsAsEmpty() throws Exception {
        // Writes a truncated JSON array straight into the store's preferences, with commit() so it
        // is written before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(BackgroundPushStore.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(BackgroundPushStore.KEY_PENDING_PUSHES, "[{\"order_id\":").commit();
        Page page = Page.start();
        assertEquals("{\"pushes\":[]}", page.call("BackgroundPush", "getPendingPushes", null).toString());
    }
}
