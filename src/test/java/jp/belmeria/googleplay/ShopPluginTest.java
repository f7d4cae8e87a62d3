/*
 * Robolectric tests of the shop plug-in running inside the game's activity. PlayStoreBilling
 * answers as the billing service, and CallbackServer as the game's server, which grants gem100 as
 * 100 gems. launch optionally registers billing for the bind intent, starts the activity, waits
 * until the activity's mPurchase is set, and configures the plug-in. checkout hands the Play
 * Store's answer to the activity and returns the dialog the shop shows. pressOk clicks that
 * dialog's OK and returns the plug-in's active state: 2 after a grant and 3 after a cancel in
 * these tests.
 */
package jp.belmeria.googleplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.co.melvinor.android.sfxac.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CallbackServer;

@RunWith(RobolectricTestRunner.class)
public class ShopPluginTest
{
	/**
	 * Passed to SetBaseUrl. The restore test forms the store SKU as PREFIX plus the item name.
	 */
	static final String PREFIX = "jp.co.melvinor.sfxac.";
	PlayStoreBilling billing = new PlayStoreBilling(RuntimeEnvironment.getApplication());
	CallbackServer callbackServer;
	ShopActivity activity;
	ShopPlugin shop;

	@Before
	public void startServer() throws Exception
	{
		callbackServer = new CallbackServer(Collections.singletonMap("gem100", 100));
	}

	@After
	public void stopServer()
	{
		callbackServer.stop();
	}

	/** Launches the game, with Google Play's billing service where the device has it. */
	void launch(final boolean billingService)
	{
		if (billingService)
		{
			// Without this registration the activity's bind doesn't reach billing, and the
			// no-service test relies on that.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "InAppBillingService"), billing);
		}
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// Without the service nothing is waited for, since mPurchase is only checked when billing
		// is registered.
		settle(() -> !billingService || activity.mPurchase != null);
		shop = new ShopPlugin();
		shop.Init("Shop", "gem100,gem500");
		shop.SetBaseUrl(callbackServer.url(), PREFIX);
		shop.SetMessage("You got %s gems.", "Cancelled.", "Error.");
	}

	/** Lets the billing calls made off the UI thread report back on it, until done. */
	void settle(BooleanSupplier done)
	{
		// Up to 100 rounds 50 ms apart, about five seconds, running queued main-looper tasks each
		// round. The last idle runs tasks posted after done turned true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			shadowOf(getMainLooper()).idle();
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		shadowOf(getMainLooper()).idle();
	}

	int owned()
	{
		// Counts owned items straight from the billing object, not through the helper, so a
		// consume shows as the count falling to 0.
		return billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	/** The Play Store's answer to the checkout, then the shop's dialog. */
	AlertDialog checkout() throws Exception
	{
		// The purchase flow must have sent its intent with the shop activity's request code, or
		// handleActivityResult would ignore the result.
		assertEquals(ShopActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(ShopActivity.RC_REQUEST, Activity.RESULT_OK, billing.checkout());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	int pressOk(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return shop.GetActive();
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedAndCounted() throws Exception
	{
		launch(true);
		assertTrue(shop.isCreate());
		// Without payNextCheckout the next checkout comes back unpaid, which the cancel test
		// relies on.
		billing.payNextCheckout();
		shop.Buy("gem100", "session-1");
		// While the purchase is under way SetActive(0) doesn't take: the state still reads 1.
		shop.SetActive(0);
		assertEquals(1, shop.GetActive());
		AlertDialog dialog = checkout();
		assertEquals("You got 100 gems.", shadowOf(dialog).getMessage());
		// Consumption runs on a worker thread, so the test waits for the owned count to reach 0.
		settle(() -> owned() == 0);
		assertEquals(0, owned());
		assertEquals(2, pressOk(dialog));
	}

	@Test
	public void unpaidCheckoutShowsCancel() throws Exception
	{
		launch(true);
		shop.Buy("gem100", "session-1");
		AlertDialog dialog = checkout();
		assertEquals("Cancelled.", shadowOf(dialog).getMessage());
		assertEquals(3, pressOk(dialog));
	}

	@Test
	public void itemTheServerDoesNotGrantShowsCancel() throws Exception
	{
		launch(true);
		billing.payNextCheckout();
		// gem500 is paid for, but the server's map lists only gem100, so no grant is made and the
		// shop shows the cancel message.
		shop.Buy("gem500", "session-1");
		AlertDialog dialog = checkout();
		assertEquals("Cancelled.", shadowOf(dialog).getMessage());
		assertEquals(3, pressOk(dialog));
	}

	@Test
	public void withoutBillingServiceBuyShowsCancel()
	{
		launch(false);
		shop.Buy("gem100", "session-1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancelled.", shadowOf(dialog).getMessage());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// No flow started, so the helper's request code is still -1 and result code 1 is left to
		// the activity.
		assertFalse(activity.mHelper.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void verifyPurchaseRestoresOwnedPurchases() throws Exception
	{
		// A paid purchase is made before launch, so the game starts already owning gem100 and
		// VerifyPurchase has to restore it.
		billing.payNextCheckout();
		billing.getBuyIntent(3, "", PREFIX + "gem100", "inapp", "");
		billing.checkout();
		launch(true);
		assertEquals(0, shop.isVerifyPurchase());
		shop.VerifyPurchase("session-1");
		// isVerifyPurchase goes from 0 to 1 once the restore is done, and msg_cnt holds the
		// granted count as text.
		assertEquals(1, shop.isVerifyPurchase());
		assertEquals("100", activity.msg_cnt);
		settle(() -> owned() == 0);
		assertEquals(0, owned());
	}
}
