/*
 * Bridges a native game engine to Android: the static initializer loads the native library, the
 * native methods pass lifecycle, touch, acceleration and alert events into it, and the public Java
 * methods serve as its callbacks for paths, asset bytes, decoded image pixels, alerts and audio.
 * UI callbacks go through one GameController set by setEndGameListener; each forwarding method
 * does nothing while it is null, and plist strings are parsed into NSDictionary before being
 * handed over. Asset reads check the external files directory first for "Resources/" names, then
 * the installed package archive. Audio calls go to one shared static SoundUtil, except playFile.
 */
package com.quaredor.orbital;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.tortelix.taptapcore.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility methods for application level stuff, and volume control.
 * Implements most of the various native method wrappers for the
 * Android application.
 */
public class AndroidApplication
{
	/**
	 * Listener for notification when the game
	 * is finished.
	 */
	public interface GameController
	{
		/**
		 * Every forwarding method in AndroidApplication checks for a null controller first, so
		 * none of these run before setEndGameListener has been called.
		 */
		void showUIAlertView(int alertId, String title, String message, String buttonTitle);
		void displayGameControls(boolean b);
		void alert(String title, String message);
		void noteGameProgress(NSDictionary stats);
		void onGameEnd(NSDictionary nsDictionary);
		void challengeOutro(boolean reachedFinish, boolean p1Wins);
	}

	static {
		// The native game engine; its natives here and in GameRenderer bind to this library.
		System.loadLibrary("orbital");
	}

	/**
	 * Static and built when the class loads, so every AndroidApplication instance drives the same
	 * player; the audio methods below pass straight through to it.
	 */
	public static final SoundUtil soundUtil = new SoundUtil();

	private GameController gameController;
	
	private static AndroidApplication instance = null;
	
	/**
	 * Creates an instance lazily only if none exists yet; because the constructor also registers
	 * itself, an instance built directly through a subclass becomes the one returned here.
	 */
	public static AndroidApplication getInstance() {
		if(instance == null)
			instance = new AndroidApplication();
		return instance;
	}
	
	protected AndroidApplication() {
		instance = this;
	}
	
	/**
	 * Returns the internal application path.
	 * @return Absolute path for file storage.
	 */
	public String getInternalPath()
	{
		return Application.instance().getInternalFilesDir();
	}
	
	/**
	 * Returns the external application path.
	 * @return Absolute path for external file storage.
	 */
	public String getExternalPath()
	{
		return Application.instance().getExternalFilesDir();
	}
	
	/**
	 * Returns a random UUID string.
	 * @return Random UUID.
	 */
	public String createUUIDString()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Shows a simple alert dialog.
	 * @param title Title of the dialog.
	 * @param message Message to be displayed in the dialog.
	 */
	public void alert(String title, String message)
	{
		if(gameController != null)
			gameController.alert(title, message);
	}
	
	/**
	 * Shows an alert dialog.
	 * @param alertId Identifier for this alert dialog.
	 * @param title Title of the dialog.
	 * @param message Message to be displayed in the dialog.
	 * @param buttonText Title of the cancel button.
	 */
	public void showUIAlertView(int alertId, String title, String message, String buttonText)
	{
		if (gameController != null)
			gameController.showUIAlertView(alertId, title, message, buttonText);
	}

	/**
	 * Call this to show the "live" versus "endgame" controls.
	 * @param live Set true for the live mode.
	 */
	public void displayGameControls(boolean live) 
	{
		if (gameController != null)
			gameController.displayGameControls(live);		
	}

	/**
	 * Display updates as the player notches up some points.
	 * @param progress plist-encoded game state.
	 */
	public void noteGameProgress(String progress) 
	{
		if (gameController != null)
		{
			// Parsing happens only when a controller is present; the cast requires the plist's
			// top-level object to be a dictionary.
			NSDictionary progressDict = (NSDictionary) NSPropertyListSerialization
					.propertyListWithStringOptionsFormatAndError(progress,
												NSPropertyListSerialization.NSPropertyListReadOptions.Default,
												NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
												null);
			gameController.noteGameProgress(progressDict);
		}
	}

