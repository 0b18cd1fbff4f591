/*
 * Stand-in for the support library's ContextCompat (android.support.v4.content), which no
 * registry here serves. It keeps only getDrawable, done with the framework's Context.getDrawable.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        // No fallback below API 21, unlike the library.
        return context.getDrawable(id);
    }
}
