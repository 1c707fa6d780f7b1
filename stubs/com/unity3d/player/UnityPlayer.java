// Stand-in for Unity's UnityPlayer (the host engine, which can't be had here):
// only the members the plug-ins call. Each message is written to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs here; Unity calls the named method on the named object.
		Log.i("UnitySendMessage", gameObject + " " + method + " " + message);
	}
}
