/*
 * Shows a URL full screen in a dialog fragment whose title bar and page are built in code, not
 * from a layout. show puts the title and URL in the arguments, which the framework keeps with the
 * fragment, and sets the listener on the new instance before showing it. onCreate picks the
 * full-screen theme, onCreateView builds the bar and starts the load, onDismiss tells the listener
 * once, and onDestroyView frees the WebView.
 */
package com.fenvabex.dialog;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvabex.R;
import com.fenvabex.utils.ConvertUtils;

/**
 * Full-screen web page: a title bar with the title and a close button over a WebView that loads
 * the URL. The optional OnCloseListener hears when the page closes, by the button or by back.
 */
public class WebDialogFragment extends BaseDialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener onCloseListener;
    private WebView webView;

    /**
     * Same as the four-argument form with no listener, so closing the page tells no one.
     */
    public static void show(FragmentManager manager, String title, String url) {
        show(manager, title, url, null);
    }

    public static void show(FragmentManager manager, String title, String url, OnCloseListener listener) {
        WebDialogFragment dialog = new WebDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_URL, url);
        dialog.setArguments(args);
        dialog.onCloseListener = listener;
        dialog.show(manager, "web_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run here, before the dialog is made, for the full-screen theme to apply;
        // STYLE_NO_TITLE drops the window's own title because the view draws one.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // 8 dp in pixels: at density 2.0 that is 16 px, so the bar gets 32 px of padding on the
        // left and 16 px on the other sides.
        int padding = ConvertUtils.dip2px(8);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(0xFF1976D2);
        titleBar.setPadding(padding * 2, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(getArguments().getString(KEY_TITLE));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        // Width 0 with weight 1 gives the title all the space the button leaves, which keeps the
        // button at the right end.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button closeButton = new Button(context);
        closeButton.setText(R.string.game_api_close);
        closeButton.setOnClickListener(v -> dismiss());
        titleBar.addView(closeButton);

        // Links open inside the page; an SSL error asks before going on.
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SSLWarningWebViewClient());
        webView.loadUrl(getArguments().getString(KEY_URL));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the page fill what the title bar leaves; the white root
        // keeps this area opaque over the transparent window that BaseDialogFragment sets.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onCloseListener != null) {
            onCloseListener.onClose();
            // Cleared after the call so that a repeated dismiss does not call the listener twice.
            onCloseListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Freed with the view that holds it; the null check covers a view that was never
            // built.
            webView.destroy();
            webView = null;
        }
    }
}
