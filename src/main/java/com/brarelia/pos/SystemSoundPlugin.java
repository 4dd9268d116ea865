package com.brarelia.pos;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin "SystemSound". Each call ends with resolve({played: true|false}) and is never
 * rejected, so JS callers must check "played" rather than catch.
 */
@CapacitorPlugin(name = "SystemSound")
public class SystemSoundPlugin extends Plugin {
    private static final String TAG = "SystemSound";
    /**
     * Only one player exists at a time. Each new request releases the current one, so overlapping
     * calls cut off the earlier sound.
     */
    private MediaPlayer mediaPlayer;
    /** The call of a remote URL still preparing; releasing its player answers it played=false. */
    private PluginCall preparingCall;

    /** Alarm usage with sonification content, applied to every player this plugin creates. */
    private final AudioAttributes alarmAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    /**
     * Same behaviour as playNotification; both names are exposed to JS.
     */
    @PluginMethod
    public void play(PluginCall call) {
        playNotificationSound(call);
    }

    @PluginMethod
    public void playNotification(PluginCall call) {
        playNotificationSound(call);
    }

    private void playNotificationSound(PluginCall call) {
        try {
            // Stops and frees any sound still playing before the field is overwritten. The bundled
            // path also relies on the field being null here.
            releaseMediaPlayer();

            Context context = getContext();
            String url = call.getString("url", null);
            Log.d(TAG, "playNotificationSound called, url=" + url);

            // If an explicit URL is provided, try that first; the bundled sound is the fallback on error
            if (url != null && !url.isEmpty()) {
                Log.d(TAG, "Attempting remote URL: " + url);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(alarmAttrs);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(mp -> {
                    Log.d(TAG, "Remote URL prepared, starting playback");
                    preparingCall = null;
                    // Completion releases the player so the field returns to null after playback.
                    mp.setOnCompletionListener(player -> releaseMediaPlayer());
                    mp.start();
                    JSObject result = new JSObject();
                    result.put("played", true);
                    call.resolve(result);
                });
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener. The fallback then resolves the call, which is resolved only
                // once.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "Remote URL failed: what=" + what + " extra=" + extra);
                    preparingCall = null;
                    releaseMediaPlayer();
                    // Fall back to bundled sound since remote URL failed
                    playBundledSound(call, context);
                    return true;
                });
                mediaPlayer.prepareAsync();
                preparingCall = call;
                // The call stays pending until the prepared or error listener resolves it, or a
                // later request releases the player.
                return; // async — will resolve from callbacks above
            }

            // No explicit URL: play bundled raw/new_order sound
            Log.d(TAG, "No URL, playing bundled sound");
            playBundledSound(call, context);

        } catch (Exception e) {
            Log.e(TAG, "playNotificationSound exception", e);
            releaseMediaPlayer();
            try { playBundledSound(call, getContext()); } catch (Exception fallbackErr) {
                Log.e(TAG, "Bundled fallback also failed", fallbackErr);
                JSObject result = new JSObject();
                result.put("played", false);
                call.resolve(result);
            }
        }
    }

    /**
     * Plays raw/new_order, or else the device default notification sound. Preparation is
     * synchronous. Failures resolve played=false instead of throwing.
     */
    private void playBundledSound(PluginCall call, Context context) {
        try {
            Log.d(TAG, "playBundledSound called");

            // Try the bundled app sound first
            int resourceId = context.getResources().getIdentifier("new_order", "raw", context.getPackageName());
            // getIdentifier returns 0 when no raw resource has that name.
            if (resourceId != 0) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);
                if (afd != null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioAttributes(alarmAttrs);
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close();
                    mediaPlayer.prepare();
                }
            }
            // Fallback: the device's default notification sound if no bundled sound was loaded
            if (mediaPlayer == null) {
                Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notificationUri != null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioAttributes(alarmAttrs);
                    mediaPlayer.setDataSource(context, notificationUri);
                    mediaPlayer.prepare();
                }
            }

            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());
                mediaPlayer.start();
                Log.d(TAG, "Bundled sound started");
                JSObject result = new JSObject();
                result.put("played", true);
                call.resolve(result);
            } else {
                Log.w(TAG, "No media player created — no sound available");
                JSObject result = new JSObject();
                result.put("played", false);
                call.resolve(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "playBundledSound exception", e);
            JSObject result = new JSObject();
            result.put("played", false);
            call.resolve(result);
        }
    }

    /**
     * Errors from stop or release are ignored, so the field is always cleared. A released player
     * fires no listeners, so a call still preparing is answered here.
     */
    private void releaseMediaPlayer() {
        if (preparingCall != null) {
            JSObject result = new JSObject();
            result.put("played", false);
            preparingCall.resolve(result);
            preparingCall = null;
        }
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Releases before the superclass teardown so no player outlives the plugin.
        releaseMediaPlayer();
        super.handleOnDestroy();
    }
}
