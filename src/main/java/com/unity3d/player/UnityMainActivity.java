/*
 * Passes each activity result and each permission answer on to NativeShare once the base activity
 * has handled it. That is how NativeShare learns the outcome of a chooser or permission prompt it
 * opened.
 */
package com.unity3d.player;

import android.content.Intent;

import com.zenbevio.nativeshare.NativeShare;

public class UnityMainActivity extends UnityPlayerActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NativeShare.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		NativeShare.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
