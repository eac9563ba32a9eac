/*
 * Checks NDIPackage's registrations and NDIModule's stream lifecycle: startStream takes a Wi-Fi
 * lock and opens the MJPEG port, stopStream releases both, and a sender that cannot start rejects
 * the promise with NDI_ERROR. awaitPort is shared with MJPEGServerTest for waiting on port 8080.
 */
package com.pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class NDIPackageTest {

    @Test
    public void packageRegistersModuleAndViewManagerUnderTheirJavaScriptNames() {
        NDIPackage ndiPackage = new NDIPackage();
        BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        assertEquals("NDIModule", ndiPackage.createNativeModules(context).get(0).getName());
        assertEquals("EmajenCameraView", ndiPackage.createViewManagers(context).get(0).getName());
    }

    @Test
    public void startStreamHoldsLockAndServesMjpegUntilStopStream() throws Exception {
        ReactHost host = new ReactHost();
        // Robolectric's shadow counts the Wi-Fi locks the module holds.
        ShadowWifiManager wifi = shadowOf(host.reactContext.getSystemService(WifiManager.class));

        assertEquals(true, ReactHost.settle(p -> host.module.startStream(JavaOnlyMap.of("streamName", "Studio A"), p)));
        assertEquals(1, wifi.getActiveLockCount());
        assertTrue(awaitPort(true));

        assertEquals(true, ReactHost.settle(host.module::stopStream));
        assertEquals(0, wifi.getActiveLockCount());
        assertTrue(awaitPort(false));
    }

    @Test
    public void startStreamRejectsWithNdiErrorWhenTheSenderCannotStart() {
        ReactHost host = new ReactHost();
        // A null streamName is enough to keep the sender from starting.
        assertEquals("rejected NDI_ERROR", ReactHost.settle(p -> host.module.startStream(JavaOnlyMap.of("streamName", null), p)));
    }

    /** Waits until port 8080 accepts (open) or refuses (closed) a connection. */
    static boolean awaitPort(boolean open) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds, before giving up with false.
        for (int i = 0; i < 100; i++) {
            // The probe socket is closed at once; a connect counts as open, a refused one as
            // closed.
            try (Socket ignored = new Socket("127.0.0.1", 8080)) {
                if (open) return true;
            } catch (IOException refused) {
                if (!open) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
