/*
 * Static logging front end whose output is gated by the shared enabled flag. Each level method and
 * stage variant forwards to log, which tags the entry with its first caller outside this class,
 * prints it to the Android log and queues a LogEntry task for logFiles on a background worker.
 * exportLogFile drains the pending buffer of logFiles on the calling thread, then, holding
 * FileLogger.fileLock, copies the log file's tail to a copy file in the current activity's files
 * directory.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class SynoTorLog {

	/**
	 * Read by log and logException; while false neither prints anything and no entry reaches the
	 * file logger.
	 */
	public static boolean enabled = false;
	public static FileLogger logFiles = new FileLogger();

	public static void debug(String format, Object... args) {
		log("SynoTorSDK: ", Log.DEBUG, format, args);
	}

	public static void warn(String format, Object... args) {
		log("SynoTorSDK: ", Log.WARN, format, args);
	}

	public static void error(String format, Object... args) {
		log("SynoTorSDK: ", Log.ERROR, format, args);
	}

	public static void info(String format, Object... args) {
		log("SynoTorSDK: ", Log.INFO, format, args);
	}

	public static void verbose(String format, Object... args) {
		log("SynoTorSDK: ", Log.VERBOSE, format, args);
	}

	public static void logException(Exception e) {
		if (enabled) {
			e.printStackTrace();
		}
	}

	/**
	 * The stage code is turned into a tag segment. For example, debugStage(2, ...) uses the tag
	 * "SynoTorSDK: NETWORK: ".
	 */
	public static void debugStage(int logStage, String format, Object... args) {
		log("SynoTorSDK: " + SynoTorLog$LogStage$EnumUnboxingLocalUtility.stringValueOf(logStage) + ": ", Log.DEBUG, format, args);
	}

	public static void errorStage(int logStage, String format, Object... args) {
		log("SynoTorSDK: " + SynoTorLog$LogStage$EnumUnboxingLocalUtility.stringValueOf(logStage) + ": ", Log.ERROR, format, args);
	}

	public static void verboseStage(int logStage, String format, Object... args) {
		log("SynoTorSDK: " + SynoTorLog$LogStage$EnumUnboxingLocalUtility.stringValueOf(logStage) + ": ", Log.VERBOSE, format, args);
	}

	public static File exportLogFile() {
		File retFile = null;
		try {
//		flush the buffer, here and now: the copy below must hold the buffered lines
			String[] buffered = logFiles.buffer;
			// Swapping in a fresh 200-slot buffer and zeroing the count lets later log calls fill
			// a new array while the old one is written.
			logFiles.buffer = new String[200];
			logFiles.pendingCount.set(0);
			// doInBackground is called directly, so the write happens on the calling thread before
			// the copy starts.
			new FileLogger.WriteLogTask().doInBackground(buffered);

//		acquire file lock
			FileLogger.fileLock.acquire();
			// Without a current activity there is no files directory to copy into, so null is
			// returned.
			Context context = AppInspector.getInstance().findCurrentActivity();
			if (context != null) {
				File logsFile = new File(context.getFilesDir(), FileLogger.logFileName);
				retFile = new File(context.getFilesDir(), "copy_" + FileLogger.logFileName);
//			copy the logs file to another file
				logFiles.copyTail(logsFile, retFile);
			}
		} catch (Exception e) {
			e.getMessage();
			retFile = null;
		} finally {
			FileLogger.fileLock.release();
		}
		return retFile;
	}

	/**
	 * Example: a call to debug from method run of class Demo prints tag "SynoTorSDK: Demo" with
	 * message "run(): " followed by the formatted text; a null format returns before any work.
	 */
	public static void log(String tag, int priority, String format, Object... args) {
		if (format == null) {
			return;
		}
		if (enabled) {
			try {
				final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				StringBuilder methodName = new StringBuilder();
				StackTraceElement currentStackTraceElement = null;
				// Scanning starts at frame 2 and skips frames of SynoTorLog, so the tag and method
				// name belong to the first caller outside this class. If no such frame exists,
				// nothing is logged.
				if (stackTrace.length > 2) {
					for (int i = 2; i < stackTrace.length; i++) {
						if (!stackTrace[i].getClassName().equals(SynoTorLog.class.getCanonicalName())) {
							currentStackTraceElement = stackTrace[i];
							break;
						}
					}
					if (currentStackTraceElement == null) {
						return;
					}
					tag += currentStackTraceElement.getClassName();
					methodName.append(currentStackTraceElement.getMethodName() + "(): ");
				} else {
					methodName.append("noMethodFound() ");
				}
				String message = methodName + format;
				String finalMessage;
				// Format specifiers are filled only when arguments are passed; without them the
				// text is printed exactly as given.
				if (args != null && args.length > 0) {
					Log.println(priority, tag, String.format(message, args));
					finalMessage = String.format(message, args);
				} else {
					Log.println(priority, tag, message);
					finalMessage = message;
				}

//			sending logs to file
				String finalTag = tag;
				FileLogger fileLogger = logFiles;
				LogEntry log = new LogEntry(priority, finalTag + ": " + finalMessage, System.currentTimeMillis());
				// The worker is created for the first logged entry and reused for later ones.
				if (fileLogger.worker == null) {
					fileLogger.worker = new BackgroundWorker("FileLogger");
				}
				fileLogger.worker.runOnWorkerThread(new LogEntryTask(fileLogger, log));
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

}
