/*
 * Robolectric tests of how the game starts up and how the game's messages are routed. They check
 * the order of the modules and where the SDK frame sits, which module answers a query code, and
 * how a message from a game thread ends up on the main thread. They also cover the Unity player
 * route and check that only the first activity becomes the game. Each test starts the game through
 * GameTest and then drives it with codes, either directly through WJUtils or through the ask and
 * received helpers.
 */
package com.fenvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.fenvabex.example.GameActivity;
import com.fenvabex.example.UnityGameActivity;
import com.fenvabex.googlemax.GoogleMaxModule;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.modules.MoreGameModule;
import com.fenvabex.modules.TalkingModule;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wj.utils.WJUtils;

public class StartTest extends GameTest {

    @Test
    public void modulesInPriorityOrderAndTheSdkFrameOverTheGameView() {
        startGame();
        List<Class<?>> order = new ArrayList<>();
        for (IModule module : ModuleProvider.get().getGameModules()) {
            order.add(module.getClass());
        }
        // Only the first two positions are pinned. The other modules are checked as a set, so
        // modules after the second can be reordered or added without breaking this test.
        assertEquals(Arrays.asList(MainModule.class, MoreGameModule.class), order.subList(0, 2));
        assertTrue(order.containsAll(Arrays.asList(TalkingModule.class, GoogleMaxModule.class)));

        // The first child of the content view is the game's root view, and the SDK frame must be
        // its direct child rather than a sibling of it.
        ViewGroup gameView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(gameView, activity.findViewById(R.id.sdk_frame).getParent());
    }

    @Test
    public void theFirstModuleThatAnswersWinsAndNoneGivesNull() {
        startGame();
        // MainModule (1000) and GoogleMaxModule both answer 112 with the OpenUDID; 73 only MainModule.
        assertEquals(activity.getPackageName(), ask(73, ""));
        // Code 112 is compared with whatever code 67 returns rather than with a fixed string, so
        // the check holds for any identifier the device yields.
        assertEquals(ask(67, ""), ask(112, ""));
        // A code that no module answers gives null, not an empty string.
        assertNull(ask(99999, ""));
    }

    @Test
    public void aMessageFromTheGameThreadIsHandledOnTheMainThread() throws Exception {
        startGame();
        // The message is sent from a separate thread that is joined before the test goes on, so
        // the dialog can only appear once idle() runs the main looper.
        Thread game = new Thread(() -> WJUtils.onCppMessage(3, 41, "Quit?"));
        game.start();
        game.join();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The answer goes out under the tag of the message that asked.
        assertEquals(Arrays.asList("-1 41 Y"), received());
    }

    @Test
    public void aUnityGameGetsItsMessagesThroughThePlayer() {
        startGame(UnityGameActivity.class);
        WJUtils.sendMessageToCpp(90, 7, "done");
        // The Unity route is checked by the exact string handed to the player: id, tag and text
        // joined by bars inside the callback call. The received list stays empty.
        assertTrue(UnityPlayer.sent.contains("__WJUTILS__.Native_Callback(90|7|done)"));
        assertTrue(received().isEmpty());
    }

    @Test
    public void onlyTheFirstActivityIsTheGame() {
        startGame();
        // A second GameActivity built after start must neither replace the activity held by
        // ModuleProvider nor get an sdk_frame of its own.
        Activity other = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertSame(activity, ModuleProvider.get().activity);
        assertNull(other.findViewById(R.id.sdk_frame));
    }
}
