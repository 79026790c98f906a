/*
 * Creates the local SQLite database "msgdb" at version 1, whose single table of the same name
 * keeps one row per message with its id, status, type, recipient, file type, texts and time.
 */
package ellatec.myvoice.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the messages database; table msgdb holds one row per message sent or scheduled.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "msgdb", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id key column is the row id name that Android cursor adapters expect.
		db.execSQL("CREATE TABLE msgdb (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT, status INTEGER, msgtype INTEGER, rec TEXT, "
				+ "file_type TEXT, rec_name TEXT, subject TEXT, message TEXT, personal_message TEXT, msg_time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
