/*
 * Drives EmajenCameraView through its view manager under Robolectric, as React Native would, and
 * inspects its camera use cases by reading private fields reflectively. There is no camera here,
 * so each bind attempt ends in a logged failure, and ReactHost.awaitBinds counts those log lines
 * to know a bind has run. The tests cover creation and teardown on detach, rebinding on changed
 * resolution and landscape props, and the recording commands.
 */
package com.pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.video.Quality;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoCapture;
import androidx.camera.view.PreviewView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    @Test
    public void managerCreatesPreviewThatTriesToBindTheCameraAndStopsOnDetach() throws Exception {
        ReactHost host = new ReactHost();
        EmajenCameraView view = host.createView();
        assertTrue(view.getChildAt(0) instanceof PreviewView);
        // CameraX initialised from the manifest; with no camera here the bind ends in the view's logged failure
        assertEquals(1, ReactHost.awaitBinds(1));

        // Replacing the content view detaches the camera view, and the detach is what shuts down
        // both executors.
        host.activity.setContentView(new FrameLayout(host.activity));
        assertTrue(((ExecutorService) field(view, "cameraExecutor")).isShutdown());
        assertTrue(((ExecutorService) field(view, "compressionExecutor")).isShutdown());
    }

    @Test
    public void changedPropsRebindWithTheirQualityAndRotation() throws Exception {
        ReactHost host = new ReactHost();
        EmajenCameraView view = host.createView();
        int binds = ReactHost.awaitBinds(1);
        // Each pair is a resolution prop and the quality the selector must rank first; "8K" has no
        // quality of its own and is expected to fall back to FHD.
        Object[][] rules = {{"480p", Quality.SD}, {"720p", Quality.HD}, {"4K", Quality.UHD}, {"UHD", Quality.UHD},
                {"8K", Quality.FHD}};
        for (Object[] rule : rules) {
            host.viewManager.updateProperties(view, props("resolution", rule[0]));
            // Every changed resolution adds exactly one bind, so the running count must grow by
            // one per rule.
            assertEquals(++binds, ReactHost.awaitBinds(binds));
            VideoCapture<Recorder> capture = videoCapture(view);
            // The selector ranks all four qualities, and its first choice must be the one the prop
            // asked for.
            assertEquals((String) rule[0], rule[1], capture.getOutput().getQualitySelector()
                    .getPrioritizedQualities(Arrays.asList(Quality.SD, Quality.HD, Quality.FHD, Quality.UHD)).get(0));
        }
        // With no isLandscape prop set yet, the capture targets ROTATION_0.
        assertEquals(Surface.ROTATION_0, videoCapture(view).getTargetRotation());

        // Both values repeat the state already in force, which is why only the next update counts
        // as a change.
        host.viewManager.updateProperties(view, props("resolution", "8K", "isLandscape", false));
        host.viewManager.updateProperties(view, props("isLandscape", true));
        // unchanged values start no bind: the landscape one is the only new one
        assertEquals(++binds, ReactHost.awaitBinds(binds));
        assertEquals(Surface.ROTATION_90, videoCapture(view).getTargetRotation());
        // Landscape rotates the analysis use case as well as the video capture.
        assertEquals(Surface.ROTATION_90, ((ImageAnalysis) field(view, "imageAnalysis")).getTargetRotation());
    }

    @Test
    public void recordingCommandsStartAndStopARecording() throws Exception {
        ReactHost host = new ReactHost();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EmajenCameraView view = host.createView();
        ReactHost.awaitBinds(1);

        host.viewManager.receiveCommand(view, "startRecording", null);
        assertNotNull(field(view, "activeRecording"));
        host.viewManager.receiveCommand(view, "stopRecording", null);
        // stopRecording clears the field at once, before that recording's finalize arrives.
        assertNull(field(view, "activeRecording"));
        host.viewManager.receiveCommand(view, "startRecording", null);
        Object second = field(view, "activeRecording");
        // The toast comes from the first recording's finalize, delivered while the second
        // recording is already active.
        ReactHost.awaitToast();
        assertEquals("Recording saved to Gallery", ShadowToast.getTextOfLatestToast());
        // the first recording's late finalize leaves the second one in place
        assertSame(second, field(view, "activeRecording"));
        host.activity.setContentView(new FrameLayout(host.activity));
        // Detaching also ends a recording that is still active.
        assertNull(field(view, "activeRecording"));
    }

    private static ReactStylesDiffMap props(Object... keysAndValues) {
        return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
    }

    @SuppressWarnings("unchecked")
    private static VideoCapture<Recorder> videoCapture(EmajenCameraView view) throws ReflectiveOperationException {
        return (VideoCapture<Recorder>) field(view, "videoCapture");
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass is not found.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
