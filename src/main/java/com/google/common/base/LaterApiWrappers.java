/*
 * Static pass-throughs that each make exactly one platform or Material component call and return
 * its result unchanged. None checks the running API level, so the version gate is the caller's
 * job, and the class keeps no state.
 */
package com.google.common.base;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.net.Uri;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

/**
 * Each wrapper calls a platform member added in a later API level, so callers must check the
 * device version first or the call fails at runtime.
 */
public final class LaterApiWrappers {
    /**
     * Needs API 26.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Needs API 24.
     */
    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /**
     * View.getAutofillId exists only from API 26, so gate this call like the others.
     */
    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Needs API 27; this loader searches its own path before the parent.
     */
    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m() {
    }

    /**
     * View.setKeyboardNavigationCluster is also an API 26 member, so the caller must check the
     * version first.
     */
    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * Passes the caller's structure and flags straight through, so whatever the layout writes ends
     * up in the caller's structure. It needs API 26.
     */
    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillStructure(structure, flags);
    }

    public static void m$1() {
    }

    /**
     * Same pass-through for the virtual structure, also an API 26 View member.
     */
    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags);
    }
}
