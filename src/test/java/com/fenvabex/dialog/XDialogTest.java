/*
 * Tests of XDialog in its two forms: the default alert built from the builder's title, message and
 * buttons, and a custom layout whose views are filled with the same texts. Each test builds its
 * dialog through builder(), whose listeners log each button press into calls. It then shows the
 * dialog through the activity's fragment manager and checks the tag it is stored under, the texts
 * it shows and what each click does. The last test checks the dialog again after the activity is
 * recreated.
 */
package com.fenvabex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.fenvabex.GameTest;
import com.fenvabex.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XDialogTest extends GameTest {
    private final List<String> calls = new ArrayList<>();

    private XDialog.Builder builder() {
        return XDialog.newBuilder(activity).setTitle("Title").setMessage("Message")
                .setPositiveButton("Yes", (dialog, which) -> calls.add("positive " + which))
                .setNegativeButton("No", (dialog, which) -> {
                    calls.add("negative " + which);
                    dialog.dismiss();
                });
    }

    @Test
    public void theNativeFormShowsThroughTheActivityAndCallsTheListener() {
        startGame();
        XDialog shown = builder().show();
        idle();
        // When no tag is set, the fragment is stored under dialogTag.
        assertSame(shown, activity.getFragmentManager().findFragmentByTag("dialogTag"));
        AlertDialog alert = (AlertDialog) shown.getDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The listener receives the platform constant BUTTON_POSITIVE as which, the same value the
        // custom form is expected to pass.
        assertEquals(Arrays.asList("positive " + DialogInterface.BUTTON_POSITIVE), calls);
        assertFalse(alert.isShowing());
    }

    @Test
    public void theCustomFormFillsItsLayoutAndCallsTheListeners() {
        startGame();
        XDialog shown = builder().setDialogView(R.layout.xdialog_default).setDialogTag("custom").show();
        idle();
        Dialog dialog = shown.getDialog();
        assertSame(shown, activity.getFragmentManager().findFragmentByTag("custom"));
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Both custom buttons are clicked before idle(). The log must show both presses in order,
        // and the dialog must be closed afterwards.
        dialog.findViewById(R.id.dialog_positive).performClick();
        dialog.findViewById(R.id.dialog_negative).performClick();
        idle();
        assertEquals(Arrays.asList("positive " + DialogInterface.BUTTON_POSITIVE,
                "negative " + DialogInterface.BUTTON_NEGATIVE), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRecreatedActivityShowsTheDialogAgainWithItsTexts() {
        startGame();
        builder().show();
        idle();
        // After recreate the dialog is found again by its tag in the new activity's fragment
        // manager, and its texts are checked there.
        controller.recreate();
        idle();
        XDialog shown = (XDialog) controller.get().getFragmentManager().findFragmentByTag("dialogTag");
        AlertDialog alert = (AlertDialog) shown.getDialog();
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
