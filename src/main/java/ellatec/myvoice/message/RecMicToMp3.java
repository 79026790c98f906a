/*
 * Captures microphone audio on a background thread and streams it through a LAME encoder into the
 * file at mFilePath. start spawns the thread that runs record. stop clears the volatile flag and
 * joins that thread, so once stop returns the encoder is flushed and the file is closed. Progress
 * reaches the optional Handler as empty messages carrying the MSG_ codes.
 */
package ellatec.myvoice.message;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records mono 16-bit PCM from the microphone on its own thread and encodes it to an MP3 file.
 * The handler is told when a take starts (MSG_REC_STARTED), ends (MSG_REC_STOPPED) or fails
 * (MSG_ERROR).
 */
public class RecMicToMp3 {

	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR = 2;

	private final String mFilePath;
	private final int mSampleRate;
	private Handler mHandler;
	/**
	 * Volatile because the UI thread writes it in start and stop, while the recording thread reads
	 * it on each loop.
	 */
	private volatile boolean mIsRecording = false;
	private Thread mThread;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		// A second start during a take is ignored instead of spawning another thread.
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mThread = new Thread() {
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/** Ends the take and returns once the file is closed. */
	public void stop() {
		mIsRecording = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		FileOutputStream output = null;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
			// The encoder is told the input is signed little-endian 16-bit mono PCM at the same
			// rate, which is what AudioRecord delivers with ENCODING_PCM_16BIT.
			LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false), 32,
					LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
			// pcm is sized to what the encoder accepts per call, so one read never exceeds one
			// encoder chunk; mp3 holds the encoded output of one chunk.
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			output = new FileOutputStream(mFilePath);

			audioRecord.startRecording();
			notifyHandler(MSG_REC_STARTED);
			while (mIsRecording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				// A negative count is an AudioRecord error code; throwing sends the take down the
				// MSG_ERROR path.
				if (read < 0) {
					throw new IOException("AudioRecord read error " + read);
				}
				output.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
			}
			// encodeFinish flushes the frames the encoder still buffers; without it the tail of
			// the take would be lost.
			output.write(mp3, 0, encoder.encodeFinish(mp3));
			encoder.close();
			notifyHandler(MSG_REC_STOPPED);
		} catch (Exception e) {
			Log.e("RecMicToMp3", "recording failed", e);
			// Cleared so that a later start is not ignored after a failed take.
			mIsRecording = false;
			notifyHandler(MSG_ERROR);
		} finally {
			if (audioRecord != null) {
				audioRecord.release();
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void notifyHandler(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
