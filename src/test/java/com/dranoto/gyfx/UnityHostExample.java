package com.dranoto.gyfx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part, as Unity would: starts the game's activity and Adjust, then calls the
 * UnityToAndroid methods named in a calls file (-Dcalls=FILE, one "MethodName [argument]" a line;
 * the sample unity-calls.txt beside this file when absent) and prints what each call sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String SAMPLE = "src/test/java/com/dranoto/gyfx/unity-calls.txt";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        TestSupport.launch();
        startAdjust(application);

        UnityToAndroid unity = new UnityToAndroid();
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", SAMPLE)));
        for (String line : calls) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split(" ", 2);
            System.out.println("> " + line.trim());
            Method method = find(parts[0]);
            if (method == null) {
                System.out.println("error: UnityToAndroid has no method " + parts[0]);
                continue;
            }
            int toasts = ShadowToast.shownToastCount();
            if (method.getParameterCount() == 1) {
                method.invoke(unity, parts.length > 1 ? parts[1] : "");
            } else {
                method.invoke(unity);
            }
            TestSupport.settle();
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /**
     * Starts Adjust as Unity's Adjust plug-in would (sandbox, verbose, and offline so that nothing is
     * sent), with the permissions granted as an install grants them.
     */
    static void startAdjust(Application application) {
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AdjustConfig config = new AdjustConfig(application, "gyfxapptoken", AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        Adjust.setOfflineMode(true);
        Adjust.onResume();
    }

    private static Method find(String name) {
        for (Method method : UnityToAndroid.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() <= 1) return method;
        }
        return null;
    }
}
