/*
 * Exposes EmajenCameraView to React Native. It connects each new view to the MJPEG server shared
 * through NDIModule and forwards the resolution and isLandscape props and the two recording
 * commands.
 */
package com.pelrolio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class EmajenCameraViewManager extends SimpleViewManager<EmajenCameraView> {

    public static final String REACT_CLASS = "EmajenCameraView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @NonNull
    protected EmajenCameraView createViewInstance(@NonNull ThemedReactContext reactContext) {
        // Every view created here pushes frames into the same server instance, whether or not a
        // stream has been started.
        MJPEGServer mjpegServer = NDIModule.getSharedMJPEGServer();
        return new EmajenCameraView(reactContext, mjpegServer);
    }

    @ReactProp(name = "resolution")
    public void setResolution(EmajenCameraView view, String resolution) {
        view.setResolution(resolution);
    }

    @ReactProp(name = "isLandscape")
    public void setIsLandscape(EmajenCameraView view, boolean isLandscape) {
        view.setIsLandscape(isLandscape);
    }

    @Override
    public void receiveCommand(@NonNull EmajenCameraView view, String commandId, @Nullable ReadableArray args) {
        // Commands are matched by string id; any other id is ignored, and args are never read.
        if (commandId.equals("startRecording")) {
            view.startRecording();
        } else if (commandId.equals("stopRecording")) {
            view.stopRecording();
        }
    }
}
