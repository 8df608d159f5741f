package com.fenvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvabex.example.CocosEngine;
import com.fenvabex.example.GameActivity;
import com.fenvabex.modules.ModuleProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import wj.utils.WJUtils;

/**
 * A game as the example host runs it: MyApplication made the modules, the game activity hands
 * them its lifecycle, and CocosEngine records what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CocosEngine.class)
public abstract class GameTest {
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    @After
    public void endGame() {
        // Clears the module singleton and the Unity and Cocos records, so one test's modules and
        // messages don't carry over to the next.
        ModuleProvider.get().recycle();
        UnityPlayer.currentActivity = null;
        UnityPlayer.sent.clear();
        CocosEngine.received.clear();
    }

    protected Activity startGame() {
        return startGame(GameActivity.class);
    }

    protected Activity startGame(Class<? extends Activity> gameClass) {
        // setup() takes the activity through create, start and resume; idle() then runs what the
        // modules posted during start.
        controller = Robolectric.buildActivity(gameClass).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Robolectric's main looper runs posted tasks only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void send(int type, String content) {
        // Tag 0, so replies show up as "type 0 content". The idle runs the posted dispatch before
        // the test checks.
        WJUtils.onCppMessage(type, 0, content);
        idle();
    }

    protected static String ask(int type, String content) {
        // No idle needed: the answer comes back synchronously on the test thread.
        return WJUtils.onCppMessageAndReturn(type, 0, content);
    }

    /** What the Cocos game received, each as "type tag content". */
    protected static List<String> received() {
        return CocosEngine.received;
    }
}
