/*
 * Runs MainActivity under Robolectric against a faked 1280x720, 2000 ms video and prints what a
 * maintainer would check by eye: whether Torvivio logged its set-up, the logo view's layout and
 * player state, the positions around a pause and resume, and the Unity frame's child count at the
 * end. decoderReports must run before the activity is built so that its player picks up the fake
 * sizes, and createSurface is what starts playback. MainActivityTest reuses both helpers.
 */
package com.torvivio.client.api.unity3d;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The app's start under Robolectric; -DstopLogoAt=<ms> calls stopLogo() off the UI thread then. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class LaunchLogo {
    /**
     * Both settings are global to ShadowMediaPlayer, so they apply to every player created
     * afterwards, not to one already built.
     */
    static void decoderReports(int width, int height, int duration) {
        // MediaInfo takes a duration and a preparation delay; the zero delay makes preparation
        // finish without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The video size goes into the shadow's private fields by reflection, and EMULATE makes
        // calls made in a wrong player state act as on a device rather than being ignored.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
    }

    /**
     * The fake holder never creates a surface by itself, so every registered callback is told
     * here, and the looper is idled so that work they post runs before the caller checks anything.
     */
    static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        decoderReports(1280, 720, 2000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MediaPlayer player = activity.mediaPlayerView;
        System.out.println("package " + activity.getPackageName() + ", app key " + activity.Torvivio_appkey
                + ", Torvivio set up: " + !ShadowLog.getLogsForTag("Torvivio").isEmpty());

        createSurface(activity.surfaceView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.surfaceView.getLayoutParams();
        System.out.println("logo view " + params.width + "x" + params.height + ", gravity " + params.gravity
                + ", player " + shadowOf(player).getState());

        // Each step moves the clock 100 ms; the loop ends at 5000 ms or as soon as surfaceView
        // becomes null.
        for (long time = 100; activity.surfaceView != null && time <= 5000; time += 100) {
            idleMainLooper(100, MILLISECONDS);
            // The position stored at the pause is printed before the player's own position after
            // the resume.
            if (time == 500) {
                controller.pause();
                System.out.println("paused at " + activity.mediaPlayerViewPosition);
                controller.resume();
                idleMainLooper();
                System.out.println("resumed at " + player.getCurrentPosition());
            }
            // Long.getLong reads the system property; its default of -1 never equals a time that
            // starts at 100, so without the property stopLogo is never called here.
            if (time == Long.getLong("stopLogoAt", -1)) {
                // join waits for the call to finish, and the idle after it runs whatever that call
                // posted to the main thread.
                Thread script = new Thread(activity::stopLogo);
                script.start();
                script.join();
                idleMainLooper();
            }
        }
        System.out.println("logo gone, player " + shadowOf(player).getState() + ", Unity frame: "
                + activity.getUnityPlayerConnection().getFrameLayout().getChildCount() + " views");
    }
}
