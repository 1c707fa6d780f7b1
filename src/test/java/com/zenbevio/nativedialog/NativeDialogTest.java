/*
 * Tests NativeDialog's alert dialogs and toast on a started activity. It reads what was shown
 * through Robolectric's shadows and what was reported through the UnitySendMessage log. Each
 * OpenAlertDialog form returns an ID. A press, a cancel or CloseAllAlertDialog then reports the
 * receiver name, the button event and that ID. Dialogs and toasts only appear once the main looper
 * is idled, which shown and press do after each step.
 */
package com.zenbevio.nativedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogTest {
	@Before
	public void setUp() {
		UnityHost.start();
	}

	/**
	 * Idles first so a dialog queued on the main thread is showing before getLatestDialog is read.
	 */
	private static AlertDialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		// Each button is checked to keep its text as given rather than upper-cased.
		assertFalse(button.isAllCaps());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachFormShowsItsButtonsAndReportsThePress() {
		// The names three, two and one count the buttons of each form. The asserts below show that
		// the returned IDs rise by one for each dialog opened.
		int three = NativeDialog.OpenAlertDialog("Title", "Message", "Yes", "No", "Later", "Receiver");
		AlertDialog dialog = shown();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEUTRAL);

		int two = NativeDialog.OpenAlertDialog("Title", "Message", "Yes", "No", "Receiver");
		dialog = shown();
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		int one = NativeDialog.OpenAlertDialog("Title", "Message", "OK", "Receiver");
		// The one-button form puts its single "OK" on the negative button, so pressing it reports
		// OnNegative.
		press(shown(), DialogInterface.BUTTON_NEGATIVE);

		assertEquals(three + 1, two);
		assertEquals(two + 1, one);
		assertEquals(Arrays.asList("Receiver OnNeutral " + three, "Receiver OnPositive " + two, "Receiver OnNegative " + one),
				UnityHost.messages());
	}

	@Test
	public void cancelAndCloseAllReportNegative() {
		int cancelled = NativeDialog.OpenAlertDialog("Title", "Message", "Yes", "No", "Receiver");
		// Cancelling a dialog reports OnNegative, the same as its negative button.
		shown().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		int first = NativeDialog.OpenAlertDialog("Title", "Message", "OK", "Receiver");
		AlertDialog firstDialog = shown();
		int second = NativeDialog.OpenAlertDialog("Title", "Message", "Yes", "No", "Later", "Receiver");
		AlertDialog secondDialog = shown();

		NativeDialog.CloseAllAlertDialog();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(firstDialog.isShowing());
		assertFalse(secondDialog.isShowing());
		assertEquals("Receiver OnNegative " + cancelled, UnityHost.messages().get(0));
		// containsAll is used because the test does not fix the order in which the two open
		// dialogs are closed.
		assertTrue(UnityHost.messages().containsAll(Arrays.asList("Receiver OnNegative " + first, "Receiver OnNegative " + second)));
	}

	@Test
	public void toastShowsTextLong() {
		NativeDialog.ShowToastText("Saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The toast is shown with the long duration.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
