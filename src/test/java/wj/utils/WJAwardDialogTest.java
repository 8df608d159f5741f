/*
 * Drives WJAwardDialog under Robolectric. The show helper opens a page and takes the newest dialog
 * from ShadowDialog. The close callback appends each action tag to closed, so the list records
 * which pages closed and in what order.
 */
package wj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvabex.GameTest;
import com.fenvabex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WJAwardDialogTest extends GameTest {
    /**
     * JUnit makes a new test instance for each test, so this list starts empty in every test.
     */
    private final List<Integer> closed = new ArrayList<>();

    private Dialog show(int actionTag) {
        WJAwardDialog.show(activity, "https://award.example/daily", "Daily Award", actionTag, closed::add);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFullScreenPageWithItsTitleThatBackClosesWithTheActionTag() {
        startGame();
        Dialog page = show(42);
        assertEquals("Daily Award", ((TextView) page.findViewById(R.id.textAwardTitle)).getText().toString());
        assertEquals(WJUtils.getScreenSize().x, page.getWindow().getAttributes().width);
        assertEquals(WJUtils.getScreenSize().y, page.getWindow().getAttributes().height);
        // The URL is read only after the main looper advances one second, so a load posted with a
        // delay has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView web = page.findViewById(R.id.webViewAward);
        assertEquals("https://award.example/daily", shadowOf(web).getLastLoadedUrl());

        page.findViewById(R.id.btnAwardBack).performClick();
        assertFalse(page.isShowing());
        assertEquals(Arrays.asList(42), closed);
    }

    @Test
    public void aNewPageClosesTheOneShowingFirst() {
        startGame();
        Dialog first = show(1);
        Dialog second = show(2);
        assertFalse(first.isShowing());
        // The first page is dismissed before the second opens, and its tag is reported at that
        // moment.
        assertEquals(Arrays.asList(1), closed);
        // Back on the second page reports its own tag too, so the order is 1, then 2.
        second.onBackPressed();
        assertEquals(Arrays.asList(1, 2), closed);
        assertFalse(second.isShowing());
    }
}
