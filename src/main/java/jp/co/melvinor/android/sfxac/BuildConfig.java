package jp.co.melvinor.android.sfxac;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
