package ellatec.myvoice.message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the preview page of the "url" extra for the rec, theme and per_msg extras.
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		setContentView(webview);

		Intent intent = getIntent();
		// Each value is URL-encoded and added after any query already in the url extra.
		Uri uri = Uri.parse(intent.getStringExtra("url")).buildUpon()
				.appendQueryParameter("rec", intent.getStringExtra("rec"))
				.appendQueryParameter("theme", intent.getStringExtra("theme"))
				.appendQueryParameter("per_msg", intent.getStringExtra("per_msg")).build();
		webview.loadUrl(uri.toString());
	}
}
