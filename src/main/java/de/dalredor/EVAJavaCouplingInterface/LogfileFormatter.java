/*
 * A java.util.logging formatter that builds one line per record: the level padded to 8 characters,
 * the German medium date padded to 11, the time padded to 9, a space, the message and a newline.
 * One Date, two DateFormats and one StringBuilder are reused across all calls on the same
 * instance.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogfileFormatter extends Formatter
{
	/**
	 * Formater, der die LogMessages für die Logdatei aufbaut.
	 */
	@Override
	public String format(final LogRecord record)
	{
		evtTime.setTime(record.getMillis());

		// Clearing the reused builder keeps the previous record's text out of this one.
		logString.setLength(0);
		logString.append(String.format("%-8s",record.getLevel()));
		logString.append(String.format("%-11s",dateFormatMedium.format(evtTime)));
		logString.append(String.format("%-9s",timeFormatMedium.format(evtTime)));
		logString.append(" ");
		// getMessage returns the raw message text, without parameters substituted.
		logString.append(record.getMessage());
		logString.append("\n");

		return logString.toString();
	}

	private final Date evtTime = new Date();
	private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.GERMAN);
	private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.GERMAN);
	private final StringBuilder logString = new StringBuilder(255);
}
