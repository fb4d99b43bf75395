/*
 * Keeps the activity's screen on while enabled by adding or clearing the window's keep-screen-on
 * flag, posting each change to the UI thread.
 */
package org.welvidex.android

import android.app.Activity
import com.badlogic.gdx.Gdx
import org.welvidex.util.Toggleable

class AndroidWakeLock constructor(val activity: Activity) : Toggleable {
    private var held = false

    override fun setEnabled(enabled: Boolean) {
        // Calls that repeat the current state return early, so the window is touched only on a
        // real change.
        if (enabled == this.held) {
            return
        }
        Gdx.app.debug("AndroidWakeLock", "Changing wake lock to: $enabled")
        this.held = enabled
        if (enabled) {
            activity.runOnUiThread { activity.window.addFlags(128) } // FLAG_KEEP_SCREEN_ON
        } else {
            activity.runOnUiThread { activity.window.clearFlags(128) } // FLAG_KEEP_SCREEN_ON
        }
    }
}
