/*
 * Hosts the Unity player and gives Unity code a loading overlay and an alert dialog, reporting
 * back through UnitySendMessage. ShowProgress shows the overlay and starts a thread that polls
 * mDialogHide every 500 ms. HideProgress sets that flag, and the thread then messages the handler,
 * which dismisses the overlay on the main thread. OpenDialog and CloseDialog track the alert in
 * dialog_status: 0 closed, 1 open, and 2 or 3 after a button press. onStart re-shows both static
 * dialogs, onStop hides them, and onDestroy dismisses them.
 */
package jp.co.melvinor.android.sfxac;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import jp.belmeria.googleplay.ShopActivity;

/**
 * Hosts the Unity player and reports dialog state to Unity objects. Dialog fields are static, and
 * the dialogs end with the activity instance that shows them.
 */
public class UnityActivity extends ShopActivity implements DialogInterface.OnClickListener, Runnable
{
	private static final String TAG = "UnityActivity";
	/**
	 * The button values match the "2" and "3" strings sent to _CallbackDialog, just as "1" matches
	 * DIALOG_STAT_OPEN.
	 */
	static final int DIALOG_BUTTON1 = 2;
	static final int DIALOG_BUTTON2 = 3;
	static final int DIALOG_STAT_INIT = 0;
	static final int DIALOG_STAT_OPEN = 1;
	private static Dialog progressDialog;
	/**
	 * Name of the Unity object that receives _ProgressFinished; when it is null, nothing is sent.
	 */
	private static String mProgressObject;
	/**
	 * Volatile because it is written by HideProgress's caller and read by the polling thread.
	 */
	private static volatile boolean mDialogHide;
	private static int dialog_status;
	private static AlertDialog alertDialog;
	private static FrameLayout layout = null;
	private static View fadeView = null;
	private Thread thread;
	private Handler handler;

	public UnityActivity()
	{
		// Built during construction on the main thread, so _HideProgress runs there whatever
		// message arrives.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				UnityActivity.this._HideProgress();
			}
		};
	}

	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(saveInstanceState);
		// The fields are static, so they are reset here; otherwise a previous instance's dialog
		// state would block OpenDialog.
		dialog_status = DIALOG_STAT_INIT;
		alertDialog = null;
		layout = new FrameLayout(this);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		fadeView = new View(this);
		// Inserted at index 0 so it sits below later children, and kept GONE until a caller
		// changes it.
		layout.addView(fadeView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		fadeView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// The static dialogs belong to this activity's window, so they end with it.
		if (alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(TAG, "onCreateOptionsMenu");
		// Adds a single item with id 1, which onOptionsItemSelected matches.
		menu.add(0, 1, 0, "\u7d42\u4e86").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId())
		{
			case 1:
				// Quitting is left to Unity instead of finishing here; every item returns true.
				UnityPlayer.UnitySendMessage("PlatormUtil", "CallFromAndroidMenu", "quit");
				break;
		}
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Dialogs are hidden in onStop and re-shown here, not dismissed, so they survive the
		// activity leaving the foreground.
		if (alertDialog != null)
		{
			alertDialog.show();
		}
		if (progressDialog != null)
		{
			progressDialog.show();
		}
		Log.d(TAG, "onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (alertDialog != null)
		{
			alertDialog.hide();
		}
		if (progressDialog != null)
		{
			progressDialog.hide();
		}
		Log.d(TAG, "onStop");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Log.e(TAG, "onClick: " + which);
	}

	@Override
	public void run()
	{
		try
		{
			// Because of the 500 ms poll, the overlay closes up to half a second after
			// HideProgress.
			while (!mDialogHide)
			{
				Thread.sleep(500L);
			}
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getMessage().toString());
		}
		// This is also sent after an interrupt, so the overlay is dismissed even if polling ends
		// early.
		this.handler.sendEmptyMessage(0);
	}

	public void ShowProgress(String progressObj)
	{
		mProgressObject = progressObj;
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		progressDialog = new Dialog(this, R.style.DialogFullscreenTranslucent) {
			@Override
			public void onWindowFocusChanged(boolean hasFocus)
			{
				super.onWindowFocusChanged(hasFocus);
				// This runs on every focus change, resetting the loader background and starting
				// its animation.
				ImageView imgViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
				imgViewLoading.setBackgroundResource(R.drawable.loader);
				AnimationDrawable animation = (AnimationDrawable) imgViewLoading.getBackground();
				animation.start();
			}
		};
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean result = true;
				switch (keyCode)
				{
					// BACK is forwarded to the activity and SEARCH is swallowed. Other keys get default
					// handling.
					case KeyEvent.KEYCODE_BACK:
						UnityActivity.this.dispatchKeyEvent(event);
						break;
					case KeyEvent.KEYCODE_SEARCH:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}
		});
		View loadingV = LayoutInflater.from(this).inflate(R.layout.loading_circle, null);
		progressDialog.setContentView(loadingV);
		progressDialog.show();
		// The flag is cleared before the thread starts; otherwise a leftover true from an earlier
		// HideProgress would make the new thread hide this dialog at once.
		mDialogHide = false;
		this.thread = new Thread(this);
		this.thread.start();
		if (mProgressObject != null)
		{
			UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished", "show");
		}
	}

	public void HideProgress(String progressObj)
	{
		// This only raises the flag; the dismissal happens later on the main thread through the
		// polling thread and the handler.
		mDialogHide = true;
		// The object given here, not the one from ShowProgress, receives "hide".
		mProgressObject = progressObj;
	}

	private void _HideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			// "hide" is reported only when a dialog was actually dismissed, so repeated handler
			// messages stay silent.
			if (mProgressObject != null)
			{
				UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished", "hide");
			}
		}
	}

	public int GetDialogStatus()
	{
		return dialog_status;
	}

	public void OpenDialog(final String gameObject, String title, String msg, String button1, String button2)
	{
		// After a button press the status is 2 or 3, so new calls are ignored until CloseDialog
		// resets it to 0.
		if (alertDialog == null && dialog_status == DIALOG_STAT_INIT)
		{
			Log.d(TAG, "OpenDialog:" + dialog_status + " " + alertDialog);
			dialog_status = DIALOG_STAT_OPEN;
			setTheme(-1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "2");
					dialog_status = DIALOG_BUTTON1;
					Log.d(TAG, "OpenDialog:" + dialog_status);
				}
			});
			// A null or empty second label gives a one-button dialog.
			if (button2 != null && button2.length() > 0)
			{
				builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "3");
						dialog_status = DIALOG_BUTTON2;
						Log.d(TAG, "OpenDialog:" + dialog_status);
					}
				});
			}
			alertDialog = builder.create();
			// Outside touches are ignored and BACK and SEARCH are consumed below, so a button is
			// the only way out.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					boolean result = true;
					Log.d(TAG, "onKey:" + keyCode);
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_SEARCH:
							break;
						default:
							result = false;
							break;
					}
					return result;
				}
			});
			alertDialog.show();
			UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "1");
		}
	}

	public void CloseDialog()
	{
		Log.d(TAG, "CloseDialog " + dialog_status);
		// A status of 0 means no dialog is open and nothing happens; otherwise resetting to 0 lets
		// the next OpenDialog through.
		if (dialog_status != DIALOG_STAT_INIT)
		{
			alertDialog.dismiss();
			alertDialog = null;
			dialog_status = DIALOG_STAT_INIT;
		}
	}

	/**
	 * Returns the overlay layout made by the most recently created instance.
	 */
	public FrameLayout GetLayout()
	{
		return layout;
	}

	public View GetFadeView()
	{
		return fadeView;
	}
}
