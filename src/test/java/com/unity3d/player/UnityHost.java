package com.unity3d.player;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// What the tests need of Unity: the game's activity started, and the messages UnitySendMessage received.
public class UnityHost {
	public static UnityMainActivity start() {
		return start(new Intent());
	}

	public static UnityMainActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(UnityMainActivity.class, intent).setup().get();
	}

	public static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// Messages to Unity are read back from this log tag in the order sent, as "object method
		// argument".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
