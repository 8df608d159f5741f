package com.fenvabex.example;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's part as a Unity activity has it: the player names the current activity before the
 * game view exists.
 */
public class UnityGameActivity extends GameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UnityPlayer.currentActivity = this;
        super.onCreate(savedInstanceState);
    }
}
