/*
 * Plays a video from the app's assets, or from an absolute file path, on a SurfaceView inside a
 * black frame, scaled to fit and centered, and reports the end to a Callback. The video surface
 * must exist before playback can start, so play stores the path and either starts at once or
 * leaves the start to surfaceCreated. A second SurfaceView draws an asset bitmap as an optional
 * skip button, which tapping the player shows and hides; tapping the button ends playback the way
 * completion does. Each play builds a fresh MediaPlayer, and releasePlayer frees it; pause and
 * resume share a Handler token, so a pause can cancel a pending resume.
 */
package com.fenvabex.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenvabex.utils.ActivityUtils;

import java.io.IOException;
import java.io.InputStream;

import wj.utils.WJLog;

public class WJMoviePlayer extends FrameLayout implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Video surface; onPrepared resizes it to the fitted video size and centers it with margins.
     */
    private SurfaceView surfaceView;
    /**
     * Tracks whether the video holder can be drawn to; play starts right away only while this is
     * true.
     */
    private boolean surfaceCreated = false;
    private MediaPlayer mediaPlayer = null;
    /**
     * Replaced on every play and called by both completion and the skip button.
     */
    private Callback onCallback = null;
    /**
     * Kept without any "assets/" prefix; surfaceCreated uses it to start a deferred play.
     */
    private String assetVideoPath = null;

    /**
     * Created on the constructing thread, so completion handling and delayed resumes run on that
     * thread's looper.
     */
    private Handler handler = null;

    public interface Callback {
        void onPlayCompleted(WJMoviePlayer player);
    }

    private SurfaceView surfaceViewSkip = null;
    private boolean surfaceViewSkipCreated = false;
    private String assetSkipPath = null;
    /**
     * Set from the rect in showSkipButtonOnClick and zero before that; used as both the skip
     * surface buffer size and the drawing target.
     */
    private int skipButtonWidth = 0;
    private int skipButtonHeight = 0;

    public WJMoviePlayer(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);

        handler = new Handler();

        this.surfaceView = new SurfaceView(context);
        // Before Honeycomb, MediaPlayer can render only into a push-buffer surface.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            surfaceView.getHolder().setType(
                    SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                WJLog.LOGD("movieplayer surface changed.");
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                WJLog.LOGD("movieplayer surface created.");

                WJMoviePlayer.this.surfaceCreated = true;

                // When the surface is recreated while a player exists, the player is pointed at
                // the new holder so the picture returns.
                if(mediaPlayer != null) {
                    Log.d("wjutils", "reset display.");
                    mediaPlayer.setDisplay(surfaceHolder);
                }

                // Starts the play that play() deferred because the surface was not ready yet.
                if(mediaPlayer == null && assetVideoPath != null) {
                    Log.d("wjutils", " create mediaPlayer");
                    _play(assetVideoPath);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                WJLog.LOGD("movieplayer surface destroyed.");

                // From here on, play() only stores the path and waits for the next surfaceCreated.
                WJMoviePlayer.this.surfaceCreated = false;
            }
        });

        this.surfaceViewSkip = new SurfaceView(this.getContext());
        this.surfaceViewSkip.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                WJLog.LOGD("movieplayer surface skip created.");

                surfaceViewSkipCreated = true;

                // The buffer must be sized before drawing; both calls do nothing unless a skip
                // image has been set.
                resetSurfaceSkipSize();
                refreshSurfaceSkip();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                WJLog.LOGD("movieplayer surface skip destroyed.");

                surfaceViewSkipCreated = false;
            }
        });

        // Hidden until the first tap on the player.
        this.surfaceViewSkip.setVisibility(View.INVISIBLE);
        // Tapping the player toggles the skip button
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WJLog.LOGD("root group click" + (WJMoviePlayer.this.surfaceViewSkip != null) + " " + (WJMoviePlayer.this.assetSkipPath != null));

                // The toggle works only once showSkipButtonOnClick has supplied an image path.
                if(WJMoviePlayer.this.surfaceViewSkip != null && WJMoviePlayer.this.assetSkipPath != null) {
                    WJMoviePlayer.this.surfaceViewSkip.setVisibility(WJMoviePlayer.this.surfaceViewSkip.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    if(WJMoviePlayer.this.surfaceViewSkip.getVisibility() == View.VISIBLE) {
                        refreshSurfaceSkip();
                        WJMoviePlayer.this.surfaceViewSkip.setZOrderMediaOverlay(true);
                    }
                }
            }
        });

        // The skip view is added before the video view, and both surfaces are placed in the media
        // overlay layer.
        this.addView(this.surfaceViewSkip);
        this.surfaceViewSkip.setZOrderMediaOverlay(true);

        this.addView(this.surfaceView);
        this.surfaceView.setZOrderMediaOverlay(true);
    }

    /**
     * Strips a leading "assets/", so "assets/intro.mp4" becomes "intro.mp4", and clears the paused
     * flag. A null path throws NullPointerException at startsWith.
     */
    public void play(String assetPath, Callback onCompleted) {
        this.isPause=false;
        this.onCallback = onCompleted;
        if(assetPath.startsWith("assets/")) {
            assetPath = assetPath.substring(7);
        }
        this.assetVideoPath = assetPath;

        Log.d("WJUtils","reset play");
        // Frees any earlier player so only one MediaPlayer exists while the new one is built.
        releasePlayer();

        if(this.surfaceCreated) {
            _play(assetPath);
        }
        else {
            WJLog.LOGD("movieplayer wait surface created, " + assetPath);
        }
    }

    /**
     * Must run only while the video surface exists, because setDisplay binds the new player to its
     * holder.
     */
    private void _play(String assetPath) {
        WJLog.LOGD("movieplayer play: " + assetPath);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        mediaPlayer.setDisplay(surfaceView.getHolder());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the screen from turning off while the video plays.
        mediaPlayer.setScreenOnWhilePlaying(true);

        try {
            // Absolute paths are files, anything else is an asset
            if(assetPath.startsWith("/")) {
                mediaPlayer.setDataSource(this.getContext(), Uri.parse(assetPath));
            }
            else {
                // An asset is read as a slice of the package file, so the offset and length have
                // to be passed along with the descriptor.
                AssetFileDescriptor assetFileDescriptor = this.getContext().getAssets().openFd(assetPath);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }

            // Returns at once; onPrepared sizes the surface and starts playback when loading
            // finishes.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            WJLog.LOGE("movieplayer play video error:" + e.getMessage());
            e.printStackTrace();
            // A source that fails to open ends playback as completion does, so the caller is told.
            onCompletion(mediaPlayer);
        }
    }

    /**
     * Decodes the skip bitmap from assets again on every call and scales it into the button
     * rectangle. It returns early if the surface does not exist or no path is set, and also
     * returns if the asset cannot be opened.
     */
    private void refreshSurfaceSkip() {
        if(!surfaceViewSkipCreated || assetSkipPath == null) {
            return;
        }

        AssetManager assetManager = this.getContext().getAssets();
        Bitmap mBitmap;
        try {
            InputStream is = assetManager.open(this.assetSkipPath);
            mBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();

            WJLog.LOGE("surfaceViewSkip assetsError: " + e.getMessage());
            return;
        }

        this.surfaceViewSkip.setBackgroundColor(Color.TRANSPARENT);
        SurfaceHolder holder = this.surfaceViewSkip.getHolder();
        // A transparent pixel format lets the video show through wherever the bitmap has alpha.
        holder.setFormat(PixelFormat.TRANSPARENT);
        Canvas canvas = holder.lockCanvas();

        // The whole bitmap is stretched into the button size; for example, a 200x100 image drawn
        // into a 120x60 button is halved on both axes.
        Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Rect dest = new Rect(0,0,skipButtonWidth,skipButtonHeight);
        canvas.drawBitmap(mBitmap, src, dest, null);

        holder.unlockCanvasAndPost(canvas);
        mBitmap.recycle();
        WJLog.LOGE("surfaceViewSkip draw finish");
    }

    /**
     * Matching the buffer to the button size makes one canvas unit equal one pixel of the button.
     */
    private void resetSurfaceSkipSize() {
        if(!surfaceViewSkipCreated || assetSkipPath == null) {
            return;
        }

        this.surfaceViewSkip.getHolder().setFixedSize(skipButtonWidth, skipButtonHeight);
    }

    /**
     * The left and top of rect become the button's margins and its width and height become its
     * size; for example, Rect(20,30,140,90) gives a 120x60 button at 20,30. A leading "assets/" is
     * stripped as in play.
     */
    public void showSkipButtonOnClick(String assetPath, Rect rect) {
        if(assetPath.startsWith("assets/")) {
            assetPath = assetPath.substring(7);
        }
        this.assetSkipPath = assetPath;

        skipButtonWidth = rect.width();
        skipButtonHeight = rect.height();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(skipButtonWidth, skipButtonHeight);
        lp.setMargins(rect.left, rect.top, rect.right, rect.bottom);
        this.surfaceViewSkip.setLayoutParams(lp);

        // If the skip surface does not exist yet, both calls return, and its surfaceCreated
        // callback repeats them later.
        resetSurfaceSkipSize();
        refreshSurfaceSkip();

        this.surfaceViewSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WJLog.LOGD("skip view is clicked.");

                // Skipping frees the player first, so no MediaPlayer completion follows, and then
                // reports completion to the same callback.
                releasePlayer();
                if(onCallback != null) {
                    onCallback.onPlayCompleted(WJMoviePlayer.this);
                }
            }
        });
    }

    /**
     * Reached from the MediaPlayer, from a failed source setup in _play, and after onError.
     * Freeing the player and notifying the callback are posted to the handler, so they run later
     * on its thread rather than inside the caller.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        WJLog.LOGD("movieplayer video play completion.");
        
        handler.post(new Runnable() {

            @Override
            public void run() {
                releasePlayer();

                if(onCallback != null) {
                    onCallback.onPlayCompleted(WJMoviePlayer.this);
                }
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                WJLog.LOGE("movieplayer video play error: MEDIA_ERROR_SERVER_DIED, " + what + "," + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                WJLog.LOGE("movieplayer video play error: MEDIA_ERROR_UNKNOWN, " + what + "," + extra);
                break;
            default:
                WJLog.LOGE("movieplayer video play error: Other, " + what + "," + extra);
                break;
        }

        // Returning false makes MediaPlayer call onCompletion next, so an error also frees the
        // player and reports the end.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        WJLog.LOGD("movieplayer prepared, startplay.");

        // For example, a 1280x720 video in a 1080x1920 view gives scale = max(1.185, 0.375) =
        // 1.185. That yields a 1080x608 picture (607.5 rounded up) with a top margin of
        // (1920-608)/2 = 656.
        int videoWidth = player.getVideoWidth(),
                videoHeight = player.getVideoHeight();

        // Fit the video inside the view, keeping its aspect ratio, centered
        float scale = Math.max(videoWidth/(float)this.getWidth(),
                videoHeight/(float)this.getHeight());

        int scaleWidth = (int)Math.ceil(videoWidth/scale),
            scaleHeight = (int)Math.ceil(videoHeight/scale);
        int margLeft = (this.getWidth() - scaleWidth)/2,
                margTop = (this.getHeight() - scaleHeight)/2;

        // The buffer size and the layout size are set equal, so the decoded frame is not stretched
        // again by the view.
        surfaceView.getHolder().setFixedSize(scaleWidth, scaleHeight);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaleWidth, scaleHeight);
        lp.setMargins(margLeft, margTop, 0, 0);
        surfaceView.setLayoutParams(lp);

        player.start();
    }

    /**
     * Set only when pause() actually paused a playing video, so resume restarts only a video that
     * pause stopped.
     */
    private boolean isPause;

    public void pause() {
        Log.d("wjutils", "pause play. check null. " + (mediaPlayer != null));
        Log.d("wjutils", "pause play. si playing. " + (mediaPlayer != null && mediaPlayer.isPlaying()));
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPause=true;
        }
        // Removes any resume runnable posted with this view as its token.
        handler.removeCallbacksAndMessages(this);
    }

    public void resume() {
        // Resume waits 800 ms; a pause within that time cancels the restart.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                Log.d("wjutils", "resume ");
                if (mediaPlayer != null && isPause) {
                    mediaPlayer.start();
                    isPause=false;
                }
            }
        }, this, SystemClock.uptimeMillis() + 800);
    }
    public void setFrame(Rect rect) {
        // Lays the player out to fill a RelativeLayout parent in both directions.
        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setFullScreen() {
        // Builds a rect covering the whole screen from the display metrics and passes it to
        // setFrame.
        DisplayMetrics dm = ActivityUtils.getScreenMetrics();
        Rect rect = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        setFrame(rect);
    }

    /**
     * reset comes before release, and the field is cleared so later calls do nothing. With the
     * field null, a later surfaceCreated that still has assetVideoPath set builds a new player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
