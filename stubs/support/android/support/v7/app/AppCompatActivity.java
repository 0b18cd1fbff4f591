/*
 * Stand-in for the support library's AppCompatActivity (android.support.v7.app), which no
 * registry here serves. It keeps only what the app calls: setSupportActionBar, done with the
 * framework's own Activity.setActionBar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        // Needs API 21, unlike the library.
        setActionBar(toolbar);
    }
}
