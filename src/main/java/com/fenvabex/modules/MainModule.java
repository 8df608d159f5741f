/*
 * Connects the host activity's lifecycle and integer-tagged messages from native game code to
 * Android features such as dialogs, sharing, permissions, video playback, album saving, vibration
 * and device queries. onActivityCreate must run first: it captures the activity, adds a full-size
 * RelativeLayout over the game view, and starts the splash, startup requests and device-id lookup.
 * Native code then calls onReceiveCppMessage for fire-and-forget actions or
 * onReceiveCppMessageAndReturn for synchronous string answers, and results flow back through
 * WJUtils.sendMessageToCpp. Dialogs live in a map keyed by message tag, and slow work runs on one
 * private HandlerThread, which onActivityDestroy dismisses, releases and quits.
 */
package com.fenvabex.modules;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvabex.MyApplication;
import com.fenvabex.R;
import com.fenvabex.api.InitializeApi;
import com.fenvabex.dialog.GiftCodeDialogFragment;
import com.fenvabex.dialog.WebDialogFragment;
import com.fenvabex.dialog.XDialog;
import com.fenvabex.libcamera.ICameraToGameCallBack;
import com.fenvabex.libcamera.FenvabexCamera;
import com.fenvabex.libpromo.utils.DownloadUtils;
import com.fenvabex.media.WJMoviePlayer;
import com.fenvabex.provider.GameFileProvider;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.ActivityUtils;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.NetworkUtils;
import com.fenvabex.utils.SPUtils;
import com.fenvabex.utils.permission.Permission;
import com.fenvabex.utils.permission.PermissionUtils;
import com.fenvabex.utils.permission.RuntimeDefaultRationale;
import com.fenvabex.view.CopyrightView;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.OpenUDID.OpenUDID_manager;

import wj.utils.WJUtils;

/**
 * App 应用模块
 * 对应 onActivityCreate， onActivityPause， onActivityResume等
 * onApplicationCreate onTerminate
 */
@ModulePriority(1000)
public class MainModule implements IModule {
    private static final String TAG = "WJUtilsAndroid";

    /**
     * Null until onActivityCreate copies it from the ModuleProvider, so any message handler that
     * touches it assumes the activity has been created.
     */
    private Activity activity;

    /**
     * Holds the most recent dialog per tag (3, 7, 9, 16, 27), so later messages can dismiss or
     * reuse it and onActivityDestroy can close every open one.
     */
    private Map<Integer, Dialog> dialogMap = new HashMap<>();

    /**
     * Only the most recently created player is kept, and the pause, resume and destroy callbacks
     * act on that one.
     */
    private WJMoviePlayer moviePlayer;

    /**
     * The SDK overlay layout added in onActivityCreate; video players are added to it, and
     * getSdkFrameView returns it, so it is null before creation.
     */
    private ViewGroup mRootViewGroup;
    private CopyrightView mCopyrightView;

    private boolean isHCGProject; //是否是HCG项目
    private boolean needShowSplashPage; //是否需要显示闪屏页
    private InitializeApi initializeApi;

    /**
     * Volatile because on one channel it is written on the work thread and read by tags 65 and 105
     * on the calling thread; it stays "" until that write lands.
     */
    private volatile String deviceId = "";

    /**
     * Camera results are returned to native code under cameraTag, the tag captured when the camera
     * was opened with message 30.
     */
    private ICameraToGameCallBack mCameraToGameCallBack = new ICameraToGameCallBack() {
        @Override
        public void onSuccess(String data) {
            WJUtils.sendMessageToCpp(-1, cameraTag, data);
        }
    };

    private int cameraTag;
    private boolean useCustomExitWindow;

    private MyApplication application;
    private ModuleProvider moduleProvider;

