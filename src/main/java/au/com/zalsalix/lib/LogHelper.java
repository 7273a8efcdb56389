/*
 * Forwards log calls to android.util.Log with the caller's tag, after checking each call's fixed
 * level against one shared static threshold. The exception variants pass the exception both as
 * message text and as the throwable, so Log adds the stack trace.
 */
package au.com.zalsalix.lib;

import android.util.Log;

/**
 * Static logger over android.util.Log. The levels are Debug (1) < Info (2) < Warn (3) < Error (4)
 * < Fatal (5). A message is written only when its level is at or above CURRENT_LOG_LEVEL. It keeps
 * no state apart from that level, so it can be called from any thread.
 */
public class LogHelper
{
	private static final int LEVEL_DEBUG = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_WARN = 3;
	private static final int LEVEL_ERROR = 4;
	private static final int LEVEL_FATAL = 5;
	
	/**
	 * Lowest level that is written. Splash sets it from R.integer.log_level. A process can start
	 * without Splash (broadcast receiver, notification), so it starts at the Info level.
	 */
	public static int CURRENT_LOG_LEVEL = LEVEL_INFO;
	
	private static boolean isLogged(int level)
	{
		// For example, with the threshold at 2 a Debug call (1) is dropped and a Warn call (3) is
		// written; raising the threshold to 5 leaves only Fatal.
		return (level >= CURRENT_LOG_LEVEL);
	}
	
	public static void Debug(String tag, String msg)
	{
		if (isLogged(LEVEL_DEBUG))
		{
			// String.valueOf turns a null message into the text "null" instead of passing null on
			// to Log.
			Log.d(tag, String.valueOf(msg));
		}
	}
	
	public static void Info(String tag, String msg)
	{
		if (isLogged(LEVEL_INFO))
		{
			Log.i(tag, String.valueOf(msg));
		}
	}
	
	public static void Warn(String tag, String msg)
	{
		if (isLogged(LEVEL_WARN))
		{
			Log.w(tag, String.valueOf(msg));
		}
	}
	
	/**
	 * The message is the exception's own text, because Log leaves some stack traces out (for
	 * example of an UnknownHostException).
	 */
	public static void Warn(String tag, Exception ex)
	{
		if (isLogged(LEVEL_WARN))
		{
			Log.w(tag, String.valueOf(ex), ex);
		}
	}
	
	public static void Error(String tag, Exception ex)
	{
		if (isLogged(LEVEL_ERROR))
		{
			Log.e(tag, String.valueOf(ex), ex);
		}
	}
	
	/**
	 * Written with Log.e, since Log.wtf can end the process on some setups and the callers go on
	 * to show an error dialog.
	 */
	public static void Fatal(String tag, Exception ex)
	{
		if (isLogged(LEVEL_FATAL))
		{
			// The "Fatal: " prefix is the only thing that sets these lines apart from Error output
			// at the same Log priority.
			Log.e(tag, "Fatal: " + String.valueOf(ex), ex);
		}
	}
}
