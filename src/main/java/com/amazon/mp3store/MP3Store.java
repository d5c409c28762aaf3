/*
 * Asks the installed music store app to open an album page, optionally auto-playing one track. It
 * does this by sending an implicit intent whose action and extras carry the album and track
 * identifiers. The single static method reports whether the launch call went through.
 */
package com.amazon.mp3store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MP3Store {
    
    public static final ComponentName Component = new ComponentName("com.amazon.mp3", "com.amazon.mp3.client.activity.LauncherActivity");
    
    private static final String ACTION_EXTERNAL_EVENT           = "com.amazon.mp3.action.EXTERNAL_EVENT";
    private static final String TYPE_SHOW_ALBUM_DETAIL          = "com.amazon.mp3.type.SHOW_ALBUM_DETAIL";
    private static final String EXTRA_EXTERNAL_EVENT_TYPE       = "com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE";
    private static final String EXTRA_ALBUM_ASIN                = "com.amazon.mp3.extra.ALBUM_ASIN";
    private static final String EXTRA_AUTO_PLAY_TRACK_ASIN      = "com.amazon.mp3.extra.AUTO_PLAY_TRACK_ASIN";
   
    /**
     * Returns false without doing anything when asinAlbum is null; a null asinTrack only leaves
     * out the auto-play extra.
     */
    public static boolean showAlbumDetail(Context context, String asinAlbum, String asinTrack) {

        boolean success = false;
        if (asinAlbum != null) {
            try {

                Intent intent = new Intent();
                intent.setAction(ACTION_EXTERNAL_EVENT);
                intent.putExtra(EXTRA_EXTERNAL_EVENT_TYPE, TYPE_SHOW_ALBUM_DETAIL);
                intent.putExtra(EXTRA_ALBUM_ASIN, asinAlbum);
                if (asinTrack != null) {
                    intent.putExtra(EXTRA_AUTO_PLAY_TRACK_ASIN, asinTrack);
                }
    
                // Any exception from startActivity, such as no activity matching the action, is
                // logged under the TTR tag and leaves success false.
                context.startActivity(intent);
                success = true;
    
            } catch (Exception e) {
                Log.e("TTR", "Error launching Amazon MP3 Store to view asinAlbum=" + asinAlbum + ", asinTrack=" + asinTrack, e);
            }
        }
        return success;
    }
}
