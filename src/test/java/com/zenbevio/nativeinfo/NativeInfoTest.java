/*
 * Tests NativeInfo's static device queries against a started activity, setting each source first
 * through Robolectric. The sources are the AccountManager's accounts, the ANDROID_ID secure
 * setting and the package's install and update times. It also checks the two calls that act
 * outside the game: opening the add-account settings screen and copying to the clipboard. Finally,
 * it checks that the advertising ID comes back empty when Play services are absent.
 */
package com.zenbevio.nativeinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NativeInfoTest {
	private UnityMainActivity activity;

	@Before
	public void setUp() {
		activity = UnityHost.start();
	}

	@Test
	public void emailAccountIsTheFirstNameThatIsAnEmail() {
		// GetEmailAccount answers "" rather than null when there are no accounts or no account
		// name is an email; with two email accounts, the first one added wins.
		assertEquals("", NativeInfo.GetEmailAccount());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player", "com.game"));
		assertEquals("", NativeInfo.GetEmailAccount());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("other@example.com", "com.google"));
		assertEquals("player@example.com", NativeInfo.GetEmailAccount());
	}

	@Test
	public void addGoogleAccountOpensTheSystemScreen() {
		NativeInfo.StartAddGoogleAccountIntent();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", intent.getAction());
		assertArrayEquals(new String[] {"com.google"}, intent.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES));
	}

	@Test
	public void deviceIds() throws Exception {
		// The value put into Settings.Secure comes back unchanged from GetAndroidID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", NativeInfo.GetAndroidID());
		// Play services are absent on Robolectric's device; Unity asks from its own thread
		assertEquals("", Executors.newSingleThreadExecutor().submit(NativeInfo::GetGoogleAdvertiseID).get());
	}

	@Test
	public void copyToClipboard() {
		NativeInfo.CopyToClipboard("WORD-42");
		// Idling runs any work queued on the main thread before the clipboard is read.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("WORD-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void clockInstallTimesAndKey() {
		// getInternalMutablePackageInfo edits the PackageInfo that the package manager returns, so
		// the install and update times read back are exactly 1000 and 2000 ms.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime = 1000L;
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime = 2000L;
		// Robolectric's clock does not move unless advanced, so elapsed realtime is the same
		// inside and outside the call.
		assertEquals(SystemClock.elapsedRealtime(), NativeInfo.GetElapsedRealtime());
		assertEquals(1000L, NativeInfo.GetFirstInstalltime());
		assertEquals(2000L, NativeInfo.GetLastUpdatetime());
		assertEquals("com.calsanor", NativeInfo.GetEncryptKey());
	}
}
