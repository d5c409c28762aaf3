/*
 * Builds the app's local track catalogue on the first sharedDatabase call. Setup writes a .nomedia
 * marker to the external directory and copies bundled files under assets/Resources/ out of the app
 * package. It then scans the Tracks and Tutorial folders for .track entries and drops expired
 * ones. Playable tracks sit in a mutable list changed by addTrack, removeTrack and
 * removeAllDownloads. Tutorials are only searched by trackForUniqueID. Queries filter tracks by
 * difficulty level, with any boss track last, and pick random tracks while avoiding an immediate
 * repeat.
 */
package com.tortelix.taptapcore;

import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.AndroidApplication;
import com.quaredor.orbital.java.streams.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TTRLocalTrackDatabase
{
    private final static String TRACKS_FOLDER = "Tracks";
    private final static String TUTORIAL_FOLDER = "Tutorial";

    private static TTRLocalTrackDatabase shared = null;

    /**
     * loadLocalState runs once, after init completes, and only for the main track list, not for
     * the tutorials.
     */
    public static TTRLocalTrackDatabase sharedDatabase()
    {
        if (shared == null)
        {
            shared = new TTRLocalTrackDatabase().init();
            for (TTRTrack track : shared.tracks()) {
                track.loadLocalState();
            }
        }
        return shared;
    }

    private ArrayList<TTRTrack> tracks;

    private ArrayList<TTRTrack> tutorials;

    /**
     * Unique ID of the previous randomTrack result, used to reroll repeats; null before the first
     * pick.
     */
    private String lastRandomTrack;

    private TTRLocalTrackDatabase()
    {
    }

    private TTRLocalTrackDatabase init()
    {
        // Copying runs before scanning, so bundled tracks are on disk when the Tracks and Tutorial
        // folders are listed; tracks is assigned before tutorials.
        long time = System.currentTimeMillis();
        writeNoMediaFile(Application.instance().getExternalDir());
        copyAssetsFolderToFileSystem();
        time = System.currentTimeMillis();
        tracks = tracksInDirectory(TRACKS_FOLDER);
        tutorials = tracksInDirectory(TUTORIAL_FOLDER);
        return this;
    }

    /**
     * Creates the directory if needed and writes a single zero byte to .nomedia inside it;
     * failures are only logged.
     */
    private void writeNoMediaFile(String path)
    {
        OutputStream out = null;
        try
        {
            new File(path).mkdirs();
            out = new FileOutputStream(PathUtils.combine(path, ".nomedia"));
            out.write(0);
        }
        catch (IOException e)
        {
            Log.w("TTR", "Could not write .nomedia file at " + path, e);
        }
        finally
        {
            if (out != null)
                try { out.close(); } catch (IOException e) {}
        }
    }

    private final static boolean KIDS_MODE_ENABLED = true;
    /**
     * If the package file cannot be opened, nothing is copied. Only entries under the prefix are
     * copied, with the prefix stripped.
     */
    private void copyAssetsFolderToFileSystem()
    {
        String prefix = "assets/Resources/";

        ZipFile zipFile;
        try
        {
            zipFile = new ZipFile(Application.instance().getPackageResourcePath());
        }
        catch(IOException exception)
        {
            return;
        }
        for (Enumeration<? extends ZipEntry> zipEntries=zipFile.entries(); zipEntries.hasMoreElements();)
        {
            ZipEntry zipEntry = zipEntries.nextElement();
            if (zipEntry.getName().startsWith(prefix))
            {
                String destFileName = zipEntry.getName().substring(prefix.length());
                String destPath;
                // Routing example: Tracks/a.track/info.plist goes to internal storage, while
                // Themes/x/info.plist and every non-info.plist file go to external storage.
                if (!destFileName.startsWith("Themes") && destFileName.endsWith("info.plist"))
                    destPath = PathUtils.combine(Application.instance().getInternalFilesDir(), destFileName);
                else
                    destPath = PathUtils.combine(Application.instance().getExternalFilesDir(), destFileName);
                // fileCopy skips files that already exist, so later startups do not overwrite
                // earlier copies.
                fileCopy(zipFile, zipEntry, destPath);
            }
        }
        try
        {
            zipFile.close();
        }
        catch(IOException exception)
        {
        }
    }

    private void convertTrackPlist(String basePath)
    {
        String binaryPath = PathUtils.combine(basePath, "taptrack.ttr2_track");
        if (NSFileManager.defaultManager().fileExistsAtPath(binaryPath))
        {
            String xmlPath = PathUtils.combine(basePath, "taptrack.ttr2_track.xml");
            AndroidApplication.getInstance().nativePListBinaryToXml(binaryPath, xmlPath);
        }
    }

    private void fileCopy(ZipFile zipFile, ZipEntry zipEntry, String destPath)
    {
        File destFile = new File(destPath);
        try
        {
            // An existing destination, or an error while checking for one, skips the copy.
            if (destFile.exists())
                return;
        }
        catch (Exception e)
        {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try
        {
            destFile.getParentFile().mkdirs();
            in = zipFile.getInputStream(zipEntry);
            out = new FileOutputStream(destPath);
            StreamUtil.copy(in, out);
            // Setting each stream to null after closing keeps the finally block from closing it
            // again.
            in.close();
            in = null;
            out.close();
            out = null;
        }
        catch (IOException ioe)
        {
            Log.e(this.getClass().getSimpleName(), "Could not copy " + zipEntry.getName() + " to " + destPath);
        }
        finally
        {
            // Streams still set here were left open by a copy error.
            try
            {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Returns the live list itself, so callers' changes alter the database's contents.
     */
    public List<TTRTrack> tracks() {
        return tracks;
    }

    /**
     * Removes the track from the list and deletes both its info and data directories from disk.
     */
    public void removeTrack(TTRTrack t)
    {
        // The track list is not assigned yet while tracks are being expired during loading.
        if (tracks != null)
            tracks.remove(t);
        NSFileManager.defaultManager().removeItemAtPath(t.getTrackInfoDirectory());
        NSFileManager.defaultManager().removeItemAtPath(t.getTrackDataDirectory());
        removeUnusedThemes();
    }

    /**
     * Keeps only bundled tracks, in their original order, and deletes the directories of every
     * other track; an empty list is left untouched.
     */
    public void removeAllDownloads()
    {
        if(tracks.size() > 0)
        {
        	ArrayList<TTRTrack> bundledTracks = new ArrayList<TTRTrack>();
            for (TTRTrack track : tracks)
            {
            	if(track.isBundledTrack())
            		bundledTracks.add(track);
            	else
            	{
            		NSFileManager.defaultManager().removeItemAtPath(track.getTrackInfoDirectory());
            		NSFileManager.defaultManager().removeItemAtPath(track.getTrackDataDirectory());
            	}
            }
            tracks.clear();
            tracks.addAll(bundledTracks);
            removeUnusedThemes();
        }
    }

    /**
     * Lists names in the internal-storage folder with the extension track, e.g. Tracks/a.track. A
     * missing folder gives an empty list, and tracks whose init returns null are skipped. Each
     * track is built from both storage roots plus its relative path, and expired ones are removed
     * before the list is returned.
     */
    public ArrayList<TTRTrack> tracksInDirectory(String directory)
    {
        ArrayList<TTRTrack> tracks = new ArrayList<TTRTrack>();
        File dir = new File(PathUtils.combine(Application.instance().getInternalFilesDir(), directory));
        String[] files = dir.list();
        if (files != null)
        {
            for (String filename : files)
            {
                String ext = PathUtils.getExtension(filename);
                if (ext.equals("track"))
                {
                    TTRTrack t = new TTRTrack().initWithContentsOfDirectory(Application.instance().getInternalFilesDir(), Application.instance().getExternalFilesDir(), PathUtils.combine(directory, filename));
                    if (t != null)
                        tracks.add(t);
                }
            }
        }

        return expireTracks(tracks);
    }

    private Set<?> themesInDirectory(String directory)
    {
        return new HashSet<Object>();
    }

    /**
     * Searches tracks before tutorials; the first ID match wins, and null means neither list has
     * it.
     */
    public TTRTrack trackForUniqueID(String uniqueID)
    {
        for (TTRTrack track : tracks)
        {
            if (track.getUniqueID().equals(uniqueID))
                return track;
        }
        for (TTRTrack track : tutorials)
        {
            if (track.getUniqueID().equals(uniqueID))
                return track;
        }
        return null;
    }

    public boolean songsExist(Iterable<String> uniqueIDArray)
    {
        // True for an empty input; stops at the first ID that trackForUniqueID cannot find.
        for (String uniqueID : uniqueIDArray)
        {
            TTRTrack track = trackForUniqueID(uniqueID);
            if (track == null)
                return false;
        }
        return true;
    }

    public boolean songsExist(String[] uniqueIDArray)
    {
        // Same check as the Iterable overload, for an array.
        for (String uniqueID : uniqueIDArray)
        {
            TTRTrack track = trackForUniqueID(uniqueID);
            if (track == null)
                return false;
        }
        return true;
    }


    /**
     * A null level gives an empty list, 0 is treated as 1, and -1 matches every track. Example: A
     * (levels 1 and 2), B (boss of level 2) and C (online-only, level 2) at level 2 give [A, B].
     * The boss check comes before the online-only filter, so an online-only boss is still
     * returned. When several tracks are boss for the level, only the last one in list order is
     * appended.
     */
    public ArrayList<TTRTrack> tracksForDifficultyLevel(Integer requestedLevel)
    {
        ArrayList<TTRTrack> tracksForLevel = new ArrayList<TTRTrack>();
        if (requestedLevel != null)
        {
        	if(requestedLevel == 0)
        		requestedLevel = 1;
        	TTRTrack bossTrack = null;
            for (TTRTrack track : tracks)
            {
            	boolean isValidForDifficultyLevel = false;
            	if (requestedLevel == -1)
            	{
            		isValidForDifficultyLevel = true;
            	}
                for (Integer trackLevel : track.getDifficultyLevels())
                {
                    if (trackLevel.equals(requestedLevel))
                    {
                        isValidForDifficultyLevel = true;
                    }
                }
                if (isValidForDifficultyLevel)
                {
                	if(track.isBossTrackForDifficultyLevel(requestedLevel))
                	{
                		/* Always put the boss last */
                		bossTrack = track;
                		continue;
                	}

                	/* Online-only songs are not shown in normal play */
                	if (track.isOnlyPlayableInOnlinePlay())
                		continue;

                    tracksForLevel.add(track);
                }
            }
            if(bossTrack != null)
            	tracksForLevel.add(bossTrack);
        }
        return tracksForLevel;
    }

    /**
     * Picks from the last played difficulty level and rerolls to avoid repeating the previous
     * pick, unless only one track qualifies. Null when none does.
     */
    public TTRTrack randomTrack()
	{
		Random random = new Random();
		
		// Get the last used difficulty level.
		int maxLevel = 1;

		// With no saved level the pick comes from level 1.
		Integer lastLevel = NSUserDefaults.standardUserDefaults().integerForKey("TTRLastGameDifficultyLevel");
		if(lastLevel != null)
			maxLevel = lastLevel;

        ArrayList<TTRTrack> tmpTracks = tracksForDifficultyLevel(maxLevel);
		// No track has that level: there is nothing to pick.
		if (tmpTracks.isEmpty())
			return null;
		TTRTrack randTrack;
		// With [A, B] and A picked last time, the loop rerolls until it draws B; a single
		// qualifying track ends the loop at once, even when it repeats.
		do
		{
			int index = random.nextInt(tmpTracks.size());
			randTrack = tmpTracks.get(index);
		}
		while(randTrack.getUniqueID().equals(lastRandomTrack) && tmpTracks.size() > 1);

		lastRandomTrack = randTrack.getUniqueID();
		return randTrack;
	}

    private Set<?> themesForAvailableTracks()
    {
        return new HashSet<Object>();
    }

    public void addTrack(TTRTrack track)
    {
        // contains uses equals, so an equal track already in the list is moved to the end rather
        // than added twice.
        if(tracks.contains(track))
        {
            // Move the existing track to the end.
            tracks.remove(track);
        }
        tracks.add(track);
    }

    /**
     * Builds a new list of tracks that have not expired; each expired track goes through
     * removeTrack, which deletes its files from disk.
     */
    ArrayList<TTRTrack> expireTracks(ArrayList<TTRTrack> theTracks)
    {
        ArrayList<TTRTrack> activeTracks = new ArrayList<TTRTrack>();
        for(TTRTrack track : theTracks)
        {
            if(track.isExpired())
                removeTrack(track);
            else
                activeTracks.add(track);
        }
        return activeTracks;
    }

    public void removeUnusedThemes()
    {
        Set<?> songThemes = themesForAvailableTracks();
        Set<?> dirThemes = themesInDirectory("Themes-folder on documents");
        dirThemes.removeAll(songThemes);
    }
}
