/*
 * Shows a full-screen dialog whose WebView first displays a placeholder page and, one second after
 * creation, loads the given URL, under a title text and a back button. A static field holds the
 * current dialog: show() closes any earlier one before building and showing a new one, and close()
 * dismisses whatever is held. Every dismissal cancels the pending load, blanks the WebView and
 * hands the action tag to the optional callback before the window closes.
 */
package wj.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import wj.utils.base.R;

public class WJAwardDialog extends Dialog {

    public interface Callback {
        void onClose(int actionTag);
    }

    /**
     * The one current dialog. show() sets it, and close() and dismiss() clear it, so static
     * close() only reaches the dialog shown last.
     */
    private static WJAwardDialog dialog;

    private String awardUrl;
    private String title;
    /**
     * An opaque value passed back unchanged to Callback.onClose. It is 0 when the dialog is opened
     * through the three-argument show().
     */
    private int actionTag;
    private Callback callback;
    /**
     * Created in onCreate and cleared in dismiss. It is null before creation and after dismissal,
     * which is why dismiss checks it.
     */
    private Handler handler;

    public WJAwardDialog(Context context, String awardUrl, String title, int actionTag, Callback callback) {
        super(context, R.style.wj_dialog_style);
        this.awardUrl = awardUrl;
        this.title = title;
        this.actionTag = actionTag;
        this.callback = callback;
    }

    public static void close()
    {
        // Calling close() when no dialog is held does nothing.
        if (WJAwardDialog.dialog == null) return;
        WJAwardDialog.dialog.dismiss();
        WJAwardDialog.dialog = null;
    }

    public static boolean show(Context context, String awardUrl, String title)
    {
        return show(context, awardUrl, title, 0, null);
    }

    public static boolean show(Context context, String awardUrl, String title, int actionTag, Callback callback)
    {
        // Any earlier dialog is dismissed first, which also fires its callback, so only one award
        // dialog is tracked at a time. Every path returns true.
        WJAwardDialog.close();
        WJAwardDialog.dialog = new WJAwardDialog(context, awardUrl, title, actionTag, callback);
        WJAwardDialog.dialog.show();
        return true;
    }


    @Override
    public void dismiss() {
        // The delayed load posted in onCreate is cancelled, so it can't load into the closed dialog.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;

        // Loading stops and the view is pointed at about:blank before the window goes away.
        WebView webView = findViewById(R.id.webViewAward);
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.freeMemory();
        // The callback runs before super.dismiss(), while the dialog is still showing.
        if (callback != null) callback.onClose(actionTag);

        super.dismiss();
        WJAwardDialog.dialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();

        // 设置窗口内容
        this.setContentView(R.layout.wjaward_layout);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is sized to the full screen size that WJUtils reports, instead of the theme's
        // default size.
        Point screenSize = WJUtils.getScreenSize();
        lp.width = screenSize.x;
        lp.height = screenSize.y;
        window.setAttributes(lp);

        // 禁止点击其他区域关闭
        setCanceledOnTouchOutside(false);

        ImageButton btnBack = findViewById(R.id.btnAwardBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        WebView webView = findViewById(R.id.webViewAward);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Every link opens inside this WebView rather than being handed to another app. Returning
        // true marks the navigation as handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadData("<html><body>Loading...</body></html>", "text/html", "UTF-8");

        // The Handler is bound to the looper of the thread running onCreate, so the load runs on
        // that thread 1000 ms later.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((WebView)findViewById(R.id.webViewAward)).loadUrl(awardUrl);
            }
        }, 1000);

        TextView textTitle = findViewById(R.id.textAwardTitle);
        textTitle.setText(title);
    }
}
