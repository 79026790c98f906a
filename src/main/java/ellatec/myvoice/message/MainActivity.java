/*
 * Builds a greeting message on a single screen and delivers it by SMS, email, system share or a
 * gift-card page, after registering it with a web server that returns a link to embed in the text.
 * onCreate wires the form's radio groups and buttons. Pressing schedule may first run
 * SongsSuggestions, and each route ends in onConfirmSending. That method validates the form,
 * optionally uploads an mp3, calls ServerConnection.schedule on a worker thread, then back on the
 * UI thread stores a msgdb row and hands off to sendSMS, scheduleSMS, sendMail, shareText or
 * sendGiftCard. The chosen file path, the date/time fields and the wake lock are fields that
 * dialogs write and the send code reads, while draft texts persist through SharedPreferences in
 * onPause and loadPrefernces.
 */
package ellatec.myvoice.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	/**
	 * The preview endpoint is opened in WebViewActivity. The upload endpoint is given to
	 * uploadToServer and the post endpoint to ServerConnection.schedule.
	 */
	static String previewServerUri = "http://wishes-server.example/msg/msg.php";
	static String upLoadServerUri = "http://www.wishes-server.example/msg/upload_file.php";
	static String postServerUri = "http://www.wishes-server.example/msg/makemsg.php";

	static String feedbackUri = "http://www.wishes-server.example/m/feedback.php";
	String selected_file_name = null;
	/**
	 * Request code for RecordingActivity. onActivityResult tells results apart by comparing
	 * against this and add_contacts_data, so the two must differ.
	 */
	int recording_data_file = 2;

	int add_contacts_data = 4;
	/**
	 * Set by the schedule dialog's done button once a valid moment is stored in
	 * specific_time_set_val. onConfirmSending refuses a scheduled send while it is false, and
	 * scheduleSMS does nothing without it.
	 */
	boolean specific_time_set = false;

	/**
	 * Becomes true in the native-ads callback. After that, send confirmations open MessageSent
	 * instead of a plain dialog.
	 */
	boolean startAppNativeAdsReceived = false;
	String specific_time_string = null;
	int serverResponseCode = 0;
	ProgressDialog pdialog = null;
	/**
	 * One blocking dialog shared by uploads, sends, feedback and the songs lookup.
	 * SongsSuggestions changes its text to "Please wait..." and restores "Creating message..."
	 * when it finishes.
	 */
	ProgressDialog progress;
	/**
	 * One instance is shared by the send threads and the feedback thread for their network calls.
	 */
	ServerConnection scn = new ServerConnection();
	/**
	 * Limit in whole megabytes. It is compared against the file length after integer division, so
	 * a 5.9 MB file (5 after truncation) passes while a 6 MB one fails.
	 */
	int max_file_size = 5;// 5MB limit

	/**
	 * Sent to the server as the theme. When the built-in music option (file index 0) is chosen, it
	 * is also sent as the file type.
	 */
	String theme = "birth";

	/**
	 * Full wake lock acquired before a send or a songs lookup. It is released through
	 * isHeld-guarded calls in the send helpers, showServerResponse, onPause and onPostExecute.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * Re-inflated by setDateTime. The date and time listeners append HTML lines to it, so they
	 * must run only after setDateTime has created its dialog.
	 */
	TextView txtDatteTimeStatement;

	TimePicker timePicker1;
	View dateTimeView;
	/**
	 * Pending schedule date and time, seeded with the current moment in onCreate and overwritten
	 * by the pickers. fMonth is zero-based, like Calendar.MONTH.
	 */
	int fYear;
	int fMonth;
	int fDay;
	Button btnSelectDate;
	Button btnSelectTime;
	int hour;
	int minute;
	/**
	 * Epoch milliseconds of the chosen send moment, handed to AlarmManager by scheduleSMS.
	 */
	long specific_time_set_val;

	private InterstitialAd interstitial;

	boolean dateSelected = false;
	/**
	 * Set just before select_file_to_upload checks the custom-file radio, so the file group's
	 * listener does not open a second picker. That listener clears the flag again.
	 */
	boolean purchasedCustomFile = false;
	boolean timeSelected = false;
	boolean amzSongsDownloaded = false;
	boolean focused = false;
	boolean productsDownloadingStarted = false;
	/**
	 * Set when SongsSuggestions starts, so later schedule presses go straight to the confirmation
	 * dialog.
	 */
	boolean shownSongs = false;

	SQLiteDatabase myDatabase;
	String theme_file = "Birthday Music";
	ScrollView myScrollView;

	String recipientName = "";
	String subject_default = "My Birthday Message";
	/**
	 * Passed unchanged to FloatingAdActivity when the gift type (index 0) is sent.
	 */
	String amz_url = "http://www.amazon.com/s/?_encoding=UTF8&bbn=2238192011&camp=1789&creative=390957&linkCode=ur2&qid=1378657470&rh=n%3A2238192011%2Cp_n_theme_browse-bin%3A2864191011%2Cp_n_feature_browse-bin%3A2740971011&suppress-ve=true&tag=YOUR_ASSOCIATE_TAG";

	private StartAppAd startAppAd;
	ArrayList<NativeAdDetails> adsList;

	/**
	 * Builds the whole form. It starts ad loading, prepares the progress dialog and wake lock, and
	 * restores draft texts. It then seeds the date/time fields with the current moment and
	 * attaches listeners that keep the recipient row, file choice and schedule controls consistent
	 * with the selected radio buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", true);
		startAppAd = new StartAppAd(this);
		// The callback may arrive at any time after this call. Until it does, the send paths fall
		// back to showServerResponse dialogs.
		startAppAd.loadNativeAds(new StartAppAd.NativeAdsListener() {
			public void onNativeAdsReceived(ArrayList<NativeAdDetails> ads) {
				adsList = ads;
				MyAppHelper.setAdsList(adsList);
				startAppNativeAdsReceived = true;
			}
		});

		setContentView(R.layout.activity_main);

		// The banner ad loads with the layout. The full-screen ad is prepared separately below.
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// The interstitial is built five seconds after start, inside runOnUiThread because the
		// timer fires on a background thread. Exit and back show it only if it has finished
		// loading by then.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						interstitial = new InterstitialAd(MainActivity.this);
						// Insert the Ad Unit ID
						interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
						AdRequest adRequest = new AdRequest.Builder().build();
						// Load ads into Interstitial Ads
						interstitial.loadAd(adRequest);

					}
				});
			}
		}, 5000);

		// Not cancelable, so back cannot dismiss it while a worker thread is still busy.
		progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("Creating message...");

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created but not acquired here. onConfirmSending and SongsSuggestions acquire it.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

		// Must follow setContentView because it writes into the form's EditTexts.
		loadPrefernces();

		final ImageView add_rec_img = (ImageView) findViewById(R.id.add_rec);

		// Defaults for the schedule dialog: if the user presses done without picking anything, the
		// current date and time are used.
		Calendar c = Calendar.getInstance();
		fYear = c.get(Calendar.YEAR);
		fMonth = c.get(Calendar.MONTH);
		fDay = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		// The subject row starts hidden and appears only when the email type is selected.
		final TableRow th = (TableRow) findViewById(R.id.enter_sub_row);
		th.setVisibility(View.GONE);
		final TableRow th_row_input = (TableRow) findViewById(R.id.row_input);
		final TableRow thp = (TableRow) findViewById(R.id.enter_per_msg_row);
		final CheckBox mycb = (CheckBox) findViewById(R.id.check_per_msg);

		// Checking the box hides the personal-message row. onConfirmSending then skips the
		// emptiness check and sends an empty personal message.
		mycb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mycb.isChecked()) {
					thp.setVisibility(View.GONE);
				} else {
					thp.setVisibility(View.VISIBLE);
				}
			}
		});

		// radio box select type
		final RadioButton rbgift = (RadioButton) findViewById(R.id.rdgift);

		// The gift radio is hidden. In onConfirmSending, type index 0 still maps to sendGiftCard.
		rbgift.setVisibility(View.GONE);

		final RadioButton rbsms = (RadioButton) findViewById(R.id.rdsms);
		final RadioButton rbgmail = (RadioButton) findViewById(R.id.rdgmail);
		final RadioButton rbshare = (RadioButton) findViewById(R.id.rdshare);

		RadioGroup rdtype = (RadioGroup) findViewById(R.id.radiotype);

		// Each type change clears the recipient and reshapes the input. Email shows the subject
		// row and an email keyboard, SMS shows a phone keyboard, and share hides both the
		// recipient field and the contacts button.
		rdtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				TableRow th = (TableRow) findViewById(R.id.enter_sub_row);
				EditText rec = (EditText) findViewById(R.id.rec);
				rec.setText("");

				if (rbgmail.isChecked()) {
					add_rec_img.setVisibility(View.VISIBLE);
					rec.setVisibility(View.VISIBLE);
					th.setVisibility(View.VISIBLE);
					th_row_input.setVisibility(View.VISIBLE);
					rec.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					rec.setHint("Enter 1 Email address");
				} else if (rbsms.isChecked()) {
					add_rec_img.setVisibility(View.VISIBLE);
					rec.setVisibility(View.VISIBLE);
					th.setVisibility(View.GONE);
					th_row_input.setVisibility(View.VISIBLE);
					rec.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
					rec.setHint("Enter 1 Phone No");
				} else if (rbshare.isChecked()) {
					add_rec_img.setVisibility(View.GONE);
					rec.setVisibility(View.GONE);
					th.setVisibility(View.GONE);
					th_row_input.setVisibility(View.VISIBLE);
					rec.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
					rec.setHint("Sharing enabled");
				} else if (rbgift.isChecked()) {
					add_rec_img.setVisibility(View.VISIBLE);
					rec.setVisibility(View.VISIBLE);
					th.setVisibility(View.GONE);
					th_row_input.setVisibility(View.GONE);
					rec.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
					rec.setHint("Enter 1 Phone No");
				}
			}
		});

		// Records the installed version code the first time the app runs.
		checkVersionCode();

		// radio box select file
		final RadioButton recorded_file = (RadioButton) findViewById(R.id.recorded_file);
		final RadioButton custom_file = (RadioButton) findViewById(R.id.custom_file);

		RadioGroup rdfile = (RadioGroup) findViewById(R.id.radiofile);

		// Choosing "record" launches RecordingActivity, whose result in onActivityResult fills
		// selected_file_name. Choosing "custom" opens the mp3 picker unless select_file_to_upload
		// has just set the file. Both choices reset the two radio labels and forget the previous
		// file first.
		rdfile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (recorded_file.isChecked()) {
					selected_file_name = null;
					RadioButton rec_file = (RadioButton) findViewById(R.id.recorded_file);
					rec_file.setText("Record your voice");
					RadioButton custom_file = (RadioButton) findViewById(R.id.custom_file);
					custom_file.setText("Upload mp3 file");

					Intent intent = new Intent(MainActivity.this, RecordingActivity.class);
					startActivityForResult(intent, recording_data_file);
				} else if (custom_file.isChecked()) {
					if (purchasedCustomFile) {
						// file was already chosen from the songs suggestions dialog
					} else {
						selected_file_name = null;
						RadioButton rec_file = (RadioButton) findViewById(R.id.recorded_file);
						rec_file.setText("Record your voice");
						RadioButton custom_file = (RadioButton) findViewById(R.id.custom_file);
						custom_file.setText("Upload mp3 file");
						select_file_to_upload();
					}

				}
				// Cleared on every change, so the skip applies to exactly one listener call.
				purchasedCustomFile = false;
			}

			// method for choosing file to upload
			private void select_file_to_upload() {
				// This local picker accepts only a lowercase "mp3" extension, unlike the
				// activity-level select_file_to_upload, and it does not start sending.
				File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
				FileDialog fileDialog = new FileDialog(MainActivity.this, mPath);
				fileDialog.setFileEndsWith(".mp3");
				fileDialog.addFileListener(new FileDialog.FileSelectedListener() {

					public void fileSelected(File file) {
						// The extension is the text after the last dot. For example,
						// "/sdcard/a.b/song.mp3" splits into three pieces and yields "mp3".
						String filenameArray[] = file.toString().split("\\.");
						String extension = filenameArray[filenameArray.length - 1];
						String allowed_extensions[] = { "mp3" };
						RadioButton custom_file = (RadioButton) findViewById(R.id.custom_file);
						if (Arrays.asList(allowed_extensions).contains(extension)) {
							selected_file_name = file.toString();

							// Long paths are shown by their last 20 characters. A 35-character
							// path gives substring(15), and the label becomes "..." followed by
							// those 20 characters.
							if (selected_file_name.length() > 20) {
								int length = selected_file_name.length();
								length = length - 20;

								String sfn = selected_file_name.substring(length);
								custom_file.setText("..." + sfn);
							} else {
								custom_file.setText(selected_file_name);
							}

						} else {

							Toast.makeText(getApplicationContext(), "Invalid mp3 file!", Toast.LENGTH_LONG).show();
							// On a bad extension the selection falls back to the bday radio. That
							// fires this listener again with neither file option checked.
							RadioButton bday_file = (RadioButton) findViewById(R.id.bday);
							bday_file.setChecked(true);
							custom_file.setText(R.string.custom_file);
						}

					}
				});

				fileDialog.showDialog();

			}
		});

		// scheduling msg
		final RadioButton rbimm = (RadioButton) findViewById(R.id.immediately);
		final RadioButton rbsp = (RadioButton) findViewById(R.id.specific_time);
		final Button set_time = (Button) findViewById(R.id.set_time);
		// The set-time button is visible only while "specific time" is selected.
		set_time.setVisibility(View.INVISIBLE);

		RadioGroup rdsend = (RadioGroup) findViewById(R.id.radiosend);

		rdsend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (rbimm.isChecked()) {
					set_time.setVisibility(View.INVISIBLE);
				} else if (rbsp.isChecked()) {
					set_time.setVisibility(View.VISIBLE);
				}
			}
		});

		Button settime = (Button) findViewById(R.id.set_time);
		settime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDateTime();
			}
		});

		// The contacts button is hidden when the reported SDK level is below Eclair.
		if (getPlatformVersion() < Build.VERSION_CODES.ECLAIR) {
			add_rec_img.setVisibility(View.GONE);
		}

		add_rec_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioGroup rdtype = (RadioGroup) findViewById(R.id.radiotype);
				// The checked child's position in the group tells the contact list what kind of
				// address to return: 1 asks for phone numbers, 2 for email. Share and gift pass no
				// extra.
				int radioButtonID = rdtype.getCheckedRadioButtonId();
				View radioButton = rdtype.findViewById(radioButtonID);
				int rdtype_val = rdtype.indexOfChild(radioButton);
				Intent cointent = new Intent(MainActivity.this, ListActivitySampleActivity.class);
				if (rdtype_val == 1) {
					cointent.putExtra("rdtype", "sms");
				} else if (rdtype_val == 2) {
					cointent.putExtra("rdtype", "mail");
				}

				startActivityForResult(cointent, add_contacts_data);
			}
		});

		// Preview sends the current recipient name, theme and personal message to WebViewActivity
		// with the preview endpoint. Nothing is saved or uploaded.
		Button preview = (Button) findViewById(R.id.preview);
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText sub_rec = (EditText) findViewById(R.id.rec_name_on_cake);
				String rec_name = sub_rec.getText().toString();

				EditText pmsg = (EditText) findViewById(R.id.pmessage);
				String per_msg = pmsg.getText().toString();

				Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
				intent.putExtra("url", previewServerUri);
				intent.putExtra("rec", rec_name);
				intent.putExtra("theme", theme);
				intent.putExtra("per_msg", per_msg);
				startActivity(intent);
			}
		});

		Button large = (Button) findViewById(R.id.large);
		large.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText editmsg = (EditText) findViewById(R.id.pmessage);
				String message = editmsg.getText().toString();

				// Used to place the cursor after the copied text.
				int position = message.length();

				final Dialog ad = new Dialog(MainActivity.this);
				ad.requestWindowFeature(Window.FEATURE_NO_TITLE);

				ad.setContentView(R.layout.large_dialog);

				final EditText ed1 = (EditText) ad.findViewById(R.id.large_dialog_edittext);
				ed1.setText(message);
				ed1.setSelection(position);

				Button clear_dialog_bt = (Button) ad.findViewById(R.id.clear_large_dialog_text);
				clear_dialog_bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ed1.setText("");
					}
				});

				Button done = (Button) ad.findViewById(R.id.done);
				done.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						String inp1 = ed1.getText().toString();
						// Done copies the edited text back into the main personal-message field.
						// Cancel and the clear button leave that field unchanged until done is
						// pressed.
						editmsg.setText(inp1);
						ad.dismiss();
					}
				});

				Button cancel = (Button) ad.findViewById(R.id.large_dialog_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ad.dismiss();
					}
				});

				ad.setCancelable(true);
				ad.show();
			}
		});

		Button help = (Button) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		});

		Button schedule = (Button) findViewById(R.id.schedule);
		schedule.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Suggestions are offered at most once per activity instance, and only when
				// neither own-file option is chosen. Otherwise the confirmation dialog opens
				// directly.
				if (shownSongs) {
					scheduleMsg();
				} else {
					if (recorded_file.isChecked() || custom_file.isChecked()) {
						// user has selected his own music, no need to show him songs suggestions
						scheduleMsg();
					} else {
						// Runs asynchronously. Its onPostExecute leads to onConfirmSending or the
						// upload picker rather than scheduleMsg, so no confirmation dialog appears
						// on that route.
						new SongsSuggestions().execute();
					}
				}
			}
		});

		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish is requested before the interstitial is shown, so the ad appears as the
				// activity closes.
				finish();
				if (interstitial != null && interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});

	}

	/**
	 * Asks for confirmation. Only the positive button continues to onConfirmSending, and cancel
	 * just closes the dialog.
	 */
	protected void scheduleMsg() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setMessage("Confirm Sending?");
		dialog.setCancelable(true);
		dialog.setPositiveButton("Yes, Confirm!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onConfirmSending();
			}
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Picker used from the songs-suggestion dialog. It accepts "mp3" or "MP3", shows the chosen
	 * path on the custom radio, checks that radio and immediately runs onConfirmSending, with no
	 * confirmation dialog.
	 */
	public void select_file_to_upload() {
		File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
		FileDialog fileDialog = new FileDialog(MainActivity.this, mPath);
		fileDialog.setFileEndsWith(".mp3");
		fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
			public void fileSelected(File file) {
				String filenameArray[] = file.toString().split("\\.");
				String extension = filenameArray[filenameArray.length - 1];
				// Matching is case-sensitive, so "song.Mp3" yields "Mp3" and is rejected.
				String allowed_extensions[] = { "mp3", "MP3" };
				RadioButton custom_file = (RadioButton) findViewById(R.id.custom_file);
				if (Arrays.asList(allowed_extensions).contains(extension)) {
					selected_file_name = file.toString();

					if (selected_file_name.length() > 20) {
						int length = selected_file_name.length();
						length = length - 20;

						String sfn = selected_file_name.substring(length);
						custom_file.setText("..." + sfn);
					} else {
						custom_file.setText(selected_file_name);
					}
					// Must come before setChecked, which fires the file group's listener
					// synchronously. With the flag set, that listener does not open a second
					// picker.
					purchasedCustomFile = true;
					custom_file.setChecked(true);
					onConfirmSending();
				} else {
					Toast.makeText(getApplicationContext(), "Invalid mp3 file!", Toast.LENGTH_LONG).show();
					RadioButton bday_file = (RadioButton) findViewById(R.id.bday);
					bday_file.setChecked(true);
					custom_file.setText(R.string.custom_file);
				}
			}
		});

		fileDialog.showDialog();
	}

	/**
	 * Shows the custom time dialog seeded with hour and minute. OK writes the picked values back
	 * into those fields, appends a padded time line to the summary text, and hides the time button
	 * so only one time is chosen per dialog.
	 */
	protected void selectTime() {
		View timeView = LayoutInflater.from(this).inflate(R.layout.specific_time, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(timeView);
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		timePicker1 = (TimePicker) timeView.findViewById(R.id.timePicker1);
		timePicker1.setCurrentHour(hour);
		timePicker1.setCurrentMinute(minute);

		Button btnSetTimeOk = (Button) timeView.findViewById(R.id.btnSetTimeOk);
		btnSetTimeOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();

				hour = timePicker1.getCurrentHour();
				minute = timePicker1.getCurrentMinute();
				txtDatteTimeStatement.setVisibility(View.VISIBLE);
				// utilTime pads both parts, so 7 and 5 give "Time: 07:05".
				String specific_time_string = "Time: " + utilTime(hour) + ":" + utilTime(minute);
				String temp = txtDatteTimeStatement.getText().toString();
				if (temp.equals("")) {
					temp = specific_time_string;
				} else {
					temp = temp + "<br />" + specific_time_string;
				}

				// The summary is stored as HTML so that "<br />" separates the date and time
				// lines.
				txtDatteTimeStatement.setText(Html.fromHtml(temp));
				btnSelectTime.setVisibility(View.GONE);
			}
		});

		Button btnSetTimeCancel = (Button) timeView.findViewById(R.id.btnSetTimeCancel);
		btnSetTimeCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

	}

	/**
	 * Opens the schedule dialog, wiring the date button to managed dialog 0 and the time button to
	 * selectTime. Done validates the fields, builds the label shown on the "specific time" radio,
	 * and converts the moment to epoch milliseconds. Cancel keeps any earlier schedule.
	 */
	protected void setDateTime() {
		dateSelected = false;
		timeSelected = false;
		dateTimeView = LayoutInflater.from(MainActivity.this).inflate(R.layout.specific_time_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		alertDialogBuilder.setView(dateTimeView);
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		// Looked up again each time the dialog opens, and emptied so earlier choices don't carry
		// into the summary.
		txtDatteTimeStatement = (TextView) dateTimeView.findViewById(R.id.txtDatteTimeStatement);
		txtDatteTimeStatement.setText("");
		txtDatteTimeStatement.setVisibility(View.GONE);

		btnSelectDate = (Button) dateTimeView.findViewById(R.id.btnSelectDate);
		btnSelectDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Activity.showDialog creates this dialog through onCreateDialog on first use and
				// reuses that instance afterwards.
				showDialog(0);
			}
		});

		btnSelectTime = (Button) dateTimeView.findViewById(R.id.btnSelectTime);
		btnSelectTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTime();
			}
		});

		Button spdone = (Button) dateTimeView.findViewById(R.id.specific_time_done);
		spdone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				int iyear = fYear;
				int imonth = fMonth;
				int iday = fDay;
				int ihour = hour;
				int iminute = minute;
				String fminute = null;
				// Minutes are padded for the label only, so 5 becomes "05". The hour stays
				// unpadded, giving for example "9:05".
				if (iminute < 10) {
					fminute = "0" + iminute;
				} else {
					fminute = Integer.toString(iminute);
				}
				// imonth is zero-based (Calendar.MONTH)
				if ((iyear >= 2013 && iyear <= 2070) && (imonth >= 0 && imonth <= 11) && (iday >= 1 && iday <= 31) && (ihour >= 0 && ihour <= 23)
						&& (iminute >= 0 && iminute <= 59)) {
					// Out-of-range fields are rejected by the check above. With the month in
					// 0..11, getMonth receives 1..12 and returns a name.
					RadioButton rbt = (RadioButton) findViewById(R.id.specific_time);
					Button set_t = (Button) findViewById(R.id.set_time);
					set_t.setText("Change");
					String smonth = getMonth(imonth + 1);

					if (smonth != null) {

						// For example, month index 2, day 14 and 9:05 give "On March 14,<year> at
						// 9:05". The same text is read back from the radio and stored as msg_time
						// for scheduled rows.
						specific_time_string = "On " + smonth + " " + iday + "," + iyear + " at " + ihour + ":" + fminute;
						rbt.setText(specific_time_string);

						specific_time_set = true;

						// Calendar months are zero-based, so imonth is passed unchanged. Seconds
						// are set to 0.
						calendar.set(iyear, imonth, iday, ihour, iminute, 0);
						specific_time_set_val = calendar.getTimeInMillis();
					}

					// The dialog closes after any in-range input. If no label was built,
					// specific_time_set keeps its previous value.
					alertDialog.dismiss();
				} else {
					Toast.makeText(getApplicationContext(), "Invalid Date/Time", Toast.LENGTH_LONG).show();
				}
			}
		});
		Button cancel = (Button) dateTimeView.findViewById(R.id.specific_time_dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Registers an alarm that delivers the message id to MyBroadcastReceiver at
	 * specific_time_set_val. The SMS itself is not sent here. Nothing happens unless a time was
	 * set.
	 */
	private void scheduleSMS(String mid) {
		if (specific_time_set) {
			// ==================================== code for BroadcastReceiver ===================================================

			Random r = new Random();
			// nextInt(995) gives 0..994, so the request code lies in 5..999.
			int requestCode = r.nextInt(1000 - 5) + 5;
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(MainActivity.this, MyBroadcastReceiver.class);
			intent.putExtra("mid", mid);
			// Each message gets its own pending intent, whatever the request code.
			intent.setData(Uri.fromParts("mid", mid, null));

			PendingIntent pi = PendingIntent.getBroadcast(MainActivity.this, requestCode, intent, 0);

			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
			am.set(AlarmManager.RTC_WAKEUP, specific_time_set_val, pi);

			// The wake lock taken in onConfirmSending is no longer needed once the alarm is
			// registered.
			if (wl != null) {
				if (wl.isHeld()) {
					wl.release();
				}

			}

			if (startAppNativeAdsReceived) {
				Intent myintent = new Intent(MainActivity.this, MessageSent.class);
				String value = "Message scheduled! \nYou will be notified once it is sent";
				myintent.putExtra("message", value);
				startActivity(myintent);
			} else {
				showServerResponse("Message scheduled! \nYou will be notified once it is sent");
			}

			// ===================================== code for BroadCast receiver ends ============================================
		}

	}

	/**
	 * Formats epoch milliseconds with the given SimpleDateFormat pattern, in the default time zone
	 * and locale.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Reads Build.VERSION.SDK_INT by reflection. If the field can't be found or read, the
	 * exception is swallowed and 1 is returned, so every version check in this class then treats
	 * the device as the oldest level.
	 */
	public static int getPlatformVersion() {
		int i = 1;

		try {
			Field verField = Class.forName("android.os.Build$VERSION")
					.getField("SDK_INT");
			i = verField.getInt(verField);
		} catch (Exception ex) {
		}

		return i;
	}

	// ############# making http request to convert stream to string for Songs Suggestions ##############
	private static String convertStreamToString(InputStream is) {
		// Reads the whole stream line by line and adds "\n" after each line, so the result ends
		// with a newline even if the body did not. The stream is closed in all cases, and on
		// IOException the text read so far is returned.
		Log.v("scn", "convert");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.v("scn", "listing7");
		return sb.toString();
	}

	/**
	 * Below Donut, opens the messaging app prefilled instead of sending. Otherwise it sends
	 * directly: up to 160 characters go as one SMS, and longer texts are split by divideMessage
	 * and sent together. A 200-character text, for example, goes out as a multipart SMS. The
	 * "Message sent" notice follows as soon as the text is handed to SmsManager.
	 */
	private void sendSMS(String rec, String message) {
		if (getPlatformVersion() < Build.VERSION_CODES.DONUT) {
			Uri uri = Uri.parse("smsto:" + rec);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", message);
			startActivity(intent);
		} else {
			SmsManager smsManager = SmsManager.getDefault();
			// An empty text shows an error instead of sending.
			if (message.length() < 1) {
				showError("Message Empty");
			} else if (message.length() <= 160) { // send simple message if it is within char limit of SMS
				smsManager.sendTextMessage(rec, null, message, null, null);
				if (startAppNativeAdsReceived) {
					Intent intent = new Intent(MainActivity.this, MessageSent.class);
					String value = "Message sent to: " + rec;
					intent.putExtra("message", value);
					startActivity(intent);
				} else {
					showServerResponse("Message sent to: " + rec);
				}
			} else { // if a long message, divide it into parts
				ArrayList<String> messageArray = smsManager.divideMessage(message);
				smsManager.sendMultipartTextMessage(rec, null, messageArray, null, null);
				if (startAppNativeAdsReceived) {
					Intent intent = new Intent(MainActivity.this, MessageSent.class);
					String value = "Message sent to: " + rec;
					intent.putExtra("message", value);
					startActivity(intent);
				} else {
					showServerResponse("Message sent to: " + rec);
				}
			}
		}
		// The release runs after every branch, including the pre-Donut one.
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
			}

		}
	}

	/**
	 * Passes recipient, subject and body to a mail client the user picks from a chooser limited to
	 * message/rfc822 handlers. The app does not learn whether the mail was actually sent.
	 */
	private void sendMail(String rec, String message, String subject) {
		Log.v("mail", " got here");
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { rec });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "Choose an Email client :"));
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
			}
		}

	}

	/**
	 * Central send routine. It reads the three radio groups as child indices and collects every
	 * validation failure into one newline-separated message shown in a single dialog. The indices
	 * are type 0 gift, 1 SMS, 2 email, 3 share; file 0 theme, 1 recorded, 2 custom, 3 none; send 0
	 * now, 1 scheduled. When the form is valid, it acquires the wake lock and starts a worker
	 * thread. With a file it first uploads and needs an id starting with "and".
	 * ServerConnection.schedule then returns status, link, reason and id, and on "success" the UI
	 * thread inserts a msgdb row and dispatches by type.
	 */
	private void onConfirmSending() {
		String err_msg = "";
		EditText rec = (EditText) findViewById(R.id.rec);
		final String rec_str = rec.getText().toString();

		RadioGroup rdtype = (RadioGroup) findViewById(R.id.radiotype);
		int radioButtonID = rdtype.getCheckedRadioButtonId();
		View radioButton = rdtype.findViewById(radioButtonID);
		// These indices depend on the order of children in each RadioGroup's layout, so reordering
		// buttons changes their meaning wherever they are compared.
		final int rdtype_val = rdtype.indexOfChild(radioButton);

		RadioGroup rdfile = (RadioGroup) findViewById(R.id.radiofile);
		int radiofilebtid = rdfile.getCheckedRadioButtonId();
		View radioButton1 = rdfile.findViewById(radiofilebtid);
		final int rdfile_val = rdfile.indexOfChild(radioButton1);

		RadioGroup rdsend = (RadioGroup) findViewById(R.id.radiosend);
		int radioButtonID1 = rdsend.getCheckedRadioButtonId();
		View radioButton2 = rdsend.findViewById(radioButtonID1);
		final int rdsend_val = rdsend.indexOfChild(radioButton2);
		if (rdfile_val == 1 || rdfile_val == 2) {
			if (selected_file_name == null) {

				err_msg += "\nSelect File to upload";

			} else {
				File file = new File(selected_file_name);
				// Integer division truncates: 7,340,032 bytes gives 7 and fails, while 6,000,000
				// bytes gives 5 and passes.
				long flength = file.length() / 1024 / 1024;

				if (flength > max_file_size) {
					err_msg += "\nFile too large. (Max size:" + max_file_size + "MB)";
				}
			}

		}

		EditText mymsg = (EditText) findViewById(R.id.message);

		if (mymsg.getText().toString().equals("")) {
			err_msg += "\nEnter message to be sent";
		}

		CheckBox mycb = (CheckBox) findViewById(R.id.check_per_msg);

		if (!mycb.isChecked()) {
			EditText pmsg = (EditText) findViewById(R.id.pmessage);
			if (pmsg.getText().toString().equals("")) {
				err_msg += "\nEnter personal message";
			}
		}

		if (rdtype_val == 2) {
			EditText submsg = (EditText) findViewById(R.id.sub_message);

			if (submsg.getText().toString().equals("")) {
				err_msg += "\nEnter subject for email";
			}
			if (!(rec_str.contains("@") && rec_str.contains("."))) {
				err_msg += "\nInvalid email address";
			}

			if (rdsend_val == 1) {
				err_msg += "\nYou cannot schedule email message to be sent at specific time";
			}
		}

		// Only SMS can be scheduled, so these checks reject scheduled share and gift messages.
		if (rdtype_val == 3 && rdsend_val == 1) {
			err_msg += "\nYou cannot schedule share text message to be sent at specific time";
		}

		if (rdtype_val == 0 && rdsend_val == 1) {
			err_msg += "\nYou cannot schedule gift card message to be sent at specific time";
		}

		if ((getPlatformVersion() < Build.VERSION_CODES.DONUT) && rdsend_val == 1) {
			err_msg += "\nThis device doesn't support scheduling of messages";
		}

		if (rdsend_val == 1 && !specific_time_set) {
			err_msg += "\nSet time for sending message";
		}
		// Share and gift are reported to the server as "email".
		String msg_type;
		if (rdtype_val == 1) {
			msg_type = "sms";
		} else {
			msg_type = "email";
		}

		// Gift and share need no recipient. SMS and email need exactly one, so an empty field or
		// any "," or ";" separator is rejected.
		if (rdtype_val != 0 && rdtype_val != 3) {
			if (rec_str.equals("") || rec_str.contains(",") || rec_str.contains(";")) {
				err_msg += "\nInvalid recipient \nEnter valid and one recipient only";
			}
		}
		if (!isallowed_upload_file()) {

			err_msg += "\nYou can upload file only once in a day";
		}

		Log.v("upload", "up else block");

		if (!err_msg.equals("")) {
			showError(err_msg);
		} else {

			Log.v("upload", "else block");

			// Computed on the UI thread and captured by both worker threads.
			String device_id = getDeviceId_2();
			final EditText submsg_rec = (EditText) findViewById(R.id.rec_name_on_cake);
			final String cname = submsg_rec.getText().toString();

			// wake lock acquire
			wl.acquire();

			// condition to upload file
			if (rdfile_val == 1 || rdfile_val == 2) {
				// Upload branch. The network work runs off the UI thread and UI updates go through
				// runOnUiThread. The progress dialog is dismissed after the try block, including
				// after a missing file.
				progress.show();
				new Thread(new Runnable() {
					public void run() {
						// upload file only if user has selected a file (1 or 2), i.e, recording or selecting file from phone

						try {
							// Tells the server that a file accompanies the message. The no-upload
							// branch sends 0.
							int file_upload = 1;

							String per_msg = "";
							CheckBox mycb = (CheckBox) findViewById(R.id.check_per_msg);

							if (!mycb.isChecked()) {
								EditText pmsg2 = (EditText) findViewById(R.id.pmessage);
								per_msg = pmsg2.getText().toString();
							}

							// A missing or unreadable file throws FileNotFoundException, which is
							// handled at the bottom with the generic error dialog.
							FileInputStream fis = new FileInputStream(selected_file_name);

							uploadToServer htfu = new uploadToServer(upLoadServerUri, "noparamshere", selected_file_name);

							// Returns the server's id for the uploaded file. Only values beginning
							// with "and" count as success.
							String mid_str = htfu.doStart(fis);
							final String pmsg_tosend = per_msg;
							// A null or unexpected id shows the error here, and the block below
							// then does nothing.
							if (mid_str != null && mid_str.startsWith("and")) {

							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										Log.v("errrrrrrrrr", "m null");

										showServerResponse("Unable to process request \nPlease try again");
									}
								});
							}

							if (mid_str != null) {
								if (mid_str.startsWith("and")) {

									final String rec = rec_str;

									EditText submsg_rec = (EditText) findViewById(R.id.rec_name_on_cake);
									final String rec_name = submsg_rec.getText().toString();
									EditText sub_msg = (EditText) findViewById(R.id.sub_message);
									final String sub_email = sub_msg.getText().toString();

									EditText msg_send = (EditText) findViewById(R.id.message);
									final String msg_tosend = msg_send.getText().toString();

									// Runs on the worker thread because it does network I/O.
									// resp_str holds status, link, failure reason and message id,
									// in that order.
									String[] resp_str = scn.schedule(MainActivity.this, postServerUri, device_id, cname, per_msg, mid_str, file_upload, "custom",
											theme, msg_type);
									Log.v("resp msg", "m: " + resp_str[0]);
									final String response_msg = resp_str[0];
									final String turl = resp_str[1];
									final String reason_fail = resp_str[2];
									final String mid = resp_str[3];

									runOnUiThread(new Runnable() {
										public void run() {
											Log.v("gt", "hre" + response_msg);

											// Database work and dispatch run on the UI thread. If
											// a writable database can't be opened, a readable one
											// is used instead.
											DatabaseHelper helper = new DatabaseHelper(MainActivity.this);

											try {
												myDatabase = helper.getWritableDatabase();
											} catch (SQLiteException ex) {
												myDatabase = helper.getReadableDatabase();
											}
											// The server's link goes after a space and a newline,
											// e.g. "Open following link to view my message \n"
											// followed by the link.
											String final_msgsend = msg_tosend + " \n" + turl;
											if (response_msg.equals("fail")) {
												showServerResponse(reason_fail);
												myDatabase.close();

											} else if (response_msg.equals("success")) {

												// add to database, get current time and insert to database with pmsg
												String date_time = null;
												// Immediate sends store the current time text with
												// status 1. Scheduled ones store the schedule label
												// from the radio with status 0.
												if (rdsend_val == 0) {
													date_time = getCurrentTime();
												} else if (rdsend_val == 1) {
													RadioButton rbt = (RadioButton) findViewById(R.id.specific_time);
													date_time = rbt.getText().toString();
												}
												int status = 0;
												if (rdsend_val == 0) {
													status = 1;
												}
												String sql = "INSERT INTO msgdb (mid,status,msgtype,rec,file_type,rec_name,subject,message,personal_message,msg_time) VALUES "
														+ "(?,?,?,?,?,?,?,?,?,?)";

												// Values are bound as parameters. msgtype holds the
												// type index 0..3, and file_type is "custom" for
												// uploaded files.
												myDatabase.execSQL(sql, new Object[] { String.valueOf(mid), status, rdtype_val, rec, "custom", rec_name, sub_email,
														final_msgsend, pmsg_tosend, String.valueOf(date_time) });
												myDatabase.close();

												// SMS and email reset the form texts to the defaults
												// afterwards. Share and gift keep the texts as they
												// are.
												switch (rdtype_val) {
												case 0:
													sendGiftCard(amz_url, final_msgsend);
													break;
												case 1:

													if (rdsend_val == 0) {
														sendSMS(rec, final_msgsend);
													} else {
														// Only the alarm is set here; MyBroadcastReceiver
														// receives the id at the chosen time.
														scheduleSMS(mid);
													}
													setDefaults();
													break;
												case 2:
													sendMail(rec, final_msgsend, sub_email);
													setDefaults();
													break;
												case 3:
													shareText(final_msgsend);
													break;
												}
											} else {
												// any other problem
												showServerResponse("Unable to process request \nPlease try again");
												myDatabase.close();
											}
										}
									});

								}
							}

						} catch (FileNotFoundException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									showServerResponse("Unable to process request \nPlease try again");
								}
							});
							e.printStackTrace();
						}
						progress.dismiss();
					}
				}).start();

			} else if (rdfile_val == 0 || rdfile_val == 3) {

				// No-upload branch. The file type is the theme for index 0 and "no" for index 3,
				// and the literal "no" is sent in place of a file id.
				progress.show();
				new Thread(new Runnable() {
					public void run() {

						String per_msg = "";
						if (!((CheckBox) findViewById(R.id.check_per_msg)).isChecked()) {

							EditText pmsg2 = (EditText) findViewById(R.id.pmessage);
							per_msg = pmsg2.getText().toString();

						}

						String file_type = null;
						if (rdfile_val == 0) {
							file_type = theme;
						} else if (rdfile_val == 3) {
							file_type = "no";
						}

						int file_upload = 0;

						String[] resp_str = scn.schedule(MainActivity.this, postServerUri, device_id, cname, per_msg, "no", file_upload, file_type, theme,
								msg_type);

						final String response_msg = resp_str[0];
						final String turl = resp_str[1];
						final String reason_fail = resp_str[2];
						final String mid = resp_str[3];

						final String rec = rec_str;
						final String ftype = file_type;

						EditText submsg_rec = (EditText) findViewById(R.id.rec_name_on_cake);
						final String rec_name = submsg_rec.getText().toString();
						EditText sub_msg = (EditText) findViewById(R.id.sub_message);
						final String sub_email = sub_msg.getText().toString();
						EditText msg_send = (EditText) findViewById(R.id.message);
						final String msg_tosend = msg_send.getText().toString();
						final String pmsg_tosend = per_msg;

						runOnUiThread(new Runnable() {
							public void run() {

								DatabaseHelper helper = new DatabaseHelper(MainActivity.this);

								try {
									myDatabase = helper.getWritableDatabase();
								} catch (SQLiteException ex) {
									myDatabase = helper.getReadableDatabase();
								}
								String final_msgsend = msg_tosend + " \n" + turl;
								if (response_msg.equals("fail")) {
									showServerResponse(reason_fail);
									myDatabase.close();
								} else if (response_msg.equals("success")) {

									// add to database, get current time and insert to database with pmsg
									String date_time = null;
									if (rdsend_val == 0) {
										date_time = getCurrentTime();
									} else if (rdsend_val == 1) {
										RadioButton rbt = (RadioButton) findViewById(R.id.specific_time);
										date_time = rbt.getText().toString();
									}
									int status = 0;
									if (rdsend_val == 0) {
										status = 1;
									}
									String sql = "INSERT INTO msgdb (mid,status,msgtype,rec,file_type,rec_name,subject,message,personal_message,msg_time) VALUES "
											+ "(?,?,?,?,?,?,?,?,?,?)";

									// Same row layout as the upload branch, with the file type
									// computed above.
									myDatabase.execSQL(sql, new Object[] { String.valueOf(mid), status, rdtype_val, rec, String.valueOf(ftype), rec_name, sub_email,
											final_msgsend, pmsg_tosend, String.valueOf(date_time) });
									myDatabase.close();

									switch (rdtype_val) {
									case 0:
										sendGiftCard(amz_url, final_msgsend);
										break;
									case 1:
										if (rdsend_val == 0) {
											sendSMS(rec, final_msgsend);
										} else {
											scheduleSMS(mid);
										}
										setDefaults();
										break;
									case 2:
										sendMail(rec, final_msgsend, sub_email);
										setDefaults();
										break;
									case 3:
										shareText(final_msgsend);
										break;
									}
								} else {
									showServerResponse("Unable to process request \nPlease try again");
									myDatabase.close();
								}
							}
						});

						progress.dismiss();
					}
				}).start();
			}

		}

	}

	/**
	 * Stores the installed versionCode under "versioncode" only when none is saved yet (stored
	 * value 0). This method does not compare or update the saved value afterwards.
	 */
	public void checkVersionCode() {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = app_preferences.edit();
		int oldversioncode = app_preferences.getInt("versioncode", 0);

		int currentversioncode;
		PackageInfo pInfo;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			currentversioncode = pInfo.versionCode;
			if (oldversioncode == 0) {
				editor.putInt("versioncode", currentversioncode);
				editor.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an identifier from hash codes: the ANDROID_ID hash forms the high 64 bits, and the
	 * device id hash shifted left 32 bits, OR'ed with the SIM serial hash, forms the low 64 bits.
	 * Null values become the text "null" through string concatenation, so hashing still has input.
	 */
	private String getDeviceId_2() {
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;

	}

	private boolean isallowed_upload_file() {

		return true;
	}

	/**
	 * Modal notice with a single Ok button. It also releases the wake lock, because each server
	 * reply or error ends the send attempt.
	 */
	private void showServerResponse(String string) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setMessage(string);
		dialog.setCancelable(false);
		dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

			}
		});
		dialog.show();

		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
			}

		}
	}

	/**
	 * Returns the same "On Month D,YYYY at H:MM" shape as the schedule label, with minutes padded
	 * and the hour not. For example, 14:07 gives "at 14:07" and 9:05 gives "at 9:05".
	 */
	private String getCurrentTime() {

		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);

		// Calendar.MONTH is zero-based, getMonth expects 1..12
		String smonth = getMonth(mMonth + 1);

		String c_time = "On " + smonth + " " + mDay + "," + mYear + " at " + mHour + ":" + (mMinute < 10 ? "0" : "") + mMinute;

		return c_time;
	}

	/**
	 * Maps 1..12 to English month names; any other value returns null.
	 */
	private String getMonth(int mMonth) {
		String month = null;
		switch (mMonth) {
		case 1:
			month = "January";
			break;
		case 2:
			month = "February";
			break;
		case 3:
			month = "March";
			break;
		case 4:
			month = "April";
			break;
		case 5:
			month = "May";
			break;
		case 6:
			month = "June";
			break;
		case 7:
			month = "July";
			break;
		case 8:
			month = "August";
			break;
		case 9:
			month = "September";
			break;
		case 10:
			month = "October";
			break;
		case 11:
			month = "November";
			break;
		case 12:
			month = "December";
			break;

		}
		return month;
	}

	/**
	 * Prefixes "Error: ". The validation text from onConfirmSending starts with a newline, so each
	 * problem lands on its own line.
	 */
	private void showError(String string) {
		AlertDialog.Builder dialog1 = new AlertDialog.Builder(MainActivity.this);
		dialog1.setMessage("Error: " + string);
		dialog1.setCancelable(false);
		dialog1.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		dialog1.show();
	}

	/**
	 * Passes the store URL and the final message text to FloatingAdActivity.
	 */
	private void sendGiftCard(String amz_url, String final_msgsend) {
		Intent intent = new Intent(MainActivity.this, FloatingAdActivity.class);
		intent.putExtra("amz_url", amz_url);
		intent.putExtra("message", final_msgsend);
		startActivity(intent);
	}

	/**
	 * Fills subject, message and personal message from two layers. It first reads the draft that
	 * onPause saved under "subject", "message" and "personal_message". It falls back to the
	 * settings defaults under the "_pref" keys, which themselves default to subject_default, a
	 * fixed message and an empty text. An empty draft also falls back to the default.
	 */
	private void loadPrefernces() {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String email_subject_pref = app_preferences.getString("email_subject_pref", subject_default);
		String message_pref = app_preferences.getString("message_pref", "Open following link to view my message");
		String per_message_pref = app_preferences.getString("per_message_pref", "");

		String email_subject = app_preferences.getString("subject", email_subject_pref);
		String message = app_preferences.getString("message", message_pref);
		String per_message = app_preferences.getString("personal_message", per_message_pref);
		if (email_subject.equals("")) {
			email_subject = email_subject_pref;
		}
		if (message.equals("")) {
			message = message_pref;
		}
		if (per_message.equals("")) {
			per_message = per_message_pref;
		}

		EditText sub = (EditText) findViewById(R.id.sub_message);
		EditText msg = (EditText) findViewById(R.id.message);
		EditText per_msg = (EditText) findViewById(R.id.pmessage);
		sub.setText(email_subject);
		msg.setText(message);
		per_msg.setText(per_message);
	}

	/**
	 * Resets the three fields to the settings defaults only, ignoring the saved draft. The next
	 * onPause then stores these defaults as the draft.
	 */
	private void setDefaults() {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String email_subject_pref = app_preferences.getString("email_subject_pref", subject_default);
		String message_pref = app_preferences.getString("message_pref", "Open following link to view my message");
		String per_message_pref = app_preferences.getString("per_message_pref", "");

		EditText sub = (EditText) findViewById(R.id.sub_message);
		EditText msg = (EditText) findViewById(R.id.message);
		EditText per_msg = (EditText) findViewById(R.id.pmessage);
		sub.setText(email_subject_pref);
		msg.setText(message_pref);
		per_msg.setText(per_message_pref);
	}

	/**
	 * Starts a plain-text ACTION_SEND directly, without a chooser.
	 */
	public void shareText(String msg) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		startActivity(sharingIntent);
	}

	/**
	 * Releases the wake lock and saves the current subject, message and personal message as the
	 * draft that loadPrefernces restores.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
			}

		}

		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		EditText sub = (EditText) findViewById(R.id.sub_message);
		EditText msg = (EditText) findViewById(R.id.message);
		EditText per_msg = (EditText) findViewById(R.id.pmessage);
		SharedPreferences.Editor editor = app_preferences.edit();
		if (!sub.equals("")) {
			editor.putString("subject", sub.getText().toString());
		}
		if (!msg.equals("")) {
			editor.putString("message", msg.getText().toString());
		}
		if (!per_msg.equals("")) {
			editor.putString("personal_message", per_msg.getText().toString());
		}
		editor.commit();

	}

	/**
	 * Opens settings, the saved-messages list, help or feedback, and returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case (R.id.menu_settings): {
			Intent intent = new Intent(MainActivity.this, MyPreferences.class);
			startActivity(intent);
			break;
		}
		case (R.id.menu_messages):
			Intent intent1 = new Intent(MainActivity.this, MyMessages.class);
			startActivity(intent1);
			break;
		case (R.id.menu_help):
			showHelp();
			break;
		case (R.id.menu_feedback):
			provide_feedback();
			break;

		}

		return false;
	}

	// ########## feedback ##########
	public void provide_feedback() {
		// Feedback dialog. The store buttons open the app's listing by package name, and submit
		// posts name, email and message with the device id on a worker thread. The share button is
		// hidden and does nothing.
		View promptsView = LayoutInflater.from(MainActivity.this).inflate(R.layout.feedback, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

		Button btnFeedbackPlayStore = (Button) promptsView.findViewById(R.id.btnFeedbackPlayStore);
		Button btnFeedbackAmazonStore = (Button) promptsView.findViewById(R.id.btnFeedbackAmazonStore);
		Button btnFeedbackShare = (Button) promptsView.findViewById(R.id.btnFeedbackShare);
		Button btnFeedbackSubmit = (Button) promptsView.findViewById(R.id.btnFeedbackSubmit);

		final EditText etFeedbckName = (EditText) promptsView.findViewById(R.id.etFeedbckName);
		final EditText etFeedbckEmail = (EditText) promptsView.findViewById(R.id.etFeedbckEmail);
		final EditText etFeedbckMessage = (EditText) promptsView.findViewById(R.id.etFeedbckMessage);

		btnFeedbackShare.setVisibility(View.GONE);
		btnFeedbackShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		btnFeedbackPlayStore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final String appPackageName = getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});

		btnFeedbackAmazonStore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String appPackageName = getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {

				}
			}
		});

		btnFeedbackSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = etFeedbckMessage.getText().toString();

				if (message.equals("")) {
					Toast.makeText(getApplicationContext(), "Message Empty!", Toast.LENGTH_LONG).show();
				} else {// send feedback to server
					progress.show();
					new Thread(new Runnable() {
						public void run() {
							// Shared failure action for both a false return and any exception. It
							// also dismisses the progress dialog.
							final Runnable feedbackFailed = new Runnable() {
								public void run() {
									progress.dismiss();
									Toast.makeText(getApplicationContext(), "Unable to send feedback!", Toast.LENGTH_LONG).show();
								}
							};

							try {

								// Network call on this worker thread; "bday" is passed as the last
								// argument.
								if (scn.sendFeedback(getApplicationContext(), feedbackUri, getDeviceId_2(), etFeedbckName.getText().toString(), message, etFeedbckEmail.getText()
										.toString(), "bday")) {

									runOnUiThread(new Runnable() {
										public void run() {
											progress.dismiss();
											Toast.makeText(getApplicationContext(), "Feedback Sent!", Toast.LENGTH_LONG).show();
											// Fields are cleared only on success, so a failed
											// message can be sent again.
											etFeedbckName.setText("");
											etFeedbckEmail.setText("");
											etFeedbckMessage.setText("");
										}
									});

								} else {
									runOnUiThread(feedbackFailed);
								}
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(feedbackFailed);
							}

						}
					}).start();
				}
			}
		});

		alertDialogBuilder.setView(promptsView);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * For the recording result, a "success" status with a path selects that file, and anything
	 * else clears it and falls back to the bday radio. For the contacts result, a non-null
	 * "recipient" replaces the recipient field. Results other than RESULT_OK change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == recording_data_file) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String request = data.getStringExtra("recording");
					String file_path = data.getStringExtra("file_path");
					if (request.equals("success") && (file_path != null)) {
						selected_file_name = file_path;

						RadioButton rec_file = (RadioButton) findViewById(R.id.recorded_file);
						rec_file.setText("my_recorded_voice.mp3");

					} else {
						selected_file_name = null;
						RadioButton rec_file = (RadioButton) findViewById(R.id.recorded_file);
						rec_file.setText(R.string.rec_file);

						RadioButton bd = (RadioButton) findViewById(R.id.bday);
						bd.setChecked(true);
					}
				}
			}
		}
		if (requestCode == add_contacts_data) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String rec = data.getStringExtra("recipient");
					EditText rec_edit = (EditText) findViewById(R.id.rec);
					if (rec != null) {
						rec_edit.setText(rec);
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows scrollable help text in a dialog built in code. Html.fromHtml turns the <br> and <b>
	 * tags into line breaks and bold text.
	 */
	public void showHelp() {
		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
		ad.setTitle("Help");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		layout.setPadding(10, 0, 10, 0);

		myScrollView = new ScrollView(this);
		String hdata = "Thank you for downloading 'Birthday Voice Message'. Please provide 5 star rating at app store if you like my app." + " <br><br>"
				+ "<b>About app:</b><br><br>" + " 'Birthday Voice Message' helps you send a text message (containing a tiny URL) to the recipient via SMS or Email. "
				+ "You can also share message using share type. " + "When the recipient will open the link in any mobile device or computer, "
				+ "she will see a personalized page designed for her " + "<br><br>" + "<b>How to use:</b>" + "<br><br>"
				+ " -\tEnter the recipient phone number or email (Only 1) or select share type" + "<br>"
				+ "-\tSelect background music to be played on the page " + "<br>"
				+ "-   \tEnter the recipient name, text message to be sent, personal message to be displayed on the page" + " <br>"
				+ "-\t   Enter subject if you are sending email " + " <br>" + "-\t   Schedule time for sending SMS message" + "";

		hdata += "<br>See demo page here: wishes-server.example/testing" + " <br><br>" + "<b>Author:</b> Sam Example" + "<b><br><br>Contact Email:</b> contact@example.com ";

		TextView tv2 = new TextView(this);
		tv2.setTextColor(Color.WHITE);
		tv2.setText(Html.fromHtml(hdata));

		myScrollView.addView(tv2);
		layout.addView(myScrollView);

		ad.setView(layout);
		ad.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * finish is called first, then the interstitial is shown if it has loaded, and then the
	 * default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		this.finish();

		if (interstitial != null) {
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}
		super.onBackPressed();

	}

	/**
	 * Reports this activity's start and stop to analytics through EasyTracker.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/******************************************************************************************************************/
	/********************************************** Date and Time Dialog Classes **************************************/
	/******************************************************************************************************************/

	/**
	 * Utility Function to deal with single digit value and return sting Ex. 9 will be returned as 09
	 * 
	 * @param value
	 *            - value input
	 * @return string value
	 */
	private static String utilTime(int value) {
		// Values of 10 or more come back as plain digits, e.g. 45 gives "45".
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	/**
	 * Managed dialogs: id 0 is the date picker seeded with fYear/fMonth/fDay, and id 1 a 12-hour
	 * time picker seeded with hour/minute. Any other id gives null. The activity caches created
	 * dialogs, so the seed values apply only the first time each id is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: // date
			dialog = new DatePickerDialog(this, fDateSetListener, fYear, fMonth, fDay);
			break;
		case 1: // time
			dialog = new TimePickerDialog(this, timePickerListener, hour, minute, false);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Stores the picked date in the shared fields and appends a "Date: Month D, YYYY" line to the
	 * summary. The date button is then hidden, so only one date is chosen per dialog.
	 */
	private DatePickerDialog.OnDateSetListener fDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			fYear = year;
			fMonth = monthOfYear;
			fDay = dayOfMonth;
			txtDatteTimeStatement.setVisibility(View.VISIBLE);
			String specific_date_string = "Date: " + getMonth(fMonth + 1) + " " + fDay + ", " + fYear;
			String temp = txtDatteTimeStatement.getText().toString();
			if (temp.equals("")) {
				temp = specific_date_string;
			} else {
				temp = temp + "<br />" + specific_date_string;
			}

			txtDatteTimeStatement.setText(Html.fromHtml(temp));
			btnSelectDate.setVisibility(View.GONE);
		}
	};
	/**
	 * Copies the picked time into hour/minute and mirrors it onto timePicker1, which selectTime
	 * must have created beforehand.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			timePicker1.setCurrentHour(hour);
			timePicker1.setCurrentMinute(minute);
		}
	};

	/******************************************************************************************************************/
	/********************************************** Date and Time Dialog Classes end **********************************/
	/******************************************************************************************************************/

	class SongsSuggestions extends AsyncTask<Void, Integer, JSONObject> {

		/**
		 * Switches the progress text, marks suggestions as shown, and holds the wake lock during
		 * the lookup.
		 */
		@Override
		protected void onPreExecute() {
			Log.d("PreExceute", "On pre Exceute......");
			progress.setMessage("Please wait...");
			progress.show();
			shownSongs = true;
			wl.acquire();
		}

		/**
		 * Posts the auth value, and "Happy Birthday " followed by the recipient name, to the
		 * suggestions endpoint, then parses the body as a JSON object. A non-200 status, empty
		 * entity, I/O error or invalid JSON gives null, which onPostExecute treats as no
		 * suggestions.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {

			EditText recName = (EditText) findViewById(R.id.rec_name_on_cake);
			String rec_name = "Happy Birthday " + recName.getText().toString();

			String myUrl = "http://wishes-server.example/msg/get_bday_song_suggestions.php";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("auth", "YOUR_AUTH_KEY"));
			nameValuePairs.add(new BasicNameValuePair("key", rec_name));

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(myUrl);
			JSONObject object = null;
			try {

				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				Log.v("scn", "listin2");
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					Log.v("scn", "listing4");
					if (entity != null) {
						Log.v("scn", "listing5");
						InputStream instream = entity.getContent();
						Log.v("scn", "listing6");
						try {
							Log.v("scn", "try");
							object = new JSONObject(convertStreamToString(instream));
						} catch (JSONException e) {
							e.printStackTrace();
							instream.close();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Restores the progress text and releases the wake lock, then either shows the suggestions
		 * or goes straight to onConfirmSending. Suggestions need response_msg "success", available
		 * "yes" and a non-empty songslist. A missing key throws JSONException, which also falls
		 * through to sending.
		 */
		@Override
		protected void onPostExecute(JSONObject jsonResponse) {

			progress.dismiss();

			progress.setMessage("Creating message...");

			if (wl != null) {
				if (wl.isHeld()) {
					wl.release();
				}

			}
			if (jsonResponse == null) {
				onConfirmSending();
			} else {
				try {
					String response_msg = jsonResponse.getString("response_msg");
					String avb = jsonResponse.getString("available");
					if (response_msg.equals("success") && avb.equals("yes")) {
						JSONArray songsList = jsonResponse.getJSONArray("songslist");

						// pnames and purls are filled in the same order, so one list position
						// indexes both.
						ArrayList<String> pnames = new ArrayList<String>();
						final ArrayList<String> purls = new ArrayList<String>();
						if (songsList.length() != 0) {
							for (int i = 0; i < songsList.length(); ++i) {

								JSONObject json_obj = songsList.getJSONObject(i);
								String pname = json_obj.getString("pname");
								String purl = json_obj.getString("purl");

								pnames.add(pname);
								purls.add(purl);

							}

							LayoutInflater li = LayoutInflater.from(MainActivity.this);
							View promptsView = li.inflate(R.layout.songs_suggestions, null);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
							alertDialogBuilder.setView(promptsView);
							// Not cancelable: the user must choose upload or no-thanks, and both
							// lead on to a send.
							alertDialogBuilder.setCancelable(false);
							final AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							ListView lv = (ListView) promptsView.findViewById(R.id.songsList);

							ArrayAdapter<String> myadapter = new ArrayAdapter<String>(MainActivity.this, R.layout.songsview, pnames);

							lv.setAdapter(myadapter);

							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
									// Opens the song's URL in a browser while the dialog stays
									// open.
									String value = purls.get(position);

									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
									startActivity(browserIntent);
								}
							});

							Button btnUploadFile = (Button) promptsView.findViewById(R.id.btnUploadFile);
							btnUploadFile.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									alertDialog.dismiss();
									// An accepted mp3 starts onConfirmSending from the picker
									// itself. A rejected file only resets the radios.
									select_file_to_upload();
								}
							});

							Button btnNoThanks = (Button) promptsView.findViewById(R.id.btnNoThanks);
							btnNoThanks.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									alertDialog.dismiss();
									onConfirmSending();

								}
							});
						} else {
							// any other problem
							onConfirmSending();
						}
					} else {
						// any other problem
						onConfirmSending();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onConfirmSending();
				}

			}

		}
	}

}
