/*
 * Formats each log record as one line: the level padded to 8 characters, the German medium date
 * padded to 11, the time padded to 9, a space, and the raw message from getMessage. Parameters are
 * not substituted and any attached exception is not printed.
 */
package de.dalredor.EVAJavaCoupling;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogfileFormatter extends Formatter
{
    /**
     * The Date and StringBuilder are reused across calls; format resets both at its start, so
     * nothing carries over from the previous record.
     */
    private final Date evtTime = new Date();
    private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
    private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
    private final StringBuilder logString = new StringBuilder(255);

    @Override
    public String format(final LogRecord record)
    {
        this.evtTime.setTime(record.getMillis());
        this.logString.setLength(0);
        this.logString.append(String.format("%-8s", record.getLevel()));
        this.logString.append(String.format("%-11s", this.dateFormatMedium.format(this.evtTime)));
        this.logString.append(String.format("%-9s", this.timeFormatMedium.format(this.evtTime)));
        this.logString.append(" ");
        this.logString.append(record.getMessage());
        this.logString.append("\n");
        return this.logString.toString();
    }

}
