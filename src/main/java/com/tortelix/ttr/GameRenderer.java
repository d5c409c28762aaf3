/*
 * A GL renderer that starts a native game session once the surface has the size GameView chose,
 * then drives native rendering on every frame. The first drawn frame after that size is confirmed
 * serializes the activity's game settings as an XML property list and hands them to
 * nativePlayWithSettings on a background thread. Once that thread sets ready, each frame processes
 * textures once, updates the pause timer, renders at the current playback position and volume, and
 * pumps events. Later surface changes restore and reprocess textures instead of starting a new
 * session.
 */
package com.tortelix.ttr;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.quaredor.orbital.AndroidApplication;
import com.tortelix.taptapcore.TTRTrack;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer {
	/**
	 * A single worker thread shared by every renderer, so session setup runs off the GL thread and
	 * in submission order.
	 */
	static final Executor executor = Executors.newFixedThreadPool(1);
    private volatile boolean initNeeded = false;
    /**
     * Written by the executor thread after native setup and read by the GL thread in onDrawFrame;
     * volatile makes that write visible across threads.
     */
    volatile boolean ready = false;
    private boolean processTextures = true;
    
	protected GameView view;
	final TTRGameActivity gameActivity;
	private boolean glReady = false;
	private int width = 0;
	private int height = 0;
    private long start = System.currentTimeMillis();
    private int frames = 0;

	public GameRenderer(GameView gameView, TTRGameActivity gameActivity) {
        initNeeded = true;
        ready = false;
        processTextures = true;
        view = gameView;
        this.gameActivity = gameActivity;
    }

	public void onPauseGame() {}

	public void onResumeGame() {
        if( gameActivity.checkIdleTime() )  {
    		gameActivity.clearPauseTimer();
    		gameActivity.displayGameControls(true);
        }
		AndroidApplication.getInstance().nativeResume();
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	private void glReady() { glReady = true; }

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		nativeResize(w, h);
		// Drawing is enabled only when the new surface size equals the size passed to setSize; for
		// example, after setSize(320, 480), a 320x480 change enables drawing, while any other size
		// leaves every frame skipped.
		if(w == width && h == height) {
			glReady();
		}
		
		// After the session has been started, a surface change restores and reprocesses textures
		// and shows the game controls again, instead of starting another session.
		if(!initNeeded) {
			nativeRestoreTextures();
	        nativeProcessTextures();
			gameActivity.displayGameControls(true);
		}
	}
	
        public boolean isReady() {
            return ready;
	}

	static native boolean nativePlayWithSettings(String settings);
	private static native void nativeRender(double playbackPosition, double volume);
	private static native void nativeResize(int w, int h);
	private static native void nativeProcessTextures();
	private static native void nativeRestoreTextures();

	public void onDrawFrame(GL10 gl) {
		if( !glReady )
			return;

        if( initNeeded ) {
        	// The flag is cleared before the task is submitted, so later frames do not queue a
        	// second setup while the first is still running.
        	initNeeded = false;
            Runnable r = new Runnable() {
                public void run() {
                    System.currentTimeMillis();
                    NSDictionary settings = new NSDictionary(gameActivity.getGameSettings());
                    // The track object is replaced by its relative path string and the render size
                    // is added, so that the settings can be written as a property list.
                    TTRTrack track = (TTRTrack) settings.get("track");
                    settings.remove("track");
                    settings.put("trackPath", track.getTrackRelativePath());
                    settings.put("TTRWidth", width);
                    settings.put("TTRHeight", height);
                    String settingsString =
                    		NSPropertyListSerialization.stringWithPropertyListFormatOptionsAndError(settings, 
                    				NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
                    				NSPropertyListSerialization.NSPropertyListWriteOptions.Default, null);
                    GameRenderer.nativePlayWithSettings(settingsString);
                    gameActivity.ready();
                    // Set only after the native call returns and the activity has been told, so
                    // frames drawn before this point render nothing.
                    ready = true;
                }
            };
            executor.execute(r);
        }

        if( ready ) {
        	// processTextures is true only from the constructor, so this runs on the first ready
        	// frame.
        	if( processTextures ) {
        		nativeProcessTextures();
        		processTextures = false;
        	}
        	try {
        		frames++;
        		if( gameActivity.checkIdleTime() ) {
        			gameActivity.clearPauseTimer();
        			gameActivity.displayGameControls(true);
        		}
        		gameActivity.updatePauseTimer();
        		nativeRender((float) AndroidApplication.soundUtil.getPlaybackPosition(),
        				AndroidApplication.soundUtil.getVolume());
        		long end = System.currentTimeMillis();
        		// For example, 290 frames over 5.1 seconds logs about 56.9 FPS, and then both
        		// counters restart.
        		float diff = ((float)(end - start))/1000.0f;
        		if( diff > 5.0f ) {
        			Log.d("TTRGameView", "onDrawFrame -  " + frames + "   " + frames / diff + " FPS\n");
        			start = System.currentTimeMillis();
        			frames = 0;
        		}
        		TTRGameActivity.pumpEvents();
        	} catch (Throwable t) {
        		Log.e("TTRGameView", t.getLocalizedMessage(), t);
        	}
        }
	}
}
