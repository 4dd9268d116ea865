/*
 * Hosts the Capacitor bridge, registers the app's native plugins and keeps the window in immersive
 * fullscreen. It also drives the foreground flag that the messaging service reads, which is true
 * from onResume until onPause.
 */
package com.brarelia.pos;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate builds the bridge, so the web layer can
        // reach them.
        registerPlugin(PrinterDiscoveryPlugin.class);
        registerPlugin(BackgroundPushPlugin.class);
        registerPlugin(SystemSoundPlugin.class);
        registerPlugin(BarcodeScannerPlugin.class);
        super.onCreate(savedInstanceState);
        applyImmersiveFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on regaining focus, since system bars that reappeared while focus was away
        // would otherwise stay visible.
        if (hasFocus) applyImmersiveFullscreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppForegroundState.setForeground(true);
        applyImmersiveFullscreen();
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause runs, so from here on a message counts as
        // arriving in the background.
        AppForegroundState.setForeground(false);
        super.onPause();
    }

    private void applyImmersiveFullscreen() {
        try {
            // Content extends under the system bars; both the legacy visibility flags and the
            // insets controller are applied, covering older and newer API levels.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller != null) {
                // A swipe shows the bars only for a moment, and they hide again without further
                // calls.
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        } catch (Exception ignored) {
        }
    }
}
