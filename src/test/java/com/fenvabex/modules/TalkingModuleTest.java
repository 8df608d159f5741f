/*
 * Covers voice recording and playback on real background threads. ShadowAudioRecord is fed a
 * synthetic sine source, and RECORD_AUDIO is granted after start. Messages 45 to 48 start
 * recording, stop it, play and stop playing; results come back as -1 events such as started,
 * stoped and haveSound. Because the recorder and player run off the main thread, the tests combine
 * sleeps with stepping the main looper in awaitReceived. The LBTalking singleton is stopped and
 * cleared after each test so that no thread carries over into the next one.
 */
package com.fenvabex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fenvabex.GameTest;
import com.fenvabex.R;
import com.fenvabex.example.GameActivity;
import com.fenvabex.media.LBTalking;
import com.fenvabex.utils.permission.PermissionActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TalkingModuleTest extends GameTest {

    /** A game whose package is named like the one that checks for blowing. */
    public static class CandyCarnivalActivity extends GameActivity {
        @Override
        public String getPackageName() {
            return "com.fenvabex.candycarnival.free";
        }
    }

    @After
    public void stopTalking() {
        // The private static instance is read by reflection. Both directions are stopped and 200
        // ms allowed for the threads to end before the field is cleared.
        LBTalking talking = ReflectionHelpers.getStaticField(LBTalking.class, "instance");
        if (talking != null) {
            talking.stopRecord();
            talking.stopPlaying(false);
            sleep(200);
            ReflectionHelpers.setStaticField(LBTalking.class, "instance", null);
        }
    }

    /** The microphone: a 441 Hz tone, loud for the first reads, then at the quiet level; 50 ms a read. */
    private static void microphone(int loudReads, int quiet) {
        // reads[0] counts reads to decide when the loud phase ends; reads[1] is a running sample
        // index, so the sine stays continuous across buffers.
        int[] reads = {0, 0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int amplitude = reads[0]++ < loudReads ? 8000 : quiet;
                for (int i = 0; i < size; i++, reads[1]++) {
                    // A period of 25 samples at the 11025 Hz rate the assertions use gives 11025 /
                    // 25 = 441 Hz.
                    buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * reads[1] / 25));
                }
                sleep(50);
                return size;
            }
        });
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Gives the recording and playing threads real time while the main looper runs, until the game got count messages. */
    private static List<String> awaitReceived(int count) {
        // At most 250 rounds of 20 ms sleep plus 20 ms of looper time, about 5 s of wall time; it
        // returns whatever has arrived by then.
        for (int i = 0; i < 250 && received().size() < count; i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return received();
    }

    private void startWithMicrophone(Class<? extends Activity> game) {
        startGame(game);
        // The permission is granted after startGame, in time for the recording that 45 starts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void recordsTheVoiceHigherThenPlaysItAndStopsPlaying() throws Exception {
        startWithMicrophone(GameActivity.class);
        microphone(1000, 0);
        // About 0.5 s of loud tone is recorded, 46 stops it, and 47 with 1 plays it back.
        send(45, "12,0,0,0,1");
        sleep(500);
        send(46, "");
        sleep(200);
        send(47, "1");
        assertEquals(Arrays.asList("-1 0 started", "-1 0 stoped"), awaitReceived(2));

        // An octave up: the recorded 441 Hz tone plays at 882 Hz, its sign changing twice as often.
        File record = new File(File.createTempFile("record", null).getParent(), "_lbTalking.pcm");
        int samples = 0, changes = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(record))) {
            // DataInputStream.readShort reads each 16-bit sample big-endian; a sign change is
            // counted whenever the sample's sign differs from the previous one.
            for (short last = 0; in.available() > 0; samples++) {
                short sample = in.readShort();
                changes += (sample < 0) != (last < 0) ? 1 : 0;
                last = sample;
            }
        }
        // More than 11025 samples is over one second at 11025 Hz.
        assertTrue(samples > 11025);
        // A tone of f Hz changes sign 2f times a second, so 882 Hz gives 2 * 882 / 11025, about
        // 0.16, within 0.02.
        assertEquals(2 * 882.0 / 11025, changes / (double) samples, 0.02);

        // Stopping while nothing plays tells the game at once, unless the game asks for no event.
        send(48, "0");
        send(48, "1");
        assertEquals(3, received().size());
        assertEquals("-1 0 stoped", received().get(2));
    }

    @Test
    public void withPlaybackTheVoicePlaysOnceTheMicrophoneQuietsDown() {
        startWithMicrophone(GameActivity.class);
        // The code's loudness rule counts this middle level as silence.
        microphone(2, 1000);
        send(45, "0,0,0,1,1");
        // After two loud reads, the 1000-amplitude level ends the recording, which then plays and
        // reports started followed by stoped.
        assertEquals(Arrays.asList("-1 0 started", "-1 0 stoped"), awaitReceived(2));

        // A silent room is silence too: the voice plays long before the recording's 10 s limit.
        microphone(2, 0);
        send(45, "0,0,0,1,1");
        // A second cycle adds another started and stoped, four messages in all.
        assertEquals(4, awaitReceived(4).size());
    }

    @Test
    public void aRecordingStoppedAndStartedAgainAtOnceLeavesOneRecorderOnTheMicrophone() throws Exception {
        startWithMicrophone(GameActivity.class);
        // The first recorder's first read lasts until the game has stopped and started again.
        CountDownLatch reading = new CountDownLatch(1), restarted = new CountDownLatch(1);
        Set<Thread> readersAfter = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (reading.getCount() > 0) {
                    reading.countDown();
                    try {
                        restarted.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // Every thread that reads after the blocked first read is collected; only one
                    // distinct thread may appear.
                    readersAfter.add(Thread.currentThread());
                }
                sleep(50);
                return size;
            }
        });
        send(45, "0,0,0,0,1");
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        send(46, "");
        send(45, "0,0,0,0,1");
        sleep(200);
        // Releases the first recorder; it must then stop instead of reading on alongside the new
        // one.
        restarted.countDown();
        sleep(300);
        send(46, "");
        sleep(200);
        assertEquals(1, readersAfter.size());
    }

    @Test
    public void aMicrophoneThatFailsShowsThePermissionDialogAndEndsThePlaybackCycle() {
        startWithMicrophone(GameActivity.class);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // -3 is AudioRecord.ERROR_INVALID_OPERATION, returned on every read.
                return -3;
            }
        });
        send(45, "0,0,0,1,1");
        // Even a failing microphone reports both events, so the game's cycle ends, and the
        // permission dialog with an OK button appears.
        assertEquals(Arrays.asList("-1 0 started", "-1 0 stoped"), awaitReceived(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_denied), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aCandyCarnivalGameHearsBlowingUntilStopped() {
        // Under this package name, 45 with an empty argument listens for blowing, and the loud
        // reads report haveSound.
        startWithMicrophone(CandyCarnivalActivity.class);
        microphone(1000, 0);
        send(45, "");
        assertEquals("-1 0 haveSound", awaitReceived(1).get(0));
        send(46, "");
        // After stopping, 200 ms is allowed to settle; then no further message may arrive during
        // the next 300 ms.
        sleep(200);
        int heard = received().size();
        sleep(300);
        assertEquals(heard, received().size());
    }

    @Test
    public void aDeniedMicrophoneToastsAndRecordsNothing() {
        startGame();
        send(45, "0,0,0,1,1");
        // Builds the permission activity from the intent the request started and answers request
        // code 1 as denied.
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.failed_record_audio_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(received().isEmpty());
    }
}
