/*
 * Represents one playable track whose files are split across an info directory (info.plist,
 * attribs.plist) and a data directory (audio, artwork, tap-track files, level themes).
 * initWithContentsOfDirectory reads info.plist through loadInfoPlist, copies its metadata into
 * fields and seeds boss and lock attributes. It returns null unless the audio file and both
 * tap-track files exist. Per-player progress (locks, completion, best accuracy and score) lives in
 * the inherited attributes map: loadLocalState lays attribs.plist over it, and each public setter
 * writes the whole map back through saveLocalState. Equality and hashing depend on uniqueID alone.
 */
package com.tortelix.taptapcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSNumberFormatter;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.dratefen.ios.foundation.NSString;
import com.quaredor.orbital.java.strings.StringUtil;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.tortelix.taptaprevenge4.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Per-level state is kept in the inherited attributes map under keys built from the level number,
 * such as lock_state_level_N, completed_level_N, boss_track_level_N, best_accuracy_level_N and
 * best_accuracy_score_N.
 */
public class TTRTrack extends TTRAttributedObject {
	private static final String TAG = "TTR";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Appended to the MD5 hash of a signed plist's data before hashing again in loadInfoPlist, so
	 * changing it makes every existing signed info.plist fail its check and the track fail to
	 * load.
	 */
	public static final String INFO_PLIST_HASHING_SALT = "CAudioFile\tshouldAutorotateToInterfaceOrientation:\r\r\r";
	/**
	 * Level numbers run from KIDS at 0 to EXTREME at 4, so DIFFICULTY_COUNT of 5 covers every
	 * value from 0 through 4.
	 */
	public static final int EASY_DIFFICULTY = 1;
	public static final int MEDIUM_DIFFICULTY = 2;
	public static final int HARD_DIFFICULTY = 3;
	public static final int EXTREME_DIFFICULTY = 4;
	public static final int KIDS_DIFFICULTY = 0;
	public static final int DIFFICULTY_COUNT = 5;
	public static final String kTTRTrackIsOnlyAvailableInOnlineKey = "kTTRTrackIsOnlyAvailableInOnlineKey";
	
	private static final boolean ALL_TRACKS_AND_LEVELS_UNLOCKED = false;
	private static final boolean LOCKING_ENABLED = false;
	private static final boolean REQUIRE_SIGNED_TRACK_PLISTS = false;

	enum TTRTrackStoragePolicy
	{
		kPersistentTrackStoragePolicy, kTransientTrackStoragePolicy, kTimeLimitedTrackStoragePolicy
	}

	private static final String kTTRBundledTrack = "kTTRBundledTrack";

	/**
	 * Read from info.plist; whether it is non-null decides which audio file name getAudioPath
	 * builds.
	 */
	private NSData decryptionKey;

	private String infoDirectory;
	private String dataDirectory;
	private String trackRelativePath;
	/**
	 * Set from PathUtils.getFileNameWithoutExtension(trackRelativePath) and used as the only input
	 * to equals and hashCode.
	 */
	private String uniqueID;
	private String title;
	private String artist;
	private String genre;
	/**
	 * Boxed so that an absent plist key stays null; getAudioFileDuration turns null into 0.0 and
	 * getVersion turns it into -1.
	 */
	private Double audioFileDuration;
	private String iTunesLink;
	private String asinAlbum;
	private String asinTrack;
	private String bandWebsiteLink;
	private Integer version;
	/**
	 * Taken from the plist by an unchecked cast; null when the key is absent, which
	 * getDifficultyLevels and hasDifficultyLevel treat as having no levels.
	 */
	private ArrayList<Integer> availableDifficultyLevels;
	/**
	 * Maps a level number, written as a decimal string such as "2", to a theme name looked up by
	 * themeForDifficultyLevel.
	 */
	private NSDictionary themeNameByDifficultyLevel;
	private String totalLikes;
	
	private boolean bundledTrack;

	private TTRTrackStoragePolicy storagePolicy;

	/**
	 * Null when info.plist lacks the key; isOnlyPlayableInOnlinePlay treats null as false.
	 */
	private Boolean onlyPlayableInOnlinePlay;

	public String getTrackRelativePath() {
		return trackRelativePath;
	}

	public String getITunesLink() {
		return iTunesLink;
	}

	public String getAsinAlbum() {
		return asinAlbum;
	}

	public String getAsinTrack() {
		return asinTrack;
	}

	public String getTrackInfoDirectory() {
		return PathUtils.combine(infoDirectory, trackRelativePath);
	}

	public String getTrackDataDirectory() {
		return PathUtils.combine(dataDirectory, trackRelativePath);
	}

