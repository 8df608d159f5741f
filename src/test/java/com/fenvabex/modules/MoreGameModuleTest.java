/*
 * Exercises MoreGameModule: the promotion library's Button over the game's content view, shown and
 * hidden by messages 19 and 20, and the page dialog opened by 25. Clicks and shows are checked in
 * PromoteTracker.tracked, which is static and shared across tests, so it is cleared after each
 * one. Further tests cover the Unity callbacks for opening and closing the page, the ad-loaded
 * answers 79 and 1107, and the channels and meta-data that turn the feature off.
 */
package com.fenvabex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvabex.GameTest;
import com.fenvabex.example.UnityGameActivity;
import com.fenvabex.libpromo.tracker.PromoteTracker;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

public class MoreGameModuleTest extends GameTest {
    /**
     * The tracked event expected for each counted click.
     */
    private static final String CLICK = "moregame_entry click moregame_butt_game_own";

    @After
    public void clearTracked() {
        PromoteTracker.tracked.clear();
    }

    /** The promo library's button over the game's view, or null. */
    private View moreGamesButton() {
        // Only the content view's direct children are searched, and the first Button found wins.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    private static void closePage() {
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    @Test
    public void showsAndHidesTheButton() {
        startGame();
        send(19, "");
        assertEquals(View.VISIBLE, moreGamesButton().getVisibility());
        send(20, "");
        assertEquals(View.GONE, moreGamesButton().getVisibility());
    }

    @Test
    public void aForcedHideKeepsTheButtonHiddenUntilShownAgain() {
        startGame();
        MoreGameModule module = ModuleProvider.get().getGameModule(MoreGameModule.class);
        // After a forced hide, 19 leaves the button absent but records that the game wanted it
        // visible, so showMoreGameButton brings it back visible.
        module.hideMoreGameButton();
        send(19, "");
        assertNull(moreGamesButton());
        assertTrue(module.moreGameLastTimeIsVisible());
        module.showMoreGameButton();
        assertEquals(View.VISIBLE, moreGamesButton().getVisibility());
    }

    @Test
    public void opensThePageCountingEachClickOnce() {
        startGame();
        // 25 opens the page as a dialog and records a single click.
        send(25, "");
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals(Collections.singletonList(CLICK), PromoteTracker.tracked);
        closePage();
        // The game's own button reported its click with 146, so 25 only opens the page.
        send(146, "");
        send(25, "");
        assertEquals(Arrays.asList(CLICK, CLICK), PromoteTracker.tracked);
        closePage();
        // With no 146 before it, this 25 counts its own click again, making three.
        send(25, "");
        assertEquals(3, PromoteTracker.tracked.size());
        // A Cocos game isn't told that the page opened and closed.
        assertTrue(received().isEmpty());
    }

    @Test
    public void answersWhetherTheAdIsLoaded() {
        startGame();
        // With promotion enabled, 79 answers 1 and 1107 answers Y.
        assertEquals("1", ask(79, ""));
        assertEquals("Y", ask(1107, ""));
    }

    @Test
    public void aUnityGameIsToldThatThePageOpenedAndClosed() {
        startGame(UnityGameActivity.class);
        // Earlier Unity messages are dropped, so only the page's open (68) and close (69)
        // callbacks remain, in that order.
        UnityPlayer.sent.clear();
        send(25, "");
        closePage();
        assertEquals(Arrays.asList("__WJUTILS__.Native_Callback(68|0|)", "__WJUTILS__.Native_Callback(69|0|)"), UnityPlayer.sent);
    }

    @Test
    public void theAuditOrAiyouxiChannelOrPromoteAdsOffTurnItOffButNotTheTracking() {
        startGame();
        // Each new MoreGameModule reads this edited meta-data in onActivityCreate.
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        String[] channels = {"AUDIT", "AIYOUXI", "GOOGLE_PLAY"};
        for (String channel : channels) {
            metaData.putString("FENVABEX_CHANNEL", channel);
            // Promote ads stay enabled for AUDIT and AIYOUXI and are off only for GOOGLE_PLAY, so
            // each pass has a single reason to be off.
            metaData.putBoolean("enable_promote_ads", !channel.equals("GOOGLE_PLAY"));
            MoreGameModule module = new MoreGameModule();
            module.onActivityCreate();
            module.onReceiveCppMessage(19, "");
            module.onReceiveCppMessage(25, "");
            // 145 is sent as well, yet no call here adds a button or a dialog.
            module.onReceiveCppMessage(145, "");
            assertNull(moreGamesButton());
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals("0", module.onReceiveCppMessageAndReturn(79, ""));
            assertEquals("N", module.onReceiveCppMessageAndReturn(1107, ""));
        }
        String show = "moregame_entry show moregame_butt_game_own";
        // Each of the three modules still records one show event, even though nothing was shown.
        assertEquals(Arrays.asList(show, show, show), PromoteTracker.tracked);
    }
}
