/*
 * Declares the app's custom C2D message permission name as a constant.
 */
package jp.co.melvinor.android.sfxac;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.co.melvinor.android.sfxac.permission.C2D_MESSAGE";
	}
}
