/*
 * Stand-in for the device's clock, for SystemClock.sleep: under Robolectric a sleep moves the
 * simulated clock at once, so a background thread that sleeps in a loop would run the program's
 * time away. On the device a background thread waits; here too it waits, in real time. A sleep
 * on the main thread still moves the simulated clock.
 */
package stubhost;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
