/*
 * Drives MainModule through numbered game messages inside a Robolectric activity. Each test starts
 * the game, sends a command whose arguments are split on pipes or commas, and then checks what
 * Android recorded: started intents, dialogs, toasts, vibration, or the views placed in the
 * sdk_frame container. Queries go through ask, which returns the module's answer as a string.
 * Later replies collect in received as strings like "-1 0 Y". Manifest meta-data is edited in
 * place and the module is rebuilt through restartWith before startGame, so a changed setting only
 * matters for the next start.
 */
package com.fenvabex.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvabex.GameTest;
import com.fenvabex.MyApplication;
import com.fenvabex.R;
import com.fenvabex.example.UnityGameActivity;
import com.fenvabex.media.WJMoviePlayer;
import com.fenvabex.utils.SPUtils;
import com.fenvabex.view.CopyrightView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainModuleTest extends GameTest {
    /**
     * Resolved against the working directory when the tests run. It is handed to the module as an
     * attachment path and also read straight from disk to get the bytes the content URI must
     * return.
     */
    private static final String PICTURE = "src/main/assets/video/skip.png";

    /**
     * The tests cast it to MyApplication to switch currentChannel, and use it to inspect started
     * activities, shared preferences and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The container that holds the splash and the video player; the shaped-screen test also reads
     * its layout params.
     */
    private ViewGroup sdkFrame() {
        return activity.findViewById(R.id.sdk_frame);
    }

    private static AlertDialog lastDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses a button on the newest AlertDialog, then idles so any reply posted by the click is
     * in received before the next assertion.
     */
    private static void click(int button) {
        lastDialog().getButton(button).performClick();
        idle();
    }

    /** A manifest setting changed, then MainModule made again as MyApplication makes it. */
    private void restartWith(String name, boolean value) {
        // Changes the installed package's meta-data directly, so the rebuilt module sees the new
        // value without a new manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(name, value);
        ModuleProvider.get().recycle();
        ModuleProvider.get().getGameModule(MainModule.class);
    }

    @Test
    public void startShowsTheSplashUntil14AndReadsTheAdvertisingIdOnGooglePlay() throws Exception {
        startGame();
        assertTrue(sdkFrame().getChildAt(0) instanceof CopyrightView);
        send(14, "");
        assertEquals(0, sdkFrame().getChildCount());

        // The id arrives asynchronously, so this polls up to 100 times at 20 ms, about 2 s, until
        // 65 stops answering with an empty string.
        for (int i = 0; i < 100 && ask(65, "").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The value cached in the gms_ads preferences is the reference; both queries must return
        // exactly that stored id.
        String advertisingId = app.getSharedPreferences("gms_ads", Context.MODE_PRIVATE).getString("advertising_id", null);
        assertNotNull(advertisingId);
        assertEquals(advertisingId, ask(65, ""));
        assertEquals(advertisingId, ask(105, ""));
    }

    @Test
    public void otherChannelsTakeTheDeviceIdAtOnce() {
        // Off GOOGLE_PLAY there is no polling: the ANDROID_ID written here must come back from 65
        // right after start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ((MyApplication) app).currentChannel = "VIVO";
        startGame();
        assertEquals("a1b2c3", ask(65, ""));
    }

    @Test
    public void anHcgProjectHidesTheSplashAfterFiveSecondsAndAUnityGameShowsNone() {
        restartWith("hcg_project", true);
        startGame();
        // The splash must still be there at 4.9 s and gone by 5.1 s, which pins the hide delay
        // between those bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, sdkFrame().getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, sdkFrame().getChildCount());
        endGame();

        // With the flag cleared again, a Unity activity gets no splash at all, not even for a
        // moment.
        restartWith("hcg_project", false);
        startGame(UnityGameActivity.class);
        assertEquals(0, sdkFrame().getChildCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void aShapedScreenGetsA16To9FrameInTheMiddleWhenAsked() {
        // Without the flag, the frame fills the parent even on this wide 800x360 dp screen.
        startGame();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, sdkFrame().getLayoutParams().width);
        endGame();

        restartWith("needAdapterShapedScreen", true);
        startGame();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sdkFrame().getLayoutParams();
        // The width is the 360 dp height times 1.77, truncated by the int cast: 1.77 * 360 =
        // 637.2, so 637, centred in the 800 dp width.
        assertEquals((int) (1.77f * 360), params.width);
        assertEquals(360, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
    }

    @Test
    public void opensAUrl() {
        startGame();
        // The whole argument is the URL; it must reach an ACTION_VIEW intent unchanged.
        send(1, "https://example.com/game");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/game"), intent.getData());
    }

    @Test
    public void aMailCarriesItsFieldsAndThePictureThroughTheFileProvider() throws Exception {
        startGame();
        // Four pipe-separated fields: address, subject, body and the picture's path.
        send(2, "support@example.com|Hello|The body|" + PICTURE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The body", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The picture must be exposed as a content URI whose provider reports image/png and
        // streams back exactly the file's bytes.
        Uri picture = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertEquals("image/png", app.getContentResolver().getType(picture));
        try (InputStream in = app.getContentResolver().openInputStream(picture)) {
            assertArrayEquals(Files.readAllBytes(new File(PICTURE).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aShareIsStartedForItsResultAndAVivoStudioMailShowsTheAddressInstead() {
        startGame();
        // Fields: an empty first field, the picture path, then the text.
        send(8, "|" + PICTURE + "|Look at this");
        // The share is started from the activity with request code 8, so a result can come back;
        // the chooser wraps the real intent in EXTRA_INTENT.
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, share.requestCode);
        Intent inner = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(inner.getParcelableExtra(Intent.EXTRA_STREAM));
        // Cleared so that the assertNull below only sees what the following mail message starts.
        shadowOf(app).clearNextStartedActivities();

        ((MyApplication) app).currentChannel = "VIVO";
        // With the channel switched, this mail starts no activity and shows a dialog instead.
        send(2, "help@studio.example|Hi|Body|");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialogsAnswerUnderMinusOne() {
        startGame();
        send(3, "Quit?");
        // Each button answers with code -1 and status 0. Confirm (3) gives Y or N, and the notice
        // (7) gives O.
        click(AlertDialog.BUTTON_POSITIVE);
        send(3, "Quit?");
        click(AlertDialog.BUTTON_NEGATIVE);
        send(7, "Saved.");
        click(AlertDialog.BUTTON_POSITIVE);
        // Title, message and three button labels. The expected list below maps neutral, negative
        // and positive to 2, 3 and 1.
        send(27, "Title|Pick one|First|Second|Third");
        click(AlertDialog.BUTTON_NEUTRAL);
        send(27, "Title|Pick one|First|Second|Third");
        click(AlertDialog.BUTTON_NEGATIVE);
        send(27, "Title|Pick one|First|Second|Third");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("-1 0 Y", "-1 0 N", "-1 0 O", "-1 0 2", "-1 0 3", "-1 0 1"), received());
    }

    @Test
    public void theProgressDialogShowsUntil10AndFourShowsAToast() {
        startGame();
        // Takes a title and a message; the dialog stays open until message 10.
        send(9, "Please wait|Loading...");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        send(10, "");
        assertFalse(progress.isShowing());

        // The whole argument becomes the toast text.
        send(4, "Hello from the game");
        assertEquals("Hello from the game", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExitWindowShowsOnceAndYesSends16AndExits() {
        startGame();
        send(16, "");
        AlertDialog exit = lastDialog();
        // A second 16 while the exit dialog is open must not build another one, so the newest
        // dialog is still the same object.
        send(16, "");
        assertEquals(exit, lastDialog());
        click(AlertDialog.BUTTON_NEGATIVE);
        // Declining sends nothing back to the game.
        assertTrue(received().isEmpty());

        send(16, "");
        // Confirming reports 16 with an empty payload, finishes the activity and kills the
        // process. ShadowProcess only records the kill, so the test keeps running.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("16 0 "), received());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theRateDialogKeepsItsRules() {
        startGame();
        // Four comma fields: two leading values, the rating URL and a final 0 or 1 that the later
        // steps vary.
        String rate = "a,b,https://example.com/rate,1";
        int shown = ShadowDialog.getShownDialogs().size();
        // On GOOGLE_PLAY a first 22 shows nothing, and 23 with only two fields shows nothing
        // either; only the full 23 adds a dialog.
        send(22, rate);
        send(23, "a,b");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        send(23, rate);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        click(AlertDialog.BUTTON_NEUTRAL);

        // Not on GOOGLE_PLAY: two calls count, then a day must pass since the first (or since "later").
        ((MyApplication) app).currentChannel = "VIVO";
        SPUtils sp = SPUtils.getInstance();
        sp.remove("rate_later");
        // All three calls fall within the same day as the first one counted, so no dialog appears.
        send(22, rate);
        send(22, rate);
        send(22, rate);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // Backdating rate_later by 25 hours, just over a day, lets the next call show the dialog.
        sp.put("rate_later", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        send(22, rate);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        // Positive opens the third field, the rating URL.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://example.com/rate", shadowOf(app).getNextStartedActivity().getDataString());

        // Rated for this version: asked again only with a new version, or never without the check.
        send(22, rate);
        // is_rated is set to 0.9, a version other than the 1.0.0 that message 18 reports. With the
        // flag at 1 the dialog returns; with it at 0 the dialog stays hidden.
        sp.put("is_rated", "0.9");
        send(22, "a,b,https://example.com/rate,0");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        send(22, rate);
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
        // After a negative answer, neither form of the call shows the dialog again.
        click(AlertDialog.BUTTON_NEGATIVE);
        send(22, "a,b,https://example.com/rate,0");
        send(22, rate);
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void vibratesAndGivesImpactFeedback() {
        startGame();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 117 vibrates for 500 ms; 133 with argument 2 gives a 20 ms pulse.
        send(117, "");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        send(133, "2");
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }

    private WJMoviePlayer playVideo() {
        // Pipe fields: the video asset, the skip-button image, then two comma-separated groups of
        // four numbers.
        return playVideo("video/intro.mp4|video/skip.png|10,10,96,40|0,0,0,0");
    }

    /** The device's part: the video surface exists, and the media player plays 2 s. */
    private WJMoviePlayer playVideo(String data) {
        // Every source reports a 2000 ms duration, so completion comes after 2 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(90, data);
        // The player just added is the frame's last child.
        WJMoviePlayer player = (WJMoviePlayer) sdkFrame().getChildAt(sdkFrame().getChildCount() - 1);
        // Child 1 is the SurfaceView. The shadow's fake holder does not create a surface by
        // itself, so its callbacks are fired here.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.getChildAt(1)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        return player;
    }

    @Test
    public void aVideoPlaysToItsEndOrItsSkipButtonAndSends90() {
        startGame();
        // Removes the splash before playing, so the frame holds only what the video adds.
        send(14, "");
        WJMoviePlayer player = playVideo();
        // Nothing has arrived at 1.9 s of the 2 s clip; by 2.1 s completion has sent 90 and
        // detached the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(received().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("90 0 "), received());
        assertNull(player.getParent());

        received().clear();
        player = playVideo();
        // After clicks on both the player and child 0, the skip button, exactly one 90 must
        // arrive.
        player.performClick();
        player.getChildAt(0).performClick();
        idle();
        assertEquals(List.of("90 0 "), received());
    }

    @Test
    public void destroyDismissesTheDialogsReleasesThePlayerAndSends16() {
        startGame();
        // A one-element array lets the lambda keep the shadow of the player created during
        // playVideo.
        ShadowMediaPlayer[] video = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> video[0] = shadow);
        playVideo();
        send(9, "Busy");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Runs the activity through pause, stop and destroy. END is the state a player reaches
        // once released.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, video[0].getState());
        assertEquals(List.of("16 0 "), received());
    }

    @Test
    public void aVideoThatCannotBeOpenedEndsAtOnceAndSends90() {
        startGame();
        send(14, "");
        // The asset is missing and the skip image empty, so opening fails. The 90 is already sent,
        // and the player detached, by the time playVideo returns.
        WJMoviePlayer player = playVideo("video/missing.mp4||0,0,0,0|0,0,0,0");
        assertEquals(List.of("90 0 "), received());
        assertNull(player.getParent());
    }

    @Test
    public void answersTheGamesQuestions() throws Exception {
        startGame();
        // The signatures are set after start, so 77 must read them when it is asked; it joins
        // their strings in order.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b"), new Signature("0c")};
        // The player-prefs file is the package name plus .v2.playerprefs; 147 lists its keys
        // joined by ##@##.
        SharedPreferences playerPrefs = app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        playerPrefs.edit().putInt("level", 3).putString("name", "x").commit();

        assertEquals(TimeZone.getDefault().getDisplayName(), ask(111, ""));
        // 67 answers a 32-character id, and 112 must return the same value.
        assertEquals(32, ask(67, "").length());
        assertEquals(ask(67, ""), ask(112, ""));
        assertEquals("02:00:00:00:00:00", ask(66, ""));
        assertEquals("GOOGLE_PLAY", ask(126, ""));
        assertEquals("GooglePlay", ask(78, ""));
        assertEquals(android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL, ask(107, ""));
        assertEquals(android.os.Build.MODEL, ask(26, ""));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, ask(106, ""));
        assertEquals(android.os.Build.VERSION.RELEASE, ask(72, ""));
        assertEquals(Locale.getDefault().toString(), ask(113, ""));
        assertEquals(Locale.getDefault().toString().replace('_', '-'), ask(131, ""));
        assertEquals("0", ask(32, ""));
        assertEquals("0", ask(38, ""));
        assertEquals(app.getExternalFilesDir("game").getAbsolutePath(), ask(5, ""));
        assertEquals(ask(5, ""), ask(40, ""));
        assertEquals("N", ask(104, ""));
        assertEquals("Y", ask(64, ""));
        assertEquals("Android", ask(33, ""));
        assertEquals("1.0.0", ask(18, ""));
        // The argument is folder|extension. Each matching asset is listed with a trailing pipe,
        // and intro.mp4 is the only .mp4 expected.
        assertEquals("intro.mp4|", ask(28, "video|.mp4"));
        // Looks up a string resource by its name.
        assertEquals("Game", ask(114, "app_name"));
        assertEquals("0a0b0c", ask(77, ""));
        // 80 gives elapsedRealtime in whole seconds, truncated by the integer division.
        assertEquals(String.valueOf(android.os.SystemClock.elapsedRealtime() / 1000), ask(80, ""));
        // Compared as sets after splitting on ##@##, so the order of the keys does not matter.
        assertEquals(playerPrefs.getAll().keySet(), new HashSet<>(Arrays.asList(ask(147, "").split("##@##"))));
        assertTrue(playerPrefs.getAll().keySet().containsAll(Arrays.asList("level", "name")));
    }
}
