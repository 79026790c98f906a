package ellatec.myvoice.message;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default subject, message and personal message that MainActivity reads.
 */
public class MyPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys here, such as email_subject_pref and message_pref, fill MainActivity's fields.
		addPreferencesFromResource(R.xml.preferences);
	}
}
