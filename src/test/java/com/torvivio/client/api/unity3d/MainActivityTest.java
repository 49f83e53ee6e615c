/*
 * Checks MainActivity's start-up behaviour: Torvivio set-up from the manifest key, the logo's
 * size, playback and removal, its place in the Unity frame, and how pause, resume, stopLogo and
 * the lifecycle treat the player. Each test calls launch first, which fakes a 640x480, 2000 ms
 * video, builds and resumes a fresh activity, and fills the four shared fields the asserts read.
 */
package com.torvivio.client.api.unity3d;

import static com.torvivio.client.api.unity3d.LaunchLogo.createSurface;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MediaPlayer player;
    FrameLayout frame;

    void launch() {
        LaunchLogo.decoderReports(640, 480, 2000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        player = activity.mediaPlayerView;
        frame = activity.getUnityPlayerConnection().getFrameLayout();
    }

    @Test
    public void startUpSetsUpTorvivioWithTheManifestKey() {
        launch();
        assertEquals("set up for game.taptap.lactosefree.seaward with app key seaward-appkey",
                ShadowLog.getLogsForTag("Torvivio").get(0).msg);
    }

    @Test
    public void logoFitsTheDisplayHeightPlaysAndLeavesAtCompletion() {
        launch();
        createSurface(activity.surfaceView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.surfaceView.getLayoutParams();
        // With the expected height of 470, width keeps the 640:480 ratio in integer math: 640 *
        // 470 = 300800, and 300800 / 480 = 626.
        assertEquals(640 * 470 / 480, params.width);
        assertEquals(470, params.height);
        assertEquals(Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(STARTED, shadowOf(player).getState());
        // 2000 ms is the faked duration, so playback reaches completion and the frame is expected
        // to be empty.
        idleMainLooper(2000, MILLISECONDS);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void layoutChangeBringsTheLogoToTheFront() {
        launch();
        frame.addView(new View(activity));
        idleMainLooper();
        // Index 1 is the last child here, so the logo is expected above the view just added.
        assertEquals(activity.surfaceView, frame.getChildAt(1));
    }

    @Test
    public void pauseKeepsThePositionAndResumeSeeksPastIt() {
        launch();
        createSurface(activity.surfaceView);
        idleMainLooper(500, MILLISECONDS);
        controller.pause();
        assertEquals(PAUSED, shadowOf(player).getState());
        controller.resume();
        // The surface is created again after the resume; 501 is one millisecond past the 500 ms
        // played before the pause.
        createSurface(activity.surfaceView);
        assertEquals(STARTED, shadowOf(player).getState());
        assertEquals(501, player.getCurrentPosition());
    }

    @Test
    public void stopLogoOffTheUiThreadStopsOnIt() throws InterruptedException {
        launch();
        createSurface(activity.surfaceView);
        // Calling stopLogo twice checks that the second call is harmless; END shows up only after
        // the main looper runs what the thread posted.
        Thread script = new Thread(() -> { activity.stopLogo(); activity.stopLogo(); });
        script.start();
        script.join();
        idleMainLooper();
        assertEquals(END, shadowOf(player).getState());
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void noKeyOrADebuggableBuildSkipsTheSetUp() {
        // launch reads this ApplicationInfo, so the first launch sees a debuggable build and the
        // second a release build whose metadata has no key.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("game.taptap.lactosefree.seaward").applicationInfo;
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        info.metaData.remove("Torvivio_appkey");
        launch();
        assertEquals(0, ShadowLog.getLogsForTag("Torvivio").size());
        // Only the first message under the MonoTorvivio tag is compared.
        assertEquals("appkey is Empty", ShadowLog.getLogsForTag("MonoTorvivio").get(0).msg);
    }

    /** Before preparation and after the logo the lifecycle and stopLogo() leave the player alone. */
    @Test
    public void lifecycleRules() {
        launch();
        // Before the surface exists, a full lifecycle round is expected to leave the player IDLE.
        controller.pause().stop().restart().start().resume();
        assertEquals(IDLE, shadowOf(player).getState());
        createSurface(activity.surfaceView);
        // One millisecond short of the end, a pause and resume must keep the position at 1999.
        idleMainLooper(1999, MILLISECONDS);
        controller.pause().resume();
        idleMainLooper();
        assertEquals(1999, player.getCurrentPosition());
        // This last millisecond reaches the 2000 ms end, after which the lifecycle and stopLogo
        // are expected to leave the stored position at -1 and the player in END.
        idleMainLooper(1, MILLISECONDS);
        controller.pause().stop().restart().start().resume();
        activity.stopLogo();
        assertEquals(-1, activity.mediaPlayerViewPosition);
        assertEquals(END, shadowOf(player).getState());
    }
}
