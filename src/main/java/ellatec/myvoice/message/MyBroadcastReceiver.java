/*
 * Sends a stored SMS when it receives a broadcast carrying a message id, then tells the user.
 * onReceive looks up the row in the msgdb table by the "mid" extra and passes its recipient and
 * text to sendSMS. It then sets the row's status to 1, which MessagesAdapter shows as "Sent", and
 * posts a notification naming the recipient. If no row matches the id, nothing is sent, updated or
 * shown.
 */
package ellatec.myvoice.message;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private static final int MY_NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private Notification myNotification;
    SQLiteDatabase myDatabase;
    
	@Override
	public void onReceive(Context context, Intent intent) {
  
        String mid = intent.getStringExtra("mid");
        
        String[] fields = {"_id","rec","message"};
		String where = "mid=?";
		// String.valueOf turns a missing extra into the text "null", so the query still runs with
		// a non-null bind argument.
		String[] whereArgs = {String.valueOf(mid)};
		
		DatabaseHelper msgdb = new DatabaseHelper(context);
		try {
			// The writable handle is needed for the status update below; if it cannot be opened,
			// the readable one still lets the lookup run.
			myDatabase = msgdb.getWritableDatabase();
		} catch (SQLiteException e) {
			myDatabase = msgdb.getReadableDatabase();
		}
		
		Cursor selected = myDatabase.query("msgdb", fields, where, whereArgs, null, null, null);
		
		// Only the first matching row is used.
		if (selected.moveToFirst()){
			String rec = selected
					.getString(selected.getColumnIndex("rec"));
			
			String msg = selected
					.getString(selected.getColumnIndex("message"));
			
			sendSMS(rec, msg);
			
			// Runs right after sendSMS returns; since no sent or delivery intents are passed, the
			// row is marked without any confirmation that the SMS went out.
			String mysql = "UPDATE msgdb SET status=1 WHERE mid=?";
			myDatabase.execSQL(mysql, whereArgs);
			selected.close();
			notifyUser(context,rec);
			
		}
		selected.close();
		msgdb.close();
	}

    @SuppressLint("NewApi")
	private void sendSMS(String rec, String message)
	{
		SmsManager smsManager = SmsManager.getDefault();
		// An empty message is never sent, but it is still marked as sent.
		if(message.length()>0)
		{
			// Longer messages are split and sent as a multipart SMS
			if(message.length()<=160) {
				smsManager.sendTextMessage(rec, null, message, null, null);
			}
			else {
				ArrayList<String> messageArray = smsManager.divideMessage(message);
				smsManager.sendMultipartTextMessage(rec, null, messageArray, null, null);
			}
		}
	}
    
    private void notifyUser(Context context,String rec)
    {
    	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Notification!";
		long when = System.currentTimeMillis();
		
		myNotification = new Notification(icon, tickerText, when);
		
		String notificationTitle = "Message sent to recipient";
		String notificationText = rec;
		
		Intent myIntent = new Intent();
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same request before this
		// one is made.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Plays the default sound, and auto-cancel removes the notification once the user taps it.
		myNotification.defaults |= Notification.DEFAULT_SOUND;
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);
		
		// A fixed id means each new notification replaces the previous one instead of stacking.
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }
}
