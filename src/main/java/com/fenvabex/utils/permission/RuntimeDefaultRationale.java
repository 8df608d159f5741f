/*
 * Shows an alert that lists the group names of the denied permissions; OK continues the request by
 * asking again, and Cancel ends it denied. The dialog's window has the navigation bar hidden.
 */
package com.fenvabex.utils.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.fenvabex.R;
import com.fenvabex.utils.GameUtils;

import java.util.List;

/** The usual rationale: names the permissions; OK asks again, Cancel gives up. */
public class RuntimeDefaultRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
        // For example, CAMERA and READ_SMS become the camera and sms names joined by the separator
        // resource; permissions of the same group appear once.
        String names = TextUtils.join(context.getString(R.string.dialog_rationale_msg2_sep),
                Permission.transformText(context, permissions));
        // setCancelable(false) stops back presses and outside touches from dismissing the dialog,
        // so the user has to pick a button.
        GameUtils.hideWindowNavigationBar(
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.permission_rationale_title)
                        .setMessage(context.getString(R.string.dialog_rationale_msg2, names))
                        .setPositiveButton(R.string.game_api_ok, (dialog, which) -> executor.execute())
                        .setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> executor.cancel())
                        .show().getWindow());
    }
}
