/*
 * Streams a file to serverUrl in one multipart/form-data POST with two parts: the text field
 * "params" and the file bytes as "uploaded_file" typed audio/mpeg. doStart returns the first line
 * of a 200 response, trimmed. Any other status or an I/O failure gives null, and the caller's
 * stream is closed in every case.
 */
package ellatec.myvoice.message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as multipart/form-data to the upload URL and returns the server's answer, the
 * id of the stored file.
 */
public class uploadToServer {

	private static final String LINE_END = "\r\n";
	private final String serverUrl;
	private final String params;
	private final String fileName;

	public uploadToServer(String serverUrl, String params, String fileName) {
		this.serverUrl = serverUrl;
		this.params = params;
		this.fileName = fileName;
	}

	/** Returns the answer, or null when the upload fails. The stream is always closed. */
	public String doStart(FileInputStream fis) {
		// The timestamp makes the delimiter unlikely to occur inside the file bytes; each part
		// opens with "--" plus the delimiter, and the body ends with it followed by "--".
		String boundary = "*****" + System.currentTimeMillis() + "*****";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"params\"" + LINE_END + LINE_END + params + LINE_END);
			dos.writeBytes("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""
					+ new File(fileName).getName() + "\"" + LINE_END + "Content-Type: audio/mpeg" + LINE_END + LINE_END);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((read = fis.read(buffer)) > 0) {
				dos.write(buffer, 0, read);
			}
			dos.writeBytes(LINE_END + "--" + boundary + "--" + LINE_END);
			dos.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String answer = reader.readLine();
			reader.close();
			return answer == null ? null : answer.trim();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
