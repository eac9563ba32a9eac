/*
 * Shows a back-camera preview and, from the same camera binding, turns analysis frames into JPEGs
 * for an MJPEGServer and records MP4 video to shared media storage. Changing the resolution or
 * orientation rebinds all three use cases through startCamera, which runs on the main thread once
 * the camera provider is ready. Analysis frames arrive on cameraExecutor and become bitmaps there.
 * They are then compressed and pushed on compressionExecutor, and isCompressing allows only one
 * frame in flight. The view expects a ReactContext whose current activity is a LifecycleOwner, and
 * it tears everything down when detached.
 */
package com.pelrolio;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.react.bridge.ReactContext;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmajenCameraView extends FrameLayout {

    private static final String TAG = "EmajenCameraView";
    private PreviewView previewView;
    private Preview preview;
    private ExecutorService cameraExecutor;
    private VideoCapture<Recorder> videoCapture;
    private ImageAnalysis imageAnalysis;
    private MJPEGServer mjpegServer;
    
    /**
     * Resolution key read by startCamera; setResolution rebinds only when a different non-null
     * value arrives, so the initial 1080p is never applied twice.
     */
    private String currentResolution = "1080p";
    /**
     * Selects ROTATION_90 instead of ROTATION_0 for the analysis and video use cases.
     */
    private boolean isLandscape = false;
    /**
     * Non-null while a recording is in progress, which makes startRecording refuse to start a
     * second one.
     */
    private Recording activeRecording;
    
    /**
     * A single thread keeps JPEG compression off the camera analysis thread; it is created with
     * the view and shut down in onDetachedFromWindow.
     */
    private ExecutorService compressionExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set while a frame is being compressed; processImage drops new frames until the compression
     * task clears it.
     */
    private final AtomicBoolean isCompressing = new AtomicBoolean(false);

    public EmajenCameraView(Context context, MJPEGServer mjpegServer) {
        super(context);
        this.mjpegServer = mjpegServer;

        // The preview view must exist before startCamera, because its listener hands this view's
        // surface provider to the Preview use case.
        previewView = new PreviewView(context);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cameraExecutor = Executors.newSingleThreadExecutor();
        // Binding happens later, when the provider future completes on the main thread, so the
        // camera is not live yet when the constructor returns.
        startCamera();
    }

    public void setIsLandscape(boolean isLandscape) {
        // Equal values return early to avoid a needless unbind and rebind of the camera.
        if (this.isLandscape == isLandscape) return;
        this.isLandscape = isLandscape;
        startCamera();
    }

    public void setResolution(String resolution) {
        if (resolution != null && !resolution.equals(currentResolution)) {
            currentResolution = resolution;
            startCamera();
        }
    }

    private void startCamera() {
        // The cast assumes the view was built with a ReactContext, which the manager's
        // ThemedReactContext satisfies.
        ReactContext reactContext = (ReactContext) getContext();
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(reactContext);

        // The listener runs on the main executor once the provider is available; every call builds
        // fresh Preview, ImageAnalysis and VideoCapture objects and replaces the fields.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // For example "720p" gives 1280x720 with Quality.HD, "4K" and "UHD" both give
                // 3840x2160 with Quality.UHD, and an unlisted value such as "2K" gets 1920x1080
                // with Quality.FHD.
                Size targetResolution;
                Quality targetQuality;
                
                // Unknown resolution names fall back to 1080p
                if ("480p".equals(currentResolution)) {
                    targetResolution = new Size(854, 480);
                    targetQuality = Quality.SD;
                } else if ("720p".equals(currentResolution)) {
                    targetResolution = new Size(1280, 720);
                    targetQuality = Quality.HD;
                } else if ("4K".equals(currentResolution) || "UHD".equals(currentResolution)) {
                    targetResolution = new Size(3840, 2160);
                    targetQuality = Quality.UHD;
                } else {
                    targetResolution = new Size(1920, 1080);
                    targetQuality = Quality.FHD;
                }

                // The size is only a target for analysis frames; KEEP_ONLY_LATEST discards frames
                // that arrive while the analyzer is busy, and the RGBA_8888 output is what
                // processImage converts with toBitmap.
                imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(targetResolution)
                        .setTargetRotation(isLandscape ? Surface.ROTATION_90 : Surface.ROTATION_0)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build();

                // Analysis callbacks run on the single cameraExecutor thread, so processImage is
                // never entered by two frames at once.
                imageAnalysis.setAnalyzer(cameraExecutor, new ImageAnalysis.Analyzer() {
                    @Override
                    public void analyze(@NonNull ImageProxy image) {
                        processImage(image);
                    }
                });

                // The recorder asks for exactly the quality level chosen alongside the analysis
                // target.
                Recorder recorder = new Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(targetQuality))
                        .build();
                videoCapture = VideoCapture.withOutput(recorder);
                // Recorded video uses the same rotation choice as the analysis frames; the preview
                // gets no target rotation here.
                videoCapture.setTargetRotation(isLandscape ? Surface.ROTATION_90 : Surface.ROTATION_0);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                
                // Releases whatever an earlier startCamera call bound, so the new use cases can be
                // bound; if the activity check below fails, the camera is left unbound.
                cameraProvider.unbindAll();
                
                LifecycleOwner lifecycleOwner = null;
                if (reactContext.getCurrentActivity() instanceof LifecycleOwner) {
                    lifecycleOwner = (LifecycleOwner) reactContext.getCurrentActivity();
                } else {
                    Log.e(TAG, "Current activity is not a LifecycleOwner!");
                    return; // Cannot bind without proper lifecycle owner
                }

                // Preview, analysis and recording share one binding to the back camera and follow
                // the activity's lifecycle.
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis, videoCapture);

            } catch (Exception e) {
                // Failures, including a failed provider future, are only logged and are not
                // reported to JavaScript.
                Log.e(TAG, "Use case binding failed", e);
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    public void startRecording() {
        // Does nothing before the first successful bind and while a recording is active.
        if (videoCapture == null || activeRecording != null) return;
        
        ReactContext reactContext = (ReactContext) getContext();
        // The display name is the local start time as year, month, day, an underscore, then hour,
        // minute and second.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // Files are saved as MP4 under Movies/Emajen in shared storage.
        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Emajen");
        
        MediaStoreOutputOptions options = new MediaStoreOutputOptions.Builder(
                reactContext.getContentResolver(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .setContentValues(contentValues)
                .build();
                
        // The one-element array gives the event lambda a reference to its own Recording, which
        // only exists once start returns.
        Recording[] recording = new Recording[1];
        activeRecording = recording[0] = videoCapture.getOutput()
                .prepareRecording(reactContext, options)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(reactContext), event -> {
                    if (event instanceof VideoRecordEvent.Start) {
                        Toast.makeText(reactContext, "Recording started", Toast.LENGTH_SHORT).show();
                    } else if (event instanceof VideoRecordEvent.Finalize) {
                        Toast.makeText(reactContext, "Recording saved to Gallery", Toast.LENGTH_LONG).show();
                        // Clears the field only if it still holds this recording, so a late
                        // Finalize from a stopped recording cannot wipe out a newer one started
                        // after stopRecording.
                        if (activeRecording == recording[0]) activeRecording = null;
                    }
                });
    }

    public void stopRecording() {
        // Clearing the field right away lets startRecording begin a new recording before this
        // one's Finalize event arrives.
        if (activeRecording != null) {
            activeRecording.stop();
            activeRecording = null;
        }
    }

    private void processImage(@NonNull ImageProxy image) {
        // Without a server, frames are closed at once so the analyzer keeps receiving new ones.
        if (mjpegServer == null) {
            image.close();
            return;
        }

        // Drop the frame while the previous one is still being compressed
        if (!isCompressing.compareAndSet(false, true)) {
            image.close();
            return;
        }

        // toBitmap copies the pixels, so the ImageProxy can be closed before compression starts
        // and the camera can deliver the next frame.
        Bitmap bitmap = image.toBitmap();
        image.close();

        compressionExecutor.execute(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Quality 98 on the 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, out);
                byte[] jpegBytes = out.toByteArray();
                
                mjpegServer.pushFrame(jpegBytes);
            } finally {
                // Cleared in finally so an exception in compress or pushFrame cannot block every
                // later frame.
                isCompressing.set(false);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any recording before the executors and use cases go away.
        stopRecording();
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
        compressionExecutor.shutdown();
        // Unbinds only this view's three use cases, using whatever the fields hold when the
        // listener runs, instead of everything bound to the provider.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProviderFuture.get().unbind(preview, imageAnalysis, videoCapture);
            } catch (Exception e) {
                Log.e(TAG, "Use case unbinding failed", e);
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }
}
