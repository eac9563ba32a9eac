/*
 * React Native module that starts and stops an NDI stream through native code in the emajen_ndi
 * library, together with the MJPEG server shared with camera views. startStream takes a Wi-Fi
 * multicast lock before starting the native stream and the server. stopStream releases the lock
 * and shuts both down.
 */
package com.pelrolio;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.nio.ByteBuffer;

public class NDIModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NDIModule";
    private WifiManager.MulticastLock multicastLock;
    static {
        // Runs when the class loads; the native methods below cannot be called unless this
        // succeeds.
        System.loadLibrary("emajen_ndi");
    }

    private native void startStreamNative(String streamName);
    private native void sendFrameNative(ByteBuffer buffer, int width, int height);
    private native void stopStreamNative();

    /**
     * Static, so one server exists for the process and is shared by every module instance and
     * every camera view.
     */
    private static MJPEGServer sharedMJPEGServer = new MJPEGServer();
    public static MJPEGServer getSharedMJPEGServer() { return sharedMJPEGServer; }

    NDIModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "NDIModule";
    }

    @ReactMethod
    public void startStream(ReadableMap config, Promise promise) {
        try {
            // Missing keys fall back to "Default Stream" and false.
            String streamName = config.hasKey("streamName") ? config.getString("streamName") : "Default Stream";
            boolean highQuality = config.hasKey("highQuality") ? config.getBoolean("highQuality") : false;
            boolean enableAudio = config.hasKey("enableAudio") ? config.getBoolean("enableAudio") : false;

            Log.d(TAG, "Starting NDI Stream: " + streamName + " HQ: " + highQuality);

            // Acquire Multicast Lock
            WifiManager wifi = (WifiManager) getReactApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                // A lock still held from an earlier start is released before being replaced, so
                // repeated starts keep at most one acquire outstanding.
                if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
                multicastLock = wifi.createMulticastLock("NDIMulticastLock");
                // With reference counting, each acquire must be matched by one release; this code
                // acquires once per lock.
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
                Log.d(TAG, "MulticastLock acquired.");
            }

            startStreamNative(streamName);
            sharedMJPEGServer.start();
            promise.resolve(true);
        } catch (Exception e) {
            // On failure the lock is released before the promise rejects with NDI_ERROR.
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
            promise.reject("NDI_ERROR", e);
        }
    }

    @ReactMethod
    public void stopStream(Promise promise) {
        try {
            Log.d(TAG, "Stopping NDI Stream");

            // Release Multicast Lock
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
                multicastLock = null;
                Log.d(TAG, "MulticastLock released.");
            }

            stopStreamNative();
            sharedMJPEGServer.stop();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("NDI_ERROR", e);
        }
    }
}
