package jp.co.melvinor.android.sfxac;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;

import java.lang.reflect.Method;
import java.util.Collections;

import jp.belmeria.googleplay.ShopPlugin;
import jp.belmeria.unityplatformutil.PlatformUtilPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.CallbackServer;

/**
 * Unity's part, played once: Android (here Robolectric) launches UnityActivity with the billing
 * and callback server stand-ins in place, and the game's scripts make a few of their calls through
 * the Java bridge, which reaches package-private methods too. Run it with
 * mvn -q test -Dtest=GameStart.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	/** What Unity's bridge does: call a method of the plug-in by name. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Method m : target.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void start() throws Exception
	{
		PlayStoreBilling billing = new PlayStoreBilling(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		CallbackServer callbackServer = new CallbackServer(Collections.singletonMap("gem100", 100));

		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		System.out.println("Launched " + activity.getClass().getName());

		PlatformUtilPlugin util = new PlatformUtilPlugin();
		util.Init("PlatformUtil");
		System.out.println("App version " + util.GetAppVersion() + ", files in " + util.GetLocalStragePath());
		util.OpenDialog("Welcome", "Start the game?", "Yes", "No");
		shadowOf(getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		System.out.println("Dialog status " + util.GetDialogStatus());
		util.CloseDialog();
		call(util, "ShowProgress");
		call(util, "HideProgress");
		Thread.sleep(600);
		shadowOf(getMainLooper()).idle();

		ShopPlugin shop = new ShopPlugin();
		shop.Init("Shop", "gem100");
		call(shop, "SetBaseUrl", callbackServer.url(), "jp.co.melvinor.sfxac.");
		call(shop, "SetMessage", "You got %s gems.", "The purchase was cancelled.", "The purchase failed.");
		billing.payNextCheckout();
		call(shop, "Buy", "gem100", "session-1");
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, billing.checkout());
		AlertDialog shopDialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Shop says: " + shadowOf(shopDialog).getMessage());
		shopDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		System.out.println("Shop active " + call(shop, "GetActive"));
		callbackServer.stop();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			System.out.println("Unity received " + item.msg);
		}
	}
}
