package valledor.framework.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils
{

    private static SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    public static String getCurrentTimestamp()
    {
        String time = "";
        Calendar c = Calendar.getInstance();
        time = formatter.format(c.getTime());
        return time;
    }
}
