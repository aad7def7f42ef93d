package smb.bytes;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    // null when the text is not yyyy-MM-dd HH:mm:ss
    public static Date parse(String text) {
        try {
            return new SimpleDateFormat(PATTERN).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN).format(date);
    }

    public static String formatDateTime(Date date) {
        return java.text.DateFormat.getDateTimeInstance().format(date);
    }

    // date and time in the user's formats (12/24 hour as set on the device)
    public static String formatDateTime(Context context, Date date) {
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    // hour and minute as a time of day, 12/24 hour as set on the device
    public static String formatTime(Context context, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return android.text.format.DateFormat.getTimeFormat(context).format(cal.getTime());
    }
}
