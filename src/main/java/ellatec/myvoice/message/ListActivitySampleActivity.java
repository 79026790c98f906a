/*
 * Lets the user pick one contact's phone number or email address and returns it to the caller.
 * onCreate queries contacts according to the "rdtype" extra and turns each row into a "Name
 * (value)" string in items. As the user types, the text watcher filters that list and keeps the
 * search text in search_str. onListItemClick rebuilds the same filtered list from search_str so
 * the tapped position lines up with the shown entry. The chosen value goes back under "recipient"
 * with RESULT_OK. EasyTracker is told when the screen starts and stops.
 */
package ellatec.myvoice.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListActivitySampleActivity extends ListActivity {
    MySimpleArrayAdapter adapter;
    Cursor cursor;
    ArrayList<String> myst = new ArrayList<String>();
    int count = 0;
    /**
     * Full, unfiltered "Name (value)" list built once in onCreate; every filter pass starts again
     * from it.
     */
    ArrayList<String> items;
    private EditText filterText = null;
    String[] strcon = new String[100];
    String rdtype = null;
    Map<String, Integer> map = new HashMap<String,Integer>();
    /**
     * Starts empty, and an empty search string matches every entry, so a tap before any typing
     * indexes the whole list.
     */
    CharSequence search_str = "";
    
    @SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.contacts);
        
        Intent intent = getIntent();
        rdtype = intent.getStringExtra("rdtype");
    	if(rdtype.equals("sms")) {
        // Phone rows sorted by display name; column 1 is the name and column 2 the number,
        // matching the indexes read in the loop below.
        cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                }, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        startManagingCursor(cursor);
    	}
    	else if(rdtype.equals("mail"))
    	{
    		String[] PROJECTION = new String[] {
    			    ContactsContract.CommonDataKinds.Email._ID,
    			    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
    			    ContactsContract.CommonDataKinds.Email.DATA,
    			};
    		ContentResolver cr = getContentResolver();
    		// Same column order as the phone query (id, name, address) but with no sort order, so
    		// email entries appear unsorted.
    		cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);
    		startManagingCursor(cursor);
    	}
        items = new ArrayList<String>();
    // The count check guards the do/while, because its body reads a row before moveToNext is ever
    // tested.
    if (cursor.getCount() > 0) {    
    	cursor.moveToFirst();    
     do {    
          // Example: name "Ann" with number "555 0100" becomes "Ann (555 0100)"; the parentheses
          // are what onListItemClick later cuts the value out of.
          items.add(cursor.getString(1)+" ("+cursor.getString(2)+")");    
    } while (cursor.moveToNext());
  }
   
    ArrayAdapter<String> madapter = new ArrayAdapter<String>(this, R.layout.mytextview,items);
	setListAdapter(madapter);
	
	filterText = (EditText)findViewById(R.id.search_contact);
    filterText.addTextChangedListener(filterTextWatcher);
    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
    
	// Rebuild the filtered list so the position maps to the shown entry
	ArrayList<String> itemsf = new ArrayList<String>();
    for (int i = 0; i < items.size(); i++)
    {
    	// Pattern.quote makes the typed text match literally, so "+" or "(" in a number is not
    	// read as regex syntax; the match is case-insensitive and may fall anywhere in the entry.
    	Pattern p = Pattern.compile(Pattern.quote(search_str.toString()), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(items.get(i));
        
        
        if(m.find())
        {
        	itemsf.add(items.get(i));
        }
    }
	// position refers to the list currently shown, which is the filtered one, so indexing items
	// directly would give the wrong contact after filtering.
	String recipient = itemsf.get(position);
	// Keeps the text between the first "(" and the next ")": "Ann (555 0100)" gives "555 0100"; a
	// name that itself contains "(" makes the cut start there.
	recipient = recipient.substring(recipient.indexOf("(")+1);
	recipient = recipient.substring(0,recipient.indexOf(")"));
	Toast.makeText(getApplicationContext(), "Added: "+ itemsf.get(position), Toast.LENGTH_LONG).show();
	Intent resultData = new Intent();
	resultData.putExtra("recipient", recipient);
	setResult(Activity.RESULT_OK, resultData);
	finish();
	}
    
    private TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        @SuppressLint("NewApi")
		public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        	// Saved so onListItemClick can repeat exactly this filter.
        	search_str = s;
        	ArrayList<String> itemsf = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++)
            {
            	Pattern p = Pattern.compile(Pattern.quote(s.toString()), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(items.get(i));
                
                
                if(m.find())
                {
                	itemsf.add(items.get(i));
                }
            }
            
            // Each keystroke installs a fresh adapter over the new filtered list, replacing what
            // is shown.
            ArrayAdapter<String> madapterf = new ArrayAdapter<String>(ListActivitySampleActivity.this, R.layout.mytextview,itemsf);
        	setListAdapter(madapterf);
        	
        }

    };
    
    
	
	
        @Override
    protected void onStart() {
        super.onStart();
        // activityStart here pairs with activityStop in onStop so analytics records the time the
        // screen is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	public long getItemId(int position) {
		return position;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
}
