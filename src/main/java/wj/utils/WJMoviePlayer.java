/*
 * Plays a video from the app's assets or from an absolute file path. The video is drawn into a
 * SurfaceView that is scaled to fit inside a frame rectangle and centred, and completion is
 * reported through a callback on the thread that built the view. The video surface may not exist
 * yet, so play() stores the path and the surface-created callback starts it later. Each start
 * builds a new MediaPlayer after the previous one is released. A second SurfaceView draws an asset
 * image as a skip button: tapping the player toggles it, and tapping the button reports completion
 * just as the end of the video does. setFrame or setFullScreen must run before the video is
 * prepared, because onPrepared divides by the frame size.
 */
package wj.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class WJMoviePlayer extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener {

	public interface Callback
	{
		void onPlayCompleted(WJMoviePlayer player);
	}

	
	private SurfaceView surfaceView = null;
	/**
	 * Tracks the video surface lifecycle. play() uses it to choose between starting now and
	 * waiting for the surface.
	 */
	private boolean surfaceCreated = false;
	private MediaPlayer	mediaPlayer = null;
	private Callback onCallback = null;
	/**
	 * The last requested path, with any "assets/" prefix removed. It is kept after playback so
	 * that a recreated surface replays it.
	 */
	private String assetVideoPath = null;
    /**
     * Set by setFrame and null until then. onPrepared reads it.
     */
    private Rect frameRect;
    /**
     * Created on the constructing thread and used to post completion events back to that thread.
     */
    private Handler handler = null;

    private SurfaceView surfaceViewSkip = null;
    private boolean surfaceViewSkipCreated = false;
    private String assetSkipPath = null;
    /**
     * The skip image size in pixels. It stays zero until showSkipButtonOnClick is called.
     */
    private int skipButtonWidth = 0;
    private int skipButtonHeight = 0;
	
	public WJMoviePlayer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
        handler = new Handler();

		this.surfaceView = new SurfaceView(context);
        // Before Honeycomb, a SurfaceView that receives MediaPlayer output had to be given the
        // push-buffers type. Later versions set it automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
		this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				WJLog.LOGD("movieplayer surface destroyed.");
				WJMoviePlayer.this.surfaceCreated = false;
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				WJLog.LOGD("movieplayer surface created.");
				WJMoviePlayer.this.surfaceCreated = true;
				// Playback requested before the surface existed is started here. The surface is
				// also recreated after it is destroyed, so the stored path replays from the start
				// in a new player, once the old one is released.
				if (WJMoviePlayer.this.assetVideoPath != null) {
					releasePlayer();
					_play(WJMoviePlayer.this.assetVideoPath);
				}
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				WJLog.LOGD("movieplayer surface changed.");
			}
		});

        this.surfaceViewSkip = new SurfaceView(getContext());
        this.surfaceViewSkip.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                WJLog.LOGD("movieplayer surface skip created.");
                surfaceViewSkipCreated = true;
                resetSurfaceSkipSize();
                refreshSurfaceSkip();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                WJLog.LOGD("movieplayer surface skip destroyed.");
                surfaceViewSkipCreated = false;
            }
        });
        // The skip surface starts hidden. A tap on the player shows it.
        this.surfaceViewSkip.setVisibility(INVISIBLE);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WJLog.LOGD("root group click" + (surfaceViewSkip != null) + " " + (assetSkipPath != null));
                // Each tap toggles the skip surface, but only once a skip image path has been
                // given.
                if (surfaceViewSkip != null && assetSkipPath != null) {
                    surfaceViewSkip.setVisibility(surfaceViewSkip.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
                    if (surfaceViewSkip.getVisibility() == VISIBLE) {
                        refreshSurfaceSkip();
                        surfaceViewSkip.setZOrderMediaOverlay(true);
                    }
                }
            }
        });

        addView(surfaceViewSkip);
        this.surfaceViewSkip.setZOrderMediaOverlay(true);

        addView(this.surfaceView);
        this.surfaceView.setZOrderMediaOverlay(true);
	}

    // 在SurfaceView上刷新图片内容
    private void refreshSurfaceSkip() {
        // Drawing needs both a live surface and a path. Whichever comes second, the surface
        // callback or showSkipButtonOnClick, does the drawing.
        if (!surfaceViewSkipCreated || assetSkipPath == null) return;
        AssetManager assetManager = getContext().getAssets();
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = assetManager.open(assetSkipPath);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            WJLog.LOGE("surfaceViewSkip assetsError: " + e.getMessage());
            return;
        }
        surfaceViewSkip.setBackgroundColor(Color.TRANSPARENT);
        SurfaceHolder holder = surfaceViewSkip.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        Canvas canvas = holder.lockCanvas();
        Rect srcRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        // The whole bitmap is scaled into the button size. For example, a 200×80 image with a
        // 100×40 rect is drawn at half size.
        Rect destRect = new Rect(0,0,skipButtonWidth,skipButtonHeight);
        canvas.drawBitmap(bitmap, srcRect, destRect, null);
        holder.unlockCanvasAndPost(canvas);
        bitmap.recycle();
        WJLog.LOGE("surfaceViewSkip draw finish");
    }

    private void resetSurfaceSkipSize()
    {
        if (!surfaceViewSkipCreated || assetSkipPath == null) return;
        // The surface buffer is fixed to the button size, so the locked canvas matches destRect.
        surfaceViewSkip.getHolder().setFixedSize(skipButtonWidth, skipButtonHeight);
    }
	
	private void _play(String asset) {
		WJLog.LOGD("movieplayer play: " + asset);
		
		// The old player is not released here. Callers (play() and surfaceCreated) call
		// releasePlayer() first.
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setDisplay(this.surfaceView.getHolder());
        
        // 设置音量跟随系统音量
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        
        try {
        	// Paths starting with "/" are opened as a file Uri. Anything else is opened as an
        	// asset file descriptor, which needs the asset stored uncompressed.
        	if (asset.startsWith("/")) {
        		this.mediaPlayer.setDataSource(getContext(), Uri.parse(asset));
        	}
        	else {
	        	AssetManager assets = getContext().getAssets();
	        	AssetFileDescriptor afd = assets.openFd(asset);
	            this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	            afd.close();
        	}
            // A source that fails to open ends playback through the completion callback.
            this.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			WJLog.LOGE("movieplayer play video error:" + e.getMessage());
			e.printStackTrace();
			// Failures here are reported as a completion, so the caller's callback still fires.
			onCompletion(this.mediaPlayer);
		}
	}
	
	private void doEventVideoCompleted() {
		if (this.onCallback != null) {
			this.onCallback.onPlayCompleted(this);
		}
	}
	
	// OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		WJLog.LOGD("movieplayer video play completion.");

        // 回调在UI线程执行
        final WJMoviePlayer that = this;
        // Because of the post, the callback runs after the current call returns, even when it is
        // triggered synchronously from the catch block in _play.
        handler.post(new Runnable() {
            @Override
            public void run() {
                that.doEventVideoCompleted();
            }
        });
	}
	
	// OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
    	WJLog.LOGD("movieplayer prepared, startplay.");
    	int width = mediaplayer.getVideoWidth();
    	int height = mediaplayer.getVideoHeight();
    	// The video is scaled by the larger of the two ratios, so it fits the frame and keeps its
    	// shape. Example: a 720×720 video in a 1920×1080 frame gives a scale of about 0.667 and a
    	// size of 1080×1080, placed at left 420, top 0.
    	float scale = Math.max(width/(float)frameRect.width(), height/(float)frameRect.height());
    	int scaleWidth = (int)Math.ceil(width/scale);
    	int scaleHeight = (int)Math.ceil(height/scale);
    	
    	int left = (frameRect.width() - scaleWidth)/2;
    	int top = (frameRect.height() - scaleHeight)/2;
    	// The surface buffer and the view both take the scaled size, and the margins centre the
    	// view inside the frame.
    	this.surfaceView.getHolder().setFixedSize(scaleWidth, scaleHeight);
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaleWidth, scaleHeight);
    	lp.setMargins(left, top, 0, 0);
    	this.surfaceView.setLayoutParams(lp);

        mediaplayer.start();
    }

    @Override  
    public boolean onError(MediaPlayer mp, int what, int extra) {  
        switch(what){  
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:  
        	WJLog.LOGE("movieplayer video play error: MEDIA_ERROR_UNKNOWN, " + what + "," + extra);  
            break;  
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:  
        	WJLog.LOGE("movieplayer video play error: MEDIA_ERROR_SERVER_DIED, " + what + "," + extra);  
            break;  
        default:  
        	WJLog.LOGE("movieplayer video play error: Other, " + what + "," + extra);  
            break;
        }  
        // Returning false makes MediaPlayer call onCompletion, so an error also ends playback
        // through the callback.
        return false;  
    } 
	
    public void play(String asset, Callback callback) {
    	this.onCallback = callback;
    	
    	// The "assets/" prefix is removed because AssetManager paths are relative to the assets
    	// root.
    	if (asset.startsWith("assets/")) {
    		asset = asset.substring("assets/".length());
    	}
    	
    	// The current player is released before the path changes, so at most one MediaPlayer
    	// exists.
    	releasePlayer();
        
        this.assetVideoPath = asset;
        if(this.surfaceCreated) {
        	_play(this.assetVideoPath);
        }
        else {
        	WJLog.LOGD("movieplayer wait surface created, " + asset);
        }

	}
	
	public void releasePlayer() {
    	if(this.mediaPlayer != null) {
            // The field is set to null afterwards, so repeated calls do nothing.
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
    	} 
    }
    
    public void setFrame(Rect frame) {
    	this.frameRect = frame;
    	// Only the frame's size is applied here. Its left and top values do not position the view.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(frame.width(), frame.height());
    	this.setLayoutParams(lp);
    }
    
    public void setFullScreen() {
        Point screenSize = WJUtils.getScreenSize();
        Rect frame = new Rect (0,0,screenSize.x,screenSize.y);
    	this.setFrame(frame);
    }

    // 显示跳转控制
    public void showSkipButtonOnClick(String path, Rect rect) {
        // The same "assets/" prefix handling as in play().
        if (path.startsWith("assets/")) {
            path = path.substring("assets/".length());
        }
        this.assetSkipPath = path;
        this.skipButtonWidth = rect.width();
        this.skipButtonHeight = rect.height();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(skipButtonWidth, skipButtonHeight);
        // The rect's left and top place the button inside the player.
        lp.setMargins(rect.left, rect.top, rect.right, rect.bottom);
        this.surfaceViewSkip.setLayoutParams(lp);
        resetSurfaceSkipSize();
        refreshSurfaceSkip();

        final WJMoviePlayer that = this;
        // A tap on the button calls the completion callback directly, without posting through the
        // handler.
        this.surfaceViewSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                that.doEventVideoCompleted();
            }
        });
    }
    
}
