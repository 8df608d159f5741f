package com.fenvabex.dialog;

import android.app.AlertDialog;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvabex.R;

/**
 * WebViewClient that asks the user before going on past an SSL error: Continue proceeds,
 * Cancel (or back) stops the load.
 */
public class SSLWarningWebViewClient extends WebViewClient {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(view.getContext())
                .setMessage(R.string.ssl_error_message)
                .setPositiveButton(R.string.ssl_error_continue, (dialog, which) -> handler.proceed())
                .setNegativeButton(R.string.game_api_cancel, (dialog, which) -> handler.cancel())
                .setOnCancelListener(dialog -> handler.cancel())
                .show();
    }
}
