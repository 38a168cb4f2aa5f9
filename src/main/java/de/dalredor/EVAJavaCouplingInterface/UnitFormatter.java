package de.dalredor.EVAJavaCouplingInterface;

import java.text.NumberFormat;
import java.util.Locale;

public class UnitFormatter
{
	/**
	 * Formatiert Angaben der Dateigröße
	 *
	 * @param size Dateigröße in Bytes
	 * @param locale Locale für die Zahlenformatierung
	 * @return String mit formatierter Dateigröße
	 */
	public static String printFileSize(long size, Locale locale)
	{
		String completeSize = "";
		NumberFormat f = NumberFormat.getInstance(locale);

		f.setMaximumFractionDigits(1);
		f.setMinimumFractionDigits(1);

		// Zero and negative sizes both give "0 Bytes".
		if( size > 0 )
		{
			// Thresholds are strict: 1024 prints "1024 Bytes", and 1048576 prints "1.024,0 KBytes"
			// with a German locale.
			if( size > 1073741824 )
				 completeSize = f.format(size/1073741824.0)+" GBytes";
			else if( size > 1048576 )
				completeSize = f.format(size/1048576.0)+" MBytes";
			else if( size > 1024 )
				completeSize = f.format(size/1024.0)+" KBytes";
			else
			{
				f.setMaximumFractionDigits(0);
				f.setMinimumFractionDigits(0);
				completeSize = size+" Bytes";
			}
		}
		else
			completeSize = "0 Bytes";

		return completeSize;
	}

	/**
	 * Formatiert Angaben der Zeitspanne
	 *
	 * @param time Zeit in ms
	 * @param locale Locale für Zahlenformat und Einheitenbezeichnung
	 * @return String mit formatierter Zeitangabe
	 */
	public static String printElapsedTime(long time, Locale locale)
	{
		String timeString = "";
		NumberFormat f = NumberFormat.getInstance(locale);

		String[] second = { "second","seconds" };
		String[] minute = { "minute","minutes" };
		String[] hour = { "hour","hours" };
		String[] day = { "day","days" };

		// Only language "de" gets German unit names. Every other locale uses English.
		if( locale.getLanguage().equals("de") )
		{
			second     = new String[] { "Sekunde","Sekunden" };
			minute     = new String[] { "Minute","Minuten" };
			hour       = new String[] { "Stunde","Stunden" };
			day        = new String[] { "Tag","Tage" };
		}

		// Below 2 minutes the unit is seconds, below 2 hours minutes, below 48 hours hours,
		// otherwise days. Only exactly 1000 ms uses the singular. For example 150000 gives "2.5
		// minutes" in English.
		if( time < 120000 )
			timeString = f.format(time/1000.0) + " " + second[time == 1000 ? 0 : 1];
		else
			if( time < 7200000 )
				timeString = f.format(time/1000.0/60.0) + " " + minute[1];
			else
				if( time < 172800000 )
					timeString = f.format(time/1000.0/60.0/60.0) + " " + hour[1];
				else
					timeString = f.format(time/1000.0/60.0/60.0/24.0) + " " + day[1];

		return timeString;
	}

}
