/*
 * Tests NativeShare's sharing and permission calls on a started UnityMainActivity, which passes
 * activity results and permission answers back to NativeShare. Each share starts an ACTION_CHOOSER
 * for a result. sent() unwraps the inner send intent, and result() answers the oldest pending
 * request so that NativeShare reports through UnitySendMessage. setUp registers the two provider
 * authorities used to build content URIs and writes an empty image into the files folder. Images
 * inside the FileProvider folders go out as content URIs, while images outside them or missing go
 * out as text only. The External variants use file URIs, and asset images are served by a separate
 * assets provider.
 */
package com.zenbevio.nativeshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
	private UnityMainActivity activity;
	private File image;

	@Before
	public void setUp() throws Exception {
		activity = UnityHost.start();
		NativeShare.InitAuthoritiesOfProvider("com.prilator.games.wordful.fileprovider", "com.prilator.games.wordful.assetsprovider");
		image = new File(activity.getFilesDir(), "shot.png");
		new FileOutputStream(image).close();
		// Robolectric gives each test a new data folder; FileProvider keeps the folders it first found
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	private Intent sent() {
		// peek leaves the request pending, so a later result() or getNextStartedActivityForResult
		// can still take it.
		Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// Answers a share or a permission request as Android does, through the activity's result
	private void result(int resultCode, Intent data) {
		// getNextStartedActivityForResult removes the request it returns, so successive calls
		// answer requests in the order they were started.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/**
	 * Builds the data the permission prompt returns: the standard names and results extras, here
	 * for WRITE_EXTERNAL_STORAGE only.
	 */
	private static Intent permissions(int result) {
		return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
	}

	@Test
	public void permissionRequestReportsTheAnswer() {
		assertEquals(35, NativeShare.GetDeviceBuildVersion());
		// The permission is not held at first, so each request below opens the prompt and waits
		// for result().
		assertFalse(NativeShare.CheckExternalPermission());
		NativeShare.RequestExternalPermission("r1");
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		result(Activity.RESULT_OK, permissions(PackageManager.PERMISSION_GRANTED));
		NativeShare.RequestExternalPermission("r2");
		result(Activity.RESULT_OK, permissions(PackageManager.PERMISSION_DENIED));
		NativeShare.RequestExternalPermission("r3");
		// A cancelled prompt with no data is reported as a failure, the same as a denial.
		result(Activity.RESULT_CANCELED, null);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(NativeShare.CheckExternalPermission());
		// Once the permission is held, r4 reports success without any prompt, since no result() is
		// given for it.
		NativeShare.RequestExternalPermission("r4");
		assertEquals(Arrays.asList("AY_ShareHelper OnGrantPermissionSuccessed r1", "AY_ShareHelper OnGrantPermissionFailed r2",
				"AY_ShareHelper OnGrantPermissionFailed r3", "AY_ShareHelper OnGrantPermissionSuccessed r4"), UnityHost.messages());
	}

	@Test
	public void shareSendsTextAndImageThroughFileProviderAndReportsResult() throws Exception {
		NativeShare.Share("a1", "My score", image.getPath(), "Share");
		Intent intent = sent();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals("My score", intent.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The asserted URI shows that files under getFilesDir map to the files segment under the
		// registered FileProvider authority.
		assertEquals("content://com.prilator.games.wordful.fileprovider/files/shot.png", uri.toString());
		// Opening the URI through the content resolver shows the provider serves the file; its
		// size is 0 because setUp wrote an empty file.
		assertEquals(0, activity.getContentResolver().openFileDescriptor(uri, "r").getStatSize());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// OK reports OnPositive for a1, and the cancel below reports OnNegative for a2.
		result(Activity.RESULT_OK, null);

		NativeShare.ShareAllContent("a2", "Subject", "Text", "More", image.getPath(), "Share");
		intent = sent();
		assertEquals("Subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// ShareAllContent joins the text and the extra text with a newline.
		assertEquals("Text\nMore", intent.getStringExtra(Intent.EXTRA_TEXT));
		result(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("AY_ShareHelper OnPositive a1", "AY_ShareHelper OnNegative a2"), UnityHost.messages());
	}

	@Test
	public void imageMissingOrOutsideTheProviderFoldersSharesTextOnly() throws Exception {
		File outside = new File(activity.getCacheDir(), "shot.png");
		new FileOutputStream(outside).close();
		// Three cases that all fall back to text: a file in the cache folder that the provider
		// does not map, a file that does not exist, and an empty path.
		for (String path : new String[] {outside.getPath(), new File(activity.getFilesDir(), "none.png").getPath(), ""}) {
			NativeShare.ShareAllContent("a", "Subject", "", "More", path, "Share");
			Intent intent = sent();
			// Takes the pending chooser off the list so the next sent() sees the next share.
			shadowOf(activity).getNextStartedActivityForResult();
			assertEquals("text/plain", intent.getType());
			assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
			// With the text empty, EXTRA_TEXT holds only the extra text, with no leading newline.
			assertEquals("More", intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void shareFromExternalUsesAFileUri() {
		NativeShare.ShareFromExternal("a", "Text", image.getPath(), "Share");
		Intent intent = sent();
		assertEquals("image/*", intent.getType());
		// The External variant skips the FileProvider and passes a file URI built from the path.
		assertEquals(Uri.fromFile(image), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(activity).getNextStartedActivityForResult();

		// An empty image path gives a text/plain share that still keeps the subject and the joined
		// text.
		NativeShare.ShareAllContentFromExternal("a", "Subject", "Text", "More", "", "Share");
		intent = sent();
		assertEquals("text/plain", intent.getType());
		assertEquals("Subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text\nMore", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void assetsImageIsServedByTheAssetsProvider() throws Exception {
		NativeShare.ShareWithAssetsImage("a", "Subject", "Text", "", "AppYeast/UnityNotification/image_bg.png", "Share");
		Uri uri = sent().getParcelableExtra(Intent.EXTRA_STREAM);
		// The asset path is appended to the assets authority unchanged.
		assertEquals("content://com.prilator.games.wordful.assetsprovider/AppYeast/UnityNotification/image_bg.png", uri.toString());
		// openFd gives the asset's real length, which the provider's answers are compared against.
		long size = activity.getAssets().openFd("AppYeast/UnityNotification/image_bg.png").getLength();
		assertEquals("image/png", activity.getContentResolver().getType(uri));
		assertEquals(size, activity.getContentResolver().openAssetFileDescriptor(uri, "r").getLength());
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null, new CancellationSignal());
		assertTrue(cursor.moveToFirst());
		// The query returns one row whose display name is the last path segment and whose size is
		// the asset's length.
		assertEquals("image_bg.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));

		Uri missing = Uri.parse("content://com.prilator.games.wordful.assetsprovider/missing.bin");
		// An asset that does not exist still gets the generic binary type rather than an error.
		assertEquals("application/octet-stream", activity.getContentResolver().getType(missing));
		cursor = activity.getContentResolver().query(missing, new String[] {OpenableColumns.SIZE, "_data"}, null, null, null, new CancellationSignal());
		// Of the requested columns, the cursor keeps only SIZE and drops _data; for a missing
		// asset it still returns one row, with size 0.
		assertArrayEquals(new String[] {OpenableColumns.SIZE}, cursor.getColumnNames());
		assertTrue(cursor.moveToFirst());
		assertEquals(0, cursor.getLong(0));
	}

	@Test
	public void facebookAndTwitterGetTheirOwnApp() throws Exception {
		NativeShare.ShareWithFacebook("f", "Text", image.getPath());
		// These two shares open their apps directly, the first by package and the second by a
		// named composer component. No message is sent while the activity starts.
		assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
		NativeShare.ShareWithTwitter("t", "Text", image.getPath());
		assertEquals("com.twitter.android.composer.ComposerActivity",
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(UnityHost.messages().isEmpty());

		// checkActivities(true) makes starting an activity that nothing resolves throw
		// ActivityNotFoundException, and both shares then report OnNegative.
		shadowOf(activity.getApplication()).checkActivities(true);
		NativeShare.ShareWithFacebook("f", "Text", image.getPath());
		NativeShare.ShareWithTwitter("t", "Text", image.getPath());
		assertEquals(Arrays.asList("AY_ShareHelper OnNegative f", "AY_ShareHelper OnNegative t"), UnityHost.messages());

		// Registers a second composer activity that accepts ACTION_SEND for any type; once it
		// exists, ShareWithTwitter targets it and sends no new message, so the count stays at 2.
		ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerShareActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(composer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(composer, filter);
		NativeShare.ShareWithTwitter("t", "Text", image.getPath());
		assertEquals("com.twitter.android.composer.ComposerShareActivity",
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(2, UnityHost.messages().size());
	}

	@Test
	public void emailAndSms() {
		NativeShare.ShareWithEMail("e", "Subject", "Text", image.getPath(), "Mail");
		Intent intent = sent();
		// With an image path, the email share uses the message/rfc822 type.
		assertEquals("message/rfc822", intent.getType());
		assertEquals("Subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", intent.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).getNextStartedActivityForResult();

		// The six-argument form adds a link. With an empty image path the type is text/plain, and
		// the link follows the text after a blank line.
		NativeShare.ShareWithEMail("e", "Subject", "Line1\nLine2", "https://wordful.example/", "", "Mail");
		intent = sent();
		assertEquals("text/plain", intent.getType());
		assertEquals("Line1\nLine2\n\nhttps://wordful.example/", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		shadowOf(activity).getNextStartedActivityForResult();

		NativeShare.ShareWithSMS("s", "Text", "", "SMS");
		// The SMS share puts its text in the sms_body extra.
		assertEquals("Text", sent().getStringExtra("sms_body"));
	}
}
