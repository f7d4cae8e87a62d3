/*
 * Extends the Unity player activity to report network reachability and a coarse signal-strength
 * percentage. GetReachability queries ConnectivityManager on every call, while GetSignalStrength
 * only returns a field that the phone-state listener rewrites on each radio update. The listener
 * is registered in onResume and unregistered in onPause, so the field keeps its last value while
 * paused. GSM, EVDO or CDMA readings are bucketed into 0, 25, 50, 75 or 99, and an LTE network
 * type forces 50.
 */
package jp.belmeria.networkstatus;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Network Status plugin for Android
 */
@TargetApi(7)
public class NetworkStatusActivity extends UnityPlayerActivity {
	@Override
	public void onCreate(Bundle saveInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(saveInstanceState);
		// Starts at 0 so GetSignalStrength reports no signal until the first listener callback
		// after onResume.
		this.signalStrength = 0;
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "networkstatus.onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Lazily fetches and caches the telephony service, which onResume, onPause and the listener's
	 * LTE check all share.
	 */
	private TelephonyManager getTelephonyManager() {
		if (_telephonyManager == null)
			_telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return _telephonyManager;
	}
	
	/**
	 * Returns 1 when Wi-Fi is connected, 2 when only mobile or WiMAX is connected, and 0
	 * otherwise; Wi-Fi is checked first, so with both up the result is 1.
	 */
	public int GetReachability() {
		 ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		 int[] networkTypes = {
				 ConnectivityManager.TYPE_MOBILE,
				 ConnectivityManager.TYPE_WIMAX
		 };
		 int status = 1; // WIFI
		 NetworkInfo.State wifiStat = NetworkInfo.State.UNKNOWN;
		 // A missing network type makes getNetworkInfo return nothing usable; the catch swallows
		 // the failure and leaves UNKNOWN, which counts as not connected.
		 try {
			 wifiStat = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		 } catch (Exception e) {}
		 if( wifiStat != NetworkInfo.State.CONNECTED ) {
			 NetworkInfo.State mobileStat = NetworkInfo.State.UNKNOWN;
			 // Returns on the first type whose state is CONNECTED, so mobile wins over WiMAX.
			 for(int networkType : networkTypes) {
				 try {
					 mobileStat = conMgr.getNetworkInfo(networkType).getState();
				 } catch (Exception e) {}
				 if ( mobileStat == NetworkInfo.State.CONNECTED ) {
					 return 2; // WAN
				 }
			 }
			 return 0; // NONE
		 }
		 return status;
	}
	
	/**
	 * Returns the cached bucket without querying the radio.
	 */
	public int GetSignalStrength() {
		return this.signalStrength;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Updates arrive only while resumed; onPause stops them.
		getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	public void onPause() {
		super.onPause();
		getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	static final String TAG = "NetworkStatusActivity";
	private TelephonyManager _telephonyManager = null;
	private int signalStrength;
	private PhoneStateListener _phoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// GSM levels map as 16+ to 99, 8-15 to 75, 4-7 to 50, 2-3 to 25 and 0-1 to 0; for
			// example level 10 gives 75.
			if(signalStrength.isGsm()){
				int level= signalStrength.getGsmSignalStrength();
				Log.d(TAG, "GSM:" + level);
				//99が異常値。
				if(level != 99) {
					if(level >= 16){
						NetworkStatusActivity.this.signalStrength = 99;
						}else if(level >= 8){
						NetworkStatusActivity.this.signalStrength = 75;
					}else if(level >= 4){
						NetworkStatusActivity.this.signalStrength = 50;
					}else if(level > 1){
						NetworkStatusActivity.this.signalStrength = 25;
					}else{
						NetworkStatusActivity.this.signalStrength = 0;
					}
				}else{
					NetworkStatusActivity.this.signalStrength = 0;
				}
			}else{

				//CDMAレベルの取得
				if(signalStrength.getEvdoDbm() < 0){//Evdo優先
					// EVDO takes priority when its dBm is negative; Ecio and SNR each become a 0-4
					// level and the smaller wins, e.g. Ecio -80 gives 2 and SNR 6 gives 3, so 2,
					// later turned into 50.
					Log.d(TAG, "Evdo:" + signalStrength.getEvdoDbm());
					int EvdoEcioLevel = 0;
					int EvdoSnrlevel = 0;

					//EvdoEcio
					EvdoEcioLevel = signalStrength.getEvdoEcio();
					Log.d(TAG, "EvdoEcio:" + EvdoEcioLevel);
					//0(EvDO) Ecio 4:-65以上　3:-75以上　2:-90以上 1:-105以上 それ以外は0
					if(EvdoEcioLevel >= -65)EvdoEcioLevel = 4;
					else if(EvdoEcioLevel >= -75)EvdoEcioLevel = 3;
					else if(EvdoEcioLevel >= -90)EvdoEcioLevel = 2;
					else if(EvdoEcioLevel >= -105)EvdoEcioLevel = 1;
					else EvdoEcioLevel = 0;

					//SNR
					EvdoSnrlevel = signalStrength.getEvdoSnr();
					Log.d(TAG, "EvdoSnr:" + EvdoSnrlevel);
					if(EvdoSnrlevel > 7)EvdoSnrlevel = 4;
					else if(EvdoSnrlevel > 5)EvdoSnrlevel = 3;
					else if(EvdoSnrlevel > 3)EvdoSnrlevel = 2;
					else if(EvdoSnrlevel > 1)EvdoSnrlevel = 1;
					else EvdoSnrlevel = 0;

					//レベルの小さいほうを使う
					NetworkStatusActivity.this.signalStrength = EvdoEcioLevel < EvdoSnrlevel ? EvdoEcioLevel : EvdoSnrlevel;

					}else if(signalStrength.getCdmaDbm() < 0){
				
						// Reached only when the EVDO dBm is not negative; e.g. dBm -90 gives 2 and
						// Ecio -100 gives 3, so the level is 2.
						Log.d(TAG, "Cdma:" + signalStrength.getCdmaDbm());
						int cdmadbmLevel = 0;
						int cdmaEcioLevel = 0;
						//1(CDMA) dBm 4:-75以上　3:-85以上　2:-95以上 1:-100以上 それ以外は0
						cdmadbmLevel = signalStrength.getCdmaDbm();
						Log.d(TAG, "CdmaDbm:" + cdmadbmLevel);
						if(cdmadbmLevel >= -75)cdmadbmLevel = 4;
						else if(cdmadbmLevel >= -85)cdmadbmLevel = 3;
						else if(cdmadbmLevel >= -95)cdmadbmLevel = 2;
						else if(cdmadbmLevel >= -100)cdmadbmLevel = 1;
						else cdmadbmLevel = 0;

						//1(CDMA) cdmaEcio 4:-90以上　3:-110以上　2:-130以上 1:-150以上 それ以外は0
						cdmaEcioLevel = signalStrength.getCdmaEcio();
						Log.d(TAG, "CdmaEcio:" + cdmaEcioLevel);
						if(cdmaEcioLevel >= -90)cdmaEcioLevel = 4;
						else if(cdmaEcioLevel >= -110)cdmaEcioLevel = 3;
						else if(cdmaEcioLevel >= -130)cdmaEcioLevel = 2;
						else if(cdmaEcioLevel >= -150)cdmaEcioLevel = 1;
						else cdmaEcioLevel = 0;
						//レベルの小さいほうを使う
						NetworkStatusActivity.this.signalStrength = cdmadbmLevel < cdmaEcioLevel ? cdmadbmLevel : cdmaEcioLevel;
					}

					//CDMA(ALL)レベルの設定
					switch(NetworkStatusActivity.this.signalStrength){
					  // Turns the 0-4 level into a percentage; if neither dBm was negative, the
					  // field still holds the previous percentage, none of which is 1-4, so it
					  // falls to 0.
					  case 4:
						  NetworkStatusActivity.this.signalStrength = 99;
						  break;
					  case 3:
						  NetworkStatusActivity.this.signalStrength = 75;
						  break;
					  case 2:
						  NetworkStatusActivity.this.signalStrength = 50;
						  break;
					  case 1:
						  NetworkStatusActivity.this.signalStrength = 25;
						  break;
					  default:
						  NetworkStatusActivity.this.signalStrength = 0;
						  break;
					}
				}
				//CDMA(ALL)レベルの設定はここまで

				//LTE上書き（固定で50）
				if(getTelephonyManager().getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
					// Runs after both the GSM and CDMA branches and reads the network type from
					// TelephonyManager, so on LTE any computed value is replaced by 50.
					NetworkStatusActivity.this.signalStrength = 50;
					Log.d(TAG, "LTE:" + NetworkStatusActivity.this.signalStrength);
				}

				super.onSignalStrengthsChanged(signalStrength);

				Log.d(TAG, "SignalStrength: " + NetworkStatusActivity.this.signalStrength);
			}
		};
	}
