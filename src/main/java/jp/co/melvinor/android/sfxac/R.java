package jp.co.melvinor.android.sfxac;

public final class R
{
	public static final class attr
	{
	}

	public static final class drawable
	{
		public static final int app_icon = 2130837504;
		public static final int loader = 2130837505;
		public static final int loader_0 = 2130837506;
		public static final int loader_1 = 2130837507;
		public static final int loader_10 = 2130837508;
		public static final int loader_11 = 2130837509;
		public static final int loader_2 = 2130837510;
		public static final int loader_3 = 2130837511;
		public static final int loader_4 = 2130837512;
		public static final int loader_5 = 2130837513;
		public static final int loader_6 = 2130837514;
		public static final int loader_7 = 2130837515;
		public static final int loader_8 = 2130837516;
		public static final int loader_9 = 2130837517;
		public static final int roundcorner = 2130837518;
	}

	public static final class id
	{
		public static final int imageViewLoading = 2131099650;
		public static final int linearLayout1 = 2131099648;
		public static final int linearLayout2 = 2131099649;
	}

	public static final class layout
	{
		public static final int loading_circle = 2130903040;
	}

	public static final class string
	{
		public static final int app_name = 2130968576;
	}

	public static final class style
	{
		public static final int DialogFullscreen = 2131034113;
		public static final int DialogFullscreenTranslucent = 2131034112;
	}
}