    /**
     * A single background thread runs the album write on newer Android and the device-id lookup;
     * it is started here and quit only in onActivityDestroy.
     */
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Reads both project flags from manifest meta-data once, so changing them needs a new module
     * instance, and starts the worker thread at construction time.
     */
    public MainModule() {
        moduleProvider = ModuleProvider.get();
        application = moduleProvider.application;

        isHCGProject = MetaDataUtils.getBooleanValue("hcg_project");
        needShowSplashPage = MetaDataUtils.getBooleanValue("needShowSplashPage");

        initializeApi = new InitializeApi();

        workThread = new HandlerThread("GameMainModule-work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public void setUseCustomExitWindow(boolean useCustomExitWindow) {
        this.useCustomExitWindow = useCustomExitWindow;
    }

    /**
     * The cast succeeds because onActivityCreate stores a RelativeLayout here; before that call
     * this returns null.
     */
    public RelativeLayout getSdkFrameView() {
        return (RelativeLayout) this.mRootViewGroup;
    }

    @Override
    public void onApplicationCreate() {

    }

    /**
     * Builds the overlay before anything that draws, sizes it for tall screens, shows the splash
     * on it, and then fires startup network requests unless this is the HCG project.
     */
    @Override
    public void onActivityCreate() {
        if (GameUtils.isUnityGame()) {
            Log.d(TAG, "start...for Unity.");
        } else {
            Log.d(TAG, "start...for Cocos.");
        }

        activity = moduleProvider.activity;

        //添加 SDK 的 RelativeLayout 到游戏布局上
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Assumes the first child of the content view is a FrameLayout; the overlay is added as
        // its last child so it draws above the game view.
        FrameLayout game_frameView = (FrameLayout) contentView.getChildAt(0);
        RelativeLayout sdk_frameView = new RelativeLayout(activity);
        sdk_frameView.setTag("view_frame");
        sdk_frameView.setId(R.id.sdk_frame);
        sdk_frameView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        game_frameView.addView(sdk_frameView);

        adapterScreen(sdk_frameView);

        // mRootViewGroup is assigned only after the splash is shown, so nothing in showSplashView
        // may rely on that field.
        showSplashView(sdk_frameView);

        mRootViewGroup = sdk_frameView;

        if (!isHCGProject) {
            // 下载后文件清理
            DownloadUtils.cleanUpDownloadDic();

            initializeApi.requestProductInfo();
            initializeApi.requestReviewStatus();

            initializeApi.requestPraiseRewardedParam();

            // The update check is held back five seconds on the main handler and is not cancelled
            // if the activity is destroyed sooner.
            application.getMainHandler().postDelayed(() -> initializeApi.checkUpdate(), 5000);
        }

        FenvabexCamera.getInstance().init(activity);

        initDeviceId();
    }

    @Override
    public void onActivityPause() {
        if (this.moviePlayer != null) {
            this.moviePlayer.pause();
        }
    }

    @Override
    public void onActivityResume() {
        if (this.moviePlayer != null) {
            this.moviePlayer.resume();
        }
    }

    /**
     * Tears down in a fixed order: dialogs, video, queued worker tasks and the thread, tracking,
     * then camera, and finally tells native code with tag 16 and value 0.
     */
    @Override
    public void onActivityDestroy() {
        for (Dialog dialog : dialogMap.values()) {
            dialog.dismiss();
        }
        dialogMap.clear();

        if (moviePlayer != null) {
            moviePlayer.releasePlayer();
        }

        // Pending album writes and device-id lookups are dropped here; after quit, later posts to
        // workHandler are not run.
        workHandler.removeCallbacksAndMessages(null);
        workThread.quit();

        FenvabexTracking.destroy();

        FenvabexCamera.getInstance().destory();

        WJUtils.sendMessageToCpp(16, 0, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onTerminate() {

    }

    @Override
    public void onReceiveCppMessage(int tag, String data) {

        switch (tag) {
            case 1:
                GameUtils.openUrl(activity, data);
                break;

            case 2:
            case 8:
                sendMessageToApp(tag, data);
                break;

            case 14:
                hideSplashView();
                break;

            case 27:
            case 7:
            case 9:
            case 3:
                showDialog(tag, data);
                break;

            case 10:
                // Tag 10 only closes the progress dialog opened by tag 9; the dialog stays in
                // dialogMap.
                dismissDialog(9);
                break;

            case 43:
                sendUmengEvent(data);
                break;

            case 4:
                Toast.makeText(application, data, Toast.LENGTH_LONG).show();
                break;
            case 6:
            case 17:
                scanMediaFile(data);
                break;

            case 16:
                // When a custom exit window is used, the back-exit request is left entirely to
                // that custom UI.
                if (!useCustomExitWindow) {
                    showDefaultExitWindow();
                }

                break;
            //申请权限
            case 6001:
                if (!TextUtils.isEmpty(data)) {
                    requestPermission(data);
                }
                break;

            case 30:
                // The current WJUtils.tag is captured at request time so the later camera callback
                // answers under that tag.
                cameraTag = WJUtils.tag;
                FenvabexCamera.getInstance().showCamera(data, mCameraToGameCallBack);
                break;
            case 22:
            case 23:
                //gp不需要
                if (tag == 22 && application.currentChannel.equals("GOOGLE_PLAY")) {
                    break;
                }
                showRateDialog(data, tag == 23);
                break;
            case 117:
                vibrateDevice();
                break;

            case 133:
                impactFeedback(data);
                break;

            case 90: //播放视频
                playVideo(data);
                break;

            case 29:
            case 63:
            case 75:
                showWebViewDialog(tag, data);
                break;
            case 108:
                // Gift-code results reuse this dispatcher: code 1 opens the tag 9 progress dialog
                // with a verifying message, code 2 closes it and notifies native code with 109,
                // and code 3 only closes it.
                GiftCodeDialogFragment.show(activity.getFragmentManager(), code -> {
                    if (code == 1) {
                        onReceiveCppMessage(9, application.getString((R.string.game_api_gift_code_verifying)));

                    } else if (code == 2) {
                        onReceiveCppMessage(10, "");
                        WJUtils.sendMessageToCpp(109, "");

                    } else if (code == 3) {
                        onReceiveCppMessage(10, "");
                    }
                });
                break;
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int tag, String data) {

        switch (tag) {
            case 111:
                return TimeZone.getDefault().getDisplayName();

            case 67:
            case 112:
                return OpenUDID_manager.getOpenUDID() != null ?
                        OpenUDID_manager.getOpenUDID() : "";

            case 66:
                // A fixed MAC-style string is returned rather than any value read from the device;
                // the same constant is added to the tag 29 web URL.
                return "02:00:00:00:00:00";

            case 126:
                return application.getCurrentChannel();

            case 107:
                return Build.MANUFACTURER + "|" +
                        Build.MODEL;

            case 106:
                return "Android " + Build.VERSION.RELEASE;

            case 113:
                return Locale.getDefault().toString();

            case 32:
            case 38:
                return "0";

            case 5:
            case 40:
                File dataDir = application.getExternalFilesDir("game");
                // Tags 5 and 40 give the app-specific external "game" directory, or "" when
                // external storage is unavailable.
                return dataDir != null ? dataDir.getAbsolutePath() : "";

            case 104:
                return NetworkUtils.isWIFIConnected() ? "Y" : "N";

            case 33:
                return "Android";

            case 18://app版本号
                return application.versionName;

            case 6000:
                // data is a comma-separated permission list, so "a,b" answers "Y" only if
                // hasPermissions reports both as granted.
                return PermissionUtils.hasPermissions(application, data.split(",")) ? "Y" : "N";

            case 28:
                return getSpecifiedAssetsDirFiles(data);

            case 114:
                return getStringResourceByName(data);

            case 73:
                return application.getPackageName();

            case 77:
                return getApkSignatures();

            case 72:
                return Build.VERSION.RELEASE;

            case 148:
                // These values come from the startup requests sent in onActivityCreate, so they
                // can be unset before those requests finish or when the HCG project skips them.
                return initializeApi.praiseRewardedParam;

            case 151:
                return initializeApi.reviewStatus;

            case 80:
                // Whole seconds since boot, counting deep sleep; for example 93500 ms gives "93".
                return String.valueOf(SystemClock.elapsedRealtime() / 1000L);

            case 147:
                return getGameSPAllKey();

            case 65:
            case 105:
                return deviceId;

            case 64:
                return NetworkUtils.isInternetConnected() ? "Y" : "N";

            case 26:
                return Build.MODEL;
            case 131:
                // Same locale string as tag 113 with underscores turned into hyphens, so "en_US"
                // becomes "en-US".
                return Locale.getDefault().toString().replaceAll("_", "-");
            case 78://渠道名
                return application.getCurrentUmengChannel();
        }

        return null;
    }


    /**
     * OpenUDID is synced first so later tag 67, 112 and 29 reads have a value to use; on the
     * GOOGLE_PLAY channel the id is computed off the main thread, otherwise inline.
     */
    private void initDeviceId() {
        OpenUDID_manager.sync(application);

        if ("GOOGLE_PLAY".equals(application.getCurrentChannel())) {
            workHandler.post(() -> deviceId = DeviceUtils.getDeviceIdByGooglePlay(application));
        } else {
            deviceId = DeviceUtils.getDeviceIdentifiers();
        }
    }

    /**
     * Maps style "1" to amplitude 1, "2" to amplitude 2, and anything else, including null, to 3,
     * then vibrates for 20 ms; before API 26 the amplitude is ignored.
     */
    public void impactFeedback(String impactStyle) {
        int hapticType;
        if ("1".equals(impactStyle)) {
            hapticType = 1;
        } else if ("2".equals(impactStyle)) {
            hapticType = 2;
        } else {
            hapticType = 3;
        }

        Vibrator v = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // Any exception from the vibrator, such as a missing permission, is swallowed so a
            // haptic request never breaks the game.
            try { // 防止振动没权限问题
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(20, hapticType));
                } else {
                    v.vibrate(20);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void dismissDialog(int tag) {
        Dialog dialog = dialogMap.get(tag);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void sendUmengEvent(String data) {
    }

    /**
     * data is a comma-separated permission list; the outcome reaches native code as tag 6002 with
     * "Y" or "N", either right away or after the settings round trip in showSettingDialog.
     */
    private void requestPermission(String permissions) {
        PermissionUtils.with(activity).runtime()
                .permission(permissions.split(","))
                .rationale(new RuntimeDefaultRationale())
                .onGranted(data -> requestPermissionSuccess())
                .onDenied(data -> {
                    // Permanently denied permissions cannot be asked for again, so the user is
                    // sent to settings; an ordinary denial reports "N" at once.
                    if (PermissionUtils.hasAlwaysDeniedPermission(activity, data)) {
                        showSettingDialog(activity, data);
                    } else {
                        requestPermissionFailed();
                    }
                }).start();
    }

    private void requestPermissionSuccess() {
        WJUtils.sendMessageToCpp(6002, "Y");
    }

    private void requestPermissionFailed() {
        WJUtils.sendMessageToCpp(6002, "N");
    }

    /**
     * A fixed 500 ms vibration with no device or permission check beyond a null service, unlike
     * impactFeedback.
     */
    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
    }

    //region== 视频 ==
    private void playVideo(String data) {
        // Expects "file|skipText|x,y,w,h|x,y,w,h"; a zero-width video rect means full screen, and
        // the skip button appears only with non-empty text and a positive-width rect.
        String[] args = data.split("\\|");
        String fileName = args[0];
        String skipText = args[1];
        Rect skipRect = parseRectString(args[2]);
        Rect videoRect = parseRectString(args[3]);

        // Each call creates and adds a new player and overwrites moviePlayer, so lifecycle
        // callbacks reach only the latest one.
        moviePlayer = new WJMoviePlayer(activity);
        mRootViewGroup.addView(moviePlayer);

        if (videoRect.width() != 0) {
            moviePlayer.setFrame(videoRect);
        } else {
            moviePlayer.setFullScreen();
        }

        // On completion native code gets tag 90 with value 0 and the player view is removed from
        // the overlay.
        moviePlayer.play(fileName, player -> {
            WJUtils.sendMessageToCpp(90, 0, "");
            mRootViewGroup.removeView(player);
        });

        if (skipText.length() > 0 && skipRect.width() > 0) {
            moviePlayer.showSkipButtonOnClick(skipText, skipRect);
        }
    }

    private void playFenvabexSound() {
        try {
            MediaPlayer sound = MediaPlayer.create(application, R.raw.titlesound);
            sound.setAudioStreamType(AudioManager.STREAM_MUSIC);
            sound.start();
            sound.setLooping(false);
            // Release is tied to completion so the one-shot player frees itself without keeping a
            // reference; any failure only prints a stack trace.
            sound.setOnCompletionListener(MediaPlayer::release);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析字符串"X,Y,W,H" 转成 Rect
    private Rect parseRectString(String rect) {
        String[] arg = rect.split(",");
        int x = Integer.parseInt(arg[0]);
        int y = Integer.parseInt(arg[1]);
        int w = Integer.parseInt(arg[2]);
        int h = Integer.parseInt(arg[3]);
        // Width and height become right and bottom edges: "10,20,100,50" gives Rect(10, 20, 110,
        // 70).
        return new Rect(x, y, x + w, y + h);
    }
    //endregion

    private String getSpecifiedAssetsDirFiles(String filter) { //筛选Assets特定目录中文件
        // filter is "dir|suffix"; for example "sfx|.ogg" with a.ogg, b.ogg and c.txt returns
        // "a.ogg|b.ogg|" with a trailing separator, and "" when listing fails.
        String[] params = filter.split("\\|");
        try {
            String[] files = application.getAssets().list(params[0]);
            if (files == null) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (String name : files) {
                if (name.endsWith(params[1])) {
                    sb.append(name).append("|");
                }
            }
            return sb.toString();

        } catch (IOException e) {
            return "";
        }
    }

    private String getStringResourceByName(String name) { //通过name获取字符资源
        // Resolves a string resource by its name within this package at run time.
        int resId = application.getResources().getIdentifier(name, "string", application.getPackageName());
        return application.getResources().getString(resId);
    }

    private String getApkSignatures() { //获取 APK 签名
        try {
            // Concatenates the character form of every signing signature with no separator; a
            // missing package returns "".
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            StringBuilder sb = new StringBuilder();
            for (Signature sign : signs) {
                sb.append(sign.toCharsString());
            }
            return sb.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String getGameSPAllKey() {
        // Reads the preference file named after the package plus ".v2.playerprefs" and returns
        // only its keys, not their values.
        String SHARED_KEY = application.getPackageName() + ".v2.playerprefs";
        SharedPreferences sp = application.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        Map<String, ?> allContent = sp.getAll();

        final String spSplitWords = "##@##";
        StringBuilder sb = new StringBuilder();
        // Keys come in the map's iteration order and are joined with "##@##", so keys a and b give
        // "a##@##b"; an empty file gives "".
        for (String key : allContent.keySet()) {
            if (sb.length() > 0) {
                sb.append(spSplitWords);
            }
            sb.append(key);
        }

        return sb.toString();
    }

    /**
     * Copies an existing image file into the shared album: on Android 10 and later through a
     * pending MediaStore row written on the worker thread, below that through the older
     * insertImage call after a storage permission check.
     */
    private void scanMediaFile(final String path) {
        final File imageFile = new File(path);
        if (!imageFile.exists()) {
            Log.w(TAG, "scan image imageFile failed. imageFile is not exists. " + path);
            return;
        }

        final ContentResolver resolver = application.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // The insert, re-encode and publish run on the work thread, and success or failure is
            // shown with a toast.
            workHandler.post(() -> {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                // The row stays pending while bytes are written, so other apps cannot see a
                // half-written image until IS_PENDING is cleared below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri != null) {
                    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null)) {
                        if (pfd != null) {
                            FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                            FileOutputStream outputStream = new FileOutputStream(fileDescriptor);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            // The source is decoded and re-encoded as JPEG at quality 100,
                            // matching the fixed image/jpeg MIME type whatever the source format
                            // was.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            bitmap.recycle();
                        } else {
                            Log.w("zys", "scan image imageFile failed. ParcelFileDescriptor is null.");
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy is removed, not published, and the failure is shown.
                        resolver.delete(uri, null, null);
                        Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);

                    Toast.makeText(application, application.getString(R.string.game_api_picture_save_success), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "androidQ save to album complete " + uri);
                }
            });

        } else {
            // Below Android 10, writing to the album needs WRITE_EXTERNAL_STORAGE; the rationale
            // dialog proceeds or cancels the request through the executor.
            PermissionUtils.with(application).runtime()
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .rationale(((context, permissions, executor) ->
                        GameUtils.hideWindowNavigationBar(
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.permission_rationale_title)
                                        .setMessage(R.string.permission_rationale_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.game_api_ok, (d, which) -> executor.execute())
                                        .setNegativeButton(R.string.game_api_cancel, (d, which) -> {
                                            executor.cancel();
                                            Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                        })
                                        .show()
                                        .getWindow()))).onGranted(data ->
                            scanMediaFileLowerApi(imageFile))
                        .onDenied(data -> {
                            // The settings dialog opens for permanently denied permissions, or
                            // when the manufacturer check matches and storage write is among the
                            // denials; any other denial ends silently with no toast.
                            if (PermissionUtils.hasAlwaysDeniedPermission(activity, data) ||
                                    (android.os.Build.MANUFACTURER.toLowerCase().contains("vivo") &&
                                            data.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {

                                GameUtils.hideWindowNavigationBar(
                                        new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setTitle(R.string.permission_rationale_title)
                                        .setMessage(R.string.permission_setting_message)
                                        .setPositiveButton(R.string.dialog_button_setting, (d, index) ->
                                                PermissionUtils.with(application).runtime().setting()
                                                .onComeback(() -> {
                                                    // After returning from settings the permission is
                                                    // checked again, and the save goes ahead only if it
                                                    // is now granted.
                                                    if (PermissionUtils.hasPermissions(application, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                        scanMediaFileLowerApi(imageFile);
                                                    } else {
                                                        Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                }).start()
                                        ).setNegativeButton(R.string.dialog_button_cancel, (d, index) -> {
                                                    Toast.makeText(application, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                                })
                                        .show()
                                        .getWindow()
                                );
                            }
                        }).start();
        }
    }

    /**
     * A missing file or a permission error only logs a warning; the user gets a toast only on
     * success.
     */
    private void scanMediaFileLowerApi(File imageFile) {
        ContentResolver resolver = application.getContentResolver();
        try {
            String result = MediaStore.Images.Media.insertImage(resolver, imageFile.getPath(), imageFile.getName(), "game screenshots");
            Toast.makeText(application, application.getString(R.string.game_api_picture_save_success), Toast.LENGTH_SHORT).show();
            Log.d(TAG, "android lower save to album complete " + result);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "android lower save to album failed. file not found.");

        } catch (SecurityException e) {
            // SecurityException提示没权限
            Log.w(TAG, "android lower save to album failed. permission denied.");

        }
    }

    /**
     * Logs the call through Logger, then skips a null intent instead of starting it.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same guard as above for a plain startActivity: logs, then returns on a null intent.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Tag 2 sends mail with "recipient|subject|body|imagePath" and tag 8 shares with
     * "ignored|imagePath|body"; both open a chooser with the same title resource.
     */
    private void sendMessageToApp(int type, String params) {
        // 格式为:
        // 邮件:收件人(可以为空)|主题(可以为空)|内容(可以为空)|图片路径(可以为空)
        // 图片分享:(忽略)|图片路径|内容
        String recipient = null;
        String subject = null;
        String body = null;
        String imagePath = null;
        String shareTitle = null;
        try {
            // split drops trailing empty fields, so "a@b|Hi||" yields only two parts; reading the
            // body then throws, the catch keeps recipient and subject, and the mail still goes
            // out.
            String[] arg = params.split("\\|");

            switch (type) {
                case 2:
                    shareTitle = application.getString(R.string.game_api_send_mail_title);
                    recipient = arg[0];
                    subject = arg[1];
                    body = arg[2];
                    imagePath = arg[3];
                    break;

                case 8:
                    shareTitle = application.getString(R.string.game_api_send_mail_title);
                    imagePath = arg[1];
                    body = arg[2];
                    break;

            }

        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "sending mail waring. IndexOutOfBoundsException. ");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        if (!TextUtils.isEmpty(recipient)) {
            String[] tos = {recipient};
            intent.putExtra(Intent.EXTRA_EMAIL, tos);

            // On the channel matching this literal, a recipient containing "@studio" shows an info
            // dialog instead, and no mail intent is sent.
            if (recipient.contains("@studio") &&
                    "VIVO".equals(application.currentChannel)) {

                new XDialog.Builder(activity).setMessage("客服邮箱：support@studio.example")
                        .setPositiveButton("", null)
                        .show();
                return;
            }
        }

        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        if (!TextUtils.isEmpty(imagePath)) {
            Uri shareFileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareFileUri = GameFileProvider.getUriForFile(application, application.getPackageName() + ".game.files.provider", new File(imagePath));

            } else {
                shareFileUri = Uri.fromFile(new File(imagePath));
            }

            if (shareFileUri != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

        } else {
            intent.setType("text/plain");
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The share intent (tag 8) is started for a result with request code 8, while mail is
        // started normally.
        if (type == 8) {
            safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, Intent.createChooser(intent, shareTitle), 8);
        } else {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, Intent.createChooser(intent, shareTitle));
        }
    }

    /**
     * A single field is the message only; otherwise "title|message|btnA|btnB|btnC", and missing
     * trailing fields stay null because the index error is caught after earlier assignments.
     */
    private void showDialog(int type, String params) {
        String message = null;
        String title = null;
        String btnA = null, btnB = null, btnC = null;
        try {
            // 确认对话框格式：消息提醒
            // 带标题的对话框格式：标题|消息提醒|确定按钮|取消按钮|评论按钮
            String[] arg = params.split("\\|");
            if (arg.length <= 1) {
                message = arg[0];

            } else {
                title = arg[0];
                message = arg[1];
                btnA = arg[2];
                btnB = arg[3];
                btnC = arg[4];
            }

        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "show dialog waring. IndexOutOfBoundsException. ");
        }

        // Tag 9 is an indeterminate progress dialog that cannot be cancelled; it closes only
        // through tag 10 or onActivityDestroy.
        if (type == 9) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            GameUtils.hideWindowNavigationBar(dialog.getWindow());

            dialogMap.put(type, dialog);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title).setMessage(message);

            // Tag 3 answers "Y" or "N" under tag -1, tag 7 answers "O", and tag 27 answers "1",
            // "2" or "3" by button; null optional buttons are left out.
            if (type == 3) {
                builder.setPositiveButton(R.string.game_api_yes, (dialog, id) -> WJUtils.sendMessageToCpp(-1, "Y"));
                builder.setNegativeButton(R.string.game_api_no, (dialog, id) -> WJUtils.sendMessageToCpp(-1, "N"));
                builder.setOnCancelListener(dialog -> WJUtils.sendMessageToCpp(-1, "N"));

            } else if (type == 7) {
                builder.setPositiveButton(R.string.game_api_ok, (dialog, id) -> WJUtils.sendMessageToCpp(-1, "O"));
                builder.setOnCancelListener(dialog -> WJUtils.sendMessageToCpp(-1, "O"));

            } else if (type == 27) {
                builder.setPositiveButton(btnA, (dialog, id) -> WJUtils.sendMessageToCpp(-1, "1"));

                if (btnB != null) {
                    builder.setNeutralButton(btnB, (dialog, id) -> WJUtils.sendMessageToCpp(-1, "2"));
                }

                if (btnC != null) {
                    builder.setNegativeButton(btnC, (dialog, id) -> WJUtils.sendMessageToCpp(-1, "3"));
                    builder.setOnCancelListener(dialog -> WJUtils.sendMessageToCpp(-1, "3"));
                }
            }

            // Non-cancelable overrides the cancel listeners set above, so in practice answers come
            // only from button presses.
            builder.setCancelable(false);
            Dialog dialog = builder.show();
            GameUtils.hideWindowNavigationBar(dialog.getWindow());

            // A second dialog of the same tag replaces the map entry, and the earlier one can no
            // longer be reached through the map.
            dialogMap.put(type, dialog);
        }
    }

    /**
     * The exit dialog is built once and cached under key 16; a repeat request while it is showing
     * is ignored, and otherwise the cached one is shown again.
     */
    private void showDefaultExitWindow() {
        Dialog dialog = dialogMap.get(16);
        if (dialog != null) {
            if (dialog.isShowing()) {
                return;
            }

        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.game_api_exit_game_title)
                    .setMessage(R.string.game_api_exit_game_message)
                    .setPositiveButton(R.string.game_api_yes, (dialogInterface, i) -> {
                        // Native code is told with tag 16 before the app exits; "No" only closes
                        // the dialog.
                        WJUtils.sendMessageToCpp(16, "");
                        AppHelper.exitApp();
                    })
                    .setNegativeButton(R.string.game_api_no, (dialogInterface, i) -> {

                    }).setCancelable(false).create();

            dialogMap.put(16, dialog);
        }

        dialog.show();
        GameUtils.hideWindowNavigationBar(dialog.getWindow());
    }

    /**
     * Expects at least four comma-separated fields: index 2 is the store URL and index 3 is "1"
     * when a rating should count only for the current version name.
     */
    private void showRateDialog(String preParams, boolean force) {
        String appUrl = "";
        boolean isCheckVersion = false;

        try {
            //解析参数
            String[] params = preParams.split(",");
            appUrl = params[2];
            isCheckVersion = "1".equals(params[3]);

        } catch (Exception e) {
            Log.w(TAG, "show Rate Dialog  (param parser exception).");
            return;
        }

        String currentVersion = application.versionName;

        // Unforced requests pass several gates in turn: already rated, declined forever, a request
        // count, and a one-day wait from the first request or the last "later".
        if (!force) { //非强制显示
            String ratedVersion = SPUtils.getInstance().getString("is_rated", null);
            if (isCheckVersion) { //按版本检查是否评论过
                if (currentVersion.equals(ratedVersion)) {
                    Log.w(TAG, "show Rate Dialog  (already rated).");
                    return;
                }

            } else if (ratedVersion != null) {
                Log.w(TAG, "show Rate Dialog  (already rated).");
                return;
            }

            if (SPUtils.getInstance().getBoolean("rate_declined", false)) {
                Log.w(TAG, "show Rate Dialog (show declined).");
                return;
            }

            // The stored count stops at 2, so the third and later requests see 3; with the
            // first-request time as the start, the dialog needs three requests and at least one
            // day.
            int showCount = SPUtils.getInstance().getInt("rate_count", 0) + 1;
            if (showCount < 3) {
                SPUtils.getInstance().put("rate_count", showCount);
            }

            // The first unforced request stores the current time, so it always returns on the
            // one-day check below.
            long showRateLaterTime = SPUtils.getInstance().getLong("rate_later", 0);
            if (showRateLaterTime == 0) {
                showRateLaterTime = System.currentTimeMillis();
                SPUtils.getInstance().put("rate_later", showRateLaterTime);
            }

            if (System.currentTimeMillis() - showRateLaterTime < 24 * 60 * 60 * 1000) {
                //一天内不显示
                Log.w(TAG, "show Rate Dialog (show later).");
                return;
            }

            if (showCount < 3) {
                //前两次不显示
                Log.w(TAG, "show Rate Dialog (show next time).");
                return;
            }
        }

        // A final copy is needed because the lambda below cannot capture the reassigned appUrl.
        String finalUrl = appUrl;
        GameUtils.hideWindowNavigationBar(
                new AlertDialog.Builder(activity).setMessage(R.string.game_api_rate_message)
                        .setPositiveButton(R.string.game_api_rate_now, (dialogInterface, i) -> {
                            // 当次版本评论过
                            SPUtils.getInstance().put("is_rated", currentVersion);
                            GameUtils.openUrl(activity, finalUrl);
                        })
                        .setNeutralButton(R.string.game_api_rate_later, (dialogInterface, i) -> {
                                    // 下次时间
                                    SPUtils.getInstance().put("rate_later", System.currentTimeMillis());
                                }
                        ).setNegativeButton(R.string.game_api_rate_no_thanks, (dialogInterface, i) -> {
                            SPUtils.getInstance().put("rate_declined", true);
                        }).show().getWindow()
        );
    }

    /**
     * Lists the localized names of the denied permissions, joined with a resource separator, and
     * sends the user to settings, reporting the outcome under tag 6002.
     */
    private void showSettingDialog(final Activity activity, List<String> allDenied) {

        String rationale; //说明信息
        String[] permissionNames = Permission.transformText(activity, allDenied);
        String sep = activity.getString(R.string.dialog_rationale_msg2_sep);
        StringBuilder sb = new StringBuilder();
        for (String name : permissionNames) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(name);
        }
        rationale = activity.getResources().getString(R.string.dialog_rationale_setting_msg2, sb.toString());

        GameUtils.hideWindowNavigationBar(
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(rationale)
                        .setPositiveButton(R.string.dialog_button_setting, (dialog1, which) -> {
                            PermissionUtils.with(activity).runtime().setting()
                                    .onComeback(() -> {
                                        // The outcome is "Y" only if every originally denied
                                        // permission is granted after the user comes back.
                                        if (PermissionUtils.hasPermissions(activity, allDenied.toArray(new String[0]))) {
                                            requestPermissionSuccess();
                                        } else {
                                            requestPermissionFailed();
                                        }
                                    }).start();

                        }).setNegativeButton(R.string.dialog_button_cancel, (dialog1, which) -> requestPermissionFailed())
                        .show().getWindow()
        );
    }

    /**
     * Tag 29 opens a page directly or as "appId|base", tag 63 opens "appId|base" with a parents
     * title, and tag 75 opens params as given and reports closing with tag 76.
     */
    private void showWebViewDialog(int tag, String params) {

        String[] args = params.split("\\|");

        if (tag == 29) {
            String title = application.getString(R.string.game_api_show);

            if (args.length == 1) {
                WebDialogFragment.show(activity.getFragmentManager(), title, params);
            } else {
                // With "123|base" and no "?" in base, the result is
                // base?appId=123&platform=googleplay&likeInfo.udid=<OpenUDID>&likeInfo.mac=02:00:00:00:00:00&lang=<language>;
                // an existing query gets "&" instead.
                StringBuilder url = new StringBuilder(args[1]);
                if (args[1].contains("?")) {
                    url.append("&");
                } else {
                    url.append("?");
                }

                url.append("appId=").append(args[0])
                        .append("&platform=").append("googleplay")
                        .append("&likeInfo.udid=").append(OpenUDID_manager.getOpenUDID())
                        .append("&likeInfo.mac=").append("02:00:00:00:00:00")
                        .append("&lang=").append(Locale.getDefault().getLanguage());

                WebDialogFragment.show(activity.getFragmentManager(), title, url.toString());
            }

        } else if (tag == 63) {
            // Tag 63 always reads args[1], so its params must hold both appId and base, and it
            // adds devicetype and os_lang instead of the tag 29 fields.
            StringBuilder url = new StringBuilder(args[1]);
            if (args[1].contains("?")) {
                url.append("&");
            } else {
                url.append("?");
            }
            url.append("appId=").append(args[0])
                    .append("&devicetype=").append("googleplay")
                    .append("&os_lang=").append(Locale.getDefault().getLanguage());

            WebDialogFragment.show(activity.getFragmentManager(), application.getString(R.string.game_api_for_parents), url.toString());

        } else if (tag == 75) {
            WebDialogFragment.show(activity.getFragmentManager(), application.getString(R.string.game_api_candy_story), params, () -> WJUtils.sendMessageToCpp(76, ""));
        }
    }

    /**
     * Only on tall screens, for non-Unity games with the meta-data flag, the overlay is shrunk to
     * a centered 1.77 ratio box instead of filling the screen.
     */
    private void adapterScreen(ViewGroup rootView) {
        if (DeviceUtils.isAllScreenDevice() && !GameUtils.isUnityGame()) {
            boolean needShaped = MetaDataUtils.getBooleanValue("needAdapterShapedScreen");
            if (needShaped) {
                Log.d(TAG, "is all screen device.");

                DisplayMetrics dm = ActivityUtils.getScreenMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                int layoutWidth;
                int layoutHeight;
                if (screenWidth > screenHeight) {
                    //横屏
                    layoutWidth = (int) (1.77f * screenHeight);
                    layoutHeight = screenHeight;
                } else {
                    layoutWidth = screenWidth;
                    // Portrait keeps the full width: 1080 wide gives a 1911-high box, taller than
                    // the screen when the screen height is under 1911.
                    layoutHeight = (int) (1.77f * screenWidth);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
                params.gravity = Gravity.CENTER;
                rootView.setLayoutParams(params);
            }
        }
    }

    /**
     * The splash needs the meta-data flag; Unity games skip it unless this is the HCG project.
     */
    private void showSplashView(ViewGroup rootView) {
        // isHCGProject 特殊处理，不管是否是unity游戏，都需要显示闪屏（但无音效）
        if (!needShowSplashPage) {
            return;

            //unity 不显示
        } else if (GameUtils.isUnityGame() && !isHCGProject) {
            return;
        }

        mCopyrightView = new CopyrightView(activity, rootView);
        mCopyrightView.show();

        // The HCG project hides the splash after five seconds with no sound; otherwise the sound
        // plays and the splash stays until native code sends tag 14.
        if (isHCGProject) {
            application.getMainHandler().postDelayed(mCopyrightView::hide, 5000);
        } else {
            playFenvabexSound();
        }
    }

    private void hideSplashView() {
        if (mCopyrightView != null) {
            mCopyrightView.hide();
        }
    }

}
