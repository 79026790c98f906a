package ellatec.myvoice.message;

import static ellatec.myvoice.message.Screen.click;
import static ellatec.myvoice.message.Screen.latestAlert;
import static ellatec.myvoice.message.Screen.text;
import static ellatec.myvoice.message.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import example.wishes.WishesServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

	WishesServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = Screen.startBackend();
	}

	static Activity compose(String recipient, String name, String personalMessage) throws Exception {
		Activity activity = StartAppTest.launch();
		type(activity, R.id.rec, recipient);
		type(activity, R.id.rec_name_on_cake, name);
		type(activity, R.id.pmessage, personalMessage);
		return activity;
	}

	static void chooseNoMusic(Activity activity) {
		((RadioGroup) activity.findViewById(R.id.radiofile)).getChildAt(3).performClick();
	}

	static AlertDialog waitForSongs() throws Exception {
		Screen.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return latestAlert() != null && latestAlert().findViewById(R.id.songsList) != null;
			}
		});
		return latestAlert();
	}

	/** Schedule, then No thanks to the song suggestions, which goes on to sending. */
	static void sendPastSongs(Activity activity) throws Exception {
		click(activity, R.id.schedule);
		Screen.clickIn(waitForSongs(), R.id.btnNoThanks);
	}

	static ShadowSmsManager.TextSmsParams waitForSms() throws Exception {
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Screen.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sms.getLastSentTextMessageParams() != null;
			}
		});
		return sms.getLastSentTextMessageParams();
	}

	static String waitForAlertMessage() throws Exception {
		final AlertDialog before = latestAlert();
		Screen.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return latestAlert() != before && shadowOf(latestAlert()).getMessage() != null;
			}
		});
		return shadowOf(latestAlert()).getMessage().toString();
	}

	@Test
	public void smsNowCarriesTheMessagePageAndIsStored() throws Exception {
		Activity activity = compose("555-0101", "Ann", "Cake at eight");
		sendPastSongs(activity);

		ShadowSmsManager.TextSmsParams sms = waitForSms();
		assertEquals("555-0101", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("Open following link to view my message \nhttp://wishes-server.example/m/"));
		String page = Screen.fetch(sms.getText().split("\n")[1]);
		assertTrue(page.contains("Happy Birthday Ann!") && page.contains("Cake at eight") && page.contains("birth.mp3"));

		Intent sent = Screen.waitForStartedActivity();
		assertEquals("Message sent to: 555-0101", sent.getStringExtra("message"));
		Cursor row = new DatabaseHelper(activity).getReadableDatabase().rawQuery("SELECT rec, status, message FROM msgdb", null);
		assertTrue(row.moveToFirst());
		assertEquals("555-0101", row.getString(0));
		assertEquals(1, row.getInt(1));
		assertEquals(sms.getText(), row.getString(2));
		assertEquals("", text(activity, R.id.pmessage));
	}

	@Test
	public void emailOpensChooserAndShareOpensShareSheet() throws Exception {
		Activity activity = compose("ann@example.com", "Ann", "Cake");
		click(activity, R.id.rdgmail);
		type(activity, R.id.rec, "ann@example.com");
		chooseNoMusic(activity);
		sendPastSongs(activity);
		Intent chooser = Screen.waitForStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("My Birthday Message", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String page = Screen.fetch(email.getStringExtra(Intent.EXTRA_TEXT).split("\n")[1]);
		assertTrue(page.contains("Happy Birthday Ann!") && !page.contains("<audio"));

		Activity sharing = compose("", "Bob", "Party");
		click(sharing, R.id.rdshare);
		sendPastSongs(sharing);
		Intent share = Screen.waitForStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://wishes-server.example/m/"));
	}

	@Test
	public void checksShowErrorsAndSendNothing() throws Exception {
		Activity activity = compose("not-an-address", "Ann", "");
		click(activity, R.id.rdgmail);
		type(activity, R.id.rec, "not-an-address");
		type(activity, R.id.message, "");
		sendPastSongs(activity);
		String error = shadowOf(latestAlert()).getMessage().toString();
		assertTrue(error.startsWith("Error: "));
		assertTrue(error.contains("Enter message to be sent") && error.contains("Enter personal message")
				&& error.contains("Invalid email address"));

		click(activity, R.id.rdsms);
		type(activity, R.id.rec, "555-0101");
		type(activity, R.id.message, "Hello");
		type(activity, R.id.pmessage, "Cake");
		click(activity, R.id.specific_time);
		Screen.scheduleAndConfirm(activity);
		assertEquals("Error: \nSet time for sending message", shadowOf(latestAlert()).getMessage().toString());

		click(activity, R.id.immediately);
		type(activity, R.id.rec_name_on_cake, "");
		Screen.scheduleAndConfirm(activity);
		assertEquals("Enter the recipient's name for the message page", waitForAlertMessage());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void songSuggestionsListTheCatalogueOpenASongOrTheFileDialog() throws Exception {
		Activity activity = compose("555-0101", "Ann", "Cake");
		click(activity, R.id.schedule);
		AlertDialog songs = waitForSongs();
		ListView list = (ListView) songs.findViewById(R.id.songsList);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Happy Birthday to You", list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://music-store.example/songs/happy-birthday-to-you", open.getDataString());

		Screen.clickIn(songs, R.id.btnUploadFile);
		assertTrue(shadowOf(latestAlert()).getTitle().toString().endsWith("/DIR"));
	}

	@Test
	public void feedbackIsSentOrRefused() throws Exception {
		Activity activity = StartAppTest.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_feedback);
		AlertDialog dialog = latestAlert();
		final EditText message = (EditText) dialog.findViewById(R.id.etFeedbckMessage);

		Screen.clickIn(dialog, R.id.btnFeedbackSubmit);
		assertEquals("Message Empty!", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.etFeedbckName)).setText("Ann");
		((EditText) dialog.findViewById(R.id.etFeedbckEmail)).setText("ann@example.com");
		message.setText("Lovely app");
		Screen.clickIn(dialog, R.id.btnFeedbackSubmit);
		waitForToast("Feedback Sent!");
		assertEquals("", message.getText().toString());
		assertTrue(backend.getFeedback().contains("Ann <ann@example.com>: Lovely app"));

		message.setText("   ");
		Screen.clickIn(dialog, R.id.btnFeedbackSubmit);
		waitForToast("Unable to send feedback!");
	}

	static void waitForToast(final String text) throws Exception {
		Screen.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void previewShowsTheBackendsPageForNameThemeAndMessage() throws Exception {
		Activity activity = compose("", "Ann", "Cake at eight");
		click(activity, R.id.preview);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity preview = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.startsWith("http://wishes-server.example/msg/msg.php?"));
		String page = Screen.fetch(url);
		assertTrue(page.contains("Happy Birthday Ann!") && page.contains("Cake at eight") && page.contains("Theme: birth"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
