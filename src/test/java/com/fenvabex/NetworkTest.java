/*
 * Robolectric tests that run the example game against a local MakerServer loaded from a properties
 * file. They send messages by type through the game bridge, then check dialogs, toasts, stored
 * files, replies recorded for the game and the activities started. Each test gets a fresh server
 * with its hosts pointed at it, and the XmlUtils singleton is reset. Because the server answers in
 * real time, waitFor repeatedly sleeps and then idles the main looper until a condition holds.
 */
package com.fenvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvabex.server.MakerServer;
import com.fenvabex.example.UnityGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import wj.utils.WJUtils;
import wj.utils.XmlUtils;

/** MainModule's network jobs with the maker's server (stubs/com/fenvabex/server/MakerServer) on this machine. */
public class NetworkTest extends GameTest {
    private MakerServer server;

    @Before
    public void startServer() throws Exception {
        server = new MakerServer("stubs/server-data.properties", 0);
        server.pointHostsHere();
        // Sets XmlUtils' static utils field to null, so no instance from an earlier test carries
        // over.
        ReflectionHelpers.setStaticField(XmlUtils.class, "utils", null);
    }

    @After
    public void stopServer() {
        server.stop();
        // Removes the hosts property, so a later test does not start with this test's host
        // setting.
        System.clearProperty("fenvabex.hosts");
    }

    // 108

    @Test
    public void aValidGiftCodeRedeemsOnceAndTheGameGets109() {
        startGame();
        // Message 108 opens the dialog fragment tagged gift_code.
        send(108, "");
        Dialog giftDialog = fragmentDialog("gift_code");
        confirm(giftDialog, "FENV2024");
        // Straight after confirming, the latest dialog must be a showing progress dialog, before
        // any answer has been processed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        awaitResult("The game content is unlocked.");
        assertFalse(progress.isShowing());
        // A successful redemption sends type 109 to the game under tag 0 with empty content,
        // recorded as "109 0 ".
        assertTrue(received().contains("109 0 "));

        // A second try with the same code is refused, and the count shows that 109 was sent only
        // once.
        confirm(giftDialog, "FENV2024");
        awaitResult("This code is already used.");
        assertEquals(1, received().stream().filter(m -> m.startsWith("109 ")).count());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the result alert leaves the gift dialog open for another code.
        assertTrue(giftDialog.isShowing());
    }

