package com.dranoto.gyfx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridalio.android.gamebase.GamebaseCore;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared steps of the tests: a fresh SDK, the Unity activity, and waiting for the SDK's threads. */
public final class TestSupport {
    private TestSupport() {}

    /** Forgets the bridge and the SDK state that an earlier test left in the static singletons. */
    public static void reset() throws ReflectiveOperationException {
        UnityPlayer.clearMessages();
        clearStatic(GamebaseSign.class, "mInstance");
        clearStatic(GamebaseCore.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the game's activity as the Unity player does. */
    public static CustomActivity launch() {
        return Robolectric.buildActivity(CustomActivity.class).setup().get();
    }

    /** Runs the main looper until neither it nor the background threads have had work for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            sleep();
        }
    }

    /** Runs the main looper until condition holds; fails after five seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
