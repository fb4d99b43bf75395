/*
 * Marker type for the app's screens; adds nothing to libGDX's Screen.
 */
package org.welvidex.gsm.screen;

import com.badlogic.gdx.Screen;

public interface AppScreen extends Screen {
}
