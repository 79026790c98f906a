/*
 * Shows a screen that copies a message to the clipboard when a button is tapped and loads a web
 * page in an embedded view. onCreate reads the "message" and "amz_url" extras from the starting
 * intent. The button handler asks getPlatformVersion which clipboard API the device supports. The
 * web view client keeps followed links inside the same view.
 */
package ellatec.myvoice.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Field;

public class FloatingAdActivity extends Activity {
	
	/**
	 * Set from the "amz_url" extra in onCreate; while it stays null the web view loads nothing.
	 */
	String amz_url=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amz_purchase);
		Intent intent = getIntent();

		final String message = intent.getStringExtra("message");
		amz_url = intent.getStringExtra("amz_url");
		
		Button button = (Button)findViewById(R.id.load_ad_button);
		button.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				
				// Copy the message to the clipboard using the API available on this platform
				int curPlatformVersion = getPlatformVersion();
				// Below Honeycomb only the text-only android.text.ClipboardManager exists; from
				// Honeycomb on, the content clipboard takes a ClipData holding the plain text.
				if(curPlatformVersion < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(message);
				}
				else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text label", message);
					clipboard.setPrimaryClip(clip);
				}
			}
		});
		
		WebView webview = (WebView) findViewById(R.id.webview);
		// Loading the URL in this view and returning true keeps link navigation inside this
		// activity instead of handing it to another app.
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    view.loadUrl(url);
			    return true;	
			}
		});
		
		
		
		if(amz_url!=null) {
			webview.loadUrl(amz_url);
		}
	}
	
	
	/**
	 * Reads Build.VERSION.SDK_INT by reflection, so the lookup does not need the field at compile
	 * time; any failure leaves the default 1, which sends callers down the pre-Honeycomb branch.
	 */
	public static int getPlatformVersion()
	{ 
	   int ver = 1; 
	   try
	   { 
	      Class<?> buildClass = Class.forName("android.os.Build$VERSION"); 
	      Field f = buildClass.getField("SDK_INT"); 
	      // SDK_INT is a static field, so the object passed to getInt is ignored.
	      ver = f.getInt(f); 
	   } 
	   catch (Exception e) {} 
	   return ver; 
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
}
