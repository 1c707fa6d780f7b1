/*
 * Static helpers that Unity code calls to read device, account and install information through the
 * current Unity activity, and to trigger a few system actions. The account, advertising id and
 * install time getters catch their failures and return an empty string or 0 instead of throwing.
 * Only the clipboard copy is posted to the UI thread; the other methods run on the calling thread.
 */
package com.zenbevio.nativeinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.regex.Pattern;

public class NativeInfo {
	
	private static String tag = "[unity]";
	
	/**
	 * Returns the name of the first account, in AccountManager's order, that matches Android's
	 * email address pattern; with no match, or on any exception, which is logged at debug level,
	 * the result is an empty string.
	 */
	public static String GetEmailAccount() {
		String ret = "";
		
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		try {
			AccountManager accountManager = AccountManager.get(UnityPlayer.currentActivity);
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					ret = account.name;
					break;
				}
			}
		} catch (Exception e) {
			Log.d(tag, "GetEmailAccount exception: " + e);
		}		
		
		return ret;
	}
	
	public static void StartAddGoogleAccountIntent() {
		// The account-types extra limits the settings add-account screen to Google accounts.
		Intent addAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		addAccountIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
		UnityPlayer.currentActivity.startActivity(addAccountIntent);
	}
	
	public static String GetAndroidID() {
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns the advertising id only when the user has not limited ad tracking. In any other
	 * case, including a Play services failure or the IllegalStateException this call throws on the
	 * main thread, the result is an empty string.
	 */
	public static String GetGoogleAdvertiseID() {
		String ret = "";
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
			if (info!=null && !info.isLimitAdTrackingEnabled()) {
				ret = info.getId();
			}
		} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException exception) {
			
		} 
		return ret;
	}
	
	public static void CopyToClipboard(final String data) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", data);
				clipboard.setPrimaryClip(clip);
			}
		});		
	}

	/**
	 * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
	 */
	public static long GetElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Milliseconds since the epoch when this package was first installed; 0 if the package lookup
	 * fails.
	 */
	public static long GetFirstInstalltime() {
		String packageName = UnityPlayer.currentActivity.getPackageName();
		try {
			PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
			return packageInfo.firstInstallTime;
		} catch(PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Same lookup as GetFirstInstalltime, but returns the time of the most recent install or
	 * update.
	 */
	public static long GetLastUpdatetime() {
		String packageName = UnityPlayer.currentActivity.getPackageName();
		try {
			PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
			return packageInfo.lastUpdateTime;
		} catch(PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

    /**
     * Returns the same constant string on every call.
     */
    public static String GetEncryptKey()
    {
		return "com.calsanor";
    }
}