	/**
	 * Called when a game has ended.
	 * @param statsByPlayerString plist-encoded game statistics.
	 */
	public void gameEnd(String statsByPlayerString)
	{
		if (gameController != null)
		{
			NSDictionary statsDict = (NSDictionary) NSPropertyListSerialization
				.propertyListWithStringOptionsFormatAndError(statsByPlayerString,
											NSPropertyListSerialization.NSPropertyListReadOptions.Default,
											NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
											null);
			gameController.onGameEnd(statsDict);
		}
	}

	public void challengeOutro(boolean completed, boolean firstPlayerWins)
	{
		if (gameController != null)
			gameController.challengeOutro(completed, firstPlayerWins);

	}
	/**
	 * Set the game controller.
	 * @param game
	 */
	public void setEndGameListener(GameController game) {
		gameController = game;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		return soundUtil.equals(o);
	}
	
	/**
	 * Wall-clock seconds with a millisecond fraction, e.g. 1500 ms past the epoch gives 1.5.
	 */
	public double currentTime()
	{
		return System.currentTimeMillis()/1000.;
	}
	
	/**
	 * A name counts as a directory only when the asset manager lists at least one entry under it,
	 * so an empty directory or a failed listing gives false.
	 */
	public boolean isDirectory(String filename)
	{
		String[] ents = listFiles(filename);
		return ents.length > 0;
	}

	/**
	 * "Resources/sfx/a.wav" is checked as sfx/a.wav under the external files directory; names
	 * without that prefix are never looked up on storage.
	 */
	private boolean isFileOnSD(String filename)
	{
		if(filename.startsWith("Resources/")) {
			String ef = filename.substring("Resources/".length());
			String path = PathUtils.combine(Application.instance().getExternalFilesDir(),
											ef);
			File file = new File(path);
			return file.exists();
		}
		return false;
	}

