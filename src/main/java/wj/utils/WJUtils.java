package wj.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.fenvabex.MyApplication;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.NetworkUtils;
import com.unity3d.player.UnityPlayer;

/**
 * The bridge between the game and the modules. The game (Cocos C++ through JNI, or Unity C#)
 * calls onCppMessage and onCppMessageAndReturn; the modules answer through sendMessageToCpp,
 * which reaches Cocos through a native function that the game's library registers, and Unity
 * through UnitySendMessage.
 */
public class WJUtils {
    /** Game object and method that receive messages in a Unity game, as "type|tag|content". */
    private static final String UNITY_OBJECT = "__WJUTILS__";
    private static final String UNITY_METHOD = "Native_Callback";
    private static final String PREFS_NAME = "WJUtils";

    /** Tag of the message being handled; sendMessageToCpp(type, content) answers under it. */
    public static int tag;

    /**
     * A message without answer from the game. Modules get it on the main thread, in priority
     * order.
     */
    public static void onCppMessage(final int type, final int tag, final String content) {
        // A caller on the main thread is handled synchronously. Other threads post the message, so
        // modules get it later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(type, tag, content);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> dispatch(type, tag, content));
        }
    }

    /**
     * A message the game waits an answer for, on the game's thread. The first module that
     * answers (not null) wins; null means no module handles the type.
     */
    public static String onCppMessageAndReturn(int type, int tag, String content) {
        // Unlike onCppMessage, the modules run on the caller's thread, because the game waits for
        // the answer.
        WJUtils.tag = tag;
        // The order of getGameModules decides which module answers a type that several handle;
        // later modules never see it.
        for (IModule module : ModuleProvider.get().getGameModules()) {
            String answer = module.onReceiveCppMessageAndReturn(type, content);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    private static void dispatch(int type, int tag, String content) {
        // The shared tag is overwritten by every message, from either entry point.
        WJUtils.tag = tag;
        for (IModule module : ModuleProvider.get().getGameModules()) {
            module.onReceiveCppMessage(type, content);
        }
    }

    public static void sendMessageToCpp(int type, String content) {
        // Uses the tag of the last message handled. A reply sent after another message has come in
        // goes under the newer tag, so late replies pass their tag explicitly.
        sendMessageToCpp(type, tag, content);
    }

    public static void sendMessageToCpp(int type, int tag, String content) {
        if (GameUtils.isUnityGame()) {
            // Unity gets a single string, e.g. type 109, tag 0, empty content gives "109|0|".
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, type + "|" + tag + "|" + content);
        } else {
            // If the game's library hasn't registered the native function, this throws
            // UnsatisfiedLinkError.
            nativeSendMessageToCpp(type, tag, content);
        }
    }

    /** Sends only in a Unity game; a Cocos game doesn't handle these types. */
    public static void sendMessageToCppOnlyUnity(int type, int tag, String content) {
        if (GameUtils.isUnityGame()) {
            sendMessageToCpp(type, tag, content);
        }
    }

    /** Registered by the Cocos game's native library. */
    private static native void nativeSendMessageToCpp(int type, int tag, String content);

    private static MyApplication getContext() {
        return ModuleProvider.get().getApplication();
    }

    /** The whole screen of the game activity, in pixels. */
    public static Point getScreenSize() {
        Activity activity = ModuleProvider.get().getActivity();
        // Before the game activity exists, the application context is used instead.
        Context context = activity != null ? activity : getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize includes the system bars.
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static String readSharedPreferences(String key) {
        return readSharedPreferences(key, "");
    }

    public static String readSharedPreferences(String key, String def) {
        // A file of its own, separate from SPUtils' default file, so the two don't share keys.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void writeSharedPreferences(String key, String value) {
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getThisAppVersionName() {
        return getContext().versionName;
    }

    public static void openURL(String url) {
        GameUtils.openUrl(ModuleProvider.get().getActivity(), url);
    }

    public static boolean isInternetConnected() {
        return NetworkUtils.isInternetConnected();
    }
}
