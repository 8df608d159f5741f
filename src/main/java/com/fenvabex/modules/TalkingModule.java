/*
 * Routes native messages 45 to 48 to the LBTalking recorder: start recording, stop recording, play
 * the last recording and stop playback. Before starting a recording it makes sure RECORD_AUDIO is
 * granted, asking for it and retrying once it is granted. It then registers a callback that
 * reports playback start, stop and detected sound back to native code. The activity is taken from
 * ModuleProvider in onActivityCreate, which must run before any record request.
 */
package com.fenvabex.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.fenvabex.R;
import com.fenvabex.media.LBTalking;
import com.fenvabex.utils.ToastUtils;
import com.fenvabex.utils.permission.PermissionUtils;
import com.fenvabex.utils.permission.RuntimeDefaultRationale;

import wj.utils.WJUtils;

public class TalkingModule implements IModule {
    private Activity mActivity;

    @Override
    public void onApplicationCreate() {

    }

    @Override
    public void onActivityCreate() {
        mActivity = ModuleProvider.get().activity;
    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityDestroy() {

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
    public void onReceiveCppMessage(int type, String contentAfter) {
        switch (type) {
            case 45: {
                talkingStartRecord(contentAfter);
                break;
            }
            case 46: {
                LBTalking.getInstance().stopRecord();
                break;
            }
            case 47: {
                // The content must be a float string such as "2.5"; anything else throws
                // NumberFormatException.
                float time = Float.parseFloat(contentAfter);
                LBTalking.getInstance().playLastRecord(time);
                break;
            }
            case 48: {
                // "0" passes false and any other content passes true.
                LBTalking.getInstance().stopPlaying(!contentAfter.equals("0"));
                break;
            }
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int type, String contentAfter) {
        return null;
    }

    /**
     * For packages other than the checked one, content is a comma list of pitch, tempo, rate,
     * playback flag ("1" means true) and speed, for example "1.5,1.0,1.0,1,1.0".
     */
    private void talkingStartRecord(String content) {
        // Ask for the microphone first, then retry once granted
        if(!PermissionUtils.hasPermissions(mActivity, Manifest.permission.RECORD_AUDIO)) {
            PermissionUtils.with(mActivity)
                    .runtime()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .rationale(new RuntimeDefaultRationale())
                    .onDenied(data -> {
                        ToastUtils.show(R.string.failed_record_audio_permission_denied);
                    })
                    .onGranted(data -> talkingStartRecord(content))
                    .start();
            return;
        }
        // Each start replaces the previous callback; every event goes to native code as type -1
        // with a text tag.
        LBTalking.getInstance().setCallback(new LBTalking.Callback() {
            @Override
            public void onTalkingPlayingStoped() {
                WJUtils.sendMessageToCpp(-1, "stoped");
            }

            @Override
            public void onTalkingPlayingStarted() {
                WJUtils.sendMessageToCpp(-1, "started");
            }

            @Override
            public void onTalkingPlayingBlowed() {
                WJUtils.sendMessageToCpp(-1, "haveSound");
            }
        });

        // Packages whose name contains the checked string start blow-check recording and ignore
        // the content parameters.
        if(mActivity.getPackageName().contains("com.fenvabex.candycarnival")) {
            LBTalking.getInstance().startRecordForBlowCheck();
            return;
        }
        String[] param = content.split(",");
        if (param.length > 0) {
            float pitch = Float.parseFloat(param[0]);
            float tempo = Float.parseFloat(param[1]);
            float rate = Float.parseFloat(param[2]);
            boolean playback = param[3].equals("1");
            float speed = Float.parseFloat(param[4]);
            LBTalking.getInstance().startRecord(pitch, tempo, rate, playback, speed);
        }
    }
}
