package log;

import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's one logger, over android.util.Log. A logger that is not enabled writes nothing; one with a
 * log file set also appends each line there.
 * <p>
 * The static two-string methods take (msg, tag) and write through the shared {@link #instance}. The
 * instance methods with arguments take (tag, fmt, args...) and format with String.format; those
 * with a Throwable take (tag, msg, throwable), except {@link #error(String, Throwable, String)}.
 * The logger is its own {@link #writer}: callers may lock it around a direct {@link #write} call.
 */
public final class Logger {

    public enum Level {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    public static final String TAG = "iGpsApp";
    /** Broadcast action with a boolean extra "isEnabled" that sets a logger's enabled flag. */
    public static final String ACTION_SET_ENABLED = "QbSdk.ACTION_SET_LOG_ENABLED";
    /** The shared logger of the static methods. */
    public static final Logger instance = new Logger();

    public final String name;
    public volatile boolean enabled;
    public final Logger writer = this;
    private File logFile;

    public Logger() {
        this(TAG, true);
    }

    public Logger(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public synchronized void setLogFile(File file) {
        this.logFile = file;
    }

    /** Writes one line, whether or not the logger is enabled. */
    public synchronized void write(long time, int tid, Level level, String tag, String msg, Throwable tr) {
        String text = tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(level.priority, tag, text);
        if (logFile != null) {
            try (FileWriter out = new FileWriter(logFile, true)) {
                String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
                out.write(when + " " + tid + " " + level.name().charAt(0) + "/" + tag + ": " + text + "\n");
            } catch (IOException e) {
                Log.w(TAG, "log file " + logFile + ": " + e);
            }
        }
    }

    public void write(Level level, String tag, String msg, Throwable tr) {
        if (enabled) {
            write(System.currentTimeMillis(), Process.myTid(), level, tag, msg, tr);
        }
    }

    public void log(Level level, String tag, String fmt, Object... args) {
        if (enabled) {
            write(level, tag, String.format(Locale.US, fmt, args), null);
        }
    }

    // (msg, tag), through the shared logger
    public static void log(String msg, String tag) { instance.write(Level.DEBUG, tag, msg, null); }
    public static void print(String msg, String tag) { instance.write(Level.DEBUG, tag, msg, null); }
    public static void trace(String msg, String tag) { instance.write(Level.VERBOSE, tag, msg, null); }
    public static void verboseMessage(String msg, String tag) { instance.write(Level.VERBOSE, tag, msg, null); }
    public static void debug(String msg, String tag) { instance.write(Level.DEBUG, tag, msg, null); }
    public static void d(String msg, String tag) { instance.write(Level.DEBUG, tag, msg, null); }
    public static void logDebug(String msg, String tag) { instance.write(Level.DEBUG, tag, msg, null); }
    public static void debugMessage(String msg, String tag) { instance.write(Level.DEBUG, tag, msg, null); }
    public static void info(String msg, String tag) { instance.write(Level.INFO, tag, msg, null); }
    public static void i(String msg, String tag) { instance.write(Level.INFO, tag, msg, null); }
    public static void logInfo(String msg, String tag) { instance.write(Level.INFO, tag, msg, null); }
    public static void infoMessage(String msg, String tag) { instance.write(Level.INFO, tag, msg, null); }
    public static void notice(String msg, String tag) { instance.write(Level.INFO, tag, msg, null); }
    public static void warn(String msg, String tag) { instance.write(Level.WARN, tag, msg, null); }
    public static void w(String msg, String tag) { instance.write(Level.WARN, tag, msg, null); }
    public static void warning(String msg, String tag) { instance.write(Level.WARN, tag, msg, null); }
    public static void warnMessage(String msg, String tag) { instance.write(Level.WARN, tag, msg, null); }
    public static void error(String msg, String tag) { instance.write(Level.ERROR, tag, msg, null); }
    public static void e(String msg, String tag) { instance.write(Level.ERROR, tag, msg, null); }
    public static void critical(String msg, String tag) { instance.write(Level.ERROR, tag, msg, null); }

    // errors with their cause
    public static void error(String tag, String msg, Throwable tr) { instance.write(Level.ERROR, tag, msg, tr); }
    public static void error(String msg, Throwable tr, String tag) { instance.write(Level.ERROR, tag, msg, tr); }
    public void e(String tag, String msg, Throwable tr) { write(Level.ERROR, tag, msg, tr); }
    public void exception(String tag, String msg, Throwable tr) { write(Level.ERROR, tag, msg, tr); }
    public void errorWithCause(String tag, String msg, Throwable tr) { write(Level.ERROR, tag, msg, tr); }

    // (tag, fmt, args...), through this logger
    public void trace(String tag, String fmt, Object... args) { log(Level.VERBOSE, tag, fmt, args); }
    public void verbose(String tag, String fmt, Object... args) { log(Level.VERBOSE, tag, fmt, args); }
    public void log(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void logf(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void format(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void printf(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void debug(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void d(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void debugf(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void debugFormat(String tag, String fmt, Object... args) { log(Level.DEBUG, tag, fmt, args); }
    public void info(String tag, String fmt, Object... args) { log(Level.INFO, tag, fmt, args); }
    public void i(String tag, String fmt, Object... args) { log(Level.INFO, tag, fmt, args); }
    public void infof(String tag, String fmt, Object... args) { log(Level.INFO, tag, fmt, args); }
    public void warn(String tag, String fmt, Object... args) { log(Level.WARN, tag, fmt, args); }
    public void w(String tag, String fmt, Object... args) { log(Level.WARN, tag, fmt, args); }
    public void warnf(String tag, String fmt, Object... args) { log(Level.WARN, tag, fmt, args); }
    public void warning(String tag, String fmt, Object... args) { log(Level.WARN, tag, fmt, args); }
    public void error(String tag, String fmt, Object... args) { log(Level.ERROR, tag, fmt, args); }
}
