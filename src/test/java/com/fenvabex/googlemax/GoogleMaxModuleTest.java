/*
 * Tests of GoogleMaxModule, with the AppLovin classes steered by system properties. They cover
 * start-up with and without pending consent, banner, MREC, interstitial and rewarded ads in the
 * SDK frame, the user id, the rate prompt and bad input. A test may set properties before
 * startGame, and the @After method clears them. Timed steps run by advancing the main looper clock
 * with idleFor instead of waiting. Results are read through ask for query codes and through
 * received for messages the module sends to the game.
 */
package com.fenvabex.googlemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.fenvabex.GameTest;
import com.fenvabex.utils.AdsUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import wj.utils.WJUtils;

public class GoogleMaxModuleTest extends GameTest {

    @After
    public void clearRunSettings() {
        // System properties belong to the whole process and outlive a test. Each one must be
        // cleared, or it would steer how the next test starts.
        System.clearProperty("applovin.consentApplies");
        System.clearProperty("applovin.variable.confversion");
        System.clearProperty("applovin.noFill");
    }

    /**
     * Moves the main looper clock forward by ms and runs whatever falls due, so 10 s or 45 s
     * delays pass at once.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void closeTestAd() {
        // Treats the latest dialog as the shown ad: the close control is the second child of the
        // first view in its content. Clicking it stands for the user closing the ad.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        idle();
    }

    private static GoogleMaxModule module() {
        return com.fenvabex.modules.ModuleProvider.get().getGameModule(GoogleMaxModule.class);
    }

    @Test
    public void startWithoutConsentLoadsAdsCopiesRemoteConfigAndCountsTheLaunch() throws Exception {
        // Set before start so that confversion has a remote value; the test then expects it copied
        // into the player prefs.
        System.setProperty("applovin.variable.confversion", "3");
        startGame();
        // Without the consent property these three codes read 11, 1 and 1. The consent tests below
        // read 10 for 138 and 0 for 118 until an answer comes.
        assertEquals("11", ask(138, ""));
        assertEquals("1", ask(118, ""));
        assertEquals("1", ask(52, ""));

        // The prefs file is the package name with the .v2.playerprefs suffix; mode 0 is
        // MODE_PRIVATE.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0);
        assertEquals(1, prefs.getInt("rmtcfg_inited", -1));
        assertEquals("3", prefs.getString("rmtcfg_confversion", null));
        // A ConfigId of the plist without a remote value is not copied.
        assertFalse(prefs.contains("rmtcfg_interstitial_interval"));

        // The key ends with the app version name, so each version keeps a count of its own.
        assertEquals("1", WJUtils.readSharedPreferences("rateUsesCount" + WJUtils.getThisAppVersionName()));

        String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // The advertising id arrives asynchronously, so code 105 is polled up to 200 times at 10
        // ms each (about 2 s) until its answer is no longer empty.
        for (int i = 0; i < 200 && module().onReceiveCppMessageAndReturn(105, "").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(advertisingId, module().onReceiveCppMessageAndReturn(105, ""));
    }

    @Test
    public void pendingConsentAsksTheGameAfter10sAndAnAnswerStartsCaching() {
        System.setProperty("applovin.consentApplies", "true");
        startGame();
        assertEquals("10", ask(138, ""));
        assertEquals("0", ask(118, ""));
        // After 10 s of looper time, code 131 with tag 0 and empty text must have reached the
        // game.
        idleFor(10000);
        assertTrue(received().contains("131 0 "));

        // Answering 0 leaves consent not given, yet 118 and 52 both move to 1.
        send(132, "0");
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals("1", ask(118, ""));
        assertEquals("1", ask(52, ""));
    }

    @Test
    public void aYesToPendingConsentIsReportedAsGiven() {
        System.setProperty("applovin.consentApplies", "true");
        startGame();
        send(132, "1");
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        // After a yes, 138 reads 11 as in a start without consent, not 10.
        assertEquals("11", ask(138, ""));
    }

    @Test
    public void pendingConsentStartsCachingAfter45sWithoutAnswer() {
        System.setProperty("applovin.consentApplies", "true");
        startGame();
        // 44 s is one second short of the limit, so 52 still reads 0; one more second moves it to
        // 1.
        idleFor(44000);
        assertEquals("0", ask(52, ""));
        idleFor(1000);
        assertEquals("1", ask(52, ""));
    }

    @Test
    public void bannerShowsInTheSdkFrameHidesAndIsRemoved() {
        startGame();
        send(7010, "");
        // The config has three comma-separated fields. With 0,0,-2 the container gets
        // ALIGN_PARENT_BOTTOM, as the rules check below shows.
        send(12, "0,0,-2");
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        // The banner container is the last child added to the frame, and it wraps the MaxAdView.
        View container = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(((ViewGroup) container).getChildAt(0) instanceof MaxAdView);
        assertEquals(View.VISIBLE, container.getVisibility());
        int[] rules = ((RelativeLayout.LayoutParams) container.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals("Y", ask(36, ""));
        // 102 gives the size as {width,height} in whole numbers.
        assertTrue(ask(102, "").matches("\\{\\d+,\\d+\\}"));
        // Refreshed while shown, it is still displayed.
        idleFor(30000);
        assertEquals("Y", ask(57, ""));

        // 13 hides the container by making it invisible but keeps it in the frame; only 35 removes
        // it.
        send(13, "");
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals("N", ask(36, ""));
        send(35, "");
        assertNull(container.getParent());
    }

    @Test
    public void aBannerShownBeforeItsFirstLoadFailedAppearsWhenALaterLoadFills() {
        startGame();
        System.setProperty("applovin.noFill", "true");
        WJUtils.onCppMessage(7010, 0, "");
        WJUtils.onCppMessage(12, 0, "0,0,-2");
        idle();
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        View container = frame.getChildAt(frame.getChildCount() - 1);
        // A show asked for before any load has filled leaves the container invisible.
        assertEquals(View.INVISIBLE, container.getVisibility());

        System.clearProperty("applovin.noFill");
        // With noFill cleared and 30 s passed, a later load fills and the earlier show request
        // makes the container visible.
        idleFor(30000);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("Y", ask(57, ""));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void bannerSizeIsTheScreenWidthAndTheBannerHeightInPixels() {
        startGame();
        send(7010, "");
        // xxhdpi has a density of 3, so the 150 px height in the answer equals 50 dp. The width is
        // the full screen width in pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals("{" + width + ",150}", ask(102, ""));
    }

    @Test
    public void mrecShowsAtTheAskedHeightAndHides() {
        startGame();
        send(7004, "");
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        View mrec = frame.getChildAt(frame.getChildCount() - 1);
        // The MREC is added to the frame as GONE and stays so until 139 asks to show it.
        assertEquals(View.GONE, mrec.getVisibility());

        // With 0.5 passed, the MREC is centred vertically. For example, a screen 800 px high and
        // an MREC 250 px high give a topMargin of 400 - 125 = 275, checked within 1 px for
        // rounding.
        send(139, "0.5|||0.5");
        assertEquals(View.VISIBLE, mrec.getVisibility());
        int height = ((RelativeLayout.LayoutParams) mrec.getLayoutParams()).height;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight / 2 - height / 2, ((RelativeLayout.LayoutParams) mrec.getLayoutParams()).topMargin, 1);

        send(140, "");
        assertEquals(View.GONE, mrec.getVisibility());
    }

    @Test
    public void interstitialShowsAndReloadsWhenClosed() {
        startGame();
        send(31, "");
        // 119 is sent on show and 120 on close. 118 reads 0 while the ad is out and 1 after it is
        // closed.
        assertTrue(received().contains("119 0 "));
        assertEquals("0", ask(118, ""));
        closeTestAd();
        assertTrue(received().contains("120 0 "));
        assertEquals("1", ask(118, ""));
    }

    @Test
    public void rewardedVideoRewardsTheGameAndReloads() {
        startGame();
        send(51, "");
        assertTrue(received().contains("54 0 "));
        closeTestAd();
        // Closing the rewarded ad sends 53 with tag 1 and then 55, as the last two messages in
        // that order.
        assertEquals("53 1 ", received().get(received().size() - 2));
        assertEquals("55 0 ", received().get(received().size() - 1));
        assertEquals("1", ask(52, ""));
    }

    @Test
    public void userIdIsSetAndAnEmptyOneIgnored() {
        startGame();
        send(7031, "player-42");
        // The empty id is ignored, so player-42 stays set.
        send(7031, "");
        assertEquals("player-42", AppLovinSdk.getInstance(activity).getUserIdentifier());
    }

    @Test
    public void ratePromptShowsAndASecondAskWithin2sIsIgnored() {
        startGame();
        send(124, "");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // A second prompt would replace (dismiss) the first.
        send(124, "");
        // The first prompt is still showing and is still the latest dialog, so the second ask made
        // no new one.
        assertTrue(prompt.isShowing());
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anInvalidAdUnitIdLeavesTheAdOff() {
        startGame();
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        int children = frame.getChildCount();
        // A banner built with this id adds nothing to the frame and reports that it is not shown.
        LBMaxBanner banner = new LBMaxBanner(activity, "****");
        banner.showBanner("0,0,-2");
        assertEquals(children, frame.getChildCount());
        assertFalse(banner.isBannerShown());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aBannerConfigWithTooFewFieldsThrows() {
        startGame();
        send(7010, "");
        // With only two fields, the banner code indexes past the end of the config, and the
        // exception reaches the test.
        send(12, "0,-2");
    }
}
