package com.fenvabex.utils;

import android.widget.RelativeLayout;

import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;

public class AdsUtils {

    /** The SDK frame that MainModule lays over the game view; the ads are placed in it. */
    public static RelativeLayout getSDKViewFrame() {
        // MainModule is asked on every call, so this returns whatever frame it holds at that
        // moment.
        return ModuleProvider.get().getGameModule(MainModule.class).getSdkFrameView();
    }
}
