// Backend replacement (a stand-in for the app's server): date helpers, including the seed's relative dates.
package backend;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Dates {
    private Dates() {}

    private static final Pattern MONTHS = Pattern.compile("@([+-]?\\d+)/(\\d{1,2})");
    private static final Pattern DAYS = Pattern.compile("@([+-]?\\d+)d");

    public static LocalDate today() { return LocalDate.now(); }

    public static String format(LocalDate d) { return d.toString(); }

    /** yyyy-MM-dd, a trailing time ignored. */
    public static LocalDate parse(String s) { return LocalDate.parse(s.substring(0, 10)); }

    /** Seed dates: "@-3/07" = day 7 of the month three months back, "@+12d" = twelve days on; plain dates as they are. */
    public static String resolve(String s) {
        if (s == null || !s.startsWith("@")) return s;
        Matcher m = MONTHS.matcher(s);
        if (m.matches()) {
            LocalDate month = today().withDayOfMonth(1).plusMonths(Integer.parseInt(m.group(1)));
            return format(month.withDayOfMonth(Math.min(Integer.parseInt(m.group(2)), month.lengthOfMonth())));
        }
        m = DAYS.matcher(s);
        if (m.matches()) return format(today().plusDays(Integer.parseInt(m.group(1))));
        throw new IllegalArgumentException("bad seed date " + s);
    }

    /** The report period of a date: its month, as yyyy-MM-01. */
    public static String period(String date) { return date.substring(0, 7) + "-01"; }
}
