/*
 * Exposes device queries and screen helpers to a Unity game, sending asynchronous results back
 * with UnityPlayer.UnitySendMessage to the game object named in Init. Init must run first: it
 * stores that name, checks whether the current activity's fully qualified class name contains
 * "UnityActivity" after its first character, and on the UI thread sets up the static layout and
 * fade view, either fetched by reflection from that activity or created and added as content.
 * Dialog and progress calls go by reflection to same-named activity methods, with failures only
 * logged. FadeOn and FadeOff share static visibility and animation state, touched only inside
 * UI-thread runnables.
 */
package jp.belmeria.unityplatformutil;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 端末情報取得系プラグイン
 */
@TargetApi(3)
public class PlatformUtilPlugin {
	/** ログ用タグ */
	static final String TAG = "PlatformUtilPlugin";

	/** for Root checking */
	private static final String APP_NAME_SUPERUSER = "com.noshufou.android.su";

	/** 結果を受け取るゲームオブジェクトの名称 */
	private String mGameObject;
	/** Activity of Unity or 独自 */
	private boolean isUnityActivity = false;
	/** 単色フェード用レイアウト */
	private static View fadeView = null;
	/** 全てのViewを保持したレイアウト */
	private static FrameLayout layout = null;
	
	/** 初期化処理 */
	public void Init(String gameObject) {
		// Every later UnitySendMessage and reflective dialog or progress call passes this name.
		this.mGameObject = gameObject;

		// Activity
		final Activity activity = UnityPlayer.currentActivity;
		if (activity.getClass().getName().indexOf("UnityActivity") > 0)
			this.isUnityActivity = true;
		// Runs on UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// layout and fadeView are static, so once layout is set, later Init calls on any
				// instance reuse it.
				if (layout == null) {
					if (isUnityActivity) {
						// If GetLayout or GetFadeView is missing, the exception is logged and the
						// field stays null.
						try {
							Class c = activity.getClass();
							Method m = c.getMethod("GetLayout");
							layout = (FrameLayout) m.invoke(activity);
							m = c.getMethod("GetFadeView");
							fadeView = (View) m.invoke(activity);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage().toString());
						}
					} else {
						// Creates a full-screen frame added on top of the activity's content, with
						// the fade view inserted at index 0, behind later children until FadeOn
						// raises it.
						layout = new FrameLayout(activity);
						activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);
						fadeView = new View(activity);
						layout.addView(fadeView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
					}
				}
			}
		});
	}
	
	/** 終了処理 */
	public void Destroy() {
	}

	/**
	 * Get the MAC address of this device.
	 * @return String MAC address
	 */
	public String GetMacAddress() {
		WifiManager wifiManager = (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		return macAddress;
	}
	
	/**
	 * Get the Android ID
	 * @return String the Android ID
	 */
	public String GetAndroidId() {
		Activity activity = UnityPlayer.currentActivity;
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}
	
	/**
	 * Get the local storage path
	 * @return String the Local storage path
	 */
	public String GetLocalStragePath() {
		Activity activity = UnityPlayer.currentActivity;
		return activity.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Get a random unique ID.
	 * @return String
	 */
	public String GetUniqID(){
		// Each call makes a new random UUID string, so callers must store it to reuse it.
		String id = UUID.randomUUID().toString();
		return id;
	}
	
	public String GetAppVersion() {
		Activity activity = UnityPlayer.currentActivity;
		// Stays empty when the lookup of this app's own package fails.
		String ret = "";
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			ret = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Open the browser
	 */
	public void OpenBrowser(String url) {
		Activity activity = UnityPlayer.currentActivity;
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// The system picks the app that handles the URI; this runs on the caller's thread.
		activity.startActivity(i);
	}
	
	/**
	 * Get the status of the Dialog.
	 */
	public int GetDialogStatus() {
		// Remains 0 when the activity has no GetDialogStatus method or the call fails.
		int stat = 0;
		try {
			Activity activity = UnityPlayer.currentActivity;
			Class c = activity.getClass();
			Method m = c.getMethod("GetDialogStatus");
			stat = (Integer) m.invoke(activity);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage().toString());
		}
		return stat;
	}
	
	/**
	 * Open Dialog
	 */
	public void OpenDialog(final String title, final String msg, final String button1, final String button2) {
		// The activity's five-string OpenDialog receives the stored game object name first, then
		// the caller's four strings.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Class c = activity.getClass();
					Method m = c.getMethod("OpenDialog", String.class,
							String.class, String.class,
							String.class, String.class);
					m.invoke(activity, mGameObject, title, msg, button1, button2);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage().toString());
				}
			}
		});
	}
	
	/**
	 * Close Dialog
	 */
	public void CloseDialog() {
		// Runs on the calling thread, unlike OpenDialog.
		try {
			Activity activity = UnityPlayer.currentActivity;
			Class c = activity.getClass();
			Method m = c.getMethod("CloseDialog");
			m.invoke(activity);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage().toString());
		}
	}
	
	/**
	 * Open the Menu
	 */
	public void OpenMenu(final String gameObject) {
		Log.d(TAG, "OpenMenu: " + gameObject);
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The gameObject argument is only logged; the menu opens on the UI thread.
				activity.openOptionsMenu();
			}
		});
	}
	
	/**
	 * Check If Root Device
	 */
	public boolean IsRooted() {
		// Returns true if the superuser package is installed or an su process can be started,
		// otherwise false.
		Activity activity = UnityPlayer.currentActivity;

		try {
			PackageManager pm = activity.getPackageManager();
			pm.getApplicationInfo(APP_NAME_SUPERUSER, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// APPはインストールされていない。
		} catch (Exception e) {
			Log.d(TAG, e.getMessage().toString());
		}
		try {
			// exec throws IOException when no su binary can be started; on success the process is
			// destroyed at once.
			Process process = Runtime.getRuntime().exec("su");
			process.destroy();
			return true;
		} catch (IOException e) {
			// no su
			Log.d(TAG, e.getMessage().toString());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage().toString());
		}
		return false;
	}

	/**
	 * Show Progress
	 **/
	void ShowProgress() {
		Log.d(TAG, "ShowProgress:" + this.isUnityActivity);
		// Only the Unity-derived activity shows progress; otherwise _ProgressFinished with "show"
		// is sent immediately.
		if( this.isUnityActivity ) {
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Class c = activity.getClass();
						Method m = c.getMethod("ShowProgress", String.class);
						m.invoke(activity, mGameObject);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage().toString());
					}
				}
			});
		}else{
			UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "show");
		}
	}

	/**
	 * Hide Progress
	 **/
	void HideProgress() {
		Log.d(TAG, "HideProgress:" + this.isUnityActivity);
		// Mirrors ShowProgress, sending "hide" when there is no Unity-derived activity.
		if( this.isUnityActivity ) {
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Class c = activity.getClass();
						Method m = c.getMethod("HideProgress", String.class);
						m.invoke(activity, mGameObject);
					} catch (Exception e) {
						Log.e(TAG, "-----");
						Log.e(TAG, e.getMessage().toString());
					}
				}
			});
		}else{
			UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "hide");
		}
	}

	/**
	 * colorクラスで色を作成する
	 */
	private int toColor(int r,int g,int b,int a){
		// Pure black becomes blue 1, so (0,0,0,255) yields argb(255,0,0,1).
		if(r == 0 && g == 0 && b == 0)b = 1;//黒の場合はbを1に変換
		return Color.argb(a, r, g, b);
	}

	/**
	 *フェード処理を行う。
	 */
	void FadeOn(final int r,final int g,final int b,final int fa,final int ta, final int duration) {
		// runOnUiThread
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While a fade runs, further FadeOn calls do nothing until onAnimationEnd or
				// FadeOff clears the flag.
				if(visibility){//表示中ならとりあえず現在のアニメーションは無視。
					return;
				}

				// Raises the fade view above the other children and moves focus to it; the color
				// is set opaque and the animation supplies the transparency.
				fadeView.setVisibility(View.VISIBLE);
				fadeView.bringToFront();//一番前に持ってくる。
				layout.requestFocus();
				fadeView.requestFocus();
				
				Log.d(TAG, "Fade: "+fa+" "+ta+" "+duration);
				
				//色をセットする　0から1ではなく0-255をセットするようにする
				fadeView.setBackgroundColor(Color.argb(255, r, g, b));

				//表示設定をしておく
				visibility = true;

				//アニメの設定
				alphaAnime = new AlphaAnimation(fa / 255f, ta / 255f);

				//ふぇえどイン、ふぇえどアウトのコールバックをしてもらう
				alphaAnime.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation anim) {
						// Sends the target alpha as a decimal string, e.g. "255", to
						// _FadeCallback.
						String val = ""+ta;

						//表示フラグを下げる。
						visibility = false;
						UnityPlayer.UnitySendMessage(mGameObject, "_FadeCallback", val);
					}

					@Override
					public void onAnimationRepeat(Animation anim) {
					}
					@Override
					public void onAnimationStart(Animation anim) {
					}
				});
				
				// Duration is in milliseconds; fa and ta were divided by 255, so fa 0 and ta 255
				// fade from transparent to full color.
				alphaAnime.setDuration(duration);

				// Keeps the final alpha after the end, so the view stays at ta's opacity.
				alphaAnime.setFillAfter(true);

				fadeView.startAnimation(alphaAnime);
			}
		}); // runOnUiThread

	}

	/**
	 * Shared by all instances; set when a fade starts and cleared by its end callback or FadeOff.
	 */
	private static boolean visibility = false;//表示非表示フラグ
	/**
	 * Holds the last fade so FadeOff can cancel it.
	 */
	private static AlphaAnimation alphaAnime = null;

	/**
	 * フェードを停止させる
	 */
	void FadeOff() {
		final Activity activity = UnityPlayer.currentActivity;
		//runOnUiThread
		activity.runOnUiThread(new Runnable() {
			@TargetApi(8)
			@Override
			public void run() {

			    //表示中でなければ何もしない
			    if(!visibility)return;
			    
			    // Acts only while a fade is still running, since onAnimationEnd already clears the
			    // flag; it cancels the animation and sets the view to GONE.
			    if (alphaAnime != null) alphaAnime.cancel();
			    fadeView.setVisibility(View.GONE);
			    visibility = false;
			}
		}); // runOnUiThread
	}

}
