// Stand-in for the Unity engine's player activity, which is not rebuilt: the player's frame is a
// plain FrameLayout, the activity's content.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    private final UnityPlayer mUnityPlayer = new UnityPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer.frameLayout = new FrameLayout(this);
        setContentView(mUnityPlayer.frameLayout);
    }

    public UnityPlayer getUnityPlayerConnection() {
        return mUnityPlayer;
    }

    public static class UnityPlayer {
        private FrameLayout frameLayout;

        public FrameLayout getFrameLayout() {
            return frameLayout;
        }
    }
}
