package org.velreria.app08;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date strings of feed items: RFC 822 (RSS pubDate) and ISO 8601 (Atom) forms.
 */
final class DateHelper {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateHelper() {
    }

    /** The date, or null when the string is null or in none of the known forms. */
    static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        String s = date.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            if (!format.contains("Z") && !format.contains("z") && !format.contains("X")) {
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                return parser.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
