/*
 * Shows the message that was just sent and, below it, a list of native ads taken from MyAppHelper.
 * A MatrixCursor with one placeholder row per ad gives StartAppAdsAdapter as many rows as adsList
 * has entries. A tap on a row sends the click for the ad at the same position.
 */
package ellatec.myvoice.message;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

public class MessageSent extends Activity{
	ArrayList<NativeAdDetails> adsList;
	MatrixCursor mc = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.message_sent);
		
		Intent intent = getIntent();
		String msg  = intent.getStringExtra("message");
		

			
			// Filled by MyAppHelper.setAdsList earlier; empty if it never was in this process.
			adsList = MyAppHelper.getAdsList();
			// toString on the list logs each ad entry; the list is never null here because
			// getAdsList substitutes an empty one.
			Log.v("message sent", adsList.toString());
	    
			TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
			txtMessage.setText(msg);
			
			// One placeholder row per ad so the adapter has a row for each
			mc = new MatrixCursor(new String[] {"_id","title"});
			for(int i=0;i<adsList.size();i++) {
				mc.addRow(new String[] {"0","t"});
			}
			
			StartAppAdsAdapter saa = new StartAppAdsAdapter(getApplicationContext(),mc,adsList);
			ListView lv = (ListView)findViewById(R.id.listViewAds);
			lv.setAdapter(saa);
		   
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
	    		// The row position indexes adsList directly, which relies on the cursor holding
	    		// exactly one row per ad.
	    		NativeAdDetails nativeAd = adsList.get(position);
	    		if(nativeAd!=null)
	    		{
					nativeAd.sendClick(MessageSent.this);
	    		}
	    		
	    		
	    	}
	    	});
	}	
	
}
