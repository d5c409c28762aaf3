/*
 * A GLSurfaceView that renders continuously through a GameRenderer, switches to on-demand
 * rendering while paused, and chooses the GL buffer size when its surface is created. On SDK
 * levels below 15 the size comes from the kTTRQuality setting (default 2), scaled to the view's
 * aspect ratio; on level 15 and above it is the view's own size. That size goes both to the
 * renderer and to the holder, so the renderer's size check in onSurfaceChanged can succeed.
 */
package com.tortelix.ttr;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dratefen.ios.foundation.NSUserDefaults;

public class GameView extends GLSurfaceView {
	private GameRenderer renderer;
	private int width = 0;
	private int height = 0;
	private int quality;

	public GameView(Context context) {
		this(context, null);
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a TTRGameActivity, otherwise this cast throws.
		renderer = new GameRenderer(this, (TTRGameActivity)context);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);	
	}

	@Override
	public void onPause() {
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);	
		super.onPause();
		this.onPauseGame();
	}

	@Override
	public void onResume() {
		super.onResume();
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void onPauseGame() {
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);	
		renderer.onPauseGame();
	}

	public void onResumeGame() {
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		renderer.onResumeGame();
	}

	public int getRenderWidth() {
		return width;
	}
	
	public int getRenderHeight() {
		return height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		Integer qualityObject = NSUserDefaults.standardUserDefaults().integerForKey("kTTRQuality");
		quality = qualityObject != null ? qualityObject.intValue() : 2;
		
		if( Build.VERSION.SDK_INT < 15 ) {
			if(quality == 0) { width = 240; height = 320; };
			if((1 == quality) || (2 == quality)) { width = 320; height = 480; };
		} 
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		// Keeps the width and scales the height to the view's aspect ratio; for example, quality 1
		// on a 480x800 view gives 320 * 800 / 480 = 533 after integer truncation.
		int newHeight = (width*screenHeight)/screenWidth;
		Log.d("TTR", "OS Version " + Build.VERSION.SDK_INT);
		Log.d("TTR", "View Size(" + screenWidth + "," + screenHeight + ")");
		Log.d("TTR", "OpenGL(" + width + "," + height + ")");
		Log.d("TTR", "New Height " + newHeight);
		Log.d("TTR", "Difference " + (newHeight - height));
		height =  newHeight;
		// On SDK 15 and above the scaled value is discarded and the view's own size is used.
		if( Build.VERSION.SDK_INT >= 15 ) {
			width = getWidth();
			height = getHeight();
		}
		renderer.setSize(width, height);
		holder.setFixedSize(width, height);
	}
}
