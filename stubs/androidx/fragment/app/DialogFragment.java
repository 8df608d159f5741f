/*
 * Unlike AndroidX, this is not a Fragment. The framework DialogFragment Host does the showing and
 * forwards its lifecycle calls here.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for AndroidX's DialogFragment (androidx.fragment, not served here; not rebuilt), with
 * the members PrivacyDialogFragment calls. show() hands the dialog to the framework: a framework
 * DialogFragment (Host) is shown through the activity's fragment manager and passes its
 * lifecycle on to this fragment.
 */
public class DialogFragment {
    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;

    private final Host host = new Host();
    private FragmentManager fragmentManager;
    private Bundle arguments;

    public void show(FragmentManager manager, String tag) {
        fragmentManager = manager;
        host.fragment = this;
        host.show(manager.manager, tag);
    }

    public void dismiss() {
        host.dismiss();
    }

    public void setStyle(int style, int theme) {
        host.setStyle(style, theme);
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public Activity getLifecycleActivity() {
        return host.getActivity();
    }

    public String getString(int resId) {
        return host.getString(resId);
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Kept only in this field with no check, whereas AndroidX's setArguments throws once the
     * fragment is added and its state saved.
     */
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** The framework's dialog fragment that shows the dialog for a DialogFragment. */
    public static class Host extends android.app.DialogFragment {
        DialogFragment fragment;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment.onStart();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            fragment.onDestroy();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            fragment.onConfigurationChanged(newConfig);
        }
    }
}
