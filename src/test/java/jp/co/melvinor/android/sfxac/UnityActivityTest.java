package jp.co.melvinor.android.sfxac;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import jp.belmeria.unityplatformutil.PlatformUtilPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest
{
	@Test
	public void launchShowsOverlayAndKeepsDialogAcrossStop()
	{
		ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
		UnityActivity activity = controller.get();
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity.GetLayout(), activity.GetFadeView().getParent());
		assertEquals(View.GONE, activity.GetFadeView().getVisibility());

		activity.OpenDialog("Obj", "title", "message", "OK", "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		controller.pause().stop();
		assertFalse(dialog.isShowing());
		controller.start().resume();
		assertTrue(dialog.isShowing());
		activity.CloseDialog();
		assertFalse(dialog.isShowing());

		// A new activity, such as after a rotation, drops the old one's alert and can open its own.
		activity.OpenDialog("Obj", "title", "message", "OK", "");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		activity = controller.recreate().get();
		assertFalse(dialog.isShowing());
		activity.OpenDialog("Obj", "again", "message", "OK", "");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void quitMenuSendsQuit()
	{
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		int before = windows.getViews().size();
		new PlatformUtilPlugin().OpenMenu("Obj");
		shadowOf(getMainLooper()).idle();
		assertEquals(before + 1, windows.getViews().size());

		MenuItem quit = shadowOf(activity).getOptionsMenu().findItem(1);
		assertEquals("\u7d42\u4e86", quit.getTitle());
		activity.onOptionsItemSelected(quit);
		assertEquals("PlatormUtil.CallFromAndroidMenu(quit)", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}
}
