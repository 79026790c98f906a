/*
 * Robolectric tests for the voice recording screen and for a chosen song, run against the local
 * backend started before each test. openRecording taps the recorded-file control and builds
 * RecordingActivity from the intent that tap starts. The tests record a real MP3 from a simulated
 * tone, play it and hand it back. They check that Cancel and Back return the main screen to
 * birthday music. They pick an MP3 in the file dialog, check that the message page links the
 * upload, and check that an oversized file is refused.
 */
package ellatec.myvoice.message;

import static ellatec.myvoice.message.Screen.click;
import static ellatec.myvoice.message.Screen.latestAlert;
import static ellatec.myvoice.message.Screen.text;
import static ellatec.myvoice.message.Screen.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	@Before
	public void startBackend() throws Exception {
		Screen.startBackend();
	}

	static ActivityController<RecordingActivity> openRecording(Activity main) {
		click(main, R.id.recorded_file);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RecordingActivity.class, intent).setup();
	}

	@Test
	public void recordingMakesAnMp3ThatPlaysAndIsHandedBack() throws Exception {
		// the microphone hears a 440 Hz tone, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// sample keeps counting across calls, so the sine stays continuous from one read to
			// the next.
			int sample = 0;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Low byte first, then high byte, so the samples are little-endian 16-bit; i + 1 <
				// offset + size stops before an odd trailing byte.
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				try {
					// Sleeps as long as the bytes would take to capture at 16000 bytes a second,
					// that is, 8000 two-byte samples; 1600 bytes cost 100 ms.
					Thread.sleep(size * 1000L / 16000);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		Activity main = StartAppTest.launch();
		ActivityController<RecordingActivity> controller = openRecording(main);
		RecordingActivity recording = controller.get();
		// Done before any take is refused with a toast.
		click(recording, R.id.done_bt);
		assertEquals("Record voice first", ShadowToast.getTextOfLatestToast());

		click(recording, R.id.recording_button);
		assertEquals("Stop Recording", text(recording, R.id.recording_button));
		// Real time must pass, because the recorder reads audio on its own thread.
		Thread.sleep(1000);
		click(recording, R.id.recording_button);
		File mp3 = new File(Environment.getExternalStorageDirectory(), "BirthdayVoiceMessage/my_recorded_voice.mp3");
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		int frames = 0;
		// Counts positions matching an MPEG audio frame sync, a 0xFF byte followed by one with its
		// top three bits set; more than three shows the encoder wrote real frames.
		for (int i = 0; i + 1 < bytes.length; i++) {
			if (bytes[i] == (byte) 0xFF && (bytes[i + 1] & 0xE0) == 0xE0) {
				frames++;
			}
		}
		assertTrue(frames > 3);

		// Robolectric's player can only prepare a source after media info is registered for it,
		// here 1000 ms long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(recording, R.id.play_bt);
		assertTrue(recording.mp.isPlaying());
		click(recording, R.id.pause_bt);
		assertFalse(recording.mp.isPlaying());

		// a second take plays through a new player, and the first player is released
		MediaPlayer first = recording.mp;
		click(recording, R.id.recording_button);
		Thread.sleep(300);
		click(recording, R.id.recording_button);
		click(recording, R.id.play_bt);
		assertNotSame(first, recording.mp);
		// END is the state Robolectric's player enters once released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(recording.mp.isPlaying());

		// Done during a third take ends it before the path is handed back
		click(recording, R.id.recording_button);
		Thread.sleep(300);
		// Done during a take must end it first; the file length staying the same after destroy
		// below shows nothing more was written.
		click(recording, R.id.done_bt);
		long length = mp3.length();
		Intent result = shadowOf(recording).getResultIntent();
		assertEquals("success", result.getStringExtra("recording"));
		assertEquals(mp3.getPath(), result.getStringExtra("file_path"));
		// On the main screen the label shows only the file name.
		shadowOf(main).receiveResult(new Intent(main, RecordingActivity.class), Activity.RESULT_OK, result);
		assertEquals("my_recorded_voice.mp3", text(main, R.id.recorded_file));
		controller.destroy();
		assertEquals(length, mp3.length());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(recording.mp).getState());
	}

	@Test
	public void cancelAndBackReturnToBirthdayMusic() throws Exception {
		Activity main = StartAppTest.launch();
		RecordingActivity recording = openRecording(main).get();
		click(recording, R.id.cancel_bt);
		// Cancel reports "fail", and the main screen falls back to birthday music with its label
		// reset.
		assertEquals("fail", shadowOf(recording).getResultIntent().getStringExtra("recording"));
		shadowOf(main).receiveResult(new Intent(main, RecordingActivity.class), Activity.RESULT_OK, shadowOf(recording).getResultIntent());
		assertTrue(((RadioButton) main.findViewById(R.id.bday)).isChecked());
		assertEquals("Record your voice", text(main, R.id.recorded_file));

		RecordingActivity again = openRecording(main).get();
		again.onBackPressed();
		assertEquals("fail", shadowOf(again).getResultIntent().getStringExtra("recording"));
	}

	@Test
	public void chosenMp3IsUploadedForTheMessagePageUnlessTooLarge() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "music");
		music.mkdirs();
		File song = new File(music, "happy_birthday_from_me.mp3");
		byte[] content = "ID3 a small song".getBytes("UTF-8");
		Files.write(song.toPath(), content);
		// The .txt file next to the song must not show in the dialog.
		Files.write(new File(music, "notes.txt").toPath(), content);

		Activity main = SendingTest.compose("555-0101", "Ann", "Cake");
		click(main, R.id.custom_file);
		// The dialog opens in a folder ending in DIR; item 0 is "..", and the folder above it
		// holds music.
		assertTrue(shadowOf(latestAlert()).getTitle().toString().endsWith("/DIR"));
		shadowOf(latestAlert()).clickOnItem(0);
		shadowOf(latestAlert()).clickOnItem(Arrays.asList(shadowOf(latestAlert()).getItems()).indexOf("music"));
		// Only the parent entry and the .mp3 remain, because notes.txt fails the ending filter.
		assertEquals(Arrays.asList("..", "happy_birthday_from_me.mp3"), Arrays.asList(shadowOf(latestAlert()).getItems()));
		shadowOf(latestAlert()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// A long name is cut to its end behind an ellipsis.
		assertEquals("...birthday_from_me.mp3", text(main, R.id.custom_file));

		Screen.scheduleAndConfirm(main);
		// The second line of the sent SMS is the message page link; the page names the uploaded
		// file, which is fetched back and compared byte for byte.
		String page = Screen.fetch(SendingTest.waitForSms().getText().split("\n")[1]);
		String file = page.substring(page.indexOf("/msg/files/and"), page.indexOf(".mp3\"") + 4);
		assertArrayEquals(content, Screen.fetch("http://wishes-server.example" + file).getBytes("UTF-8"));

		type(main, R.id.pmessage, "Cake");
		RandomAccessFile large = new RandomAccessFile(song, "rw");
		// At 6 MB the song is over the 5 MB limit, so sending fails with an error alert.
		large.setLength(6 * 1024 * 1024);
		large.close();
		Screen.scheduleAndConfirm(main);
		assertEquals("Error: \nFile too large. (Max size:5MB)", shadowOf(latestAlert()).getMessage().toString());
	}
}
