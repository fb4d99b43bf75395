/*
 * Computes the part of the screen that the display cutout leaves free, and falls back to the whole
 * screen. One Rectangle is filled and returned on every call, so a caller that keeps it sees it
 * change on the next call.
 */
package org.welvidex.util.android;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;

import org.welvidex.util.BoundsProvider;

/** The screen area the display cutout leaves free, in screen pixels with y up. */
public final class AndroidServices extends BoundsProvider {
    private final Activity activity;
    private final Rectangle safeArea = new Rectangle();

    public AndroidServices(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Rectangle computeBounds() {
        int width = Gdx.graphics.getWidth();
        int height = Gdx.graphics.getHeight();
        safeArea.set(0, 0, width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Insets are null while the decor view is not attached, and then the whole screen is
            // kept.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                // With y up, the origin moves by the left and bottom insets: a 1080x2340 screen
                // with a 90 pixel top inset gives 0, 0, 1080, 2250.
                safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetBottom(),
                        width - cutout.getSafeInsetLeft() - cutout.getSafeInsetRight(),
                        height - cutout.getSafeInsetTop() - cutout.getSafeInsetBottom());
            }
        }
        return safeArea;
    }
}