    @Test
    public void anUnfinishedCodeToastsAndCloseDismisses() {
        startGame();
        send(108, "");
        Dialog giftDialog = fragmentDialog("gift_code");
        // Seven characters, one short of the code length, are rejected on the device with a toast,
        // and no progress dialog appears.
        confirm(giftDialog, "FENV202");
        assertEquals("Please enter the whole code.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        giftDialog.findViewById(R.id.bt_close).performClick();
        idle();
        assertFalse(giftDialog.isShowing());
    }

    @Test
    public void anUnknownCodeIsInvalidAndNoAnswerIsANetworkError() {
        startGame();
        send(108, "");
        Dialog giftDialog = fragmentDialog("gift_code");
        confirm(giftDialog, "NOSUCH01");
        awaitResult("This code is invalid.");

        // With the server stopped, the same request becomes a network error; the progress dialog
        // closes and nothing reaches the game.
        server.stop();
        confirm(giftDialog, "NOSUCH01");
        Dialog progress = ShadowDialog.getLatestDialog();
        awaitResult("Network error, please try again.");
        assertFalse(progress.isShowing());
        assertTrue(received().isEmpty());
    }

    // 29, 63, 75

    @Test
    public void page29IsTheUrlOrAppIdAndUrlWithTheQueryAdded() {
        startGame();
        // With a bare URL as content, 29 opens the web dialog on that URL under the title Show.
        send(29, "https://www.fenvabex.example/help");
        assertEquals("https://www.fenvabex.example/help", pageUrl("Show"));
        find(fragmentDialog("web_dialog").getWindow().getDecorView(), "Close").performClick();
        idle();

        // With "appId|url" content, query parameters are appended, starting with '&' because the
        // URL already has a query. Only the start and end are checked, so the udid value between
        // them is left unchecked.
        send(29, "1234|https://www.fenvabex.example/help?from=game");
        String url = pageUrl("Show");
        assertTrue(url, url.startsWith("https://www.fenvabex.example/help?from=game&appId=1234&platform=googleplay&likeInfo.udid="));
        assertTrue(url, url.endsWith("&likeInfo.mac=02:00:00:00:00:00&lang=en"));
    }

    @Test
    public void page63IsForParents() {
        startGame();
        send(63, "1234|https://www.fenvabex.example/parents");
        // This URL has no query, so the parameters start with '?', and their names differ from
        // those added for 29.
        assertEquals("https://www.fenvabex.example/parents?appId=1234&devicetype=googleplay&os_lang=en", pageUrl("For Parents"));
    }

    @Test
    public void closingPage75Sends76() {
        startGame();
        send(75, "https://www.fenvabex.example/story");
        assertEquals("https://www.fenvabex.example/story", pageUrl("Story"));
        // Opening the page sends nothing; only closing it sends 76 under tag 0.
        assertTrue(received().isEmpty());
        find(fragmentDialog("web_dialog").getWindow().getDecorView(), "Close").performClick();
        idle();
        assertEquals("[76 0 ]", received().toString());
    }

    // Start-up

    @Test
    public void startUpStoresTheProductInfoAndAnswers151And148() {
        startGame();
        File stored = new File(activity.getFilesDir(), "store/productInfo.plist");
        // Waits until the file exists and both queries answer with non-empty values, which happens
        // only after the download.
        waitFor(() -> stored.exists() && !ask(151, "").isEmpty() && !ask(148, "").isEmpty());
        assertEquals("2.99", XmlUtils.getInstance(activity).getIapInfoByPID("com.fenvabex.unlockall").getProductPrice());
        assertEquals("1", ask(151, ""));
        assertEquals("3|coins|100", ask(148, ""));
    }

    @Test
    public void aUnityGameStoresTheProductInfoInExternalStorage() {
        startGame(UnityGameActivity.class);
        File stored = new File(activity.getExternalFilesDir(null), "store/productInfo.plist");
        waitFor(stored::exists);
        assertTrue(stored.exists());
        assertFalse(new File(activity.getFilesDir(), "store/productInfo.plist").exists());
    }

    @Test
    public void withoutTheServerNothingIsStoredAnd151And148AnswerEmpty() {
        // The server is stopped before start-up, so after a real second no file exists and both
        // queries answer the empty string, not null.
        server.stop();
        startGame();
        idleFor(1000);
        assertFalse(new File(activity.getFilesDir(), "store/productInfo.plist").exists());
        assertEquals("", ask(151, ""));
        assertEquals("", ask(148, ""));
    }

    @Test
    public void fiveSecondsAfterStartANewerVersionIsOffered() {
        startGame();
        // On the looper's clock nothing is offered at 4900 ms; the further 100 ms reach five
        // seconds, and the offer shows once the server has answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitResult("Version 1.1.0 of the game is available.");

        // Accepting the offer starts an activity whose data is the store URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.fenvabex",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSameVersionInOtherFormIsNotOffered() throws Exception {
        server.stop();
        File data = File.createTempFile("server-data", ".properties");
        // Serves versionName 1.0, which the test treats as the app's own version written another
        // way; after five seconds and one more real second, no alert may show.
        Files.writeString(data.toPath(), "versionName=1.0\nupdateUrl=https://store.example/game\n");
        server = new MakerServer(data.getPath(), 0);
        server.pointHostsHere();
        startGame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        idleFor(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // 30

    @Test
    public void thePictureComesBackUnderTheTagOf30() {
        startGame();
        // Message 30 arrives under tag 7, then ask(73) sets the current tag to 0. The single reply
        // must still carry tag 7, so the picture answers under the tag that 30 came with.
        WJUtils.onCppMessage(30, 7, "");
        ask(73, "");
        idle();
        assertEquals(1, received().size());
        // A limit of 3 keeps a file path that contains spaces in one piece.
        String[] reply = received().get(0).split(" ", 3);
        assertEquals("-1", reply[0]);
        assertEquals("7", reply[1]);
        assertTrue(new File(reply[2]).length() > 0);
    }

    private Dialog fragmentDialog(String tag) {
        // A missing fragment for the tag throws NullPointerException.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void confirm(Dialog giftDialog, String code) {
        TextView input = giftDialog.findViewById(R.id.cus_input);
        input.setText(code);
        // Clicks confirm without idling; callers idle or wait afterwards.
        giftDialog.findViewById(R.id.bt_confirm).performClick();
    }

    /** The message of the latest alert (the gift code's result or the update offer). */
    private static String resultMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded here to keep waits from matching
        // the spinner; this returns null when no alert has been shown.
        return alert == null || alert instanceof ProgressDialog ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /** The URL of the web dialog's page, after checking that its title bar shows the title. */
    private String pageUrl(String title) {
        View decor = fragmentDialog("web_dialog").getWindow().getDecorView();
        assertTrue(find(decor, title) != null);
        return ((WebView) find(decor, null)).getUrl();
    }

    /** The view showing the text, or with text null the WebView. */
    private static View find(View view, String text) {
        // With text null the match is any WebView; otherwise it is a TextView whose text equals
        // the given text exactly. The search goes depth-first and the first match wins.
        if (text == null ? view instanceof WebView : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // A view that is not a ViewGroup fails the loop condition, so it falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void awaitResult(String message) {
        waitFor(() -> message.equals(resultMessage()));
        // Asserting after the wait gives a readable failure when the wait runs out.
        assertEquals(message, resultMessage());
    }

    /** Runs the main looper until the server's answers have come back. */
    private static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds of real time, after which it returns
        // silently; callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(10);
        }
    }

    private static void idleFor(long realMs) {
        try {
            // The real sleep gives background work time to progress; idle then runs whatever that
            // work posted to the main looper.
            Thread.sleep(realMs);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        idle();
    }
}
