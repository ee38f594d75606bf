/*
 * Static helpers: dp-to-pixel conversion, string checks and joins, translation lookup, breaking a
 * start time into display parts, and error logging. Translation lookup reads IAppData from the
 * Injector, so the settings must be bound before it is called. Dates are parsed and formatted with
 * US locale rules in the device's default time zone, unless the parse format itself names a zone.
 */
package com.zalnovio.app;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Utils
{
    public static class UI
    {
        public static int convertDpToPx(int dp)
        {
            // Uses the system display density. For example, 8 dp at density 2.0 gives 16 px, and 1
            // dp at density 1.5 rounds up to 2 px.
            return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
        }
    }

    public static class Strings
    {
        public static boolean isBlankString(String text)
        {
            // Whitespace-only text counts as blank, because trim removes every leading and
            // trailing character up to and including the space.
            return text == null || text.trim().length() == 0;
        }

        public static String join(List<String> parts, String separator)
        {
            // Each part is converted with toString, with the separator only between parts.
            return TextUtils.join(separator, parts);
        }

        public static String getTranslatedText(String key, JSONObject customTranslation)
        {
            // With no default, a missing translation falls back to the key itself.
            return getTranslatedText(key, customTranslation, null);
        }

        /**
         * Looks a "{$Name}" key up in the feed's custom translation first, then in the app's
         * translations. When neither has it, defaultText is returned, or the key itself when that
         * is null.
         */
        public static String getTranslatedText(String key, JSONObject customTranslation, String defaultText)
        {
            // Drops the leading "{$" and the trailing "}", so "{$March}" gives "March". A key
            // shorter than three characters throws StringIndexOutOfBoundsException.
            String name = key.substring(2, key.length() - 1);
            // When the feed's translation has the name, it wins, even over a value in the app's
            // translations.
            if (customTranslation != null && customTranslation.has(name))
            {
                return customTranslation.optString(name);
            }
            String text = Injector.getInstance().inject(IAppData.class).getTranslation(name);
            if (text != null)
            {
                return text;
            }
            // For example, with no translation and no default, "{$IndicatorLoading}" is returned
            // as it stands.
            return defaultText != null ? defaultText : key;
        }

        public static void setTranslatedString(TextView view, String key, JSONObject customTranslation)
        {
            setTranslatedString(view, key, customTranslation, null);
        }

        public static void setTranslatedString(TextView view, String key, JSONObject customTranslation, String defaultText)
        {
            view.setText(getTranslatedText(key, customTranslation, defaultText));
        }
    }

    public static class DateTime
    {
        /**
         * Splits a start time and the end it reaches after durationMinutes into display parts:
         * [0] start minutes, [1] start hour, [2] year, [3] month name, [4] day of month,
         * [5] weekday name, [6] end minutes, [7] end hour. Month and weekday names are translated
         * under their English names, for example "{$March}", and stay English otherwise.
         */
        public static String[] parseStartTime(String format, String startTime, int durationMinutes, JSONObject customTranslation)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(convertTimeFromSimpleDateFormatToMilliSeconds(format, startTime));
            // Cloned so that adding the duration moves only the end.
            Calendar end = (Calendar) start.clone();
            // Rolls over hours and days. A 23:30 start with 45 minutes gives end minutes "15" and
            // end hour "00". The end's date is not returned.
            end.add(Calendar.MINUTE, durationMinutes);

            // US locale keeps these names in English, for example "March" and "Tuesday", which the
            // translation keys then wrap.
            String month = format("MMMM", start);
            String weekday = format("EEEE", start);
            // "mm" and "HH" are two-digit, the hour on a 24-hour clock. "d" has no leading zero.
            return new String[] {
                    format("mm", start),
                    format("HH", start),
                    format("yyyy", start),
                    Strings.getTranslatedText("{$" + month + "}", customTranslation, month),
                    format("d", start),
                    Strings.getTranslatedText("{$" + weekday + "}", customTranslation, weekday),
                    format("mm", end),
                    format("HH", end)};
        }

        public static long convertTimeFromSimpleDateFormatToMilliSeconds(String format, String time)
        {
            try
            {
                // parse reads from the start of the text and may leave trailing characters unread.
                // Text that doesn't match throws ParseException.
                return new SimpleDateFormat(format, Locale.US).parse(time).getTime();
            }
            catch (ParseException e)
            {
                // The checked exception is wrapped so callers need no try block, but a mismatch
                // then propagates as unchecked.
                throw new IllegalArgumentException("Time " + time + " does not match " + format, e);
            }
        }

        private static String format(String pattern, Calendar calendar)
        {
            // Each call builds its own formatter, so no SimpleDateFormat instance is shared
            // between threads.
            return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
        }
    }

    public static class Log
    {
        public static void e(String tag, String msg)
        {
            android.util.Log.e(tag, msg);
        }
    }
}
