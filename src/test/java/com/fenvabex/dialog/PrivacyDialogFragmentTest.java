/*
 * Tests of the privacy prompt shown through PrivacyDialogFragment: its agree and reject buttons,
 * the link that opens a detail page holding a web view, and how that page handles an SSL error.
 * Each test shows the prompt with showPrompt, which collects every action code the fragment passes
 * back. The test then drives the views found in the latest dialog and checks which codes arrived
 * and which dialogs stay open.
 */
package com.fenvabex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.fenvabex.GameTest;
import com.fenvabex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivacyDialogFragmentTest extends GameTest {
    /**
     * Action codes are collected in the order they are received. JUnit makes a new test instance
     * for each test, so the list starts empty every time.
     */
    private final List<Integer> actions = new ArrayList<>();

    private Dialog showPrompt() {
        // A FragmentManager built over the activity's own manager is passed in. idle() then runs
        // the pending show, so the dialog exists before ShadowDialog fetches it.
        PrivacyDialogFragment.show(new FragmentManager(activity.getFragmentManager()), actions::add);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void agreeAndRejectReachTheCallbackAndCloseThePrompt() {
        startGame();
        Dialog prompt = showPrompt();
        String policy = ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString();
        // Only the opening word of the policy text is checked, so the rest of the wording can
        // change without failing the test.
        assertTrue(policy.startsWith("Privacy"));
        prompt.findViewById(R.id.tv_ok).performClick();
        idle();
        assertFalse(prompt.isShowing());

        // A second prompt is shown for the reject path. The order of the two codes in actions
        // proves that each button sent its own code.
        prompt = showPrompt();
        prompt.findViewById(R.id.tv_no).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertEquals(Arrays.asList(PrivacyDialogFragment.ACTION_AGREED_AGREEMENT,
                PrivacyDialogFragment.ACTION_REJECT_AGREEMENT), actions);
    }

    private Dialog openDetailPage(Dialog prompt) {
        TextView link = prompt.findViewById(R.id.tv_url_content);
        Spanned text = (Spanned) link.getText();
        // Only the first clickable span is used. The next line pins it to the word Policies, so a
        // new span placed ahead of it would fail here.
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Policies", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        // The span is clicked directly with the link view, as a tap on that text would do.
        span.onClick(link);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theLinkOpensTheDetailPageThatBackCloses() {
        startGame();
        Dialog prompt = showPrompt();
        Dialog detail = openDetailPage(prompt);
        assertNotSame(prompt, detail);
        WebView web = detail.findViewById(R.id.web);
        // The Robolectric shadow records the last URL that was passed to the web view.
        assertEquals("https://policy.example/showPrivacyPolicyZh", shadowOf(web).getLastLoadedUrl());

        detail.findViewById(R.id.tv_back).performClick();
        idle();
        assertFalse(detail.isShowing());
        // Back closes only the detail page: the prompt stays up and no action code is sent.
        assertTrue(prompt.isShowing());
        assertTrue(actions.isEmpty());
    }

    @Test
    public void anSslErrorOnTheDetailPageGoesOnOnlyWhenTheUserSaysSo() {
        startGame();
        WebView web = openDetailPage(showPrompt()).findViewById(R.id.web);
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The client's callback is called by hand with a null SslError. Nothing is answered until
        // a button is pressed in the alert that follows.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second error brings up a new alert, and this time its negative button is pressed. The
        // handler therefore logs proceed first and cancel second.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }
}
