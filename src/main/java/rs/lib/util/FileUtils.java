package rs.lib.util;

import android.net.Uri;

import app.core.AppConfig;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * Copy source file to destination file. If the destination file exists,
	 * it will be overwritten.
	 *
	 * @param source
	 *            An existing file to copy.
	 * @param destination
	 *            A destination file.
	 * @return the destination file, or {@code null} if either file could not be opened.
	 * @throws IOException
	 *             if the copy fails.
	 */
	static public File copyFile(File source, File destination) throws IOException
	{
		// Works on a new File built from the destination path, and that new object is what gets
		// returned.
		File out = new File(destination.getPath());
		FileChannel in;
		FileChannel outChannel;
		try {
			in = new FileInputStream(source).getChannel();
			outChannel = new FileOutputStream(out).getChannel();
		} catch (FileNotFoundException e) {
			// A missing source or an unopenable destination is logged and reported as null rather
			// than thrown. If only the destination fails, the source channel opened just before
			// stays open.
			AppConfig.logException(e);
			return null;
		}
		try {
			// Copies from offset 0 for the source size in one call. The return value (bytes
			// actually moved) is not checked.
			in.transferTo(0, in.size(), outChannel);
		}
		finally {
			// Both channels are always assigned by this point, so the null checks never skip a
			// close.
			if (in != null) {
				in.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
		return out;
	}

	static public boolean isImageType(String type) {
		return type != null && (type.startsWith("image") && (type.contains("jpeg") || type.contains("png")) || type.equals("image/*"));
	}

	static public boolean isAbsoluteUrl(String url) {
		return url != null && url.indexOf("://") != -1;
	}

	static public String readText(File file) throws IOException {
		FileReader fr = new FileReader(file);
		// The buffer is sized from the file length in bytes. With multibyte characters the buffer
		// has more chars than are read, so only the chars actually read are used.
		char[] buffer = new char[(int)file.length()];
		// Reads until the buffer is full or the end of the file is reached.
		int count = 0;
		int n;
		while (count < buffer.length && (n = fr.read(buffer, count, buffer.length - count)) != -1) {
			count += n;
		}
		String text = new String(buffer, 0, count);
		fr.close();
		return text;
	}

	/**
	 * Copy files from source subfolder to target subfolder.
	 * @param rootSource directory with source files.
	 * @param rootTarget destination folder.
	 * @param paths list of files (including subfolders) to copy.
	 * @return <code>true</code> if operation was successful.
	 */
	static public boolean copyFiles(File rootSource, File rootTarget, String[] paths) {

		boolean res = true;
		for (String path : paths) {
			File source = new File(rootSource.getAbsolutePath(), path);
			File target = new File(rootTarget.getAbsolutePath(), path);

			if (!source.exists()) {
				// One missing source aborts the whole batch at once, and later paths are not
				// copied.
				return false;
			}

			try {
				File dir = target.getParentFile();
				if (!dir.exists()) {
					boolean created = dir.mkdirs();
					// A failed mkdirs marks the batch as failed but moves on to the next path.
					res = res && created;
					if (!created) continue;
				}

				// A null return from copyFile (file could not be opened) fails the batch.
				if (copyFile(source, target) == null) res = false;
			}
			catch (Exception e) {
				Crashlytics.logException(e);
				res = false;
			}

		}

		return res;
	}

	public static boolean isImageUri(Uri uri) {
		if (uri == null)
			return false;

		String lastSegment = uri.getLastPathSegment();
		if (lastSegment == null)
			return false;

		lastSegment = lastSegment.toLowerCase();

		// Case-insensitive here, unlike isImagePath. ".jpeg" is not accepted.
		return lastSegment.endsWith(".png") || lastSegment.endsWith(".jpg");
	}

	public static boolean isImagePath(String path) {
		return  path.endsWith(".png") || path.endsWith(".jpg");
	}

	public static boolean deleteRecursively(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for(int i=0; i < files.length; i++) {
					if(files[i].isDirectory()) {
						// The result of the nested delete is ignored. Only deleting this directory
						// decides the return value, and that fails if any child remains.
						deleteRecursively(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return( directory.delete() );
	}
}
