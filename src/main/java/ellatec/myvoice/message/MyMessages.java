/*
 * Queries the id, recipient, status and time of every msgdb row and hands the cursor to
 * MessagesAdapter; startManagingCursor ties the cursor's life to the activity.
 */
package ellatec.myvoice.message;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;

/**
 * Lists the stored messages, scheduled and sent.
 */
public class MyMessages extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = new DatabaseHelper(this).getReadableDatabase().query("msgdb",
				new String[] { "_id", "rec", "status", "msg_time" }, null, null, null, null, null);
		startManagingCursor(cursor);
		setListAdapter(new MessagesAdapter(this, cursor));
	}
}
