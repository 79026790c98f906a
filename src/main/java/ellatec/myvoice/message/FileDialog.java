/*
 * Shows a folder listing in an alert dialog, starting at the given path, and walks folders until
 * the user picks a file. showDialog builds the list from listNames. Each tap either moves into a
 * folder, or up through the ".." entry, by replacing currentPath and reopening the dialog, or
 * hands the chosen file to every registered listener. Folders always appear; files appear only
 * when their lower-cased name ends with fileEndsWith.
 */
package ellatec.myvoice.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user browse folders and pick one file whose name ends with the given ending; ".."
 * goes up one folder.
 */
public class FileDialog {

	private static final String PARENT_DIR = "..";

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity activity;
	private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
	private File currentPath;
	private String fileEndsWith = "";

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		this.currentPath = path;
	}

	public void setFileEndsWith(String fileEndsWith) {
		// Lower-cased here so the filter in listNames can compare it with lower-cased names; with
		// the default empty ending, every file matches.
		this.fileEndsWith = fileEndsWith.toLowerCase();
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListeners.add(listener);
	}

	public void showDialog() {
		final String[] names = listNames();
		new AlertDialog.Builder(activity).setTitle(currentPath.getPath())
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the same array the dialog shows, so names[which] is the
						// tapped entry; ".." only exists when listNames found a parent, so
						// getParentFile is not null here.
						File chosen = names[which].equals(PARENT_DIR) ? currentPath.getParentFile()
								: new File(currentPath, names[which]);
						dialog.dismiss();
						if (chosen.isDirectory()) {
							currentPath = chosen;
							showDialog();
						} else {
							for (FileSelectedListener listener : fileListeners) {
								listener.fileSelected(chosen);
							}
						}
					}
				}).show();
	}

	/** The parent entry first, then the sorted subfolders and matching files. */
	private String[] listNames() {
		List<String> names = new ArrayList<String>();
		if (currentPath.getParentFile() != null) {
			names.add(PARENT_DIR);
		}
		String[] found = currentPath.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return new File(dir, name).isDirectory() || name.toLowerCase().endsWith(fileEndsWith);
			}
		});
		if (found != null) {
			Arrays.sort(found);
			names.addAll(Arrays.asList(found));
		}
		return names.toArray(new String[names.size()]);
	}
}
