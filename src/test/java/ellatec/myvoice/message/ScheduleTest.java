/*
 * Robolectric tests for messages sent later. scheduleSms fills the recipient and personal message,
 * picks a fixed time, sends, and returns the next started activity. status reads the status column
 * of a recipient's row in msgdb. The first test checks that scheduling stores status 0 and sends
 * nothing until the alarm fires, after which the SMS goes out, the status becomes 1 and a
 * notification appears. The second checks how My Messages lists one scheduled and one sent
 * message.
 */
package ellatec.myvoice.message;

import static ellatec.myvoice.message.Screen.click;
import static ellatec.myvoice.message.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@Before
	public void startBackend() throws Exception {
		Screen.startBackend();
	}

	static Intent scheduleSms(Activity activity, String recipient) throws Exception {
		type(activity, R.id.rec, recipient);
		type(activity, R.id.pmessage, "Cake");
		click(activity, R.id.specific_time);
		// May 17 2030 at 9:05, with the zero-based month 4, lies in the future, so the message is
		// scheduled rather than sent.
		Screen.setTime(activity, 2030, 4, 17, 9, 5);
		SendingTest.sendPastSongs(activity);
		return Screen.waitForStartedActivity();
	}

	static int status(Context context, String recipient) {
		// Returns the status of the first row with that recipient; the tests expect 0 while
		// scheduled and 1 once sent.
		Cursor row = new DatabaseHelper(context).getReadableDatabase().rawQuery("SELECT status FROM msgdb WHERE rec = ?",
				new String[] { recipient });
		row.moveToFirst();
		return row.getInt(0);
	}

	@Test
	public void scheduledSmsIsSentWhenTheAlarmFires() throws Exception {
		Activity activity = SendingTest.compose("", "Ann", "");
		Intent shown = scheduleSms(activity, "555-0199");
		assertEquals("Message scheduled! \nYou will be notified once it is sent", shown.getStringExtra("message"));
		assertEquals(0, status(activity, "555-0199"));
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(2030, at.get(Calendar.YEAR));
		// Compares hour and minute as minutes of the day: 9 * 60 + 5 = 545.
		assertEquals(9 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		// Sending the alarm's PendingIntent directly triggers the scheduled send without waiting
		// for 2030; idling the main looper lets it finish.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-0199", sms.getDestinationAddress());
		assertEquals(1, status(activity, "555-0199"));
		// The sent notification uses id 1, with the recipient as its text.
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Message sent to recipient", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("555-0199", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void myMessagesListsSentAndScheduledMessages() throws Exception {
		Activity activity = SendingTest.compose("", "Ann", "");
		scheduleSms(activity, "555-0199");
		type(activity, R.id.rec, "555-0101");
		type(activity, R.id.pmessage, "Cake");
		// This message goes out at once, so the list ends up with one scheduled row and one sent
		// row.
		click(activity, R.id.immediately);
		Screen.scheduleAndConfirm(activity);
		Screen.waitForStartedActivity();

		shadowOf(activity).clickMenuItem(R.id.menu_messages);
		MyMessages messages = Robolectric.buildActivity(MyMessages.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListAdapter rows = messages.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		// Row 1 is the sent message on black, and row 0 the scheduled one on dark gray, which also
		// shows its send time.
		assertRow(rows.getView(1, null, messages.getListView()), "To:555-0101", "Sent", Color.BLACK);
		View scheduled = rows.getView(0, null, messages.getListView());
		assertRow(scheduled, "To:555-0199", "Scheduled", Color.DKGRAY);
		assertEquals("On May 17,2030 at 9:05", ((TextView) scheduled.findViewById(R.id.spec_time_display)).getText().toString());
	}

	/**
	 * Checks the recipient label, the status word and the background colour of one My Messages
	 * row.
	 */
	static void assertRow(View row, String recipient, String status, int background) {
		assertEquals(recipient, ((TextView) row.findViewById(R.id.rec_display)).getText().toString());
		assertEquals(status, ((TextView) row.findViewById(R.id.status_display)).getText().toString());
		assertEquals(background, ((ColorDrawable) row.findViewById(R.id.msgLayout).getBackground()).getColor());
	}
}
