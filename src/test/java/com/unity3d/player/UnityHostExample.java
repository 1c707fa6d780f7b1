/*
 * Drives each plug-in once from a started activity and prints what comes out, so the calls can be
 * watched working together on Robolectric without Unity. The steps run in order: load a sound,
 * open and close a dialog, and read the key. It then shares a file through the FileProvider and
 * schedules a notification whose alarm it fires. It finishes by printing the "unity" log lines and
 * the UnitySendMessage messages collected along the way. The main looper is idled after calls that
 * need it, so work queued on the main thread runs before the next step.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calsanor.nativeaudio.NativeAudio;
import com.zenbevio.nativedialog.NativeDialog;
import com.zenbevio.nativeinfo.NativeInfo;
import com.zenbevio.nativeshare.NativeShare;
import com.zenbevio.notification.UnityNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

// Plays Unity's part: starts the game's activity and calls each plug-in once, as a C# script does.
// Not a test: run it with `mvn -B -q test -Dtest=UnityHostExample`.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		UnityMainActivity activity = UnityHost.start();
		// Prints the class held in UnityPlayer.currentActivity once the activity has been started.
		System.out.println("started " + UnityPlayer.currentActivity.getClass().getName());

		NativeAudio audio = new NativeAudio(activity);
		// The note printed with the result marks the sound as belonging to the game rather than to
		// this project.
		System.out.println("LoadSound(Sounds/click.ogg) = " + audio.LoadSound("Sounds/click.ogg") + " (the game's sounds are Unity's)");

		System.out.println("OpenAlertDialog = " + NativeDialog.OpenAlertDialog("Wordful", "Play again?", "Yes", "No", "DialogReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		NativeDialog.CloseAllAlertDialog();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("GetEncryptKey = " + NativeInfo.GetEncryptKey());

		// An empty file in the files folder is enough, because the share only needs a path that
		// the FileProvider authority can turn into a content URI.
		File image = new File(activity.getFilesDir(), "screenshot.png");
		new FileOutputStream(image).close();
		NativeShare.InitAuthoritiesOfProvider("com.prilator.games.wordful.fileprovider", "com.prilator.games.wordful.assetsprovider");
		NativeShare.Share("share1", "I scored 42 in Wordful", image.getPath(), "Share with");
		// The share starts a chooser for a result, and the chooser's EXTRA_INTENT holds the send
		// intent printed below.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("Share: " + send.getType() + " \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\" " + send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Answering the chooser with RESULT_OK travels through UnityMainActivity.onActivityResult
		// to NativeShare, which reports the result as a UnitySendMessage.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

		// The arguments are ID 7, 0 days ahead, 9:30 and no repeat, followed by the title, text,
		// ticker and the source value that the reopened game can read.
		UnityNotification.SetNotification(7, 0, 9, 30, 0, "Wordful", "Your daily puzzle is ready", "New puzzle", "daily");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		System.out.println("SetNotification: alarm at " + new Date(alarm.triggerAtTime) + "; fired:");
		// Sending the alarm's PendingIntent does what the alarm would do at its time, and idling
		// lets the receiver post notification 7.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		// The content intent reopens the game's activity and carries the notification_source extra
		// printed with it.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		System.out.println("  notification \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" opens "
				+ opens.getComponent().getClassName() + " with notification_source=" + opens.getStringExtra("notification_source"));

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("unity")) {
			System.out.println("log: " + item.msg);
		}
		for (String message : UnityHost.messages()) {
			System.out.println("UnitySendMessage: " + message);
		}
	}
}
