/*
 * Static wrappers that send SDK messages to android.util.Log at the info, warn, debug or error
 * level. Each takes its tag from the text before the first '|', so a caller passes one string such
 * as "PushHelper|message".
 */
package com.ad4screen.sdk;

/**
 * SDK logs: each text is "Tag|message", written to android.util.Log under that tag
 */
public final class Log
{
    public static void info(String text)
    {
        android.util.Log.i(tag(text), text);
    }

    public static void warn(String text)
    {
        android.util.Log.w(tag(text), text);
    }

    public static void debug(String text)
    {
        android.util.Log.d(tag(text), text);
    }

    public static void error(String text)
    {
        android.util.Log.e(tag(text), text);
    }

    public static void internal(String text, Throwable throwable)
    {
        android.util.Log.e(tag(text), text, throwable);
    }

    private static String tag(String text)
    {
        // With no '|' in the text, split returns the whole text, so the full message also serves
        // as the tag.
        return text.split("\\|")[0];
    }
}
