package com.fendador.afaudiolib.bll.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.fendador.afaudiolib.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingFormatArgumentException;

///
/// @file LG.java
/// @class LG
///
/// <p>Internal custom logger class. Will wrap a platform's logging mechanism attempting to
/// maintain a simplistic log+format messaging scheme in log entries.</p>
///
/// @ingroup BLL/Helpers
///
public class LG
{
    public static final String TAG = LG.class.getSimpleName();
    protected static final String NATIVE_LOG_FILENAME = "nlog.log";
    protected static final String NATIVE_SHARED_LOG_DIR = File.separator + "nlog" + File.separator;
    protected static String NATIVE_LOG_FILE_PATH = null;
    public static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Starts from the build type; IsDebuggable overwrites it at runtime.
     */
    public static      boolean LOGGING_ENABLED = DEBUG;
    /**
     * Expands to "LG_", exactly the three-character minimum prefix that File.createTempFile
     * accepts.
     */
    public static final String CACHE_PREFIX = TAG + "_";

    /// Checks the availability of the external storage.
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as available here but not as writable below.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if we can write to the external storage.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    ///
    /// getTempFile(CONTEXT, EXTENSION): Creates a temporary file with the given extension in the cache dir.
    ///
    public static File getTempFile(Context context, String extension) {

        // A null extension returns null without creating a file.
        if (extension != null) {
            try {
                String extensionPrefix = ".";
                if (extension.startsWith(extensionPrefix)) {
                    // Removes only the leading dot: ".tar.gz" and "tar.gz" both become ".tar.gz".
                    extension = extension.substring(1);
                }

                extension = extensionPrefix + extension;
                // Creates the file on disk in the cache dir, and the caller owns its deletion.
                // Returns null if creation throws IOException.
                return File.createTempFile(CACHE_PREFIX, extension, context.getCacheDir());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    ///
    /// copyFile(SOURCE, DEST): Generic file copy between two streams. Stream must be opened before passed in.
    /// Both streams are closed afterwards.
    ///
    public static void copyFile(InputStream src, OutputStream dest) throws IOException {
        try {
            byte[] buff = new byte[1024];
            int len = -1;

            try {
                // With a non-empty buffer, read blocks until at least one byte arrives or returns
                // -1, so the loop ends only at end of stream.
                while ((len = src.read(buff)) > 0) {
                    dest.write(buff, 0, len);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // Rethrown so the caller sees the failure, while the finally blocks still close
                // both streams.
                throw e;
            }
        } finally {
            // Nested finally blocks close src even if closing dest throws. A flush failure is
            // thrown after close runs.
            try {
                if (dest != null) {
                    try {
                        dest.flush();
                    }
                    finally { dest.close(); }
                }
            } finally {
                if (src != null) {
                    src.close();
                }
            }
        }
    }

    ///
    /// IsDebuggable(CONTEXT): Enables logging if the app is flagged debuggable and returns that state.
    ///
    public static boolean IsDebuggable( Context ctx )
    {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo appinfo;
        // Reset first, so a failed package lookup leaves logging off whatever the build default
        // was.
        LOGGING_ENABLED = false;

        try {
            appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                LOGGING_ENABLED =  true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return LOGGING_ENABLED;
    }

    public static void Warn(String caller, String msg)
    {
        log(caller, Log.WARN, msg);
    }

    public static void Warn(String caller, String msg, Object... formatStr)
    {
        log(caller, Log.WARN, msg, formatStr);
    }

    public static void Error(String caller, String msg)
    {
        log(caller, Log.ERROR, msg);
    }

    /**
     * With an Exception argument, Java picks this non-varargs overload over the varargs one, so
     * the exception's stack trace is logged instead of being used as a format argument.
     */
    public static void Error(String caller, String msg, Exception e) { log(caller, Log.ERROR, msg, e); }

    public static void Error(String caller, String msg, Object... formatStr)
    {
        log(caller, Log.ERROR, msg, formatStr);
    }

    public static void Info(String caller, String msg) { log(caller, Log.INFO, msg); }

    public static void Info(String caller, String msg, Object... formatStr)
    {
        log(caller, Log.INFO, msg, formatStr);
    }

    public static void Debug(String caller, String msg) { log(caller, Log.DEBUG, msg); }

    public static void Debug(String caller, String msg, Object... formatStr)
    {
        log(caller, Log.DEBUG, msg, formatStr);
    }

    public static void Verbose(String caller, String msg) { log(caller, Log.VERBOSE, msg); }

    public static void Verbose(String caller, String msg, Object... formatStr)
    {
        log(caller, Log.VERBOSE, msg, formatStr);
    }

    ///
    /// log(TAG, LOG LEVEL IN JAVA, FORMAT FOR MESSAGE, POSSIBLE ZERO OR MORE OBJECTS): Wrapper for C++ like printf(msg) when logging.
    /// <p><i>Default implementation uses the javadocs method format</i></p>
    ///
    private static void log(String caller, int level, String msg, Object... format) {
        try {
            // The three-argument call binds to the non-varargs log overload, so this method is not
            // called again.
            log(caller, level, String.format(msg, format));
        }
        catch (MissingFormatArgumentException e) {
            // This call takes the Exception overload, so a bad format string cannot recurse back
            // into formatting.
            LG.Error(caller, "Exception in logging formatting:", e);
        }
        catch (Exception e) {
            LG.Error(caller, "Exception in logging:", e);
        }
    }

    private static void log(String caller, int level, String msg)
    {
        if(null == msg)
        {
            // A null message is logged as an empty line.
            msg = "";
        }

        try {
            // Trim the tag if it exceeds Android's 23 character limit
            if(caller.length() > 23)
            {
                // Keeps the first 22 characters, one under the limit: a 30-character tag is cut to
                // 22.
                caller = caller.substring(0, 22);
            }

            // When logging is disabled nothing is written, even for errors.
            if(LOGGING_ENABLED)
            {
                switch (level) {
                    case Log.INFO:
                        Log.i(caller, msg);
                        break;
                    case Log.DEBUG:
                        Log.d(caller, msg);
                        break;
                    case Log.ERROR:
                        Log.e(caller, msg);
                        break;
                    case Log.WARN:
                        Log.w(caller, msg);
                        break;
                    case Log.VERBOSE:
                    // Unknown levels, such as ASSERT, fall through to verbose.
                    default:
                        Log.v(caller, msg);
                        break;
                }

            }
        }
        catch ( IllegalArgumentException iae )
        {
            // A failure from the platform logger is reported under LG's own tag, and only if that
            // tag allows ERROR.
            if ( Log.isLoggable( TAG, Log.ERROR ) )
            {
                Log.e( TAG, iae.getMessage() );
            }
        }
    }

    private static void log(String caller, int level, String msg, Exception e)
    {
        if(null == msg)
        {
            msg = "";
        }

        try {
            // Trim the tag if it exceeds Android's 23 character limit
            if(caller.length() > 23)
            {
                caller = caller.substring(0, 22);
            }

            if(LOGGING_ENABLED)
            {
                switch (level) {
                    case Log.INFO:
                        Log.i(caller, msg, e);
                        break;
                    case Log.DEBUG:
                        Log.d(caller, msg,e);
                        break;
                    case Log.ERROR:
                        Log.e(caller, msg, e);
                        break;
                    case Log.WARN:
                        Log.w(caller, msg, e);
                        break;
                    case Log.VERBOSE:
                    default:
                        Log.v(caller, msg, e);
                        break;
                }

            }
        }
        catch ( IllegalArgumentException iae )
        {
            if ( Log.isLoggable( TAG, Log.ERROR ) )
            {
                Log.e( TAG, iae.getMessage(), iae );
            }
        }
    }
}
