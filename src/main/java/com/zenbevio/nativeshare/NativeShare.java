/*
 * Static bridge called from Unity that builds ACTION_SEND intents for sharing text and images,
 * launches them from UnityPlayer.currentActivity, and reports outcomes to the "AY_ShareHelper"
 * object through UnitySendMessage. Each share method stores the caller's id in currentActionId, so
 * a later onActivityResult or a failed launch can report OnPositive or OnNegative with that id.
 * The storage-permission flow keeps currentRequestId in the same way for
 * onRequestPermissionsResult. InitAuthoritiesOfProvider has to run before any share that builds a
 * content URI, because both authorities start out empty.
 */
package com.zenbevio.nativeshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class NativeShare {

	/**
	 * Request code passed to every startActivityForResult call in this class.
	 */
	public static final int requestCode = 1;
	public static final int requestExternalPermissionCode = 1;

	/**
	 * Both authorities stay empty until InitAuthoritiesOfProvider runs. The file-provider
	 * authority must match a declared FileProvider, or getUriForFile fails.
	 */
	static String authoritiesOfFileProvider = "";
	static String authoritiesOfAssetsProvider = "";
	/**
	 * Holds only the most recent share's id, so starting a second share before the first result
	 * arrives overwrites it.
	 */
	public static String currentActionId;
	public static String currentRequestId;

	public static void InitAuthoritiesOfProvider(String fileProvider, String assetsProvider){
		authoritiesOfFileProvider = fileProvider;
		authoritiesOfAssetsProvider = assetsProvider;
	}

	public static void RequestExternalPermission(String requestId){
		// The id is stored before branching, so both the immediate success message and the later
		// callback carry it.
		NativeShare.currentRequestId = requestId;
		if(!CheckExternalPermission())
		{
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestExternalPermissionCode);
		}
		else
		{
			UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnGrantPermissionSuccessed", currentRequestId);
		}
	}

	public static int GetDeviceBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean CheckExternalPermission(){
		// Below API 23 permissions are granted at install time, so no runtime check applies.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		else
		{
			return ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	public static void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Other request codes return without sending any message.
		switch (requestCode) {
			case requestExternalPermissionCode:
				// If request is cancelled, the result arrays are empty.
				boolean grantSuccess = false;
				// Success requires a WRITE_EXTERNAL_STORAGE entry whose result at the same index
				// is GRANTED. The grantResults.length check guards against a shorter results
				// array, and a cancelled request has empty arrays and reports failure.
				if(permissions.length > 0) {
					int permissionSize = permissions.length;
					for(int i=0; i<permissionSize; ++i){
						if(permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
							if(grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								grantSuccess = true;
								break;
							}
						}
					}
				}

				if (grantSuccess) {					
					UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnGrantPermissionSuccessed", currentRequestId);
				} else {
					UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnGrantPermissionFailed", currentRequestId);
				}
				return;
		}
	}

	public static void ShareAllContentFromExternal(String actionId, String subject, String text, String textIma, String imagePath, String title) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		boolean imageAttached = false;
		if(imagePath != null && !imagePath.isEmpty()) {
			Uri uri = null;
			try {
				// Uri.fromFile gives a plain file URI. Unlike GetShareIntentWithImage, it neither
				// checks that the file exists nor grants any access.
				uri = Uri.fromFile(new File(imagePath));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			if (uri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/*");
				imageAttached = true;
			}
		}

		if(!imageAttached) {
			intent.setType("text/plain");
		}

		// Both text parts are joined with a newline only when both are non-empty: "Hi" and "u"
		// give "Hi\nu", while only "u" gives "u".
		String textContent = "";
		if(text != null && !text.isEmpty()) {
			textContent += text;
		}

		if(textIma != null && !textIma.isEmpty()) {
			if(!textContent.isEmpty()) textContent += "\n";
			textContent += textIma;
		}

		intent.putExtra(Intent.EXTRA_TEXT, textContent);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}
		

	public static void ShareAllContent(String actionId, String subject, String text, String textIma, String imagePath, String title) {
		// If the file is missing or the FileProvider rejects it, the intent has no stream and
		// falls back to text/plain.
		Intent intent = GetShareIntentWithImage(imagePath);
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}
		
		String textContent = "";
		if(text != null && !text.isEmpty()) {
			textContent += text;
		}

		if(textIma != null && !textIma.isEmpty()) {
			if(!textContent.isEmpty()) textContent += "\n";
			textContent+=textIma;
		}

		intent.putExtra(Intent.EXTRA_TEXT, textContent);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// Read access is granted only when an image was attached.
		if(intent.hasExtra(Intent.EXTRA_STREAM)) {
			GrantUriPermission(intent);
		}
		
		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}

	public static void ShareWithAssetsImage(String actionId, String subject, String text, String textIma, String imagePath, String title) {
		// Here imagePath is a path inside the assets, served through the assets-provider authority
		// rather than from the file system.
		Intent intent = GetShareIntentWithAssetsImage(imagePath);
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}

		String textContent = "";
		if(text != null && !text.isEmpty()) {
			textContent += text;
		}

		if(textIma != null && !textIma.isEmpty()) {
			if(!textContent.isEmpty()) textContent += "\n";
			textContent+=textIma;
		}

		intent.putExtra(Intent.EXTRA_TEXT, textContent);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if(intent.hasExtra(Intent.EXTRA_STREAM)) {
			GrantUriPermission(intent);
		}

		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}

	public static void ShareFromExternal(String actionId, String text, String imagePath, String title){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		boolean imageAttached = false;
		if(imagePath != null && !imagePath.isEmpty()) {
			Uri uri = null;
			try {
				uri = Uri.fromFile(new File(imagePath));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			if (uri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/*");
				imageAttached = true;
			}
		}

		if(!imageAttached) {
			intent.setType("text/plain");
		}

		// The text is passed through unchanged, even when it is null or empty.
		intent.putExtra(Intent.EXTRA_TEXT, text);
		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}

	public static void Share(String actionId, String text, String imagePath, String title) {
		Intent intent = GetShareIntentWithImage(imagePath);
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}


		intent.putExtra(Intent.EXTRA_TEXT, text);
		// GrantUriPermission checks for a stream itself, so it has no effect for a text-only
		// share.
		GrantUriPermission(intent);
		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}
	
	public static void ShareWithFacebook(String actionId, String text, String imagePath) {
		Intent intent = GetShareIntentWithImage(imagePath);
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Restricting the intent to one package skips the chooser. If that app cannot take the
		// intent, the launch throws and StartShareActivityForResult reports OnNegative.
		intent.setPackage("com.facebook.katana");
		GrantUriPermission(intent);
		currentActionId = actionId;
		StartShareActivityForResult(intent);
	}
	
	public static void ShareWithTwitter(String actionId, String text, String imagePath){
		// The composer activities are tried in order, and the first launch that does not throw
		// ends the loop.
		String[] componentNames = new String[]{"com.twitter.android.composer.ComposerActivity", "com.twitter.android.composer.ComposerShareActivity"};
		boolean result = true;
		Intent intent = GetShareIntentWithImage(imagePath);
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage("com.twitter.android");
	    // Permissions are granted while the intent is limited only by package, before a class name
	    // is set in the loop.
	    GrantUriPermission(intent);
	    currentActionId = actionId;

	    for(int i = 0; i < componentNames.length; ++i)
	    {
			try
			{
				String componentName = componentNames[i];
	            intent.setClassName("com.twitter.android", componentName);
			    UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
			    result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				result = false;
			}

			if (result) {
				break;
			}

		}

		// OnNegative is sent only when every component launch threw.
		if(!result){
			UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnNegative", currentActionId);
		}
	}
	
	public static void ShareWithEMail(String actionId, String subject, String text, String imagePath, String title){
		Intent intent = GetShareIntentWithImage(imagePath);
		intent.setType("message/rfc822");
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		GrantUriPermission(intent);
		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}

	public static void ShareWithEMail(String actionId, String subject, String text, String url, String imagePath, String title){
		Intent intent = GetShareIntentWithImage(imagePath);
		intent.setType("message/rfc822");
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}
		
		String html = "";
		// Text "a\nb" and url "u" give "<p>a<br />b</p><a href=\"u\">u</a>", which Html.fromHtml
		// turns into styled text with a link.
		html += String.format("<p>%s</p>", text.replaceAll("(\r\n|\n)", "<br />"));
		html += String.format("<a href=\"%s\">%s</a>", url, url);
		
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(html));
		GrantUriPermission(intent);
		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}

	public static void ShareWithSMS(String actionId, String text, String imagePath, String title){
		Intent intent = GetShareIntentWithImage(imagePath);
		if(!intent.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The same text is also stored under the "sms_body" extra key.
		intent.putExtra("sms_body", text);
		GrantUriPermission(intent);
		currentActionId = actionId;
		StartShareActivityForResult(Intent.createChooser(intent, title));
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("Unity", "NativeShare onActivityResult: " + resultCode);
		// Any result other than RESULT_OK, including a cancel, is reported as OnNegative with the
		// current action id.
		switch(resultCode){
			case Activity.RESULT_OK:
				UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnPositive", currentActionId);
				break;
			default:
				UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnNegative", currentActionId);
				break;
		}
	}
	
	/**
	 * Launch failures, such as no activity matching the intent, are reported as OnNegative, so the
	 * Unity side still receives a reply.
	 */
	private static void StartShareActivityForResult(Intent intent){
		try
		{
		    UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
		}
		catch(Exception e)
		{
			UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnNegative", currentActionId);
			e.printStackTrace();
		}
	}

	/**
	 * Unlike StartShareActivityForResult, this launches without expecting a result and sends no
	 * message on failure.
	 */
	private static void StartShareActivity(Intent intent){
		try
		{
		    UnityPlayer.currentActivity.startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static Intent GetShareIntentWithImage(String imagePath) {
		final Intent intent = new Intent(Intent.ACTION_SEND);

		if(imagePath != null && !imagePath.isEmpty()) {
			File file = new File(imagePath);
			// A path that does not exist produces an intent with no stream, and callers then
			// switch it to text/plain.
			if (file.exists()) {
				Uri uri = null;
				try {
					// FileProvider.getUriForFile throws IllegalArgumentException when the file
					// lies outside the paths configured for the authority; the stream is then left
					// off.
					uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, authoritiesOfFileProvider, file);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				if (uri != null) {
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// The flag lets the receiving activity read the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}

		return intent;
	}

	private static Intent GetShareIntentWithAssetsImage(String imagePath) {
		final Intent intent = new Intent(Intent.ACTION_SEND);

		Uri uri = null;
		try {
			String uriStr = String.format("content://%s/%s", authoritiesOfAssetsProvider, imagePath);
			uri = Uri.parse(uriStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (uri != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		return intent;
	}

	/**
	 * Grants read access on the stream URI to every package whose activity resolves the intent
	 * with MATCH_DEFAULT_ONLY, so whichever target is picked from the chooser can open it.
	 */
	private static void GrantUriPermission(Intent intent){
		if(intent.hasExtra(Intent.EXTRA_STREAM)) {
			Bundle extras = intent.getExtras();
			Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
			if (uri != null) {
				PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
				final int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION;
				List<ResolveInfo> resolvedIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resolvedIntentActivities) {
					String packageName = resolveInfo.activityInfo.packageName;
					UnityPlayer.currentActivity.grantUriPermission(packageName, uri, flag);
				}
				// One fixed package is also granted access even when the query above did not
				// return it.
				UnityPlayer.currentActivity.grantUriPermission("com.amazon.unifiedshare.actionchooser", uri, flag);
			}
		}
	}

}
