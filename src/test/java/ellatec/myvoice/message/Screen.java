package ellatec.myvoice.message;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TimePicker;

import example.wishes.WishesServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do on the app's screens, as a user would. */
class Screen {

	/** Starts the backend replacement, and forgets the SMS that an earlier test sent. */
	static WishesServer startBackend() throws IOException {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		return WishesServer.start(80, Files.createTempDirectory("wishes").toFile());
	}

	/** Idles the main looper until the condition holds, while the app's threads work. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static Intent waitForStartedActivity() throws Exception {
		final ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.peekNextStartedActivity() != null;
			}
		});
		return app.getNextStartedActivity();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clickIn(android.app.Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Schedule, then "Yes, Confirm!". */
	static void scheduleAndConfirm(Activity activity) {
		click(activity, R.id.schedule);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the send time through the Set time dialog, its date picker and its time dialog; month is 0-based. */
	static void setTime(Activity activity, int year, int month, int day, int hour, int minute) {
		click(activity, R.id.set_time);
		android.app.Dialog timeDialog = ShadowDialog.getLatestDialog();
		clickIn(timeDialog, R.id.btnSelectDate);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickIn(timeDialog, R.id.btnSelectTime);
		android.app.Dialog clock = ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) clock.findViewById(R.id.timePicker1);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		clickIn(clock, R.id.btnSetTimeOk);
		clickIn(timeDialog, R.id.specific_time_done);
	}

	static String fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return page;
	}

	/** The host's contacts, which Robolectric lacks: answers Phone and Email queries from rows given. */
	static class Contacts extends ContentProvider {
		final List<String[]> phones = new ArrayList<String[]>();
		final List<String[]> emails = new ArrayList<String[]>();

		static Contacts register() {
			return Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String[]> rows = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? phones : emails;
			for (int i = 0; i < rows.size(); i++) {
				cursor.addRow(new Object[] { i + 1, rows.get(i)[0], rows.get(i)[1] });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
