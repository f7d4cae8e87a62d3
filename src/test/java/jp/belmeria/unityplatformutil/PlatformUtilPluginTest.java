/*
 * Robolectric tests of the platform utility plug-in inside the game's activity, covering the
 * progress loader, the two-button dialog, the fade overlay, device information and opening a
 * browser. Messages meant for the game show up as log lines under the Unity tag: the object name,
 * then the method and its argument. sent reads those lines back in order so the tests can compare
 * them with the callbacks expected. Many calls post their work to the main looper, so the tests
 * idle it before checking views.
 */
package jp.belmeria.unityplatformutil;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Transformation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.co.melvinor.android.sfxac.R;
import jp.co.melvinor.android.sfxac.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilPluginTest
{
	UnityActivity activity;
	PlatformUtilPlugin plugin = new PlatformUtilPlugin();

	@Before
	public void launch() throws Exception
	{
		// The plug-in keeps the first activity's overlay for the whole process; each test has its own.
		Field layout = PlatformUtilPlugin.class.getDeclaredField("layout");
		// The field is private and static, so access has to be opened, and null stands as the
		// target object.
		layout.setAccessible(true);
		layout.set(null, null);
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// Obj is the object name that starts every message sent.
		plugin.Init("Obj");
		shadowOf(getMainLooper()).idle();
	}

	static List<String> sent()
	{
		// Only the message text is kept, in logging order.
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void progressShowsLoaderUntilHidden() throws Exception
	{
		plugin.ShowProgress();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Android calls this once the dialog's window has focus.
		dialog.onWindowFocusChanged(true);
		AnimationDrawable loader = (AnimationDrawable) dialog.findViewById(R.id.imageViewLoading).getBackground();
		// The loader animation has twelve frames and runs once the window has focus.
		assertEquals(12, loader.getNumberOfFrames());
		assertTrue(loader.isRunning());
		// A second ShowProgress replaces the first dialog.
		plugin.ShowProgress();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		dialog = ShadowDialog.getLatestDialog();

		plugin.HideProgress();
		// The hide doesn't close the dialog at once, so the test sleeps 700 ms of real time and
		// then idles the looper before checking.
		Thread.sleep(700);
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Each ShowProgress reports show, the replacing one as well, and HideProgress reports hide
		// once.
		assertEquals(asList("Obj._ProgressFinished(show)", "Obj._ProgressFinished(show)", "Obj._ProgressFinished(hide)"), sent());
	}

	@Test
	public void dialogReportsOpenButtonsAndClose()
	{
		plugin.OpenDialog("title", "message", "OK", "Cancel");
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A second OpenDialog while one is up is ignored: the latest dialog is still the first,
		// and no open message is logged for it.
		plugin.OpenDialog("second", "ignored while one is up", "OK", "");
		shadowOf(getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Status 1 means open, 2 the positive button, 3 the negative, and 0 after CloseDialog. The
		// callbacks send the same numbers, but CloseDialog sends none.
		assertEquals(1, plugin.GetDialogStatus());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(3, plugin.GetDialogStatus());
		plugin.CloseDialog();
		assertFalse(dialog.isShowing());
		assertEquals(0, plugin.GetDialogStatus());

		plugin.OpenDialog("title", "message", "OK", "");
		shadowOf(getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty negative label hides that button.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(2, plugin.GetDialogStatus());
		plugin.CloseDialog();
		assertEquals(asList("Obj._CallbackDialog(1)", "Obj._CallbackDialog(3)", "Obj._CallbackDialog(1)", "Obj._CallbackDialog(2)"), sent());
	}

	@Test
	public void fadeCallsBackWithTargetAndFadeOffCancels()
	{
		View fade = activity.GetFadeView();
		plugin.FadeOn(0, 0, 0, 0, 255, 300);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, fade.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms of looper time the fade calls back once with 255, its fifth argument.
		assertEquals(asList("Obj._FadeCallback(255)"), sent());

		plugin.FadeOn(255, 255, 255, 255, 0, 1000);
		// The first frame of the fade; the looper would run it to its end at once.
		fade.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
		// FadeOff in mid-fade hides the view and ends its animation.
		plugin.FadeOff();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, fade.getVisibility());
		assertTrue(fade.getAnimation().hasEnded());
	}

	@Test
	public void deviceInfo()
	{
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The ANDROID_ID set in the settings provider is what GetAndroidId returns.
		assertEquals("a1b2c3", plugin.GetAndroidId());
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:12:34:56");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("02:00:00:12:34:56", plugin.GetMacAddress());
		assertEquals(activity.getFilesDir().getAbsolutePath(), plugin.GetLocalStragePath());
		// Each GetUniqID result parses as a UUID and two calls differ, so the id is new on every
		// call.
		assertNotEquals(UUID.fromString(plugin.GetUniqID()), UUID.fromString(plugin.GetUniqID()));
		assertEquals("1.0", plugin.GetAppVersion());

		PackageInfo superuser = new PackageInfo();
		superuser.packageName = "com.noshufou.android.su";
		// Installing a package with this name is enough for IsRooted to report true.
		shadowOf(activity.getPackageManager()).installPackage(superuser);
		assertTrue(plugin.IsRooted());
	}

	@Test
	public void openBrowserStartsView()
	{
		plugin.OpenBrowser("https://example.com/news");
		// The intent is read back from the activity's record of started activities, so no browser
		// is launched.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}
}
