/*
 * Builds each platform object through a LaterApiWrappers helper and checks it against the object's
 * own getters, so a wrapper that drops, swaps or ignores an argument fails. One test runs every
 * helper in turn, sharing a single themed context between the two views.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework classes, so these platform types can be built in a
 * plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaterApiWrappersTest {

    @Test
    public void wrappersCallThePlatformMembers() {
        NotificationChannel channel = LaterApiWrappers.newNotificationChannel("pos_orders", "Orders", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("pos_orders", channel.getId());
        assertEquals("Orders", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        Uri orders = Uri.parse("content://com.brarelia.pos/orders");
        JobInfo.TriggerContentUri trigger = LaterApiWrappers.newTriggerContentUri(orders, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        assertEquals(orders, trigger.getUri());
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, trigger.getFlags());

        // Material components check their context's theme when built, so both views use a context
        // wrapped in a MaterialComponents style.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);
        AppBarLayout appBar = new AppBarLayout(themed);
        LaterApiWrappers.setKeyboardNavigationCluster(appBar, true);
        assertTrue(appBar.isKeyboardNavigationCluster());

        TextInputLayout field = new TextInputLayout(themed);
        // assertSame requires the very object the view returns, not merely an equal one.
        assertSame(field.getAutofillId(), LaterApiWrappers.getAutofillId(field));

        ClassLoader parent = getClass().getClassLoader();
        // Only the parent link is checked, not loading from the path.
        assertSame(parent, LaterApiWrappers.newDelegateLastClassLoader("", parent).getParent());
    }
}
