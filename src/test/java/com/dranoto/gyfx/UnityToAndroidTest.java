/*
 * Robolectric tests of UnityToAndroid's toast, Adjust and Firebase Analytics bridges. setUp clears
 * the singletons and launches CustomActivity, which creates the FirebaseAnalytics instance that
 * the Firebase event is logged through.
 */
package com.dranoto.gyfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that UnityToAndroid does without the Gamebase SDK. */
@RunWith(RobolectricTestRunner.class)
public class UnityToAndroidTest {
    private final UnityToAndroid unity = new UnityToAndroid();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.launch();
    }

    @Test
    public void showToastShowsTheTextAndGreetsUnity() {
        unity.showToast("hi");
        TestSupport.settle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // Index 0 holds because reset cleared any earlier messages. The greeting goes to Main
        // Camera's FromAndroid.
        assertEquals("Main Camera|FromAndroid|hello unity i'm android", UnityPlayer.messages.get(0));
    }

    @Test
    public void setAdjustEventTracksTheEventThroughAdjust() {
        UnityHostExample.startAdjust(RuntimeEnvironment.getApplication());
        unity.setAdjustEvent("abc123");
        // The test polls the Adjust log until the package line with the token appears, and fails
        // after five seconds.
        TestSupport.until(() -> ShadowLog.getLogsForTag("Adjust").stream()
                .anyMatch(log -> log.msg.contains("Added package") && log.msg.contains("abc123")));
    }

    @Test
    public void setFirebaseEventLogsTheNameWithItsValue() {
        // The argument splits at ^ into the event name level_up and the value 5, as the logged
        // event shows.
        unity.setFirebaseEvent("level_up^5");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("logEvent level_up value=5")));
    }
}