	private String getAttribsPath() {
		return PathUtils.combine(getTrackInfoDirectory(), "attribs.plist");
	}

	private String getInfoPath() {
		return PathUtils.combine(getTrackInfoDirectory(), "info.plist");
	}

	private String getArtworkPath() {
		return PathUtils.combine(getTrackDataDirectory(), "artwork.png");
	}

	private String getAudioPath() {
		// A decryption key selects audio.m4c, otherwise audio.m4a is used, so the key must be
		// loaded before this path is checked for existence.
		return PathUtils.combine(getTrackDataDirectory(), (this.decryptionKey != null) ? "audio.m4c" : "audio.m4a"); 
	}

	private String getTapTrackXMLPath() {
		return PathUtils.combine(getTrackDataDirectory(), "taptrack.ttr2_track.xml");
	}

	public String getTapTrackBinaryPath() {
		return PathUtils.combine(getTrackDataDirectory(), "taptrack.ttr2_track");
	}

	/**
	 * Returns this on success, or null when info.plist is missing, cannot be parsed, fails its
	 * signature check, or when the audio, XML tap-track or binary tap-track file is absent. Call
	 * loadLocalState afterwards to apply saved progress.
	 */
	public TTRTrack initWithContentsOfDirectory(String infoDirectory, String dataDirectory, String trackRelativePath) {
		super.init();

		// infoDirectory is the directory where stats are kept.
		// dataDirectory is the directory where fat content like audio/artwork
		// live.
		this.uniqueID = PathUtils.getFileNameWithoutExtension(trackRelativePath);

		// The directories must be set before loadInfoPlist, because getInfoPath is built from
		// infoDirectory and trackRelativePath.
		this.infoDirectory = infoDirectory;
		this.dataDirectory = dataDirectory;
		this.trackRelativePath = trackRelativePath;

		NSDictionary dict = this.loadInfoPlist();
		if (dict == null) {
			return null;
		}

		this.title = (String) dict.get("kTTRDownloadableItemTitleKey");
		this.artist = (String) dict.get("kTTRDownloadableItemSubtitleKey");

		this.genre = (String) dict.get("kTTRGenre");

		this.availableDifficultyLevels = (ArrayList<Integer>) dict.get("availableDifficultyLevels");

		this.audioFileDuration = TTRTrack.getDouble(dict.get("audioFileDuration"));

		this.iTunesLink = (String) dict.get("kTTRiTunesLink");
		this.asinAlbum = (String) dict.get("kTTRAmazonAlbumASIN");
		this.asinTrack = (String) dict.get("kTTRAmazonTrackASIN");
		this.bandWebsiteLink = (String) dict.get("kTTRBandLink");
		this.version = TTRTrack.getInteger(dict.get("kTTRDownloadableItemVersionKey"));

		// Must be read before the existence check on getAudioPath below, since the key decides
		// which audio file name is checked.
		this.decryptionKey = (NSData) dict.get("kTTRTrackDecryptionKey");

		this.themeNameByDifficultyLevel = (NSDictionary) dict.get("levelThemes");

		this.onlyPlayableInOnlinePlay = (Boolean) dict.get(kTTRTrackIsOnlyAvailableInOnlineKey);

		// Deal with bundled plists
		if (dict.containsKey(kTTRBundledTrack))
		{
			// The value is cast and unboxed, so a non-Boolean stored under this key throws
			// ClassCastException instead of returning null.
			this.bundledTrack = (Boolean) dict.get(kTTRBundledTrack);
		}
		else {
			this.bundledTrack = false;
		}

		// Initialize locks and boss diffs only if the plist has some. They are not saved here:
		// loadLocalState lays the saved state over them without losing its scores.
		ArrayList<Integer> bosses = (ArrayList<Integer>) dict.get("bossLevels");
		if (bosses != null) {
			for (Integer diff : bosses) {
				setAsBossTrackForDifficultyLevel(Boolean.TRUE, diff);
			}
		}

		ArrayList<Integer> locked = (ArrayList<Integer>) dict.get("lockedLevels");
		if (locked != null) {
			for (Integer diff : locked) {
				// Stored as the integer 1 under a key formatted with the level, while
				// isLockedForDifficultyLevel compares the stored value with Boolean.TRUE.
				this.setAttributeForKey(1, NSString.stringWithFormat("lock_state_level_%@", diff));
			}
		}

		// The three checks run in order and the first missing file returns null; boss and lock
		// attributes already set stay only on the discarded object.
		boolean exists = new File(getAudioPath()).exists();
		if (!exists) {
			return null;
		}

		exists = new File(getTapTrackXMLPath()).exists();
		if (!exists) {
			return null;
		}

		exists = new File(getTapTrackBinaryPath()).exists();
		if (!exists) {
			return null;
		}

		return this;
	}

