/*
 * Writes plugin log lines to logcat and, when isDebug is true, appends them to a text file on
 * external storage. Every method except importantLog does nothing while isDebug is false, and
 * exceptions raised inside the logging methods are caught and printed or dropped rather than
 * passed to callers.
 */
package com.veldatro.plugins.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class RGPluginsLog implements RGDebugTags {

    /**
     * Public and static, so any caller switches debug output for the whole process.
     */
    public static boolean isDebug = false;

    /**
     * Always logged at error level under TAG, unaffected by isDebug, and not written to the file.
     */
    public static void importantLog(String tag, String msg) {
	if (msg != null) {
	    Log.e(TAG, TAG + msg);
	}
    }

    public static void d(Object msg) {
	d(TAG, msg);
    }

    /**
     * The tag is also prefixed to the text, so tag "RG_Utils_Nat: " with message "ready" logs
     * "RG_Utils_Nat: ready".
     */
    public static void d(String tag, Object msg) {
	try {
	    if (isDebug) {
		if (msg != null) {
		    Log.d(tag, tag + msg.toString());
		    writeLogsToFile(tag + msg.toString());
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void e(Object msg) {
	try {
	    if (isDebug) {
	        if (msg != null) {
	            Log.e(TAG, TAG + msg.toString());
				writeLogsToFile(TAG + msg.toString());
	        }
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void v(Object msg) {
	try {
	    if (isDebug) {
		if (msg != null) {
		    Log.v(TAG, TAG + msg.toString());
			writeLogsToFile(TAG + msg.toString());
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void w(Object msg) {
	w(TAG, msg);
    }

    public static void w(String tag, Object msg) {
	try {
	    if (isDebug) {
		if (msg != null) {
		    Log.w(tag, tag + msg.toString());
			writeLogsToFile(tag + msg.toString());
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * The message goes to logcat and the file; the stack trace goes only to logcat, cut to its
     * first 200 characters. If getMessage is null only the trace is logged.
     */
    public static void e(String tag, Exception e) {
        try {
            if (isDebug) {
                if (e.getMessage() != null) {
                    Log.e(tag, tag + e.getClass() + ", " + e.getMessage());
                    writeLogsToFile(tag + e.getMessage());
                }

                StringWriter strWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(strWriter);
                e.printStackTrace(writer);
                String trace = strWriter.toString();

                //print only first 200 char trace
                Log.e(tag, tag + e.getClass() + ", "  + trace.substring(0, Math.min(200, trace.length())));
            }
        } catch (Exception ex) {
        }
    }

    public static void e(Exception e) {
	e(TAG, e);
    }

    /**
     * A String argument resolves to this overload or e(String) rather than e(Object), since String
     * is the more specific type.
     */
    public static void e(String tag, String message) {
	if (isDebug && message != null)
	    try {
		Log.e(tag, tag + message);
		writeLogsToFile(tag + message);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
    }

    public static void e(String message) {
	e(TAG, message);
    }

    /**
     * Appends the line to RGPluginsLog.txt in external storage; a failure is swallowed.
     */
    private static void writeLogsToFile(String s) {
	// The true flag appends; try-with-resources closes the file after each line.
	try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "RGPluginsLog.txt"), true)) {
	    writer.write(s + "\n");
	} catch (Exception e) {
	}
    }

}
