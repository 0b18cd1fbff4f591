/*
 * Host stand-in: Robolectric's SystemClock.sleep only advances a fake clock, so the app's
 * background loops (discovery, keep-alive, sensor refresh) would spin. On a device the thread
 * really sleeps; this shadow sleeps in real time as well, then advances the fake clock as before.
 */
package standin.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowRealSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            // An interrupt ends this sleep early; Android's SystemClock.sleep sleeps the full time
            // and only then sets the interrupt flag again.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
