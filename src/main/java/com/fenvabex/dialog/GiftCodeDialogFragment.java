/*
 * Shows a fixed-size, non-cancelable dialog where the player enters a gift code and posts it to a
 * redemption endpoint. The input view pushes the finished text into content. The confirm button
 * runs verifyGiftCode, and the server's reply is shown in a follow-up AlertDialog. The caller's
 * listener, which can only be attached through show, hears STATUS_VERIFY_START before the request
 * and then SUCCESS or FAILURE once the reply is handled.
 */
package com.fenvabex.dialog;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenvabex.R;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.view.GiftCodeInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCodeDialogFragment extends BaseDialogFragment {
    private static final String TAG = GiftCodeDialogFragment.class.getSimpleName();

    /**
     * Status codes passed to OnStatusChangeListener: an attempt that passes the empty-code check
     * reports 1 first, then 2 or 3 when the callback arrives.
     */
    public static final int STATUS_VERIFY_START   = 1; // 开始验证
    public static final int STATUS_VERIFY_SUCCESS = 2; // 验证成功
    public static final int STATUS_VERIFY_FAILURE = 3; // 验证失败

    public interface OnStatusChangeListener {
        void onStatusChange(int status);
    }

    /**
     * Holds the last code reported by the input view's complete listener. It stays null until the
     * input reports one, so a confirm tap before that only shows the illegal-code toast.
     */
    private String                content;
    private OnStatusChangeListener onStatusChangeListener;

    private void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public static void show(FragmentManager manager, OnStatusChangeListener listener) {
        GiftCodeDialogFragment dialog = new GiftCodeDialogFragment();
        dialog.setOnStatusChangeListener(listener);
        dialog.show(manager, "gift_code");
    }

    /**
     * Success is recognised by the title resource alone. Only with the success title does OK also
     * dismiss the gift-code dialog. After a failure, OK closes just the alert, so the player can
     * correct the code and try again.
     */
    private void showResultDialog(int title, int message) {
        final boolean isSuccess = (title == R.string.game_api_gift_code_verify_success);
        Window window = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.game_api_ok, (dialog, which) -> {
                    if (isSuccess) {
                        dismiss();
                    }
                }).show().getWindow();
        GameUtils.hideWindowNavigationBar(window);
    }

    private void verifyGiftCode() {
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getActivity().getString(R.string.game_api_redeem_code_illegal),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "gift code is " + content);
        String url = "https://redeem.example/api/codes";
        HttpRequest request = new HttpRequest.ClientBuilder().addUrlParams("version", "1.0")
                .addUrlParams("code", content).build();
        // START is reported before the post is issued, so the caller hears it before any reply or
        // failure.
        if (null != onStatusChangeListener) {
            onStatusChangeListener.onStatusChange(STATUS_VERIFY_START);
        }
        HttpUtils.getInstance().post("", url, request, new StringCallback() {

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, "gift code verify failure.");
                if (null != onStatusChangeListener) {
                    onStatusChangeListener.onStatusChange(STATUS_VERIFY_FAILURE);
                }
                showResultDialog(R.string.game_api_gift_code_verify_failure,
                        R.string.game_api_gift_code_request_error);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // If the body is not JSON or has no integer status, a JSONException is thrown.
                    // That path logs the raw body, shows no alert and still reports failure below.
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");
                    // Status 1 is success, and the return skips the failure report at the end.
                    // Example: a reply with status 2 shows the already-used alert and then reports
                    // STATUS_VERIFY_FAILURE.
                    if (status == 1) {
                        showResultDialog(R.string.game_api_gift_code_verify_success,
                                R.string.game_api_unlock_game_content);
                        if (null != onStatusChangeListener) {
                            onStatusChangeListener.onStatusChange(STATUS_VERIFY_SUCCESS);
                        }
                        return;
                    } else if (status == 2) {
                        showResultDialog(R.string.game_api_gift_code_verify_failure,
                                R.string.game_api_gift_code_already_used);
                    } else {
                        showResultDialog(R.string.game_api_gift_code_verify_failure,
                                R.string.game_api_gift_code_invalid);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "gift code verify failure. result error (" + result + ")");
                }
                // Reached by every non-success outcome: status 2, any other status, and a parse
                // error.
                if (null != onStatusChangeListener) {
                    onStatusChangeListener.onStatusChange(STATUS_VERIFY_FAILURE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches do not close it; only the close button or OK on a success
        // alert does.
        setCancelable(false);
        setStyle(STYLE_NO_FRAME, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_api_dialog_gift_code, container, false);

        final ImageButton btClose = view.findViewById(R.id.bt_close);
        final ImageButton btConfirm = view.findViewById(R.id.bt_confirm);
        final GiftCodeInputView inputView = view.findViewById(R.id.cus_input);

        // 关闭按钮
        btClose.setOnClickListener(v -> dismiss());
        // 兑换按钮
        btConfirm.setOnClickListener(v -> verifyGiftCode());
        // 输入完成监听
        inputView.setOnCompleteListener(content -> this.content = content);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Sets the window to 306 by 200 dp, converted to pixels. This is applied in onStart,
            // once the dialog's window exists.
            params.width = ConvertUtils.dip2px(306);
            params.height = ConvertUtils.dip2px(200);
            window.setAttributes(params);
        }
    }
}
