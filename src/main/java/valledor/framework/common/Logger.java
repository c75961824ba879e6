/*
 * A thin wrapper that keeps a tag: info logs at INFO and log at DEBUG. Each getLogger call makes a
 * new instance.
 */
package valledor.framework.common;

import android.util.Log;

/**
 * Named logger over android.util.Log.
 */
public class Logger
{
    private final String tag;

    private Logger(String tag)
    {
        this.tag = tag;
    }

    public static Logger getLogger(String name)
    {
        return new Logger(name);
    }

    public void info(String msg)
    {
        Log.i(tag, msg);
    }

    public void log(String msg)
    {
        Log.d(tag, msg);
    }
}
