/*
 * Plays one song for the game on a single MediaPlayer. audioInit finds the track, derives an
 * 8-byte XOR pad from its decryption key and an MD5 hash of the device identifier, writes a
 * decoded copy to audio.m4a in the external files directory and prepares the player on it.
 * audioStart seeks to the window start and the seek-complete listener starts playback; audioStop
 * stops and deletes the copy, so audioInit must run again before the next start. Reported position
 * keeps advancing after completion and subtracts a calibration offset.
 */
package com.quaredor.orbital;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.uikit.UIDevice;
import com.tortelix.taptapcore.LiveDownloadCache;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.ttr.AudioCalibration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SoundUtil {
	
	private void dumpBytes(String prefix, byte[] bytes, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; ++i) {
			sb.append(Integer.toHexString(bytes[i]));
			sb.append(" ");
		}
	}
	
	/**
	 * Reused across tracks; audioInit resets it before each new data source.
	 */
	private final MediaPlayer mediaPlayer;
	private double duration = 0.0;
	private  Thread readerThread;
	private  Thread socketThread;
	private ServerSocket socketServer;
	private int port;
	private double playStart = 0.0;
	private float volume;
	private long audioInitTime;
	/**
	 * -1 means not finished; the completion listener sets it so getPlaybackPosition can
	 * extrapolate past the end.
	 */
	private long completionTimeMillis;
	ScheduledExecutorService es = Executors.newScheduledThreadPool(1);

	public SoundUtil() {
		mediaPlayer = new MediaPlayer();
	}
	
	/**
	 * The track is looked up in the local database and then the live cache; if both miss, the null
	 * track throws and the method returns -2. A track with a key reads the ".m4c" name, and the
	 * first 10 characters of the path are dropped before joining.
	 */
	public int audioInit(String m4afile, String trackID) {
		audioInitTime = SystemClock.elapsedRealtime();

		try {
			TTRTrack track = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(trackID);
			
			if (track == null) {
				track = LiveDownloadCache.sharedCache().getTrack(trackID);
			}
			
			NSData key = track.getDecryptionKey();
			byte[] context = getContext(key);
			if (context != null) {
				m4afile = m4afile.replace(".m4a", ".m4c");
			}
			m4afile = m4afile.substring(10);
			m4afile = PathUtils.combine(Application.instance().getExternalFilesDir(), m4afile);
			
			File inFile = new File(m4afile);
			File outFile = new File(Application.instance().getExternalFilesDir() + "/audio.m4a");
			
			// Stays open so its descriptor can go to setDataSource; closing it after that call
			// returns is allowed because the player keeps its own handle.
			RandomAccessFile copy = AudioFileUtil.copyAndDecrypt(inFile, outFile, context);
			try {
				// Cleared first so a previous track's completion adds no time to
				// getPlaybackPosition.
				completionTimeMillis = -1;
				mediaPlayer.reset();
				setVolume(1);
				
				// Set the info listener.
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});
				
				// Set the error listener.
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.i("TTR", SystemClock.elapsedRealtime() - audioInitTime + ": MediaPlayer.OnErrorListener.onError: what=" + what + ", extra=" + extra);
						return false;
					}
					
				});
				
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
					}
				});

				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
					}
				});

				// Playback starts once the initial seek has completed.
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					public void onSeekComplete(MediaPlayer mp) {
						if (!mp.isPlaying()) {
							mp.start();
						}
					}
				});

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						completionTimeMillis = System.currentTimeMillis();
					}
				});
				mediaPlayer.setDataSource(copy.getFD());
				copy.close();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
			} catch (IOException e) {
				Log.e("TTRAudio", "There was a problem preparing the audio.", e);
				copy.close();
				return -1;
			} finally {
				// Runs in finally, converting milliseconds to seconds, e.g. 185000 becomes 185.0.
				duration = mediaPlayer.getDuration() / 1000.0;
			}
		} catch (Exception e) {
			return -2;
		}

		return 0;
	}
	
	private byte[] getContext(NSData decryptionKey) 
	{
		if (decryptionKey == null)
			return null;
		
		// Each of the 64 key bytes is XORed with the 16-byte hash byte at i % 16, and only the
		// first 8 results form the pad, so the same key yields a different pad on each device.
		String udid = UIDevice.currentDevice.getUniqueIdentifier();
		byte[] udidHash = NSString.MD5HashBytes(udid);
		int keyLen = 64;
		byte[] decryptionKeyBuffer = new byte[keyLen];
		decryptionKey.getBytesLength(decryptionKeyBuffer, keyLen);
		for (int i = 0; i < decryptionKeyBuffer.length; ++i)
			decryptionKeyBuffer[i] ^= udidHash[i % 16];
		byte[] context = new byte[8];
		System.arraycopy(decryptionKeyBuffer, 0, context, 0, context.length);
		return context;
	}
	
	/**
	 * Seeks to the start of the song window; playback begins when the seek completes.
	 */
	public void audioStart() {
		// Seconds to milliseconds, e.g. 12.5 becomes 12500; playback starts from the seek-complete
		// listener.
		mediaPlayer.seekTo((int) (playStart * 1000));
	}
	
	/**
	 * Stops playback and deletes the decrypted audio file.
	 */
	public void audioStop() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		playStart = 0.0;
		File outFile = new File(Application.instance().getExternalFilesDir() + "/audio.m4a");
		outFile.delete();
	}
	
	public void audioPause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	public void audioResume() {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}
	
	public double getPlaybackDuration() {
		return duration;
	}

	/**
	 * With the player at 180000 ms, completion 2000 ms ago and a 50 ms offset, this gives 182.0 -
	 * 0.05 = 181.95 seconds.
	 */
	public double getPlaybackPosition() {
		long extraTimeMillis = 0;

		if (completionTimeMillis != -1) {
			extraTimeMillis = System.currentTimeMillis() - completionTimeMillis;
		}

		int nowMillis = mediaPlayer.getCurrentPosition();
		double now = (nowMillis + extraTimeMillis) / 1000.0;
		double offset = AudioCalibration.getAudioOffsetMS() / 1000.0f;
		return now - offset;
	}

	public void setupSongWindowWithWindowSize(double start, double duration) {
		playStart = start;
		// The stored duration becomes the window end measured from track start, e.g. start 30 and
		// duration 60 make getPlaybackDuration return 90.
		this.duration = duration + start;
	}
	
	public float getVolume() {
		return volume;
	}
	
	/**
	 * audioInit sets this back to 1 for each new track.
	 */
	public void setVolume(float volume) {
		this.volume = volume;
		mediaPlayer.setVolume(volume, volume);
	}
}
