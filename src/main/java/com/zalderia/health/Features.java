/*
 * Public static mutable settings: two boolean toggles and one integer mode value.
 */
package com.zalderia.health;

public class Features {
	public static boolean showProfile = true;
	public static boolean showForeground = false;
	public static int BGK_METHOD = 0;
}
