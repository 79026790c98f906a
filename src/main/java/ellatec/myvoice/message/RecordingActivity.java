/*
 * Lets the user record a voice take, play or pause it, and hand the file's path back to the
 * activity that started this one. onCreate creates the storage folder, builds the recorder for one
 * fixed file path, and wires five buttons. The flags med_recording, file_recorded and mp_prepared
 * are shared by the click handlers and decide what each press does. Done returns
 * "recording"="success" with "file_path"; Cancel and Back return "fail". A full wake lock is held
 * from onResume to onPause, and onDestroy stops the recorder and releases the player and the lock.
 */
package ellatec.myvoice.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;

public class RecordingActivity extends Activity {

	/**
	 * Shown and flipping only between the start and stop presses of the record button, as a
	 * visible sign that recording is on.
	 */
	ViewFlipper mFlipper;

	/**
	 * True between the two presses of the record button; it picks which branch the record handler
	 * runs.
	 */
	boolean med_recording = false;

	MediaPlayer mp = null;

	/**
	 * Set when the first take stops and never cleared afterwards; it gates both Done and Play.
	 */
	boolean file_recorded = false;
	/**
	 * False whenever the player does not hold the latest take, which makes Play build a new
	 * player.
	 */
	boolean mp_prepared = false;

	private RecMicToMp3 mRecMicToMp3;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.recording);

		// The folder is created before the recorder is built, so the fixed path's parent exists;
		// mkdirs also creates any missing parent folders.
		File folder = new File(
				Environment.getExternalStorageDirectory().toString()
						+ "/BirthdayVoiceMessage");

		if (!folder.isDirectory()) {
			folder.mkdirs();
		}

		// Play reads this same path and Done returns it, so all three must stay in step if it
		// changes.
		mRecMicToMp3 = new RecMicToMp3(
				Environment.getExternalStorageDirectory()
						+ "/BirthdayVoiceMessage/my_recorded_voice.mp3", 8000);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on while held; onResume acquires it, and onPause and
		// onDestroy release it.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mFlipper.setVisibility(View.INVISIBLE);
		Button done_bt = (Button) findViewById(R.id.done_bt);
		final Button play_bt = (Button) findViewById(R.id.play_bt);
		final Button pause_bt = (Button) findViewById(R.id.pause_bt);
		final Button cancel_bt = (Button) findViewById(R.id.cancel_bt);
		final Button recording_button = (Button) findViewById(R.id.recording_button);

		// Done, Play and Pause stay hidden until the first take is stopped.
		done_bt.setVisibility(View.INVISIBLE);
		play_bt.setVisibility(View.INVISIBLE);
		pause_bt.setVisibility(View.INVISIBLE);

		// recorder status messages are ignored
		mRecMicToMp3.setHandle(new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
			}
		});

		done_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (file_recorded) {
					if (mp != null) {
						if (mp.isPlaying()) {
							mp.stop();
						}
					}
					// A take still running is ended first, so the returned file is complete.
					mRecMicToMp3.stop();
					String file_path = Environment.getExternalStorageDirectory()
							+ "/BirthdayVoiceMessage/my_recorded_voice.mp3";
					Intent intent = new Intent();
					intent.putExtra("recording", "success");
					intent.putExtra("file_path", file_path);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"Record voice first", Toast.LENGTH_LONG).show();
				}

			}
		});

		// A single button toggles recording: the first press starts a take and the second press
		// stops it.
		recording_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (med_recording == false) {
					med_recording = true;
					mFlipper.setVisibility(View.VISIBLE);
					mFlipper.startFlipping();
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_out));
					mRecMicToMp3.start();
					recording_button.setText("Stop Recording");
				} else if (med_recording == true) {
					med_recording = false;
					mRecMicToMp3.stop();
					file_recorded = true;
					// The new take is played through a newly prepared player.
					mp_prepared = false;
					mFlipper.setVisibility(View.INVISIBLE);
					done_bt.setVisibility(View.VISIBLE);
					play_bt.setVisibility(View.VISIBLE);
					pause_bt.setVisibility(View.VISIBLE);
					recording_button.setText("Start Recording");
				}

			}
		});

		play_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String file_path = Environment.getExternalStorageDirectory()
						+ "/BirthdayVoiceMessage/my_recorded_voice.mp3";

				if (file_recorded) {
					try {
						// The player is prepared once per take; the one it replaces is released.
						if (mp_prepared == false) {
							if (mp != null) {
								mp.release();
							}
							// prepare() runs synchronously on the UI thread; if any step throws,
							// mp_prepared stays false, so the next press releases this player and
							// tries again.
							mp = new MediaPlayer();
							mp.reset();
							mp.setDataSource(file_path);
							mp.prepare();
							mp_prepared = true;
						}
						// A press while audio is already playing does nothing; after a pause,
						// start() resumes from the paused position.
						if (mp.isPlaying() == false) {
							mp.start();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Record voice first", Toast.LENGTH_LONG).show();
				}

			}
		});

		pause_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mp != null && mp.isPlaying()) {

					mp.pause();
				}

			}
		});

		// Cancel still sets RESULT_OK, so the caller must read the "recording" extra to tell
		// success from failure.
		cancel_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
				}
				Intent intent = new Intent();
				intent.putExtra("recording", "fail");
				setResult(RESULT_OK, intent);
				finish();

			}
		});
	}

	/**
	 * Back behaves the same as Cancel: it stops playback and returns "fail" with RESULT_OK.
	 */
	@SuppressLint("NewApi")
	public void onBackPressed() {

		if (mp != null && mp.isPlaying()) {
			mp.stop();
		}
		Intent intent = new Intent();
		intent.putExtra("recording", "fail");
		setResult(RESULT_OK, intent);
		finish();
	}

	private PowerManager.WakeLock wl;

	@Override
	public void onPause() {
		super.onPause();
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume acquires the lock once; onPause checks isHeld before it releases, so the
		// calls stay balanced.
		wl.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the recorder here in case the activity is closed while a take is still running.
		mRecMicToMp3.stop();
		if (mp != null) {
			mp.release();
		}
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the activity's start and stop to analytics through EasyTracker.
		EasyTracker.getInstance().activityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);

	}

}
