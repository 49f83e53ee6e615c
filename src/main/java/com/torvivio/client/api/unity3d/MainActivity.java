/*
 * Shows a bundled logo video over the Unity player and sets up the Torvivio library from manifest
 * metadata. onCreate reads the app key and the debuggable flag, then builds a MediaPlayer and a
 * SurfaceView placed on top of the Unity frame layout. Creating the surface starts asynchronous
 * preparation of logo.mp4, and the prepared listener sizes the view and starts playback. The
 * lifecycle hooks share mediaPlayerViewPosition to pause and resume playback. Playback ends on
 * completion or through stopLogo; either path removes the view, releases the player and nulls the
 * shared fields.
 */
package com.torvivio.client.api.unity3d;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.xsj.torvivio.Torvivio;

import java.io.IOException;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {
    public static String TAG = "MonoTorvivio";

    public MediaPlayer mediaPlayerView = null;
    public SurfaceView surfaceView = null;
    /**
     * -1 means no logo is playing, so the lifecycle hooks do nothing; the prepared listener sets
     * 0, and pausing stores the current position in milliseconds.
     */
    public int mediaPlayerViewPosition = -1;

    String Torvivio_appkey = null;
    /**
     * Defaults to true, so if the package lookup fails the library is not initialized.
     */
    boolean isDebug = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Torvivio_appkey = ai.metaData.getString("Torvivio_appkey");
            isDebug = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();

        if (Torvivio_appkey == null) {
            Log.e(TAG, "appkey is Empty");
        } else {
            // Torvivio is set up only for non-debuggable builds that have an app key.
            if (!isDebug) {
                Torvivio.initWithMonoNativeHandle(this, Torvivio_appkey);
            }
        }

        mediaPlayerView = new MediaPlayer();
        mediaPlayerView.setOnPreparedListener(mp -> {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            // Scales the width to keep the aspect ratio at full screen height: a 1280x720 video on
            // a 1080-pixel-high screen gives 1280*1080/720 = 1920. The product is computed in int
            // before the float division.
            int width = (int) ((float) (videoWidth * metrics.heightPixels) / videoHeight);
            FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(width, metrics.heightPixels);
            surfaceViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            surfaceView.setLayoutParams(surfaceViewLayoutParams);
            mediaPlayerViewPosition = 0;
            mediaPlayerView.start();
        });
        mediaPlayerView.setOnCompletionListener(mp -> {
            // Returns early if stopLogo has already torn the view down.
            if (surfaceView == null) {
                return;
            }
            getUnityPlayerConnection().getFrameLayout().removeView(surfaceView);

            mediaPlayerViewPosition = -1;
            mediaPlayerView.release();
            mediaPlayerView = null;
            surfaceView = null;

        });

        surfaceView = new SurfaceView(this);
        surfaceView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            // The surface can be created again after being destroyed; the display is rebound each
            // time, but the data source is set only once, since MediaPlayer rejects setDataSource
            // after initialization.
            boolean logoLoaded = false;

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (mediaPlayerView == null) {
                        return;
                    }
                    mediaPlayerView.setDisplay(surfaceView.getHolder());
                    if (logoLoaded) {
                        return;
                    }
                    mediaPlayerView.setDataSource(getAssets().openFd("logo.mp4"));
                    mediaPlayerView.prepareAsync();
                    logoLoaded = true;
                } catch (IOException e) {
                    // A missing or unreadable asset becomes an unchecked exception here.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        getUnityPlayerConnection().getFrameLayout().addView(surfaceView);
        getUnityPlayerConnection().getFrameLayout().bringChildToFront(surfaceView);
        // Raises the video back above any children the Unity layout adds or rearranges later, and
        // stops once the logo has been torn down.
        getUnityPlayerConnection().getFrameLayout().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if(surfaceView != null)
                getUnityPlayerConnection().getFrameLayout().bringChildToFront(surfaceView);
        });


        // Fills the metrics object the prepared listener reads; that listener runs only after the
        // surface exists and preparation finishes.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves where playback stood so onStart or onResume can continue from it.
        if (mediaPlayerView != null && mediaPlayerViewPosition >= 0) {
            mediaPlayerView.pause();
            mediaPlayerViewPosition = mediaPlayerView.getCurrentPosition();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mediaPlayerView != null && mediaPlayerViewPosition >= 0) {
            // Resumes one millisecond past the saved point, clamped to the last millisecond: with
            // a 3000 ms video, 1200 resumes at 1201 and 2999 stays at 2999.
            mediaPlayerView.seekTo(mediaPlayerViewPosition >= mediaPlayerView.getDuration() -1 ? mediaPlayerView.getDuration() - 1 : mediaPlayerViewPosition + 1);
            mediaPlayerView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayerView != null && mediaPlayerViewPosition >= 0) {
            mediaPlayerView.pause();
            mediaPlayerViewPosition = mediaPlayerView.getCurrentPosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayerView != null && mediaPlayerViewPosition >= 0) {
            mediaPlayerView.seekTo(mediaPlayerViewPosition >= mediaPlayerView.getDuration() -1 ? mediaPlayerView.getDuration() - 1 : mediaPlayerViewPosition + 1);
            mediaPlayerView.start();
        }
    }

    /**
     * The teardown is posted to the UI thread, so surfaceView is checked again there in case the
     * completion listener cleared it in between.
     */
    public void stopLogo() {
        if (surfaceView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (surfaceView == null) {
                    return;
                }
                mediaPlayerView.stop();
                mediaPlayerView.release();
                getUnityPlayerConnection().getFrameLayout().removeView(surfaceView);

                mediaPlayerViewPosition = -1;
                mediaPlayerView = null;
                surfaceView = null;
            }
        });
    }

}
