/*
 * Callback receiving one translated string with its bundle and key.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.utils.I18NBundle;

public interface BundleSink
{
	void put(I18NBundle b, String key, String content);
}
