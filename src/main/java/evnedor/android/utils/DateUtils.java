package evnedor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Extends the commons-lang3 DateUtils, so its helpers are reachable through this class.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {
    /**
     * SimpleDateFormat keeps mutable state, so every use is synchronized on this instance.
     */
    private static final SimpleDateFormat dfFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    /**
     * Converte UTC para a time zone informada...
     *
     * @param utc      Data em UTC
     * @param timeZone time zone que queremos converter...
     * @return convertedDate Date na time zone informada
     */
    public static Date get(Date utc, TimeZone timeZone) {
        if (utc == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(utc);
        return get(calendar, timeZone);
    }

    public static Date get(Calendar utcCalendar, TimeZone timeZone) {
        return fixTimeZone(utcCalendar, timeZone);
    }

    /**
     * Corrige a data convertendo a mesma para a time zone em foco... esta data deve estar em UTC!
     *
     * @param utcCalendar   data para ser corrigida
     * @param localTimeZone time zone em foco
     * @return retorna a data ajustada para a timezone de serviço
     */
    public static Date fixTimeZone(Calendar utcCalendar, TimeZone localTimeZone) {
        // Converter para a time zone em foco...
        TimeZone tz = utcCalendar.getTimeZone();
        // Equal zones leave the instant unchanged.
        if (!tz.equals(localTimeZone)) {
            // Desloca o instante pela diferença entre os offsets das duas time zones
            int diff = getTimeZoneDifference(localTimeZone, utcCalendar);
            if (diff != 0)
                utcCalendar.add(Calendar.MILLISECOND, diff);
        }
        return utcCalendar.getTime();
    }

    /**
     * Local offset minus the calendar's offset, in ms, at that instant. E.g. local UTC-3 against
     * UTC gives -10800000, which moves the time back three hours.
     */
    private static int getTimeZoneDifference(TimeZone localTimeZone, Calendar utcCalendar) {
        int offset = localTimeZone.getOffset(utcCalendar.getTimeInMillis());
        return offset - utcCalendar.getTimeZone().getOffset(utcCalendar.getTimeInMillis());
    }

    /**
     * True when data plus qtd units of the Calendar field type falls before now. E.g. DAY_OF_MONTH
     * with 7 expires a week later. data must not be null.
     */
    public static boolean expired(Date data, int type, int qtd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(data);
        calendar.add(type, qtd);
        return calendar.before(Calendar.getInstance());
    }

    /**
     * Zero-padded year_month_day_hour_minute_second in the default zone. Null input gives null.
     */
    public static String formatFileName(Date date) {
        if (date == null) {
            return null;
        }

        synchronized (dfFileName) {
            return dfFileName.format(date);
        }
    }
}
