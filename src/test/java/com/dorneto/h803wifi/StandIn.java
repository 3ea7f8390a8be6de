package com.dorneto.h803wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInController;

/**
 * Two stand-in controllers on 127.0.0.1 for the whole test JVM (the native library's state lives
 * as long), and waits that keep the main looper running while the native threads work.
 */
final class StandIn {
    static final StandInController controllers = start();

    private static StandInController start() {
        try {
            return StandInController.start(2);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static StandInController.Device device(int i) {
        return controllers.devices.get(i);
    }

    /** Runs posted and delayed main-looper work until cond holds; false after 5 s. */
    static boolean await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the app as the launcher does and waits until it has found both controllers. */
    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Only its native queries are used, which need no running activity.
        DeviceManager natives = new DeviceManager();
        assertTrue("controllers found", await(() -> natives.GetDeviceNum() == 2));
        return main;
    }
}
