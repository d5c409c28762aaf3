/*
 * Main-thread timer: the constructor immediately posts the timer to a Handler on the main Looper,
 * and each firing calls the selector on the target with the timer as its argument, then posts
 * again when repeating. Pausing only skips the calls while the schedule keeps running; invalidate
 * stops further firings.
 */
package com.dratefen.ios.foundation;

import android.os.Handler;
import android.os.Looper;

import com.quaredor.orbital.util.Selector;

public class NSTimer implements Runnable
{
    private final double intervalS;
    private final Object target;
    private final Selector selector;
    private final Handler handler;
    private boolean repeats = false;
    private boolean paused = false;

    public static NSTimer scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(
            double intervalS, Object target, Selector selector, Object userInfo, boolean repeats )
    {
        return new NSTimer( intervalS, target, selector, userInfo, repeats );
    }

    public NSTimer( double intervalS, Object target, Selector selector, Object userInfo, boolean repeats )
    {
        this.intervalS = intervalS;
        this.target = target;
        this.selector = selector;
        this.repeats = repeats;
        handler = new Handler( Looper.getMainLooper() );
        schedule();
    }

    @Override
    public void run()
    {
        if( !paused )
        {
            selector.invokeWithOptionalParameters( target, this );
        }
        if( repeats )
        {
            schedule();
        }
    }

    private void schedule()
    {
        // Seconds become whole milliseconds by truncation, so 1.5 gives 1500. Rescheduling happens
        // after the callback, so a repeat period also includes the callback's run time, and an
        // invalidate call inside the selector prevents the repost.
        handler.postDelayed( this, (long) ( intervalS * 1000 ) );
    }

    public void invalidate()
    {
        repeats = false;
        handler.removeCallbacks( this );
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }
}