	/**
	 * Returns the parsed dictionary, or null after logging when the file is missing, unparsable,
	 * fails its signature check, or its wrapped data cannot be parsed.
	 */
	private NSDictionary loadInfoPlist()
	{
		NSDictionary infoDict;
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(getInfoPath());
		} catch (FileNotFoundException e) {
			Log.e(TAG, "TTRTrack: " + this.uniqueID + " does not contain a plist.", e);
			return null;
		}

		// Parsed as an XML property list; a failed parse yields null, handled just below.
		infoDict = (NSDictionary) NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(stream, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, null);

		if (infoDict == null)
		{
			Log.e(TAG, "TTRTrack: " + this.uniqueID + " does not contain a valid plist.");
			return null;
		}

		// Signed plists wrap the real plist data together with its signature.
		if (infoDict.containsKey("signature") && infoDict.containsKey("data"))
		{
			String signedPlistData = (String) infoDict.get("signature");
			NSData data = (NSData) infoDict.get("data");
			// The signature must equal the MD5 hash of the data's MD5 hash string followed by the
			// salt; the comparison is exact, so any difference in characters or case rejects the
			// track.
			String dataMD5 = NSString.MD5Hash(data.MD5Hash() + INFO_PLIST_HASHING_SALT);
			if (!signedPlistData.equals(dataMD5))
			{
				Log.e(TAG, "TTRTrack: " + this.uniqueID + " does not contain a valid signature.");
				return null;
			}
			else
			{
				// The wrapped data replaces the outer dictionary, so callers only ever see the
				// inner keys, never signature or data.
				infoDict = (NSDictionary) NSPropertyListSerialization.propertyListWithDataOptionsFormatAndError(data, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, null);
				if (infoDict == null)
				{
					Log.e(TAG, "TTRTrack: " + this.uniqueID + " failed to parse signed plist.");
					return null;
				}
			}
		}

