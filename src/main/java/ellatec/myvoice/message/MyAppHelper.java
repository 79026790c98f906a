package ellatec.myvoice.message;

import android.app.Application;
import android.util.Log;

import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

/**
 * Holds the ad list in a static field so it can be passed between activities; the list lives only
 * as long as the process.
 */
public class MyAppHelper extends Application {
	
	static ArrayList<NativeAdDetails> adsList;
	
	public static void setAdsList(ArrayList<NativeAdDetails> ads) 
	{
		adsList = ads;
		// Logging calls toString, so passing null throws here.
		Log.v("app helper", adsList.toString());
	}
	
	public static ArrayList<NativeAdDetails> getAdsList() 
	{	
		if (adsList == null) {
			// The list is gone after the process was recreated; the screen then shows no ads.
			return new ArrayList<NativeAdDetails>();
		}
		Log.v("return app helper", adsList.toString());
		return adsList;
	}

}
