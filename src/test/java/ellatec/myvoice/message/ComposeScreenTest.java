/*
 * Robolectric tests for the compose screen opened through StartAppTest.launch. They cover how the
 * recipient type buttons change rows, hints and input type, and how the contact picker filters and
 * returns a recipient. They also cover the send-time dialog, the large editor, help, settings,
 * restored fields, exit and back. Some tests launch a second MainActivity to check what carries
 * over to the next start.
 */
package ellatec.myvoice.message;

import static ellatec.myvoice.message.Screen.click;
import static ellatec.myvoice.message.Screen.clickIn;
import static ellatec.myvoice.message.Screen.latestAlert;
import static ellatec.myvoice.message.Screen.text;
import static ellatec.myvoice.message.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposeScreenTest {

	@Test
	public void recipientTypeChangesRowsHintsAndInput() throws Exception {
		Activity activity = StartAppTest.launch();
		EditText rec = (EditText) activity.findViewById(R.id.rec);

		click(activity, R.id.rdgmail);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.enter_sub_row).getVisibility());
		assertEquals("Enter 1 Email address", rec.getHint().toString());
		// Email mode combines the text class with the email variation, so the keyboard offers the
		// email layout.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, rec.getInputType());

		click(activity, R.id.rdsms);
		assertEquals(View.GONE, activity.findViewById(R.id.enter_sub_row).getVisibility());
		assertEquals("Enter 1 Phone No", rec.getHint().toString());

		// Share mode takes no recipient, so both the field and the contact button are hidden.
		click(activity, R.id.rdshare);
		assertEquals(View.GONE, rec.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.add_rec).getVisibility());
	}

	@Test
	public void contactPickerFiltersAndFillsRecipient() throws Exception {
		// The phone and email rows added below are the contacts the picker will list.
		Screen.Contacts contacts = Screen.Contacts.register();
		contacts.phones.add(new String[] { "Ann Lee", "555-0101" });
		contacts.phones.add(new String[] { "Bob Stone", "555-0102" });
		contacts.emails.add(new String[] { "Ann Lee", "ann@example.com" });
		Activity activity = StartAppTest.launch();

		click(activity, R.id.add_rec);
		// The picker is started for a result, and its rdtype extra says which list to show: "sms"
		// gives phone contacts.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("sms", picker.getStringExtra("rdtype"));
		ListActivitySampleActivity list = Robolectric.buildActivity(ListActivitySampleActivity.class, picker).setup().get();
		assertEquals(2, list.getListView().getCount());
		// The search ignores case and matches inside the name, so "STONE" keeps only the second
		// contact and the count drops from 2 to 1.
		type(list, R.id.search_contact, "STONE");
		ListView view = list.getListView();
		assertEquals(1, view.getCount());
		shadowOf(view).performItemClick(0);
		Intent result = shadowOf(list).getResultIntent();
		// Robolectric does not route results between activities, so the picker's result intent is
		// delivered by hand.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
		assertEquals("555-0102", text(activity, R.id.rec));

		click(activity, R.id.rdgmail);
		click(activity, R.id.add_rec);
		Intent mailPicker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("mail", mailPicker.getStringExtra("rdtype"));
		ListActivitySampleActivity mails = Robolectric.buildActivity(ListActivitySampleActivity.class, mailPicker).setup().get();
		// Email rows read as the name followed by the address in parentheses.
		assertEquals("Ann Lee (ann@example.com)", mails.getListView().getAdapter().getItem(0));
	}

	@Test
	public void sendTimeDialogWritesTimeOrRejectsIt() throws Exception {
		Activity activity = StartAppTest.launch();
		click(activity, R.id.specific_time);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.set_time).getVisibility());

		// The month is zero-based as in Calendar, so 4 shows as May, and the minute gets two
		// digits, as in 9:05.
		Screen.setTime(activity, 2030, 4, 17, 9, 5);
		assertEquals("On May 17,2030 at 9:05", text(activity, R.id.specific_time));
		assertEquals("Change", text(activity, R.id.set_time));

		// A rejected time only shows a toast and leaves the earlier text and button in place.
		Screen.setTime(activity, 2071, 0, 1, 10, 30);
		assertEquals("Invalid Date/Time", ShadowToast.getTextOfLatestToast());
		assertEquals("On May 17,2030 at 9:05", text(activity, R.id.specific_time));
	}

	@Test
	public void largeEditorClearsCopiesBackOrCancels() throws Exception {
		Activity activity = StartAppTest.launch();
		type(activity, R.id.pmessage, "Have a great day");

		// The large editor opens preloaded with the personal message; Done writes its text back.
		click(activity, R.id.large);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText large = (EditText) dialog.findViewById(R.id.large_dialog_edittext);
		assertEquals("Have a great day", large.getText().toString());
		clickIn(dialog, R.id.clear_large_dialog_text);
		assertEquals("", large.getText().toString());
		large.setText("Many happy returns");
		clickIn(dialog, R.id.done);
		assertEquals("Many happy returns", text(activity, R.id.pmessage));

		// Cancel drops whatever was typed in the dialog, so the field keeps the last value
		// confirmed with Done.
		click(activity, R.id.large);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.large_dialog_edittext)).setText("dropped");
		clickIn(dialog, R.id.large_dialog_cancel);
		assertEquals("Many happy returns", text(activity, R.id.pmessage));
	}

	@Test
	public void helpFromButtonAndMenu() throws Exception {
		Activity activity = StartAppTest.launch();
		click(activity, R.id.help);
		assertEquals("Help", shadowOf(latestAlert()).getTitle().toString());
		latestAlert().dismiss();

		// The menu item opens the same Help alert as the button.
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertTrue(latestAlert().isShowing());
		assertEquals("Help", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void settingsDefaultFillsFieldsAtNextStart() throws Exception {
		Activity activity = StartAppTest.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPreferences.class.getName(), settings.getComponent().getClassName());

		MyPreferences preferences = Robolectric.buildActivity(MyPreferences.class, settings).setup().get();
		EditTextPreference subject = (EditTextPreference) preferences.findPreference("email_subject_pref");
		// The subject preference holds its default until it is edited.
		assertEquals("My Birthday Message", subject.getText());
		subject.setText("Party at eight");
		((EditTextPreference) preferences.findPreference("message_pref")).setText("See my card");

		// A fresh launch reads the edited preferences into the subject and message fields.
		Activity next = StartAppTest.launch();
		assertEquals("Party at eight", text(next, R.id.sub_message));
		assertEquals("See my card", text(next, R.id.message));
	}

	@Test
	public void typedFieldsComeBackAtNextStart() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		type(first.get(), R.id.sub_message, "Hello you");
		type(first.get(), R.id.message, "Look at this");
		type(first.get(), R.id.pmessage, "Cake tonight");
		// The full teardown gives the activity its chance to save the typed fields before the next
		// launch reads them.
		first.pause().stop().destroy();

		Activity next = StartAppTest.launch();
		assertEquals("Hello you", text(next, R.id.sub_message));
		assertEquals("Look at this", text(next, R.id.message));
		assertEquals("Cake tonight", text(next, R.id.pmessage));
	}

	@Test
	public void exitAndBackCloseTheAppAndShowTheLoadedInterstitial() throws Exception {
		Activity activity = StartAppTest.launch();
		// Sleeping six real seconds and then idling the main looper lets the interstitial finish
		// loading before Exit; the test then sees its toast.
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		click(activity, R.id.exit);
		assertTrue(activity.isFinishing());
		assertEquals("Interstitial ad", ShadowToast.getTextOfLatestToast());

		Activity other = StartAppTest.launch();
		// Back closes the app the same way Exit does.
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}
}
