/*
 * Stands in for React Native in the tests and the example: one Robolectric activity, a bridge
 * context resumed with it, and the module and view manager taken from NDIPackage. Its static
 * helpers turn asynchronous results into plain values: settle captures a promise outcome, while
 * awaitBinds and awaitToast run the main looper until log lines or toasts appear.
 */
package com.pelrolio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ThemedReactContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

/** Does React Native's part for the tests and the example: the current activity, the contexts, the package. */
final class ReactHost {
    /**
     * setup() takes the activity through create, start and resume, so it can host views at once.
     */
    final ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    final BridgeReactContext reactContext = new BridgeReactContext(activity.getApplication());
    final NDIModule module;
    final EmajenCameraViewManager viewManager;

    ReactHost() {
        reactContext.onHostResume(activity);
        NDIPackage ndiPackage = new NDIPackage();
        module = (NDIModule) ndiPackage.createNativeModules(reactContext).get(0);
        viewManager = (EmajenCameraViewManager) ndiPackage.createViewManagers(reactContext).get(0);
    }

    /** Creates the view through the manager, as React Native does for a new EmajenCameraView, and shows it. */
    EmajenCameraView createView() {
        EmajenCameraView view = viewManager.createView(1, new ThemedReactContext(reactContext, activity), null, null, null);
        activity.setContentView(view);
        return view;
    }

    /** Calls a method that takes a promise; gives back the resolved value, or "rejected " and the code. */
    static Object settle(Consumer<Promise> call) {
        // The one-slot array lets the lambda record the outcome; it only works if the call settles
        // before returning, otherwise "unsettled" comes back.
        Object[] outcome = {"unsettled"};
        call.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    // Any method other than resolve counts as a rejection and only the first
                    // argument, the code, is kept, so a reject with code NDI_ERROR gives "rejected
                    // NDI_ERROR".
                    outcome[0] = method.getName().equals("resolve") ? args[0] : "rejected " + args[0];
                    return null;
                }));
        return outcome[0];
    }

    /** Runs the main looper until the camera view has logged at least the given number of bind attempts. */
    static int awaitBinds(int atLeast) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        int binds;
        do {
            // Idling the main looper lets posted camera work run; the count is recomputed from the
            // whole log on each pass.
            shadowOf(Looper.getMainLooper()).idle();
            binds = (int) ShadowLog.getLogsForTag("EmajenCameraView").stream()
                    .filter(log -> log.msg.startsWith("Use case binding failed")).count();
            // After ten seconds the count so far is returned, and the caller's assertion then
            // fails on it.
            if (binds < atLeast) Thread.sleep(20);
        } while (binds < atLeast && System.currentTimeMillis() < end);
        return binds;
    }

    /** Runs the main looper until a toast has been shown, or for five seconds. */
    static void awaitToast() throws InterruptedException {
        // 250 passes of 20 ms make the five seconds; a timeout is not reported, so the caller's
        // toast check fails instead.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
