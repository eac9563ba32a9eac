/*
 * Runs the whole plugin once as a manual demonstration: it creates the camera view with the chosen
 * props, starts a stream through NDIModule, leaves it serving so a client can connect, then
 * records briefly and stops the stream. Each step prints a line tagged [example], and at the end
 * the log lines from the plugin's tags and CameraX are echoed.
 */
package com.pelrolio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: does React Native's part, under Robolectric, and no more. Not run by the plain test command;
 * README.md gives its command. System properties: streamName, resolution, landscape, seconds (how long it serves).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String streamName = System.getProperty("streamName", "Emajen Example");
        String resolution = System.getProperty("resolution", "1080p");
        boolean landscape = Boolean.parseBoolean(System.getProperty("landscape", "false"));
        // seconds must parse as an integer; anything else throws before the host is built.
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));

        ReactHost host = new ReactHost();
        EmajenCameraView view = host.createView();
        say("view: " + view.getClass().getName() + " holding " + view.getChildAt(0).getClass().getName());
        host.viewManager.updateProperties(view,
                new ReactStylesDiffMap(JavaOnlyMap.of("resolution", resolution, "isLandscape", landscape)));
        say("camera bind attempts: " + ReactHost.awaitBinds(1));

        JavaOnlyMap config = JavaOnlyMap.of("streamName", streamName, "resolution", resolution);
        say("startStream(" + config + ") resolved " + ReactHost.settle(p -> host.module.startStream(config, p)));
        say("serving for " + seconds + " s: curl -u admin:admin http://127.0.0.1:8080/");
        // Blocks the test thread for the chosen time while the stream serves clients such as the
        // curl line above.
        Thread.sleep(seconds * 1000L);

        // Granted just before the commands, as CameraViewTest does, so startRecording runs with
        // audio permission.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.viewManager.receiveCommand(view, "startRecording", null);
        say("startRecording sent");
        // Stop follows start at once, so the recording is as short as possible; its toast is
        // awaited separately below.
        host.viewManager.receiveCommand(view, "stopRecording", null);
        say("stopRecording sent");
        ReactHost.awaitToast();
        say("toasts shown: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        say("stopStream resolved " + ReactHost.settle(host.module::stopStream));

        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // matches needs the whole tag to fit the pattern, so tags that merely contain one of
            // these names are left out.
            if (log.tag.matches("EmajenCameraView|NDIModule|MJPEGServer|Recorder|CameraX")) {
                say("log " + log.tag + ": " + log.msg + (log.throwable == null ? "" : " (" + log.throwable + ")"));
            }
        }
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
