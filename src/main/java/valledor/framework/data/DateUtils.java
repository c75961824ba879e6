/*
 * Formats the current local time as a 14-digit year-to-second string through one shared static
 * formatter.
 */
package valledor.framework.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils
{

    private static SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    public static String getCurrentTimestamp()
    {
        Calendar c = Calendar.getInstance();
        return formatter.format(c.getTime());
    }
}