		return infoDict;
	}

	// TODO: Move these into NSDictionaryAdditions or something
	private static Double getDouble(Object obj) {
		Double dValue = null;
		try {
			if (obj instanceof String) {
				String str = (String) obj;
				if (str.length() == 0) {
					dValue = Double.valueOf(0);
				}
				else {
					dValue = Double.valueOf(NSString.doubleValue(str));
				}
			}
			else if (obj instanceof Double) {
				dValue = (Double) obj;
			}
		}
		catch (NumberFormatException e) {
			// Something is wrong with data in track, so ship it off
			Log.e("TTRTrack", "Error converting to double: " + obj, e);
			throw e;
		}
		return dValue;
	}

	// TODO: Move these into NSDictionaryAdditions or something
	private static Integer getInteger(Object obj) {
		Integer dValue = null;
		try {
			if (obj instanceof String) {
				String str = (String) obj;
				if (str.length() == 0) {
					dValue = Integer.valueOf(0);
				}
				else {
					dValue = Integer.valueOf(NSString.intValue(str));
				}
			}
			else if (obj instanceof Integer) {
				dValue = (Integer) obj;
			}
		}
		catch (NumberFormatException e) {
			// Something is wrong with data in track, so ship it off
			Log.e("TTRTrack", "Error converting to integer: " + obj, e);
			throw e;
		}
		return dValue;
	}

	public NSData getDecryptionKey() {
		return this.decryptionKey;
	}

	public String getUniqueID() {
		return this.uniqueID != null ? this.uniqueID : "";
	}

	public String getTitle() {
		return this.title;
	}

	public String getArtist() {
		return this.artist;
	}

	/**
	 * Returns null when the artwork file is missing (FileNotFoundException is an IOException) or
	 * cannot be decoded; the stream is closed in the finally block on every path.
	 */
	public Bitmap getArtworkBitmap() {
		InputStream is = null;
		Bitmap img = null;
		try
		{
			is = new FileInputStream(getArtworkPath());
			img = BitmapFactory.decodeStream(is);
			if(img != null) {
				return img;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (is != null) {
					is.close();
				}
			}
			catch (IOException exc)
			{
			}
		}
		return null;
	}

	public String getGenre() {
		return this.genre != null ? this.genre : "";
	}

	public double getAudioFileDuration() {
		return this.audioFileDuration != null ? this.audioFileDuration.doubleValue() : 0.0;
	}
	
	public String getBandWebsiteLink() {
		return this.bandWebsiteLink;
	}

	public boolean isOnlyPlayableInOnlinePlay() {
		return this.onlyPlayableInOnlinePlay != null ? this.onlyPlayableInOnlinePlay.booleanValue() : false;
	}

	/**
	 * Stores 1 or 0 and then rewrites the whole attributes map to attribs.plist.
	 */
	public void setLockedForDifficultyLevel(Boolean locked, Integer difficulty) {
		this.setAttributeForKey(locked ? 1 : 0, NSString.stringWithFormat("lock_state_level_%@", difficulty));
		this.saveLocalState();
	}

	public boolean isLockedForDifficultyLevel(Integer difficulty)
	{
		// Returns true only when LOCKING_ENABLED is set and the stored attribute equals
		// Boolean.TRUE.
		return LOCKING_ENABLED && Boolean.TRUE.equals(this.attributeForKey("lock_state_level_" + difficulty));
	}

	public void setCompletedForDifficultyLevel(boolean completed, Integer difficulty) {
		this.setAttributeForKey(completed, "completed_level_" + difficulty);
		this.saveLocalState();
	}

	public boolean isCompletedAtDifficultyLevel(Integer difficulty) {
		return Boolean.TRUE.equals(this.attributeForKey("completed_level_" + difficulty));
	}

	private void setAsBossTrackForDifficultyLevel(Boolean bossTrack, Integer difficulty) {
		this.setAttributeForKey(bossTrack, "boss_track_level_" + difficulty);
	}

	public boolean isBossTrackForDifficultyLevel(Integer difficulty) {
		return Boolean.TRUE.equals(this.attributeForKey("boss_track_level_" + difficulty));
	}

	public Integer[] getDifficultyLevels() {
		// Returns a new array, empty when the plist had no level list, so callers can change it
		// without touching the track.
		return (availableDifficultyLevels != null) ? availableDifficultyLevels.toArray(new Integer[0]) : new Integer[0];
	}

	/**
	 * Used to check whether a rental track has expired.
	 */
	public boolean isExpired() {
		if (this.storagePolicy == TTRTrackStoragePolicy.kPersistentTrackStoragePolicy) {
			return false;
		}
		else if (this.storagePolicy == TTRTrackStoragePolicy.kTimeLimitedTrackStoragePolicy) {
			return false;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uniqueID == null) ? 0 : uniqueID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TTRTrack))
			return false;
		TTRTrack other = (TTRTrack) obj;
		if (uniqueID == null) {
			if (other.uniqueID != null)
				return false;
		}
		else if (!uniqueID.equals(other.uniqueID)) {
			return false;
		}
		return true;
	}

	public void loadLocalState() {
		// A missing or unreadable attribs.plist leaves the attributes as
		// initWithContentsOfDirectory seeded them.
		NSDictionary local = NSDictionary.dictionaryWithContentsOfFile(this.getAttribsPath());
		if (local == null) {
			return;
		}

		// Saved keys overwrite seeded boss and lock values with the same key; seeded keys absent
		// from the file keep their plist values.
		for (Iterator<String> it = local.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			setAttributeForKey(local.get(key), key);
		}
	}

	private void saveLocalState() {
		// Writes the entire attributes map, including seeded boss and lock entries, so they end up
		// in attribs.plist after the first save.
		this.attributes.writeToFileAtomically(this.getAttribsPath(), true);
	}

	public void setBestAccuracyForDifficultyLevel(float acc, int difficulty) {
		// attribs.plist is in the format:
		// best_accuracy_level_1=0.95
		this.setAttributeForKey((double) acc, "best_accuracy_level_" + difficulty);
		this.saveLocalState();
	}

	public float bestAccuracyForDifficultyLevel(int difficulty) {
		Double acc = (Double) this.attributeForKey("best_accuracy_level_" + difficulty);
		return acc != null ? acc.floatValue() : 0.0F;
	}

	public void setBestScoreForDifficultyLevelUsingShakes(int score, int difficulty, boolean usingShakes) {
		// attribs.plist is in the format:
		// best_accuracy_score_1=1337
		this.setAttributeForKey(score, "best_accuracy_score_" + difficulty);
		this.saveLocalState();
	}

	public int bestScoreForDifficultyLevelUsingShakes(int difficulty, boolean usingShakes) {
		// Cast to Integer to match what the setter stores; a missing entry reads as 0.
		Integer score = (Integer) this.attributeForKey("best_accuracy_score_" + difficulty);
		return score != null ? score.intValue() : 0;
	}

	public String scoreStringForDifficultyLevelUsingShakes(int difficultyLevel, boolean usingShakes) {
		// A score of 0 means nothing was recorded, so the method returns an empty string.
		int scoreNumber = bestScoreForDifficultyLevelUsingShakes(difficultyLevel, TTRAppDelegate.sharedDelegate().hasShakes());
		if (scoreNumber == 0) {
			return "";
		}

		NSNumberFormatter formatter = NSNumberFormatter.commaFormatter();

		// Accuracy becomes a rounded percentage: 0.956 becomes 95.6, plus 0.5 gives 96.1,
		// truncated to 96.
		int accNumber = (int) ((TTRTrack.this.bestAccuracyForDifficultyLevel(difficultyLevel) * 100.0F) + 0.5F);

		Context context = Application.instance();
		// Built from the localized best and points strings, so the final text depends on the app's
		// string resources.
		return context.getText(R.string.best_text)+ ": " + formatter.stringFromNumber(scoreNumber) + context.getText(R.string.pts_text) + " - " + accNumber + "%";
	}

	public int getVersion() {
		// -1 signals that info.plist had no version value.
		return version != null ? version.intValue() : -1;
	}

	@Override
	public String toString() {
		return "TTRTrack [ artist = " + this.artist + ", title = " + this.title + " ]";
	}

	public boolean isBundledTrack() {
		return this.bundledTrack;
	}

	/**
	 * Returns theme for a given difficulty level. Theme may be the album
	 * version or a plane theme.
	 * 
	 * @param difficultyLevel
	 * @return
	 */
	public TTRTheme themeForDifficultyLevel(int difficultyLevel) {
		// Lookup order: a named theme directory under the external files Themes folder, then
		// Level_N.ttrTheme in the data directory, then default.ttrTheme; the result can still be
		// null if the last one fails.
		String name = themeNameForDifficultyLevel(difficultyLevel);

		// If this has a theme name remapping and the new theme is available,
		// use the new one.
		if (name != null)
		{
			// force themes to come from the external storage.
			String themePath = PathUtils.combine(Application.instance().getExternalFilesDir(), "Themes", name + ".ttrTheme");
			// The named theme is used only when its path exists as a directory; otherwise lookup
			// falls through to the track's own themes.
			if (NSFileManager.defaultManager().fileExistsAtPathAndIsDirectory(themePath)) {
				return new TTRTheme().initWithContentsOfDirectory(themePath);
			}

		}
		// Otherwise just use the built-in theme for that level.
		TTRTheme result = new TTRTheme().initWithContentsOfDirectory(PathUtils.combine(getTrackDataDirectory(), "Level_" + difficultyLevel + ".ttrTheme"));

		if (result == null) {
			result = new TTRTheme().initWithContentsOfDirectory(PathUtils.combine(getTrackDataDirectory(), "default.ttrTheme"));
		}

		return result;
	}

	private String themeNameForDifficultyLevel(int difficultyLevel) {
		if (themeNameByDifficultyLevel == null) {
			return null;
		}
		// Keys are decimal strings, so level 3 is looked up as "3".
		return themeNameByDifficultyLevel.stringForKey(Integer.toString(difficultyLevel));
	}

	/**
	 * Works on the track passed in, not on this one. An empty genre is left out along with its
	 * separator.
	 */
	public String getTrackInfoString(TTRTrack track) {
		StringBuilder timeText = new StringBuilder();
		timeText.append(track.getArtist());
		timeText.append(" (");
		String genre = track.getGenre();
		if (genre != null && genre.length() > 0) {
			timeText.append(track.getGenre());
			timeText.append("; ");
		}
		// For a duration of 185 seconds, minutes is 3 and seconds is 5, padded to "05", giving
		// 3:05 followed by the localized minutes suffix.
		int minutes = (int) (track.getAudioFileDuration() / 60);
		int seconds = (int) (track.getAudioFileDuration() % 60);
		timeText.append(minutes);
		timeText.append(":");
		timeText.append(StringUtil.padLeft(Integer.toString(seconds), 2, "0"));
		timeText.append(Application.instance().getText(R.string.min_text));
		timeText.append(")");
		return timeText.toString();
	}

	/**
	 * Linear scan of the plist list; returns false when no list was loaded.
	 */
	public boolean hasDifficultyLevel(int difficultyFilter) {
		if (this.availableDifficultyLevels == null) {
			return false;
		}
		for (Integer track_level : this.availableDifficultyLevels)
		{
			if (track_level.intValue() == difficultyFilter)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Not read from info.plist; holds whatever setTotalLikes last stored, or null.
	 */
	public String totalLikes() {
		return this.totalLikes;
	}

	public void setTotalLikes(String totalLikes) {
		this.totalLikes = totalLikes;
	}
}
