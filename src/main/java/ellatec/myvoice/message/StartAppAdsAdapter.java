/*
 * Shows one native ad per list row, taking the ad at the same position as the row. The cursor only
 * sets the row count, and the list must hold at least that many entries or get throws. getView is
 * overridden, so the base class never calls the empty newView and bindView. Each time a row with
 * an ad is shown, an impression is sent, so a row scrolled back into view is counted again.
 */
package ellatec.myvoice.message;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

public class StartAppAdsAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	private NativeAdDetails nativeAd = null;
	ArrayList<NativeAdDetails> nativeAdsList;
	Context context;
	Cursor cursor;
	LayoutInflater viewInflator;

	public StartAppAdsAdapter(Context context, Cursor c,
			ArrayList<NativeAdDetails> nativeAdsList) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		this.nativeAdsList = nativeAdsList;
		this.cursor = c;
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		cursor.moveToPosition(position);

		if (view == null) {
			// Inflated with no parent only when there is no view to recycle; a recycled view gets
			// all three fields overwritten below.
			view = mInflater.inflate(R.layout.startapp_ads, null);
		}

		ImageView imgStartAppAd = (ImageView) view
				.findViewById(R.id.imgStartAppAd);
		TextView txtStartAppAdTitle = (TextView) view
				.findViewById(R.id.txtStartAppAdTitle);
		TextView txtStartAppAdDescription = (TextView) view
				.findViewById(R.id.txtStartAppAdDescription);

		// Ads are matched to rows by position; a null entry clears the recycled view.
		nativeAd = nativeAdsList.get(position);

		if(nativeAd != null){
			nativeAd.sendImpression(context);
			txtStartAppAdTitle.setText(nativeAd.getTitle());
			txtStartAppAdDescription.setText(nativeAd.getDescription());
			imgStartAppAd.setImageBitmap(nativeAd.getImageBitmap());
		} else {
			txtStartAppAdTitle.setText("");
			txtStartAppAdDescription.setText("");
			imgStartAppAd.setImageBitmap(null);
		}

		return view;
	}

}
