package ellatec.myvoice.message;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows contact rows ("Name (value)") in the mytextview layout.
 */
public class MySimpleArrayAdapter extends ArrayAdapter<String> {

	public MySimpleArrayAdapter(Context context, List<String> items) {
		// ArrayAdapter needs mytextview to be a single TextView.
		super(context, R.layout.mytextview, items);
	}
}
