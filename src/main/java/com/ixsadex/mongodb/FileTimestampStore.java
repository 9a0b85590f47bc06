/*
 * Saves a BSON timestamp to a text file as one line of the form time/inc, and reads it back.
 * readTimestamp returns null when the file is absent or cannot be parsed. saveTimestamp returns a
 * boolean instead of throwing, so callers must check both results.
 */
package com.ixsadex.mongodb;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.bson.types.BSONTimestamp;

public class FileTimestampStore implements TimestampStore {

	private String path;
	private Logger logger = Logger.getLogger(FileTimestampStore.class);

	public FileTimestampStore(String path) {
		super();
		this.path = path;
	}

	public BSONTimestamp readTimestamp() {
		Scanner sc = null;
		try {
			File file = new File(path);
			if (file.exists() == false)
				return null;
			sc = new Scanner(file);
			 
			String text = sc.nextLine();
			// For the line "120/3", time is 120 and inc is 3. A line without '/' makes indexOf
			// return -1, so substring throws, and the catch turns that into null.
			int time = Integer.parseInt(text.substring(0, text.indexOf('/')));
			int inc = Integer.parseInt(text.substring(text.indexOf('/')+1));
			
			BSONTimestamp lastTimestamp = new BSONTimestamp(time, inc);
			return lastTimestamp;

		} catch (Exception ex) {
			logger.error("Error while reading file " + path, ex);
			return null;
		} finally {
			if (sc != null)
				sc.close();
		}
	}

	public boolean saveTimestamp(BSONTimestamp lastTimestamp) {
		PrintWriter writer = null;
		boolean written = false;
		try {
			// Opening the PrintWriter by file name truncates any existing file, so the previous
			// timestamp is replaced rather than appended to.
			writer = new PrintWriter(path);
			writer.println(lastTimestamp.getTime() + "/" +lastTimestamp.getInc());
			// PrintWriter does not throw on write errors, so checkError, which also flushes, is
			// how a failed write is detected here.
			written = !writer.checkError();
			if (!written)
				logger.error("Error while saving file " + path);
		} catch (IOException ex) {
			logger.error("Error while saving file " + path, ex);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return written;
	}

}
