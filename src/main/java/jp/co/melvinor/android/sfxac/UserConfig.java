package jp.co.melvinor.android.sfxac;

/**
 * Holds a build-time debug flag for the app, set to false.
 */
public final class UserConfig
{
	public static final boolean DEBUG = false;
}
