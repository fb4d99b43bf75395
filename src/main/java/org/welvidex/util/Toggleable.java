/*
 * Anything that can be switched on or off through one setter.
 */
package org.welvidex.util;

public interface Toggleable {
	void setEnabled(boolean enabled);
}
