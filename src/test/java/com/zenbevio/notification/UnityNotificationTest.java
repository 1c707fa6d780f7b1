/*
 * Tests UnityNotification end to end on Robolectric. SetNotification schedules an exact wake-up
 * alarm, and fire() sends that alarm's PendingIntent so the receiver posts the notification. The
 * notification's content intent restarts UnityMainActivity with a notification_source extra that
 * GetIntent reads. The image form also adds an overlay window with a text view, a close button and
 * a tappable background, but only when drawing over other apps is allowed. at() computes each
 * expected trigger time, and windows() lists the overlay views other than the activity's own decor
 * view.
 */
package com.zenbevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mopub.unity.plugin.R;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
	private UnityMainActivity activity;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		activity = UnityHost.start();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Takes now plus addSeconds, sets it to hour:minute with zero seconds, then adds day days. Run
	 * at 14:00, (0, 2, 9, 30) gives 9:30:00 two days on, and (86400, 0, 9, 30) gives 9:30
	 * tomorrow.
	 */
	private static long at(int addSeconds, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, addSeconds);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, day);
		return calendar.getTimeInMillis();
	}

	// Fires the next alarm as Android does: its PendingIntent reaches the manifest's receiver
	private void fire() throws Exception {
		// getNextScheduledAlarm removes the alarm from the shadow, so an alarm seen afterwards
		// must have been newly scheduled.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<View> windows() {
		// The shadow lists every view added to the window manager; removing the activity's decor
		// view leaves only the overlays the plug-in added.
		ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getApplication().getSystemService(Context.WINDOW_SERVICE));
		List<View> windows = new ArrayList<View>(windowManager.getViews());
		windows.remove(activity.getWindow().getDecorView());
		return windows;
	}

	private FrameLayout imageNotification(int id) throws Exception {
		// The schedule arguments match SetNotification's, followed by an image asset path, two
		// colour strings, a number, a font file name and the source value "image".
		UnityNotification.SetNotificationWithImage(id, 0, 9, 30, 0, "Wordful", "New words", "Tick",
				"AppYeast/UnityNotification/image_close.png", "#FFFFFF", "#000000", 0, "none.ttf", "image");
		fire();
		assertNotNull(shadowOf(notifications).getNotification(id));
		// Returns null when no overlay was added, otherwise the overlay added last.
		return windows().isEmpty() ? null : (FrameLayout) windows().get(windows().size() - 1);
	}

	@Test
	public void notificationIsScheduledPostedAndOpensTheGame() throws Exception {
		UnityNotification.SetNotification(7, 2, 9, 30, 0, "Wordful", "Daily puzzle", "New puzzle", "daily");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm is an exact RTC wake-up at 9:30 two days ahead, matching at(0, 2, 9, 30).
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at(0, 2, 9, 30), alarm.triggerAtTime);
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		fire();
		// A repeat of 0 is a single alarm, so none remains after it fires.
		assertNull(alarms.peekNextScheduledAlarm());

		Notification notification = shadowOf(notifications).getNotification(7);
		assertEquals("Wordful", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Daily puzzle", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("New puzzle", notification.tickerText);
		// The small icon is the app_icon drawable, and a large icon is also set.
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityMainActivity.class.getName(), opens.getComponent().getClassName());

		// Starting the activity with the content intent lets GetIntent read the source;
		// ClearIntent then drops it, so GetIntent answers null.
		UnityHost.start(opens);
		assertEquals("daily", UnityNotification.GetIntent("notification_source"));
		UnityNotification.ClearIntent();
		assertNull(UnityNotification.GetIntent("notification_source"));
	}

	@Test
	public void repeatingNotificationSchedulesItsNextAlarm() throws Exception {
		// A repeat of 86400 seconds puts the next alarm at 9:30 the following day, and an empty
		// ticker leaves tickerText null.
		UnityNotification.SetNotification(8, 0, 9, 30, 86400, "Wordful", "Daily puzzle", "", "daily");
		fire();
		assertEquals(at(86400, 0, 9, 30), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertNull(shadowOf(notifications).getNotification(8).tickerText);

		// Shorter than a day: the next alarm is one interval on, not back at the fire time
		Calendar now = Calendar.getInstance();
		// At 14:05:30 the set time is 14:05:00, so the next alarm must come after the moment of
		// checking and no later than 14:06:30.
		UnityNotification.SetNotification(9, 0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 60, "Wordful", "Bonus", "", "bonus");
		fire();
		long next = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(next > Calendar.getInstance().getTimeInMillis() && next <= now.getTimeInMillis() + 60 * 1000);
	}

	@Test
	public void cancelAndClean() throws Exception {
		UnityNotification.SetNotification(1, 0, 9, 30, 0, "A", "a", "", "");
		fire();
		UnityNotification.SetNotification(2, 0, 9, 30, 0, "B", "b", "", "");
		fire();
		UnityNotification.SetNotification(3, 1, 9, 30, 0, "C", "c", "", "");
		// Cancelling removes the alarm for ID 3, which had not fired yet, so no alarm is left.
		UnityNotification.CancelNotification(3);
		assertNull(alarms.peekNextScheduledAlarm());

		// CleanNotification clears one posted notification by ID and leaves the others;
		// CleanAllNotifications then clears the rest.
		UnityNotification.CleanNotification(1);
		assertNull(shadowOf(notifications).getNotification(1));
		assertNotNull(shadowOf(notifications).getNotification(2));
		UnityNotification.CleanAllNotifications();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void imageWindowShowsStrokedTextClosesAndOpensTheGame() throws Exception {
		// Without overlay permission the notification is still posted, but no window is added, so
		// the helper returns null.
		assertNull(imageNotification(4));
		ShadowSettings.setCanDrawOverlays(true);

		FrameLayout window = imageNotification(4);
		// In the overlay, child 0 is the background, child 2 the text view and child 3 the close
		// button.
		NotifyTextView text = (NotifyTextView) window.getChildAt(2);
		assertEquals("New words", text.getText().toString());
		// After a draw, the current text colour is white, the first colour passed, and the paint
		// is left in FILL_AND_STROKE style.
		text.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals(Paint.Style.FILL_AND_STROKE, text.getPaint().getStyle());
		// A NotifyTextView built with only a context must also draw without failing.
		new NotifyTextView(activity).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		((Button) window.getChildAt(3)).performClick();
		// The close button's click removed the overlay, so no window remains.
		assertTrue(windows().isEmpty());

		window = imageNotification(5);
		View background = window.getChildAt(0);
		// A down followed by an up on the background counts as a tap. It starts UnityMainActivity
		// from the application with notification_source "image" and removes the window.
		background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(UnityMainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("image", opened.getStringExtra("notification_source"));
		assertTrue(windows().isEmpty());

		// With two overlays open at once, CleanAllNotifications removes every overlay window as
		// well as the notifications.
		imageNotification(6);
		imageNotification(7);
		UnityNotification.CleanAllNotifications();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void settings() {
		// Notifications count as enabled until the NotificationManager shadow turns them off.
		assertTrue(UnityNotification.AreNotificationsEnabled());
		shadowOf(notifications).setNotificationsEnabled(false);
		assertFalse(UnityNotification.AreNotificationsEnabled());

		UnityNotification.OpenNotificationSettings();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
		assertEquals(activity.getPackageName(), intent.getStringExtra("app_package"));
		// OpenSettings opens the app's details screen with a package URI for this app.
		UnityNotification.OpenSettings();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals(Uri.fromParts("package", activity.getPackageName(), null), intent.getData());
		UnityNotification.OpenOverlayPermission();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		// When overlays are already allowed, OpenOverlayPermission starts no activity.
		UnityNotification.OpenOverlayPermission();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
