/*
 * Schedules local notifications for a Unity game through AlarmManager and, when an alarm broadcast
 * arrives, posts a system notification and can also show a draggable image overlay window. The
 * public static methods use UnityPlayer.currentActivity as context and pack all display data into
 * Intent extras, which onReceive reads back under the same keys, so the key names in the
 * schedulers and the receiver must match. A positive repeat interval makes onReceive schedule the
 * next alarm itself. Shown overlays are kept in a static list, and the close button, a 60-second
 * timer and RemoveAllNotifyWindows all remove entries from it.
 */
package com.zenbevio.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UnityNotification extends BroadcastReceiver{
	private static WindowManager wm;
    /**
     * Touch state shared by every overlay's background listener: raw screen coordinates of the
     * press and of the last accepted move, and whether the gesture has become a drag.
     */
    private static int downX, downY;
    private static int lastY, lastX;
    private static boolean isMove;
    /**
     * Overlays currently added to the window manager; AddFrameLayout creates the list on first
     * use, so it stays null until an overlay is shown, and the remove methods check for that.
     */
    private static List<FrameLayout> notifyLayouts;
	
	/**
	 * Passes empty strings for the image and text style and a zero width offset, so onReceive
	 * skips the overlay and posts only the system notification.
	 */
	public static void SetNotification(int notifyID, int fireDay, int fireHour, int fireMin, int repeatTime, 
									String title, String message, String ticker,
									String uri){
		SetNotification(UnityPlayer.currentActivity, notifyID, fireDay, fireHour, fireMin, repeatTime, 
									title, message, ticker, "", "", "",0, "", uri);
	}
	
	/**
	 * Also carries the overlay image path, text and stroke colors, text width offset in dp and
	 * font asset name used when the alarm fires.
	 */
	public static void SetNotificationWithImage(int notifyID, int fireDay, int fireHour, int fireMin, int repeatTime, 
												String title, String message, String ticker, String image_url, 
												String text_color, String text_stroke_color, int text_width_offset, String text_font_name,
												String uri){
		SetNotification(UnityPlayer.currentActivity, notifyID, fireDay, fireHour, fireMin, repeatTime, 
				title, message, ticker, image_url, text_color, text_stroke_color, text_width_offset, text_font_name, uri);
	}
	
	private static void SetNotification(Context context, int notifyID, int fireDay, int fireHour, int fireMin, int repeatTime, 
									String title, String message, String ticker, String image_url, 
									String text_color, String text_stroke_color, int text_width_offset, String text_font_name,
									String uri)
	{
		
		// A negative day offset is treated as today.
		int day = fireDay < 0 ? 0 : fireDay;
    	
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, fireHour);
		calendar.set(Calendar.MINUTE, fireMin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The time of day is set on today's date and the days are added after: fireDay 2 with
		// 20:30 gives 20:30:00.000 two days from now, while fireDay 0 with a passed time gives a
		// trigger time in the past.
		calendar.add(Calendar.DAY_OF_YEAR, day);
        
		Intent myIntent = new Intent(context, UnityNotification.class);
		myIntent.putExtra("ticker", ticker);
		myIntent.putExtra("title", title);
		myIntent.putExtra("message", message);
		myIntent.putExtra("notification_image", image_url);
		myIntent.putExtra("text_color", text_color);
		myIntent.putExtra("text_stroke_color", text_stroke_color);
		myIntent.putExtra("text_width_offset", text_width_offset);
		myIntent.putExtra("text_font_name", text_font_name);
		myIntent.putExtra("notification_source", uri);
		myIntent.putExtra("id", notifyID);
		// onReceive reads repeat_time with a default of 0, so a missing extra means no repeat.
		if (repeatTime > 0) {
			myIntent.putExtra("repeat_time", repeatTime);
		}
		// The original hour and minute travel with the intent so that each repeat is anchored to
		// them again.
		myIntent.putExtra("fire_hour", fireHour);
		myIntent.putExtra("fire_minute", fireMin);
        
        SetNotification(context, calendar, notifyID, myIntent);
 	}
	
	private static void SetNotificationAfterSeconds(Context context, int notifyID, int seconds, int hour, int minute, 
			int repeatTime, String title, String message, String ticker, String image_url, 
			String text_color, String text_stroke_color, int text_width_offset, String text_font_name,
			String uri)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The do-while always adds at least one interval: with anchor 09:00 and interval 86400 s,
		// both now 10:00 and now 08:00 give 09:00 tomorrow. The interval must be positive or the
		// loop never passes now; onReceive only calls with positive values.
		do {
			calendar.add(Calendar.SECOND, seconds);
		} while (!calendar.after(Calendar.getInstance()));
        
		Intent myIntent = new Intent(context, UnityNotification.class);
		myIntent.putExtra("ticker", ticker);
		myIntent.putExtra("title", title);
		myIntent.putExtra("message", message);
		myIntent.putExtra("notification_image", image_url);
		myIntent.putExtra("text_color", text_color);
		myIntent.putExtra("text_stroke_color", text_stroke_color);
		myIntent.putExtra("text_width_offset", text_width_offset);
		myIntent.putExtra("text_font_name", text_font_name);
		myIntent.putExtra("notification_source", uri);
		myIntent.putExtra("id", notifyID);
		if(repeatTime > 0)
			myIntent.putExtra("repeat_time", repeatTime);
		myIntent.putExtra("fire_hour", hour);
		myIntent.putExtra("fire_minute", minute);
        
        SetNotification(context, calendar, notifyID, myIntent);
	}
	
    /**
     * The PendingIntent is keyed by notifyID with FLAG_UPDATE_CURRENT, so scheduling an ID again
     * reuses it with the new extras and replaces that ID's pending alarm.
     */
    private static void SetNotification(Context context, Calendar calendar, int notifyID, Intent myIntent) {

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Use the most exact alarm API the SDK level offers
        int sdkInt = Build.VERSION.SDK_INT;

        // Before KitKat plain set is exact; from KitKat set may be batched, hence setExact; from
        // Marshmallow setExactAndAllowWhileIdle also fires during Doze.
        if (sdkInt < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, notifyID,
                    myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }else if(Build.VERSION_CODES.KITKAT <= sdkInt && sdkInt < Build.VERSION_CODES.M){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, notifyID,
                    myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }else if(sdkInt >= Build.VERSION_CODES.M){
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, notifyID,
							myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
	
	/**
	 * PendingIntent matching ignores extras and compares the target class and request code, so
	 * this extra-less intent finds the alarm registered for notifyID. Notifications already posted
	 * stay; CleanNotification removes those.
	 */
	public static void CancelNotification(int notifyID){
		Activity activity = UnityPlayer.currentActivity;
		Intent myIntent = new Intent(activity, UnityNotification.class);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(activity, notifyID, myIntent, 0));
	}
	
	public static void CleanNotification(int notifyID){
		NotificationManager notificationMan = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMan.cancel(notifyID);
	}
	
	public static void CleanAllNotifications(){
		NotificationManager notificationMan = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMan.cancelAll();
		
		RemoveAllNotifyWindows(UnityPlayer.currentActivity);
	}
	
	/**
	 * Only layouts still attached (parent non-null) are removed, and a failing removal is logged
	 * without stopping the loop. Clearing the list afterward makes the pending 60-second timers
	 * skip these overlays.
	 */
	public static void RemoveAllNotifyWindows(Context context){
		if (notifyLayouts == null || notifyLayouts.isEmpty())
			return;
		
		WindowManager windowMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		for (FrameLayout frameLayout : notifyLayouts) {		
			if (frameLayout != null && frameLayout.getParent() != null){
				try {
					windowMan.removeView(frameLayout);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		}
		
		notifyLayouts.clear();
	}
	
	/**
	 * Reads an extra of the intent that started the current activity, such as notification_source
	 * set by onReceive.
	 */
	public static String GetIntent(String name){
		return UnityPlayer.currentActivity.getIntent().getStringExtra(name);
	}
	
	public static void ClearIntent(){
		// Later GetIntent calls return null until a new intent is set.
		UnityPlayer.currentActivity.setIntent(new Intent());
	}
	
	public static boolean AreNotificationsEnabled() {
		// Check if notifications are enabled for Android O+ and below
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UnityPlayer.currentActivity);
		return notificationManager.areNotificationsEnabled();
	}
	
	/**
	 * Tries the per-app notification settings screen, passing the package and uid as extras; if
	 * starting it throws, it opens the app details screen instead.
	 */
	public static void OpenNotificationSettings() {
        	
            try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
                    intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
                    UnityPlayer.currentActivity.startActivity(intent);
            } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
                    UnityPlayer.currentActivity.startActivity(intent);
            }
	}
	
	public static void OpenSettings() {
    	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void OpenOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Overlay drawing needs a runtime grant from Marshmallow on, and onReceive needs it to
			// show the image overlay; the screen opens only while the grant is missing.
			if (!Settings.canDrawOverlays(UnityPlayer.currentActivity)){
				Log.d("unity","OpenOverlayPermission");
			    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
			              Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
			    UnityPlayer.currentActivity.startActivity(intent);
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notifyMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String notificationSource = intent.getStringExtra("notification_source");
        String image_url = intent.getStringExtra("notification_image");
        String text_color = intent.getStringExtra("text_color");
        String text_stroke_color = intent.getStringExtra("text_stroke_color");
        int text_width_offset = intent.getIntExtra("text_width_offset", 0);
        String text_font_name = intent.getStringExtra("text_font_name");
        int notifyID = intent.getIntExtra("id", 0);
        
        int repeatTime = intent.getIntExtra("repeat_time", 0);
        // Rescheduling comes first, so the next repeat is set even if a later step returns early;
        // the interval is passed both as the step and as the next repeat_time.
        if (repeatTime > 0) {
        	SetNotificationAfterSeconds(context, notifyID, repeatTime, 
        			intent.getIntExtra("fire_hour", 0), intent.getIntExtra("fire_minute", 0) 
        			, repeatTime, title, message, ticker, image_url, text_color, 
        			text_stroke_color, text_width_offset, text_font_name, notificationSource);
		}
        
        Class<?> c = null;
		try {
			// The activity to open is resolved by name at run time; if the class is missing, the
			// error is logged and c stays null.
			c = Class.forName("com.unity3d.player.UnityMainActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		Log.d("unity","onReceive notification id: " + notifyID);
		
		// An overlay needs an image path; before Marshmallow no grant is checked, afterwards
		// canDrawOverlays must be true.
		if ( 
			!IsNullOrEmpty(image_url)
			&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.M 
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context))
				)
		) {
			Intent resultIntent = new Intent(context, c);
	        resultIntent.putExtra("notification_source", notificationSource);
			// A null bitmap skips the overlay, but the system notification below is still posted.
			Bitmap bitmap = GetBitmap(image_url, context);
			if (bitmap != null){
				final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				final WindowManager.LayoutParams params;

				float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
				
				final FrameLayout notifyLayout = new FrameLayout(context);
				
				{//background
					final ImageView bg = new ImageView(context);
					
					Bitmap bmp_bg = GetBitmapFromAssets("AppYeast/UnityNotification/image_bg.png", context);
					// The background is scaled to the screen width and all other image sizes use
					// the same ratio: a 720x300 background on a 1080-pixel screen gives ratio 1.5
					// and a 1080x450 frame.
					float ratio = screenWidth / bmp_bg.getWidth();
					bg.setImageBitmap(bmp_bg);
					bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
					
					FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams((int)(ratio * bmp_bg.getWidth()), (int)(ratio * bmp_bg.getHeight()), Gravity.CENTER);
					notifyLayout.addView(bg, frameParam);
					
					//{{图片设置位置在背景左侧
						int left = frameParam.width;
						// left and top hold the scaled background width and height, used to place
						// the icon and the text.
						int top = frameParam.height;
						
						ImageView icon = new ImageView(context);
						icon.setImageBitmap(bitmap);
						icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						frameParam = new FrameLayout.LayoutParams((int)(ratio * bitmap.getWidth()), (int)(ratio * bitmap.getHeight()), Gravity.LEFT|Gravity.TOP);
						// Centers the icon in the left half of the screen, then moves it 5dp
						// right: with a 1080-pixel screen and a 300-pixel icon, (540 - 300) / 2 =
						// 120, plus 5dp.
						frameParam.leftMargin = (int)(((screenWidth / 2) - frameParam.width) / 2 +ConvertDpToPixel(5, context));
						// Centers the icon vertically in the area below a 30dp top band: (height -
						// 30dp - icon height) / 2 + 30dp.
						frameParam.topMargin = (int)(top - ConvertDpToPixel(30, context) - frameParam.height) / 2 + (int)ConvertDpToPixel(30, context);
						notifyLayout.addView(icon, frameParam);
					//}}
					
					//{{文字放置在背景右侧
						int outerColor = IsNullOrEmpty(text_stroke_color) ? Color.BLACK : Color.parseColor(text_stroke_color);
						int innerColor = IsNullOrEmpty(text_color) ? Color.BLACK : Color.parseColor(text_color);
						NotifyTextView text = new NotifyTextView(context, outerColor, innerColor);
						text.setGravity(Gravity.CENTER);
						text.setText(message);
						text.setTextSize(15);
						text.setLineSpacing(0, 1.5f);
						
						Typeface font = GetTypefaceFromAssets(String.format("AppYeast/UnityNotification/%s", text_font_name), context);
						// If the font asset cannot be loaded, the view keeps its default typeface.
						if (font != null)
							text.setTypeface(font);
						
						// The text box is right-aligned: half the background width plus (offset +
						// 10)dp wide, and the background height minus 75dp tall (a 30dp band on
						// top and 45dp at the bottom).
						frameParam = new FrameLayout.LayoutParams(left / 2 + (int)ConvertDpToPixel(text_width_offset + 10, context),
								top - (int)ConvertDpToPixel(30, context) - (int)ConvertDpToPixel(45, context),
								Gravity.RIGHT|Gravity.TOP);
						frameParam.rightMargin = (int)ConvertDpToPixel(10, context);
						frameParam.topMargin = (int)ConvertDpToPixel(30, context);
						notifyLayout.addView(text, frameParam);
					//}}
					
					//{{关闭按钮
						Button closeButton = new Button(context);
						Bitmap bmp_close = GetBitmapFromAssets("AppYeast/UnityNotification/image_close.png", context);
						closeButton.setBackground(GetDrawableFromAssets("AppYeast/UnityNotification/image_close.png", context));
						closeButton.setText("Close");
						closeButton.setPadding(0, 0, 0, 0);
						// Closing removes this overlay both from the screen and from the list, so
						// its 60-second timer then skips it.
						closeButton.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View view) {
								windowManager.removeView(notifyLayout);
								RemoveFrameLayout(notifyLayout);
				            }
				        });
						frameParam = new FrameLayout.LayoutParams((int)(ratio * bmp_close.getWidth()), (int)(ratio * bmp_close.getHeight()), Gravity.RIGHT|Gravity.TOP);
				        frameParam.topMargin = (int)ConvertDpToPixel(3, context);
				        frameParam.rightMargin = (int)ConvertDpToPixel(5, context);
						notifyLayout.addView(closeButton, frameParam);
					//}}
					
					params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							(int)(ratio * bmp_bg.getHeight()),
							WindowManager.LayoutParams.TYPE_PHONE, 
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
							PixelFormat.TRANSLUCENT);
					
					// Full width and the scaled background height at the top-left; TYPE_PHONE
					// draws over other apps and FLAG_NOT_FOCUSABLE leaves key input to the window
					// below.
					params.gravity = Gravity.LEFT | Gravity.TOP;
					params.x = 0;
					params.y = 0;
					
					bg.setOnClickListener(new View.OnClickListener() {
				    	
				            public void onClick(View view) {
				            	
				            }
				        });
					// Returning true consumes every event on the background, so this listener
					// handles both taps and drags.
					bg.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
				            {
				                downY = lastY = (int) event.getRawY();
				                downX = lastX = (int) event.getRawX();
				                isMove = false;
				            }
				            else if (event.getAction() == MotionEvent.ACTION_MOVE)
				            {
				                int curY = (int) event.getRawY();
				                int curX = (int) event.getRawX();
				                
				                int moveY = curY - lastY;
				                int moveX = curX - lastX;
				                //防抖
				                if(Math.abs(moveX) > 10 || Math.abs(moveY) >10) {
				                	isMove = true;
				                	lastX = curX;
				                	lastY = curY;
				                	// Only vertical movement moves the window: a move of 5 px
				                	// across and 40 px down shifts params.y by 40, while a move of
				                	// 40 px across and 5 px down repositions nothing.
				                	if (Math.abs(moveY) > 10) {
					                	params.y += moveY;
					                    windowManager.updateViewLayout(notifyLayout, params);
				                	}

				                    
				                }
				            }
				            else if (event.getAction() == MotionEvent.ACTION_UP)
				            {
				                // A release without a drag counts as a tap. NEW_TASK is needed
				                // because the receiver's context is not an activity.
				                if (!isMove) {
				                	resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(resultIntent);
									RemoveAllNotifyWindows(context);
									//在其他应用窗口去打开游戏前，先移除所有浮窗，防止残留
								}
				            }
							return true;
						}
					});
					
					// The thread waits 60 seconds and then posts the removal to the view's UI
					// thread; an interrupt only ends the wait early.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(60 * 1000);
							} catch (InterruptedException e) {
							
							}
							notifyLayout.post(new Runnable() {
								public void run() {
									// The list check skips overlays already closed by the button
									// or by RemoveAllNotifyWindows; a failing removeView is
									// ignored.
									if (notifyLayouts.contains(notifyLayout)) {
										RemoveFrameLayout(notifyLayout);
										try {
											windowManager.removeView(notifyLayout);
										} catch (Exception e) {
										}
									}
								}
							});
								
						};
					}.start();
					
					windowManager.addView(notifyLayout, params);
					AddFrameLayout(notifyLayout);
				}
			}
		}
		
		// The system notification is built with or without an overlay; request code notifyID keeps
		// each ID's content intent separate.
		Intent sourceIntent = new Intent(context, c);
		sourceIntent.putExtra("notification_source", notificationSource);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notifyID,
                sourceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                //Auto cancel
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);
        
        PackageManager pm = context.getPackageManager();
		try {
			// The small icon is the app icon from ApplicationInfo; if the package lookup fails, no
			// notification is posted.
			int icon = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;
	        builder.setSmallIcon(icon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
        
        Resources resources = context.getResources();
        // Looks up the drawable named app_icon by name; getIdentifier returns 0 when no such
        // resource exists.
        int resId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(resources, resId);
        builder.setLargeIcon(largeIcon);

        if(ticker != null && ticker.length() > 0)
        	builder.setTicker(ticker);

		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        
        Notification notification = builder.getNotification();
        // Posting under notifyID replaces any notification already shown with that ID.
        notifyMan.notify(notifyID, notification);
	}
	
	/**
	 * Ignores duplicates, so each layout appears in the list at most once.
	 */
	private static void AddFrameLayout(FrameLayout frameLayout){
		if (notifyLayouts == null)
			notifyLayouts = new ArrayList<FrameLayout>();
		if (!notifyLayouts.contains(frameLayout))
			notifyLayouts.add(frameLayout);
	}
	
	private static void RemoveFrameLayout(FrameLayout frameLayout){
		if (notifyLayouts == null)
			return;
		if (notifyLayouts.contains(frameLayout))
			notifyLayouts.remove(frameLayout);
	}
	
	private static Bitmap GetBitmap(String url,Context context){
		Bitmap bitmap;
		// Paths starting with AppYeast are read from the APK assets; any other string is opened as
		// a file path.
		if(url.startsWith("AppYeast"))
			bitmap = GetBitmapFromAssets(url, context);
		else 
			bitmap = GetBitmapFromInternalStorage(url);
		
		return bitmap;
	}
	
	/**
	 * Returns null when the file cannot be opened (logged) or cannot be decoded.
	 */
	private static Bitmap GetBitmapFromInternalStorage(String path) {
		Bitmap bitmap = null;
		try {
			File f = new File(path);
			bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
		} catch (Exception e) {
			Log.e("unity","GetBitmapFromInternalStorage "+"File does not exist! "+path);
      	}
		return bitmap;
	}
	
	private static Bitmap GetBitmapFromAssets(String path,Context context) {
		Bitmap bitmap = null;
		try {
			InputStream fis = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			Log.e("unity","GetDrawableFromAssets "+"File does not exist! "+path);
      	}
		return bitmap;
	}
	
	private static Drawable GetDrawableFromAssets(String path,Context context) {
		Drawable drawable = null;
		try {
			InputStream fis = context.getAssets().open(path);
			drawable = Drawable.createFromStream(fis, null);
			fis.close();
		} catch (Exception e) {
			Log.e("unity","GetDrawableFromAssets "+"File does not exist! "+path);
      	}
		return drawable;
	}
	
	private static Typeface GetTypefaceFromAssets(String path,Context context) {
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromAsset(context.getAssets(), path);
		} catch (Exception e) {
			Log.e("unity","GetTypefaceFromAssets "+"File does not exist! "+path);
      	}
		return typeface;
	}
	
	/**
	 * Multiplies by densityDpi / 160 (DENSITY_DEFAULT): at 480 dpi, 30dp becomes 90 px.
	 */
	private static float ConvertDpToPixel(float dp, Context context){
        return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
	
	private static boolean IsNullOrEmpty(String str){
		// The literal text "null" also counts as empty, so a caller passing it gets the same
		// fallbacks as for a missing value.
		return str == null || str.isEmpty() || str.equals("null");
	}
}
