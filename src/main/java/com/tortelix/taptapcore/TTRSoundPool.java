/*
 * Preloads a fixed set of raw sound resources into one SoundPool and plays them by resource id.
 * init must run before playSystemSound, because the resource-to-sound-id map is only filled there.
 * An id that was never loaded is logged and ignored.
 */
package com.tortelix.taptapcore;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.tortelix.taptaprevenge4.R;

import java.util.HashMap;
import java.util.Map;

public class TTRSoundPool {
    
    private static TTRSoundPool instance = new TTRSoundPool();
    
    private final SoundPool soundPool;
    private final Map<Integer, Integer> resIdToSoundId;
    
    public static TTRSoundPool getInstance() {
        if( instance == null ) {
            throw new IllegalStateException("TTRSoundPool has not yet been created.");
        }
        return instance;
    }
    
    public TTRSoundPool() {
        resIdToSoundId = new HashMap<Integer,Integer>();
        // Only one stream plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
    }
    
    public void init( Context ctx ) {
    	loadSound( ctx, R.raw.wipe_lr );
    	loadSound( ctx, R.raw.wipe_rl );
    	loadSound( ctx, R.raw.difficulty_level );
    }
    
    private void loadSound( Context ctx, int resid ) {
    	Integer soundId = soundPool.load(ctx, resid, 1);
        // The map goes from resource id to the id that SoundPool returned, which play needs.
        resIdToSoundId.put( resid, soundId);
    }
    
    public void playSystemSound( int resid ) {
        Integer soundId = resIdToSoundId.get(resid);
        if( soundId == null ) {
            Log.w("TTR", "Can not find resource " + resid );
        } else {
	        soundPool.play(
	              soundId         , // ID of sample to play
	              1	              , // left channel volume
	              1               , // right channel volume
	              0               , // priority
	              0               , // play once
	              1               ); // rate
        }        
    }

}
