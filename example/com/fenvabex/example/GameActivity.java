package com.fenvabex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The game's part, as a Cocos activity has it: full screen, its content a FrameLayout that holds
 * the game's view. MyApplication hands its lifecycle to the modules.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the window is built full screen without an action bar.
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
        FrameLayout gameView = new FrameLayout(this);
        // An opaque colour, so screenshots show where the game's view is.
        gameView.setBackgroundColor(0xFF1E88E5);
        setContentView(gameView);
    }
}
