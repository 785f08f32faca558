/*
 * Hosts the Capacitor bridge and registers the app's plugins before super.onCreate builds the
 * bridge. It also owns the camera handoff state that CameraSessionPlugin reads.
 */
package com.solnenix.mobile;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String CAMERA_SESSION = "hq-camera-session";
    CameraSessionState cameraSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        // Restores a pending camera handoff from saved state, so it survives the activity being
        // recreated while the camera is open.
        cameraSession = new CameraSessionState(savedInstanceState == null ? null : savedInstanceState.getBundle(CAMERA_SESSION));
        registerPlugin(CameraSessionPlugin.class);
        registerPlugin(HQDocumentsPlugin.class);
        registerPlugin(DeviceLoginPlugin.class);
        registerPlugin(HQAppVersionPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle saved = cameraSession.save();
        if (saved != null) outState.putBundle(CAMERA_SESSION, saved);
    }
}
