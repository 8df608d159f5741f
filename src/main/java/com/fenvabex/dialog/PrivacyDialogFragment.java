/*
 * Shows the privacy agreement as one of two non-cancelable dialog variants, chosen by an int
 * stored in the arguments bundle. Type 0 is a centered summary with HTML text, a tappable link
 * span, and agree/reject buttons that report to IPrivacyAgreementCallback and then dismiss.
 * Tapping the link opens a second instance of type DIALOG_AGREEMENT_DETAIL_PAGE: a full-screen
 * WebView with a back button and no callback. onCreateView builds the layout for the type, onStart
 * sizes the window and hides the system bars, and onDestroy tears down the WebView, which only the
 * detail variant creates.
 */
package com.fenvabex.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fenvabex.R;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.view.ProgressWebView;
import com.fenvabex.view.WebProgress;

@SuppressWarnings("deprecation")
public class PrivacyDialogFragment extends DialogFragment {

    private static final String DIALOG_TYPE = "dialog.type";
    private static final int DIALOG_AGREEMENT_DETAIL_PAGE = 1;       // 显示具体的隐私政策链接页面

    public static final int ACTION_AGREED_AGREEMENT = 1;
    public static final int ACTION_REJECT_AGREEMENT = 2;

    /**
     * May be null. agreedAgreement and rejectAgreement then only dismiss. The detail-page instance
     * always gets null.
     */
    private IPrivacyAgreementCallback mPrivacyCallback; // 用户点击了同意/拒绝的回调

    private String channel;
    private ProgressWebView webView;

    public PrivacyDialogFragment() {
        channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
    }

    // 同意协议
    private void agreedAgreement() {
        if (null != mPrivacyCallback) {
            mPrivacyCallback.onAction(ACTION_AGREED_AGREEMENT);
        }
        dismiss();
    }

    // 拒绝协议
    private void rejectAgreement() {
        if (null != mPrivacyCallback) {
            mPrivacyCallback.onAction(ACTION_REJECT_AGREEMENT);
        }
        dismiss();
    }

    private void setPrivacyCallback(IPrivacyAgreementCallback privacyCallback) {
        this.mPrivacyCallback = privacyCallback;
    }

    /**
     * Shared by both variants. The type goes into the arguments bundle, so onCreateView and
     * onStart read it, and it survives recreation of the fragment.
     */
    private static void show(FragmentManager manager, int dialogType, IPrivacyAgreementCallback callback) {
        PrivacyDialogFragment dialog = new PrivacyDialogFragment();
        dialog.setPrivacyCallback(callback);
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TYPE, dialogType);
        dialog.setArguments(bundle);
        dialog.show(manager, "privacy_detail");
    }

    /**
     * The public entry always opens the summary variant (type 0).
     */
    public static void show(FragmentManager manager, IPrivacyAgreementCallback callback) {
        show(manager, 0x00, callback);
    }

    // 前往隐私政策详情页面
    private void toPrivacyAgreementDetailPage() {
        // Opens the detail page as a separate dialog on the same manager. The summary is not
        // dismissed, so it stays open beneath it and is visible again once the detail's back
        // button closes it.
        show(getFragmentManager(), DIALOG_AGREEMENT_DETAIL_PAGE, null);
    }

    /**
     * Puts the window into sticky immersive mode: content is laid out stable and full screen, and
     * the navigation bar stays hidden until swiped in. Nothing changes below API 19 or when the
     * window is null.
     */
    private static void wrapperDialog(Window window) {
        if (null != window) {
            View decorView = window.getDecorView();
            final int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                int flag = 0x00000000;
                if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                    flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(flag);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.PrivacyDialog_Theme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults to 0 when the key is missing. Any value other than DIALOG_AGREEMENT_DETAIL_PAGE
        // falls to the summary layout.
        final int dialogType = getArguments().getInt(DIALOG_TYPE, 0x00);
        View root;
        if (dialogType == DIALOG_AGREEMENT_DETAIL_PAGE) { // 隐私政策详情的弹框
            root = inflater.inflate(R.layout.dialog_privacy_detail_page, container);
            TextView tvBack = root.findViewById(R.id.tv_back);

            tvBack.setOnClickListener(v -> dismiss());

            WebProgress webProgress = root.findViewById(R.id.web_progress);
            webProgress.setColor("#FFA000");
            webView = root.findViewById(R.id.web);
            webView.setProgressView(webProgress);
            android.webkit.WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);

            // Every link followed inside the page is loaded in this same WebView. Returning true
            // keeps the system from handing it to another app.
            webView.setWebViewClient(new SSLWarningWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.loadUrl(request.getUrl().toString());
                    } else {
                        view.loadUrl(request.toString());
                    }
                    return true;
                }
            });

            webView.loadUrl("https://policy.example/showPrivacyPolicyZh");

        } else {
            root = inflater.inflate(R.layout.dialog_privacy, container);
            TextView tvContent = root.findViewById(R.id.tv_content);
            int content_res_id = R.string.privacy_text_content;

            // FROM_HTML_MODE_COMPACT needs API 24; older devices use the one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvContent.setText(Html.fromHtml(getString(content_res_id), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvContent.setText(Html.fromHtml(getString(content_res_id)));
            }
            // Lets the long body text scroll inside its fixed-size box.
            tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
            TextView tvUrlContent = root.findViewById(R.id.tv_url_content);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    toPrivacyAgreementDetailPage(); // 前往查看隐私政策详情
                }
            };
            SpannableString urlContent = new SpannableString(getLifecycleActivity()
                    .getString(R.string.privacy_text_url_content));
            // The link covers characters 6 to 13 of the url-content string (end is exclusive, so 8
            // characters). The string must be at least 14 characters long, or setSpan throws
            // IndexOutOfBoundsException.
            int start = 6;
            int end = 14;
            urlContent.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            urlContent.setSpan(new ForegroundColorSpan(Color.parseColor("#0066cc")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod routes taps on the text to the ClickableSpan; without it, onClick
            // never runs. The transparent highlight hides the tap highlight it would otherwise
            // draw.
            tvUrlContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvUrlContent.setText(urlContent);
            tvUrlContent.setHighlightColor(Color.TRANSPARENT);
            TextView tvOk = root.findViewById(R.id.tv_ok);
            tvOk.setOnClickListener(v -> agreedAgreement());
            TextView tvNo = root.findViewById(R.id.tv_no);
            tvNo.setOnClickListener(v -> rejectAgreement());
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is only assigned for the detail variant, so the summary skips this. JavaScript
        // is disabled and loading stopped before destroy, so the page does no more work while the
        // view is torn down.
        if (null != webView) {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        // Reapplied on every start, so immersive mode is set again each time the dialog comes back
        // to the foreground.
        wrapperDialog(window);

        final Bundle arguments = getArguments();
        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The detail page fills the screen. The summary is a 342 by 297 dp box centered on
            // screen.
            if (arguments.getInt(DIALOG_TYPE, 0x00) == DIALOG_AGREEMENT_DETAIL_PAGE) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                params.width = ConvertUtils.dip2px(342);
                params.height = ConvertUtils.dip2px(297);
                params.gravity = Gravity.CENTER;
            }
            window.setAttributes(params);
        }
    }

    public interface IPrivacyAgreementCallback {
        void onAction(int action);
    }
}
