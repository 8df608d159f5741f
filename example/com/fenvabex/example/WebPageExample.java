/*
 * Prints the URL loaded by the WebView inside the dialog fragment tagged "web_dialog". It finds
 * that WebView by walking the dialog's window; it prints "none" when the fragment, its dialog or a
 * WebView is missing.
 */
package com.fenvabex.example;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** The address that the web dialog's page loaded. */
public class WebPageExample {
    public static void run(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("web_dialog");
        WebView webView = dialog != null && dialog.getDialog() != null ? find(dialog.getDialog().getWindow().getDecorView()) : null;
        System.out.println("web page: " + (webView != null ? webView.getUrl() : "none"));
    }

    /**
     * A depth-first walk in child order that returns the first WebView met, or null.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
