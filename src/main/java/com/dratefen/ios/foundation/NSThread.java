/*
 * Thread helpers built on Android Loopers: one tests whether the caller is the main thread, the
 * other runs a selector on a new thread that owns a Looper for the duration of the call.
 */
package com.dratefen.ios.foundation;

import android.os.Handler;
import android.os.Looper;

import com.quaredor.orbital.util.Selector;

public class NSThread extends NSObject
{
    public static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void detachNewThreadSelectorToTargetWithObject(Selector selector, Object target, Object object) {
        Thread thread = new Thread(new java.lang.Runnable()
        {
            @Override
            public void run() {
                Looper.prepare();

                selector.invokeWithOptionalParameters( target, object );
                
                // The quit is queued after anything the selector posted to this thread's Looper
                // without delay, so that work runs first; loop() then returns and the thread ends.
                final Handler threadHandler = new Handler();
                threadHandler.post(new java.lang.Runnable()
                {
                    @Override
                    public void run()
                    {
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        });
        thread.start();

    }
}
