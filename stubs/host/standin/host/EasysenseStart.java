/*
 * Host stand-in: starts the app's main Activity under Robolectric, which stands in for Android
 * here. It idles the main looper for a few seconds as a device would run it, writes a PNG of the
 * window to target/easysense.png and prints the toolbar's title and subtitle.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toolbar;

import com.quaderen.easysense.EasysenseActivity;
import com.quaderen.easysense.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasysenseStart {

    /** Runs the main looper for the given time, as the device's main thread would. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        EasysenseActivity activity = Robolectric.buildActivity(EasysenseActivity.class).setup().get();
        run(Long.getLong("run.ms", 3000));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/easysense.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Subtitle: " + toolbar.getSubtitle());
    }
}
