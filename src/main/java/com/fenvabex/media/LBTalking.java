/*
 * Records microphone audio, passes each chunk through the native SoundTouch library with
 * caller-given pitch, tempo and rate, and writes the result to one fixed file as headerless 16-bit
 * mono PCM at 11025 Hz. Playback streams that file to an AudioTrack. A second mode reads the
 * microphone without saving anything and fires a blow event when both the current chunk level and
 * a smoothed level pass a threshold. Recording and playback each run on their own thread, steered
 * by volatile flags and thread references, and report to the single registered Callback. In
 * auto-play mode, silence detection ends the recording and starts playback.
 */
package com.fenvabex.media;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.fenvabex.R;
import com.fenvabex.dialog.NormalDialogFragment;
import com.fenvabex.modules.ModuleProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LBTalking {
    static {
        // Runs at class initialization, before any native method below can be called.
        System.loadLibrary("soundtouch");
    }

    /**
     * Recording, SoundTouch setup and playback all use this rate. The file has no header, so
     * playback depends on these three settings matching.
     */
    private final static int frequency = 11025;
    private final static int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * In milliseconds. After 10 s of recording, a chunk no longer counts as voice, so the silence
     * timer ends the recording.
     */
    private final static int MAX_RECORD_TIME = 10000;
    /**
     * Caps the blow-check power value, which is then divided by this same number to scale it to
     * the range 0 to 1.
     */
    private final static int MAX_VOLUME_DATA = 3000;
    private static LBTalking instance = null;
    private Callback callback = null;
    private volatile boolean isRecording = false;
    private volatile boolean isPlaying = false;
    /**
     * Cleared by stopPlaying(false), so that play() skips the stopped callback when it finishes.
     */
    private volatile boolean invokeStopPlayingEvent = true;
    /**
     * A worker keeps looping only while it is the thread stored here. Replacing the reference
     * therefore makes an older worker exit after its current chunk.
     */
    private volatile Thread recordThread = null;
    private volatile Thread playThread = null;
    private Activity activity = null;
    private Handler handler = null;

    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so that thread
     * must have a looper. Deleting any leftover file means playLastRecord plays nothing until
     * something has been recorded.
     */
    private LBTalking() {
        activity = ModuleProvider.get().getActivity();
        handler = new Handler();
        initSoundTouch(frequency);
        removeLastRecord();
    }

    public static LBTalking getInstance() {
        if (instance == null) {
            instance = new LBTalking();
        }
        return instance;
    }

    private static native void initSoundTouch(int frequency);

    private static native String getVersionString();

    /*
     * 将录音数据交给 SoundTouch 处理，返回写入 out 的采样数
     */
    private static native int callSoundTouch(short[] in, int len, short[] out, int out_len, float pitch, float tempo, float rate);

    /**
     * The temp file is created, and deleted at once, only to find the cache directory; recordings
     * share one fixed name there, so each recording replaces the last.
     */
    private String getRecordTempFileName() {
        try {
            File file = File.createTempFile("tempfile", null);
            file.delete();
            return file.getParent() + "/_lbTalking.pcm";
        } catch (IOException e) {
        }
        // Used only when createTempFile fails. The same path then serves recording, playback and
        // removal.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/_lbTalking.pcm";
    }

    private void play() {
        Log.d("WJUtils_J", "play start.");
        File recordFile = new File(getRecordTempFileName());
        if (!recordFile.exists()) {
            Log.d("WJUtils_J", "file not exists.");
            return;
        }

        // The minimum buffer size in bytes is used as a count of shorts for each chunk. The track
        // buffer is 20 times that size, in bytes. For example, a minimum of 1024 gives chunks of
        // 1024 shorts and a 20480-byte track buffer.
        int recordPlayBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        int trackBufferSize = recordPlayBufferSize * 20;
        short[] trackAudioData = new short[recordPlayBufferSize];
        DataInputStream dis = null;
        AudioTrack track = null;
        try {
            FileInputStream is = new FileInputStream(recordFile);
            BufferedInputStream bis = new BufferedInputStream(is);
            dis = new DataInputStream(bis);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, trackBufferSize, AudioTrack.MODE_STREAM);
            track.play(); //开始播放
            // Clearing isPlaying from another thread, or a newer playback, stops this one after the
            // current chunk; each chunk is up to one minimum-buffer of shorts, and the last may be
            // shorter.
            while (isPlaying && playThread == Thread.currentThread() && dis.available() > 0) {
                int i = 0;
                while (isPlaying && playThread == Thread.currentThread() && dis.available() > 0) {
                    // readShort reads big-endian, which matches the writeShort calls in record.
                    trackAudioData[i] = dis.readShort();
                    i++;
                    // Writes a partial chunk when the file runs out, so the tail of the recording
                    // is still played.
                    if (i == trackAudioData.length || dis.available() == 0) {
                        track.write(trackAudioData, 0, i);
                        break;
                    }
                }
            }
            dis.close();
            track.stop();
            track.release();
            Log.d("WJUtils_J", "play stoped.");
            // Runs on the play thread, not the main thread. After an exception this point is
            // skipped, so no stopped event fires.
            if (invokeStopPlayingEvent) doEventOnPlayingStoped();
        } catch (Throwable e1) {
            Log.e("WJUtils_J", "play error:" + e1.getMessage());
            try {
                if (dis != null) dis.close();
            } catch (IOException e) {
            }
            if (track != null) track.release();
        }
    }

    /**
     * pitch, tempo and rate go to SoundTouch for every chunk. autoPlay turns on silence detection
     * and the playback that follows it. averagePowerForChannelToPlay is only passed on to
     * playLastRecord.
     */
    private void record(final float pitch, final float tempo, final float rate, final boolean autoPlay, final float averagePowerForChannelToPlay) {
        Log.d("WJUtils_J", "record start.");

        File recordFile = new File(getRecordTempFileName());
        // Deleted first so that each recording starts from an empty file.
        if (recordFile.exists()) recordFile.delete();

        AudioRecord mRecord = null;
        DataOutputStream dos = null;
        try {
            recordFile.createNewFile();
        } catch (IOException e2) {
            Log.d("WJUtils_J", "record:" + e2.getMessage());
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(recordFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);

            // The read array holds 5 times the minimum size in shorts, and the output array passed
            // to SoundTouch holds 7 times. For example, a minimum of 1024 reads up to 5120 shorts
            // and offers room for 7168.
            int mRecordBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            int mRecordBufferSize5 = mRecordBufferSize * 5;
            int mRecordOutBufferSize = mRecordBufferSize * 7;
            mRecord = new AudioRecord(AudioSource.MIC, frequency, channelConfiguration, audioEncoding, mRecordBufferSize5);

            short[] mRecordAudioRecord = new short[mRecordBufferSize5];
            short[] mRecordAudioOutRecord = new short[mRecordOutBufferSize];

            mRecord.startRecording(); //开始录制

            // This return is inside the try block, so finally still releases the recorder and
            // closes the stream. The stopped callback is posted to the handler 1 s later.
            if (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                NormalDialogFragment.showDialog(activity, activity.getString(R.string.permission_denied), activity.getString(R.string.ok_button_text));
                stopRecord();
                handler.postDelayed(() -> {
                    Log.d("WJUtils_J", "invoke stoped callback.");
                    doEventOnPlayingStoped();
                }, 1000);
                return;
            }

            boolean hasVoice = false;
            // beginRecordTime enforces the 10 s voice limit, while lastStartRecordTime times the
            // silence since voice was last detected.
            long lastStartRecordTime = System.currentTimeMillis(), beginRecordTime = lastStartRecordTime;
            // Ends when stopRecord clears the flag, when a newer recording replaces this thread,
            // or on a break below.
            while (this.isRecording && recordThread == Thread.currentThread()) {
                int readCount = mRecord.read(mRecordAudioRecord, 0, mRecordAudioRecord.length);
                if (readCount < 0) {
                    //没录音权限
                    if (AudioRecord.ERROR_INVALID_OPERATION == readCount) {
                        NormalDialogFragment.showDialog(activity, activity.getString(R.string.permission_denied), activity.getString(R.string.ok_button_text));
                    }
                    //录音出错
                    Log.d("WJUtils_J", "audiorecord read error:" + readCount);
                    stopRecord();
                    // Auto-play callers expect playback to follow. Without playing anything, they
                    // receive a started event at 200 ms and a stopped event at 1 s.
                    if (autoPlay) {
                        handler.postDelayed(() -> {
                            Log.d("WJUtils_J", "don't autoplay, invoke started callback.");
                            doEventOnPlayingStarted();
                        }, 200);
                        handler.postDelayed(() -> {
                            Log.d("WJUtils_J", "invoke stoped callback.");
                            doEventOnPlayingStoped();
                        }, 1000);
                    }
                    break;
                }

                // Only the first outLenth samples that SoundTouch reports are written to the file.
                int outLenth = callSoundTouch(mRecordAudioRecord, readCount, mRecordAudioOutRecord, mRecordAudioOutRecord.length, pitch, tempo, rate);

                for (int i = 0; i < outLenth; i++) dos.writeShort(mRecordAudioOutRecord[i]);

                if (autoPlay) {
                    float volumeData = 0;
                    // Pairs of shorts are combined as if they were bytes and averaged over readCount;
                    // the result only feeds the 10 threshold below.
                    for (int i = 0; i < readCount; i += 2) {
                        int tmpV = mRecordAudioRecord[i] | mRecordAudioRecord[i + 1] << 8;
                        volumeData += Math.abs(tmpV) * 1.0f / readCount;
                    }

                    float powerRatio = volumeData * volumeData / 32767.0f / 32767.0f; //这里开始运用公式进行一系列计算转换为分贝值
                    double volume = 10 * Math.log10(powerRatio);
                    // The stop timeout is 500 ms after voice has been heard and 3000 ms before.
                    // For example, speaking and then pausing for 600 ms stops the recording, and
                    // playback is posted 200 ms later.
                    if ((float) volume > 10 && (System.currentTimeMillis() - beginRecordTime) < MAX_RECORD_TIME) {
                        hasVoice = true;
                        lastStartRecordTime = System.currentTimeMillis(); //检测到有声音
                    } else { //小于 10 判断没声音
                        int autoStopTime = hasVoice ? 500 : 3000;
                        if ((System.currentTimeMillis() - lastStartRecordTime) > autoStopTime) {
                            Log.d("WJUtils_J", "auto stop record.");
                            stopRecord();
                            // Posted to the handler rather than called directly, so playback
                            // starts on its own thread while this thread goes on to release the
                            // recorder and close the file.
                            handler.postDelayed(() -> {
                                Log.d("WJUtils_J", "auto play.");
                                playLastRecord(averagePowerForChannelToPlay);
                            }, 200);
                            break;
                        }
                    }
                }
            }

            Log.d("WJUtils_J", "record end.");
            try {
                mRecord.stop();
                mRecord.release();
            } catch (Exception e) {
            }
        } catch (Throwable e) {
            NormalDialogFragment.showDialog(activity, activity.getString(R.string.permission_denied), activity.getString(R.string.ok_button_text));
            Log.d("WJUtils_J", "record error(no permission?):" + e.getMessage());
        } finally {
            if (mRecord != null) {
                try {
                    mRecord.stop();
                    mRecord.release();
                } catch (Exception e) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Nothing is saved in this mode. A blow event fires for each chunk in which both the raw level
     * and the smoothed level exceed 0.1, so events repeat for as long as the blowing lasts.
     */
    private void recordForBlowCheck() {
        Log.d("WJUtils_J", "record start for blow check.");
        AudioRecord mRecord = null;
        try {
            int mRecordBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            mRecord = new AudioRecord(AudioSource.MIC, frequency, channelConfiguration, audioEncoding, mRecordBufferSize);

            short[] mRecordAudioRecord = new short[mRecordBufferSize];
            mRecord.startRecording(); //开始录制

            if (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                NormalDialogFragment.showDialog(activity, activity.getString(R.string.permission_denied), activity.getString(R.string.ok_button_text));
                stopRecord();
                handler.postDelayed(() -> {
                    Log.d("WJUtils_J", "invoke stoped callback.");
                    doEventOnPlayingStoped();
                }, 1000);
                return;
            }

            double lowPassResults = 0.0;
            final float mLevelMin = 0.1f; //声量阈值设为0.1
            float mLowPassFilter = 0.05f; //平滑因子，类似于一个百分比
            while (this.isRecording && recordThread == Thread.currentThread()) {
                int readCount = mRecord.read(mRecordAudioRecord, 0, mRecordAudioRecord.length);
                if (readCount < 0) {
                    //没录音权限
                    if (AudioRecord.ERROR_INVALID_OPERATION == readCount) {
                        NormalDialogFragment.showDialog(activity, activity.getString(R.string.permission_denied), activity.getString(R.string.ok_button_text));
                    }
                    //录音出错
                    Log.d("WJUtils_J", "audiorecord read error:" + readCount);
                    stopRecord();
                    handler.postDelayed(() -> {
                        Log.d("WJUtils_J", "invoke stoped callback.");
                        doEventOnPlayingStoped();
                    }, 1000);
                    break;
                }

                long sumOfSample = 0;
                for (int i = 0; i < readCount; i++) {
                    short v = mRecordAudioRecord[i];
                    sumOfSample += v * v;
                }
                // Mean square, divided by 10000, halved, capped at 3000, then scaled to 0 to 1.
                // For example, samples of ±2000 give 4000000, then 400, then 200, then about
                // 0.067, which is below the threshold. Samples of ±5000 give 2500, then 1250, then
                // about 0.417.
                int averagePowerForChannel = Math.abs((int) ((float) sumOfSample / readCount) / 10000);
                averagePowerForChannel = Math.min(averagePowerForChannel >> 1, MAX_VOLUME_DATA);
                double averagePowerForChannelV = averagePowerForChannel / (float) MAX_VOLUME_DATA;
                // Each chunk moves the smoothed value 5% of the way toward the current level.
                // Starting from 0 with a steady level of 0.417, it passes 0.1 only on the 6th
                // chunk (0.417 × (1 − 0.95^6) ≈ 0.11), so short bursts never trigger an event.
                lowPassResults = mLowPassFilter * averagePowerForChannelV + (1.0 - mLowPassFilter) * lowPassResults;

                if (averagePowerForChannelV > mLevelMin && lowPassResults > mLevelMin) {
                    Log.d("WJUtils_J", "|BLOW| averagePowerForChannel:" + averagePowerForChannelV + "  lowPassResults值:" + lowPassResults + ", buffersize:" + mRecordBufferSize);
                    // Called on the recording thread.
                    doEventOnPlayingBlow();
                } else if (averagePowerForChannelV > mLevelMin) {
                    Log.d("WJUtils_J", "averagePowerForChannel:" + averagePowerForChannelV + "  lowPassResults值:" + lowPassResults + ", buffersize:" + mRecordBufferSize);
                }
            }

            Log.d("WJUtils_J", "record end.");
            try {
                mRecord.stop();
                mRecord.release();
            } catch (Exception e) {
            }
        } catch (Throwable e) {
            NormalDialogFragment.showDialog(activity, activity.getString(R.string.permission_denied), activity.getString(R.string.ok_button_text));
            Log.d("WJUtils_J", "record error(no permission?):" + e.getMessage());
        } finally {
            if (mRecord != null) {
                try {
                    mRecord.stop();
                    mRecord.release();
                } catch (Exception e) {
                }
            }
        }
    }

    private void removeLastRecord() {
        File recordFile = new File(getRecordTempFileName());
        if (recordFile.exists()) recordFile.delete();
    }

    /**
     * Ignored while playback is running. The started event fires on the caller's thread before the
     * play thread starts. invokeStopPlayingEvent is reset to true here, so each new playback
     * reports its stop by default.
     */
    public void playLastRecord(float averagePowerForChannelToPlay) {
        if (isPlaying) return;
        isPlaying = true;
        invokeStopPlayingEvent = true;
        doEventOnPlayingStarted();
        playThread = new Thread(() -> {
            play();
            // The flag is cleared only if this is still the current play thread, so a finishing
            // older thread cannot mark a newer playback as stopped.
            if (playThread == Thread.currentThread()) isPlaying = false;
        });
        playThread.start();
    }

    private void doEventOnPlayingStarted() {
        if (callback != null) {
            callback.onTalkingPlayingStarted();
        }
    }

    private void doEventOnPlayingStoped() {
        if (callback != null) {
            callback.onTalkingPlayingStoped();
        }
    }

    private void doEventOnPlayingBlow() {
        if (callback != null) {
            callback.onTalkingPlayingBlowed();
        }
    }

    /**
     * One listener only. A new one replaces the old, and null disables events.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Ignored while recording; any playback is stopped silently first. The flags are volatile, and
     * only the latest recording or playback thread keeps running and clears its flag at its end.
     */
    public void startRecord(final float pitch, final float tempo, final float rate, final boolean autoPlay, final float averagePowerForChannelToPlay) {
        if (isRecording) return;
        stopPlaying(false);
        isRecording = true;
        recordThread = new Thread(() -> {
            record(pitch, tempo, rate, autoPlay, averagePowerForChannelToPlay);
            if (recordThread == Thread.currentThread()) isRecording = false;
        });
        recordThread.start();
    }

    /**
     * Has the same guard and thread handover as startRecord, but saves nothing and reports only
     * through onTalkingPlayingBlowed.
     */
    public void startRecordForBlowCheck() {
        if (isRecording) return;
        stopPlaying(false);
        isRecording = true;
        recordThread = new Thread(() -> {
            recordForBlowCheck();
            if (recordThread == Thread.currentThread()) isRecording = false;
        });
        recordThread.start();
    }

    /**
     * If nothing is playing and invokePlayEvent is true, the stopped event fires at once on the
     * caller's thread. Otherwise the play thread fires it after its current chunk, unless
     * invokePlayEvent was false.
     */
    public void stopPlaying(boolean invokePlayEvent) {
        invokeStopPlayingEvent = invokePlayEvent;
        if (invokePlayEvent && !isPlaying) doEventOnPlayingStoped();
        this.isPlaying = false;
    }

    /**
     * Only clears the flag. The worker exits after its current read and releases the recorder on
     * its own thread.
     */
    public void stopRecord() {
        if (!isRecording) return;
        this.isRecording = false;
    }

    /**
     * Events can arrive on the caller's thread, on worker threads or through the handler,
     * depending on the path that fires them.
     */
    public interface Callback {
        void onTalkingPlayingStarted();

        void onTalkingPlayingStoped();

        void onTalkingPlayingBlowed();
    }
}