	/**
	 * An external copy counts without being opened; otherwise opening the packaged asset serves as
	 * the existence test, with the stream closed at once, and any IOException from the open means
	 * false.
	 */
	public boolean isFile(String filename)
	{
		try
		{
			if (!isFileOnSD(filename))
				Application.instance().getAssets().open(filename).close();
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	public String[] listFiles(String dirName)
	{
		try
		{
			// Lists packaged assets only, not the external-storage copies that isFile and
			// readAsset also consult.
			return Application.instance().getAssets().list(dirName);
		} catch (IOException e)
		{
			e.printStackTrace();
			return new String[0];
		}
	}

	/**
	 * Packs a 32-byte header of eight little-endian 4-byte fields (texture width and height,
	 * source width and height, then the four float bounds), followed by
	 * textureWidth*textureHeight*4 pixel bytes; a 64x32 texture gives 32 + 8192 = 8224 bytes.
	 */
	private static ByteBuffer extract(Bitmap readOnlyBitmap,
			int textureWidth, int textureHeight, 
			float minx, float miny, float maxx, float maxy)
	{
		int h = readOnlyBitmap.getHeight();
		int w = readOnlyBitmap.getWidth();
		byte[] outputBufferBacking = new byte[textureWidth*textureHeight*4+32];
		ByteBuffer outputBuffer = ByteBuffer.wrap(outputBufferBacking);
		outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
		outputBuffer.putInt(textureWidth);
		outputBuffer.putInt(textureHeight);
		outputBuffer.putInt(w);
		outputBuffer.putInt(h);
		outputBuffer.putFloat(minx);
		outputBuffer.putFloat(miny);
		outputBuffer.putFloat(maxx);
		outputBuffer.putFloat(maxy);
		// Byte order only affects multi-byte puts; the pixel data is copied as raw bytes, so this
		// switch leaves it unchanged.
		outputBuffer.order(ByteOrder.BIG_ENDIAN);

		// Quality 0 is the lowest setting; 2 is the default.
		Integer prefs = NSUserDefaults.standardUserDefaults().integerForKey("kTTRQuality");
		// Stays at 2 when the preference is unset and integerForKey returns null.
		int quality = 2;
		if (prefs != null) 
			quality = prefs;
		
		// Quality 0 copies into ARGB_4444 and dithers when drawn; any other value keeps ARGB_8888.
		Bitmap m = mutableCopy(readOnlyBitmap, quality);
		BitmapDrawable drawable = new BitmapDrawable(m);
		
		if (quality == 0)
		{
			drawable.setDither(true);
		}
				
		byte[] imageBufferBacking = new byte[textureWidth*textureHeight*4];
		ByteBuffer imageBuffer = ByteBuffer.wrap(imageBufferBacking);
		Bitmap backingBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backingBitmap);
		// Bounds of the full texture make the draw scale the image to textureWidth by
		// textureHeight.
		drawable.setBounds(0, 0, textureWidth, textureHeight);
		drawable.draw(canvas);
		backingBitmap.copyPixelsToBuffer(imageBuffer);
		backingBitmap.recycle();
		((Buffer) imageBuffer).position(0);
		// copyPixelsToBuffer leaves imageBuffer's position at its end, so the reset above is what
		// lets put copy the pixels; callers take array(), which ignores outputBuffer's position.
		outputBuffer.put(imageBuffer);
		((Buffer) outputBuffer).position(0);
		return outputBuffer;
	}

	/**
	 * Redraws the decoded bitmap into a new bitmap whose config follows quality, giving the
	 * drawable a mutable copy to render.
	 */
	private static Bitmap mutableCopy(Bitmap b, int quality)
	{
        Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
        		quality == 0 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawBitmap(b, 0, 0, new Paint());
        return bitmap;
	}
	
	private int nextPowerOfTwo(int i)
	{
		return i;
	}

	/**
	 * An empty or missing asset returns the empty array from readAsset; bytes BitmapFactory cannot
	 * decode give a null bitmap, the getWidth call then throws, and the catch also returns an
	 * empty array.
	 */
	public byte[] readImageAsset(final String assetName) throws IOException
	{
		try
		{
			byte[] input = readAsset(assetName);
			if (input.length == 0)
				return input;
			Bitmap b = BitmapFactory.decodeByteArray(input, 0, input.length);
			// nextPowerOfTwo returns its argument, so w and h equal the bitmap size and fw, fh are
			// 1.0; a 100x50 image becomes a 100x50 texture with bounds 0,0 to 1,1.
			int w = nextPowerOfTwo(b.getWidth());
			int h = nextPowerOfTwo(b.getHeight());
			float fw = ((float)b.getWidth()) / w;
			float fh = ((float)b.getHeight()) / h;
			byte[] output = extract(b, w, h, 0, 0, fw, fh).array();
			b.recycle();
			return output;
		}
		catch (RuntimeException e)
		{
			return new byte[0];
		}
	}

	/**
	 * Returns null rather than throwing when the prefix is absent or the file is missing, which
	 * readAsset uses to fall back to the package archive; the array is sized from file.length().
	 */
	private byte[] readAssetSD(String assetName) throws IOException
	{
		if(assetName.startsWith("Resources/"))
		{
			String ef = assetName.substring("Resources/".length());
			String path = PathUtils.combine(Application.instance().getExternalFilesDir(),
											ef);
			File file = new File(path);
			if(file.exists()) {
				byte[] bytes = new byte[(int)file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(bytes);
				fis.close();
				return bytes;
			}
		}
		return null;
	}
	
	public byte[] readAsset(String assetName)
	{
		if(assetName.startsWith("file://"))
			assetName = assetName.substring("file://".length());
		ZipFile file = null;
		InputStream in = null;
		try
		{
			byte[] data = readAssetSD(assetName);
			if(data != null)
				return data;
			File components = new File(Application.instance().getPackageCodePath());
			file = new ZipFile(components);
			ZipEntry entry = file.getEntry("assets/" + assetName);
			if (entry == null)
				throw new IllegalStateException("Could not find [" + assetName + "] in assets folder.");
			in = file.getInputStream(entry);
			
			if (in == null) throw new IllegalStateException("file[" + assetName + "] null");
			// The buffer is sized from the entry's uncompressed size and filled in chunks of up to
			// 65535 bytes until the remaining count reaches zero, e.g. 100000 bytes take at least
			// two reads.
			int nentires = (int) entry.getSize();
			data = new byte[nentires];
			byte[] bytes = new byte[65535];
			int start = 0;
			int thisRead = 0;
			while(nentires > 0) {
				thisRead = in.read(bytes);
				System.arraycopy(bytes, 0, data, start, thisRead);
				nentires -= thisRead;
				start += thisRead;
			}
			return data;
		} catch(Exception e) {
			return new byte[0];
		} finally
		{
			try
			{
				// Runs on every path so both the entry stream and the zip are closed; a close
				// failure is logged and the method returns an empty array.
				if (in != null)
					in.close();
				if (file != null)
					file.close();
			} catch (IOException e)
			{
				Log.e("Error", "readAsset", e);
				return new byte[0];
			}
		}
	}

	public native int nativeInit();
	public native int nativeRelease();
	public native int nativePause();
	public native int nativeResume();
	public native int nativeRestart();

	public native int nativeOnEvent(String string);

	public native int nativeOnTouchCancel(int touchId, float x, float y, float z, float d);

	public native int nativeOnTouchDown(int touchId, float x, float y, float z, float d);

	public native int nativeOnTouchMove(int touchId, float x, float y, float z, float d);

	public native int nativeOnTouchUp(int touchId, float x, float y, float z, float d);

	public native int nativeOnAcceleration(float x, float y, float z);
	public native int nativeGameShouldEnd();

	public native void nativeAlertViewClickedButtonAtIndex(int alertId, int buttonIndex);

	public native int nativePListBinaryToXml(String binaryPath, String xmlPath);

	/**
	 * SoundUtil returns 0 on success, -1 when preparing the player fails and -2 for any other
	 * exception.
	 */
	public int audioInit(String filename, String song)
	{
		return soundUtil.audioInit(filename, song);
	}

	public void audioPause()
	{
		soundUtil.audioPause();
	}
	
	public void audioResume()
	{
		soundUtil.audioResume();
	}

	public void audioStart()
	{
		soundUtil.audioStart();
	}

	public void audioStop()
	{
		soundUtil.audioStop();
	}

	public double getPlaybackDuration()
	{
		return soundUtil.getPlaybackDuration();
	}

	/**
	 * Narrowed to float and applied equally to both channels.
	 */
	public void setVolume(double volume)
	{
		soundUtil.setVolume((float) volume);
	}
	
	public double getPlaybackPosition()
	{
		return soundUtil.getPlaybackPosition();
	}

	/**
	 * The "Resources/" prefix is dropped and the name joined to the external files directory; each
	 * call builds its own MediaPlayer, released on completion or when setup throws.
	 */
	public void playFile(String filename)
	{
		if (filename.startsWith("Resources/"))
			filename = filename.substring("Resources/".length());
		filename = PathUtils.combine(Application.instance().getExternalFilesDir(),
				filename);		
		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setDataSource(filename);
			mp.prepare();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		} catch (IllegalArgumentException e)
		{
			Log.e("TTR", "Unable to play: " + filename, e);		
			mp.release();
		} catch (IOException e)
		{
			Log.e("TTR", "Unable to play: " + filename, e);		
			mp.release();
		}
	}

	/**
	 * Sets the start used by audioStart and the duration SoundUtil then reports.
	 */
	public void setupSongWindowWithWindowSize(double start, double duration)
	{
		soundUtil.setupSongWindowWithWindowSize(start, duration);
	}
}
