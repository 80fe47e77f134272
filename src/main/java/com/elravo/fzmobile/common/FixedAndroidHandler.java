/*
 * Forwards java.util.logging records to logcat. publish drops records rejected by the handler's
 * level or filter, derives a tag from the logger name, appends any throwable's stack trace, and
 * maps the record level to a logcat priority. When built with useFileLog, it also appends each
 * line to ictest.log on external storage when mounted, or in the data directory otherwise.
 */
package com.elravo.fzmobile.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A java.util.logging Handler that writes every record to logcat under the logger's name and,
 * when asked, also appends it to a log file next to the ictest file.
 */
public class FixedAndroidHandler extends Handler {
	private static final String LOG_FILENAME = "ictest.log";

	private final boolean useFileLog;

	public FixedAndroidHandler(boolean useFileLog) {
		this.useFileLog = useFileLog;
	}

	@Override
	public void publish(LogRecord record) {
		// isLoggable applies the handler's own level and filter.
		if (record == null || !isLoggable(record)) {
			return;
		}
		String tag = record.getLoggerName() == null ? "FzMobile" : record.getLoggerName();
		// Tags are cut to 23 characters, the tag length limit of older Android versions. For
		// example, "com.elravo.fzmobile.service.FzService" becomes "com.elravo.fzmobile.ser".
		if (tag.length() > 23) {
			tag = tag.substring(0, 23);
		}
		// The raw message is used, with no parameter formatting.
		String message = record.getMessage();
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			message = message + "\n" + sw;
		}
		// A null message is logged as an empty string.
		Log.println(toPriority(record.getLevel()), tag, message == null ? "" : message);
		if (useFileLog) {
			writeToFile(record.getLevel() + " " + tag + ": " + message);
		}
	}

	private static int toPriority(Level level) {
		int value = level.intValue();
		// Levels are compared by intValue. For example, WARNING (900) gives WARN, CONFIG (700)
		// gives DEBUG, and FINER (400) gives VERBOSE.
		if (value >= Level.SEVERE.intValue()) return Log.ERROR;
		if (value >= Level.WARNING.intValue()) return Log.WARN;
		if (value >= Level.INFO.intValue()) return Log.INFO;
		if (value >= Level.FINE.intValue()) return Log.DEBUG;
		return Log.VERBOSE;
	}

	/**
	 * Synchronized so that lines from concurrent publishers on this handler do not interleave. The
	 * file is opened in append mode and closed for each line.
	 */
	private synchronized void writeToFile(String line) {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
		try (FileWriter writer = new FileWriter(new File(dir, LOG_FILENAME), true)) {
			writer.write(line);
			writer.write('\n');
		} catch (IOException e) {
			// A write failure only goes to logcat; the record itself was already logged there.
			Log.w("FixedAndroidHandler", "Can't write log file", e);
		}
	}

	/**
	 * Nothing is buffered or held open between records, so flush and close have no work.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
