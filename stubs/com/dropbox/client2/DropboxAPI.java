/*
 * Stand-in for the Dropbox SDK's API class. No Dropbox server is reached: putFile really stores
 * the uploaded stream as that file in a local folder, set by the system property "dropbox.folder"
 * (default: "dropbox" in the temporary directory), and answers with its Entry.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {
	public static final String FOLDER_PROPERTY = "dropbox.folder";

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** What the server says of a stored file. */
	public static class Entry {
		public String path;
		public long bytes;
	}

	private static File folder() {
		return new File(System.getProperty(FOLDER_PROPERTY,
				System.getProperty("java.io.tmpdir") + File.separator + "dropbox"));
	}

	/** Stores length bytes of the stream as the file path; parentRev and listener are not used. */
	public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener)
			throws DropboxException {
		if (!mSession.isLinked())
			throw new DropboxException("not signed in");
		File file = new File(folder(), path);
		long written = 0;
		try {
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
					written += len;
				}
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
		if (written != length) {
			file.delete();
			throw new DropboxException("got " + written + " of " + length + " bytes");
		}
		Entry entry = new Entry();
		entry.path = path;
		entry.bytes = written;
		return entry;
	}
}
