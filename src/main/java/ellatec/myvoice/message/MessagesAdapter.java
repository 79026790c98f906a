/*
 * Binds rows of a message cursor to the messageslist layout, showing recipient, status and time
 * for each message. Columns are read by position: 1 is the recipient, 2 a status code and 3 the
 * time text. Any query feeding this adapter must keep that column order.
 */
package ellatec.myvoice.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessagesAdapter extends CursorAdapter {
    LayoutInflater viewInflator;
    private final LayoutInflater mInflater;
    Cursor cursor;

    public MessagesAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = LayoutInflater.from(context);
        cursor = c;
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView rec_display = (TextView) view
                .findViewById(R.id.rec_display);
		// Example: recipient "5550100" is shown as "To:5550100".
		rec_display.setText("To:"+cursor.getString(1));
        TextView status_display = (TextView) view
                .findViewById(R.id.status_display);
        String status = null;
        LinearLayout tr = (LinearLayout)view.findViewById(R.id.msgLayout);
        // "0" shows "Scheduled" on dark grey and "1" shows "Sent" on black; any other code leaves
        // the status text empty and the background as the recycled view last had it.
        if(cursor.getString(2).equals("0")){
        	status = "Scheduled";
        	tr.setBackgroundColor(Color.DKGRAY);
        }
        else if(cursor.getString(2).equals("1")){
        	status = "Sent";
        	tr.setBackgroundColor(Color.BLACK);
        	
        }
        status_display.setText(status);
        
        TextView spec_time_display = (TextView) view
                .findViewById(R.id.spec_time_display);
        spec_time_display.setText(cursor.getString(3));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) { 
		// newView only inflates; bindView fills every field each time, because CursorAdapter hands
		// recycled views back to bindView.
		View v = LayoutInflater.from(context).inflate(R.layout.messageslist, parent, false); 

		return v;
	}

   	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The base getView moves the cursor to position and calls newView or bindView as needed.
    	View v = super.getView(position, convertView, parent);

        if (convertView == null) mInflater.inflate(R.layout.messageslist, parent, false);
        
        return v;
        		
    }

}
