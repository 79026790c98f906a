/*
 * Robolectric tests for the screens around ads. The first test sends a message through the local
 * backend and checks the sent screen: its text, three native ads, and that tapping the second ad
 * adds one click to that ad only. It then checks that a screen recreated with no ad list in
 * MyAppHelper still shows its text with an empty list. The second test opens the gift card page,
 * checks the URL it loads, and checks that its button copies the message extra to the clipboard.
 */
package ellatec.myvoice.message;

import static ellatec.myvoice.message.Screen.click;
import static ellatec.myvoice.message.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void messageSentScreenShowsStatusAndNativeAdsWhoseTapIsAClick() throws Exception {
		Screen.startBackend();
		Activity activity = SendingTest.compose("555-0101", "Ann", "Cake");
		SendingTest.sendPastSongs(activity);
		Intent intent = Screen.waitForStartedActivity();
		assertEquals(MessageSent.class.getName(), intent.getComponent().getClassName());

		MessageSent sent = Robolectric.buildActivity(MessageSent.class, intent).setup().get();
		assertEquals("Message sent to: 555-0101", text(sent, R.id.txtMessage));
		ListView ads = (ListView) sent.findViewById(R.id.listViewAds);
		assertEquals(3, ads.getAdapter().getCount());
		// The adapter is asked for row 1 directly, so the row is built without laying out the
		// list.
		View row = ads.getAdapter().getView(1, null, ads);
		assertEquals("Sponsored 2", ((android.widget.TextView) row.findViewById(R.id.txtStartAppAdTitle)).getText().toString());

		shadowOf(ads).performItemClick(1);
		// The click is counted on the ad object at the same index in MyAppHelper's list; the first
		// ad stays at zero.
		assertEquals(1, MyAppHelper.getAdsList().get(1).clicks);
		assertEquals(0, MyAppHelper.getAdsList().get(0).clicks);

		// recreated after the process was killed, the screen has no ads but still shows its text
		MyAppHelper.adsList = null;
		MessageSent recreated = Robolectric.buildActivity(MessageSent.class, intent).setup().get();
		assertEquals("Message sent to: 555-0101", text(recreated, R.id.txtMessage));
		assertEquals(0, ((ListView) recreated.findViewById(R.id.listViewAds)).getAdapter().getCount());
	}

	@Test
	public void giftCardPageLoadsItsUrlAndCopiesTheMessage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FloatingAdActivity.class);
		intent.putExtra("amz_url", "http://www.amazon.com/gift-cards");
		intent.putExtra("message", "Open following link \nhttp://wishes-server.example/m/m1");
		Activity page = Robolectric.buildActivity(FloatingAdActivity.class, intent).setup().get();
		assertEquals("http://www.amazon.com/gift-cards", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		// The copy keeps the message exactly as passed, line break included.
		click(page, R.id.load_ad_button);
		ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
		assertEquals("Open following link \nhttp://wishes-server.example/m/m1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
