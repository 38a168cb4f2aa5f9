package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.ParseException;

import java.awt.Color;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class MumpsHelper {
	private static final List<String> UMLAUTE1 = Arrays.asList("\u00e4", "\u00f6", "\u00fc", "\u00c4", "\u00d6", "\u00dc", "\u00df");
	private static final List<String> UMLAUTE2 = Arrays.asList("ae", "oe", "ue", "Ae", "Oe", "Ue", "ss");
	private static String tmUCI = "";
	private static String tmUCIBehandlungsgrund = "";
	/** Trennzeichen zwischen den Indizes und dem Wert einer Zeile von ORDER^UTIL1 ($C(31)) */
	private static final String GLOBALS_STRING_SEPARATOR = "\u001f";
	private static Globals behandlungsdauerKuerzelFarben;
	private static Globals behandlungsgrundFarben;
	private static long lastTimeBehandlungsdauerKuerzelFarbenWereRetrieved = 0, lastTimeBehandlungsgrundFarbenWereRetrieved = 0;

	public static Color darken(final Color clr, final double darkfak)
	{
	  return new Color(Math.max((int)(clr.getRed()*darkfak),0),
	                   Math.max((int)(clr.getGreen()*darkfak),0),
	                   Math.max((int)(clr.getBlue()*darkfak),0));
	}

	public static Color brighten(final Color clr,final double brightfak)
	{
	  return new Color(Math.max((int)((clr.getRed()+brightfak*Color.white.getRed())/(1+brightfak)),0),
	                   Math.max((int)((clr.getGreen()+brightfak*Color.white.getGreen())/(1+brightfak)),0),
	                   Math.max((int)((clr.getBlue()+brightfak*Color.white.getBlue())/(1+brightfak)),0));
	}

	private static final int evawhiten1=7, evawhiten2=12;
	private static final Color drkwhite=new Color(Math.max((int)(Color.white.getRed()*.58),0),
	                                                  Math.max((int)(Color.white.getGreen()*.58),0),
	                                                  Math.max((int)(Color.white.getBlue()*.58),0));
	private static final Color drkred=new Color(Math.max((int)(Color.red.getRed()*.95),0),
	                                                  Math.max((int)(Color.white.getGreen()*.55),0),
	                                                  Math.max((int)(Color.red.getBlue()*.65),0));
	private static final Color drkgreen=new Color(Math.max((int)(Color.green.getRed()*.55),0),
	                                                  Math.max((int)(Color.green.getGreen()*.95),0),
	                                                  Math.max((int)(Color.white.getBlue()*.65),0));
	private static final Color drkyellow=new Color(Math.max((int)(Color.yellow.getRed()*.80),0),
	                                                  Math.max((int)(Color.yellow.getGreen()*.55),0),
	                                                  Math.max((int)(Color.white.getBlue()*.25),0));
	private static final Color drkblue=new Color(Math.max((int)(Color.white.getRed()*.65),0),
	                                                  Math.max((int)(Color.blue.getGreen()*.55),0),
	                                                  Math.max((int)(Color.blue.getBlue()*.95),0));
	private static final Color drkmagenta=new Color(Math.max((int)(Color.magenta.getRed()*.70),0),
	                                                  Math.max((int)(Color.white.getGreen()*.25),0),
	                                                  Math.max((int)(Color.magenta.getBlue()*.60),0));
	private static final Color drkcyan=new Color(Math.max((int)(Color.white.getRed()*.25),0),
	                                                  Math.max((int)(Color.cyan.getGreen()*.78),0),
	                                                  Math.max((int)(Color.cyan.getBlue()*.60),0));
	private static final Color drkwhite2=new Color(Math.max((int)(Color.white.getRed()*.30),0),
	                                                   Math.max((int)(Color.white.getGreen()*.30),0),
	                                                   Math.max((int)(Color.white.getBlue()*.30),0));
	public static final Color[] color={
	                         Color.black, Color.red, Color.green, Color.yellow, Color.blue, Color.magenta, Color.cyan, Color.white, // EVA xterm color
	                         drkwhite,    drkred,    drkgreen,    drkyellow,    drkblue,    drkmagenta,    drkcyan,    drkwhite2,
	                         // EVA setab
	                         Color.black, Color.red, Color.green, Color.yellow, Color.blue, Color.magenta, Color.cyan, Color.white,
	                         // EVA setaf
	                         brighten(Color.black,3), brighten(Color.red,3), brighten(Color.green,3), brighten(Color.yellow,3),
	                         brighten(Color.blue,3), brighten(Color.magenta,3), brighten(Color.cyan, 3), darken(Color.white,.89), 
	                         // EVA setaf
	                         darken(Color.white,.93), brighten(Color.red,evawhiten1), brighten(Color.green,evawhiten1),
	                         brighten(Color.yellow,evawhiten1), brighten(Color.blue, evawhiten1), brighten(Color.magenta,evawhiten1),
	                         brighten(Color.cyan ,evawhiten1), darken(Color.white, .95), new Color(0xe0e0e0), new Color(0xffb6c1),
	                         new Color(0xb5ef8a), new Color(0xffff80), new Color(0x7dbdff), new Color(0xffb0ff),
	                         new Color(0xb0ffff), brighten(drkwhite2, evawhiten1),
	                         // EVA setab+setaf
	                         darken(Color.black, .85), darken(Color.red, .85), darken(Color.green, .85), darken(Color.yellow, .85),
	                         darken(Color.blue, .85), darken(Color.magenta, .85), darken(Color.cyan, .85), darken(Color.white, .85),
	                         darken(drkwhite, .85), darken(drkred, .85), darken(drkgreen, .85), darken(drkyellow, .85),
	                         darken(drkblue, .85), darken(drkmagenta, .85), darken(drkcyan, .85), darken(drkwhite2, .85),
	                         // EVA setab+setaf
	                         darken(Color.white, .95), brighten(Color.red, evawhiten2), brighten(Color.green, evawhiten2),
	                         brighten(Color.yellow, evawhiten2), brighten(Color.blue, evawhiten2), brighten(Color.magenta, evawhiten2),
	                         brighten(Color.cyan, evawhiten2), darken(Color.white, .98), new Color(0xe0d5d2), new Color(0xffc0cb),
	                         new Color(0x90ee90), new Color(0xffd735), new Color(0x70b2f0), new Color(0xfc90f0),
	                         new Color(0x90fcf0), brighten(drkwhite2, evawhiten2)
	                        };
	
	/**
	 * Retrieves the currently defined Behandlungsdauer-Kuerzel colors from the EVAConnector.
	 * The Globals are cached and only updated once per minute.<br>
	 * @param connector a valid EVAConnector from which to retrieve the colors from (must not be null to update the cache)
	 * @param uci the UCI that should be queried. Note: If the UCI is changed, an update will be necessary.
	 * @return the Globals containing the Behandlungsdauer-Kuerzel colors.
	 * @throws RemoteException if an error occurs with the connector or the connector is null while the cache should be updated 
	 * @throws MumpsExecuteException if the query could not be executed
	 */
	public static synchronized Globals getBehandlungsdauerKuerzelGlobals(final EVAConnector connector, final String uci) throws RemoteException, MumpsExecuteException {
		Globals bhdGlobals = behandlungsdauerKuerzelFarben;
		if (lastTimeBehandlungsdauerKuerzelFarbenWereRetrieved + 60000 < System.currentTimeMillis()
				|| behandlungsdauerKuerzelFarben == null
				|| !uci.equals(tmUCI)) {
			if (connector == null)
				throw new RemoteException("Die Behandlungsdauer-K\u00fcrzel-Farben k\u00f6nnen nicht aktualisiert werden");
			else {
				bhdGlobals = connector.getGlobals(uci, "", 4, "");
				behandlungsdauerKuerzelFarben = bhdGlobals;
				tmUCI = uci;
				lastTimeBehandlungsdauerKuerzelFarbenWereRetrieved = System.currentTimeMillis();
			}
		}
		if (behandlungsdauerKuerzelFarben == null)
			throw new RemoteException("Die Behandlungsdauer-K\u00fcrzel-Farben sind undefiniert");
		return bhdGlobals;
	}
	
	/**
	 * Retrieves the currently defined Behandlungsgrundfarben from the EVAConnector.
	 * The Globals are cached and only updated once per minute.<br>
	 * @param connector a valid EVAConnector from which to retrieve the colors from (must not be null to update the cache)
	 * @param uci the UCI that should be queried. Note: If the UCI is changed, an update will be necessary.
	 * @return the Globals containing the Behandlungsgruende and their colors.
	 * @throws RemoteException if an error occurs with the connector or the connector is null while the cache should be updated 
	 * @throws MumpsExecuteException if the query could not be executed
	 */
	public static synchronized Globals getBehandlungsgrundGlobals(final EVAConnector connector, final String uci) throws RemoteException, MumpsExecuteException {
		Globals bhgGlobals = behandlungsgrundFarben;
		if (lastTimeBehandlungsgrundFarbenWereRetrieved + 60000 < System.currentTimeMillis()
				|| behandlungsgrundFarben == null
				|| !uci.equals(tmUCIBehandlungsgrund)) {
			if (connector == null)
				throw new RemoteException("Die Behandlungsgrund-Farben k\u00f6nnen nicht aktualisiert werden");
			else {
				bhgGlobals = connector.getGlobals(uci, "", 5, "online", "");
				behandlungsgrundFarben = bhgGlobals;
				tmUCIBehandlungsgrund = uci;
				lastTimeBehandlungsgrundFarbenWereRetrieved = System.currentTimeMillis();
			}
		}
		if (behandlungsgrundFarben == null)
			throw new RemoteException("Die Behandlungsgrund-Farben sind undefiniert");
		return bhgGlobals;
	}
	
	/**
	 * Returns the java.awt.Color array with 80 entries that MUMPS color numbers are mapped to.
	 * @return the 80-entry array of awt.Color.
	 */
	public static Color[] getMumpsColorArray() {
		return color;
	}
	
	/**
	 * Retrieves foreground and background colors from a color string that is returned by MUMPS, e.g. "35" or "0;35".<br>
	 * The foreground color is black, or white for some dark background colors.
	 * @param colorString the Mumps colorString from which to retrieve the colors.
	 * @return an array with two colors, the first entry is the foreground color, the second entry is the background color.
	 * Returns null if the string could not be parsed or the color number is out of range.
	 */
	public static Color[] getMumpsColors(String colorString)
	{
		String[] evaFarben = colorString.split(";");
		int fn = 0;
		try {
			if (evaFarben.length == 1)
				fn = Integer.parseInt(evaFarben[0]);
			else if (evaFarben.length == 2)
				fn = Integer.parseInt(evaFarben[1]);
		} catch (NumberFormatException ignore) {
			return null;
		}
		if (fn > 0)
		{
			Color fg = Color.BLACK;
			if ((evaFarben.length == 2 || fn == 44) && (fn == 40 || fn == 44 || fn == 60 || fn == 64 || fn == 65 || fn == 66 || fn == 67))
			{
				// sw-foreground
				fg = Color.WHITE;
			}
			if(fn > 29 && fn < 38)
				fn = ((fn - 30) * 2 + 11) + (evaFarben.length == 2 ? 1 : 0);
			else if (fn>49 && fn<57)
				fn=((fn-50)*2+27)+(evaFarben.length==2?1:0);
			else if(fn > 39 && fn < 48)
				fn=((fn-40)*2+61)+(evaFarben.length==2?1:0);
			else if(fn > 59 && fn < 83)
				fn=((fn-60)*2+77)+(evaFarben.length==2?1:0);
			else
				return null;
			Color bg = getMumpsColor(fn);
			return new Color[] {fg,bg};
		}
		return null;
	}
	
	/**
	 * Retrieves the color for a String containing the decimal integer representation of the mumps color.
	 * @param colorString a String containing the decimal integer representation of the mumps color,
	 * @param logger can be a logger that will receive a warning message if colorString is not parseable to Integer. Can be null.
	 * @return the java.awt.Color representation corresponding to the passed String if it is a valid mumps color
	 * or null, if the String could not be Integer-parsed or been unable to find a matching Color.
	 */
	public static Color getMumpsColor(String colorString, Logger logger) {
		if (colorString == null) return null;
		Color retVal = null;
		colorString = colorString.trim();
		try {
			if (!colorString.isEmpty()) {
				retVal = getMumpsColor(Integer.parseInt(colorString));
			}
		} catch (NumberFormatException e) {
			if (logger != null) logger.log(Level.WARNING, "Fehler beim Auslesen der Farbe: " + colorString + " ist keine g\u00fcltige Integer-Zahl.", e);
		}
		return retVal;
	}
	
	public static Color getMumpsColor(int color) {
		Color retVal = null;
		if (color >= 11 && color <= 40) {
			boolean isBold = false;
			if (color % 2 == 0) isBold = true; 
			int colorValue = (color - 11) / 2;
			if (!isBold) retVal = MumpsHelper.color[colorValue];
			else {
				retVal = darken(MumpsHelper.color[colorValue],.8);
				if (colorValue > 8) retVal = darken(MumpsHelper.color[colorValue - 8],.8);
			}
		} else if (color >= 61 && color <= 122) {
			boolean isDimmed = false;
			if (color % 2 == 0) isDimmed = true;
			int colorValue = (color - 61) / 2;
			colorValue += 16;
			colorValue += isDimmed ? 32 : 0;
			retVal = MumpsHelper.color[colorValue];
		}
		return retVal;
	}
	
	/**
	 * Gets a java.util.Calendar representation from a $HOROLOG day number
	 * @see #getCalendarFromHorolog(int, int)
	 * @param mumpsDate the day number of a $HOROLOG
	 * @return a java.util.Calendar representation of the given MUMPS $HOROLOG day.
	 */
	public static Calendar getCalendarFromHorolog(int mumpsDate) {
		return getCalendarFromHorolog(mumpsDate, 0);
	}
	
	/**
	 * Gets a java.util.Calendar representation from a $HOROLOG
	 * @param days the date
	 * @param seconds the time in seconds since midnight
	 * @return a java.util.Calendar representation of the given MUMPS $HOROLOG.
	 */
	public static Calendar getCalendarFromHorolog(int days, int seconds) {
		if (days < 0) days *= -1;
		Calendar calendar = Calendar.getInstance();
		calendar.set(1840, Calendar.DECEMBER, 31, 0, 0, 0);
		calendar.add(Calendar.DATE, days);
		calendar.set(Calendar.HOUR_OF_DAY, seconds / 3600);
		calendar.set(Calendar.MINUTE, seconds / 60 % 60);
		calendar.set(Calendar.SECOND, seconds % 60);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}
	
	/**
	 * Gets a java.util.Calendar representation from a $HOROLOG String
	 * @see #getCalendarFromHorolog(int, int)
	 * @param mumpsDate a String representation of a $HOROLOG (e.g. "61187" or "64126,59182").
	 * @return a java.util.Calendar representation of the given MUMPS $HOROLOG string.
	 * @throws NumberFormatException if the String is null, empty or not a valid $HOROLOG
	 */
	public static Calendar getCalendarFromHorolog(String mumpsDate) throws NumberFormatException {
		if (mumpsDate == null || mumpsDate.trim().isEmpty()) {
			throw new NumberFormatException("Cannot get Calendar from Horolog \"" + mumpsDate + "\"");
		}
		int days = 0;
		int seconds = 0;
		if (mumpsDate.indexOf(',') != -1) {
			days = Integer.parseInt(mumpsDate.substring(0, mumpsDate.indexOf(',')));
			String secondsString = mumpsDate.substring(mumpsDate.indexOf(',') + 1);
			if (secondsString.length() > 0) seconds = Integer.parseInt(secondsString);
		} else {
			days = Integer.parseInt(mumpsDate);
		}
		return getCalendarFromHorolog(days, seconds);
	}
	
	/**
	 * Converts a java.util.Calendar to a MUMPS $HOROLOG representation
	 * @param cal the Calendar to convert
	 * @return the $HOROLOG String
	 */
	public static String getHorolog(Calendar cal) {
		return getHorolog(cal.getTimeInMillis());
	}
	
	/**
	 * Converts a java.util.Date to a MUMPS $HOROLOG representation
	 * @param date the Date to convert
	 * @return the $HOROLOG String
	 */
	public static String getHorolog(Date date) {
		return getHorolog(date.getTime());
	}
	
	/**
	 * @see #getHorolog(Date)
	 */
	public static String getHorolog(long time) {
	    time += TimeZone.getDefault().getOffset(time);
	    return (time / 86400000) + 47117 + "," + ((time / 1000) % 86400);
	}
	
	/**
	 * Takes an encodedString, which contains Base64-strings separated by a Linefeed-character <code>\n</code>,
	 * decodes each Base64 string (ISO-8859-1) and adds the resulting indices and value to the globals.
	 * @see Base64
	 * @see #stringEVA2Java(String)
	 * @param encodedString the string produced by eva's global-query functions or statistics.
	 * @param globals the dataset that should be updated according to the global query result or global statistics.
	 * @param logger this logger will log SEVERE messages when an error occurs while parsing the passed encodedString
	 */
	public static void decodeGlobalsString(String encodedString, Globals globals, Logger logger) {
		final Charset charset = Charset.forName("ISO-8859-1");

		String[] encodedStringParts = encodedString.split("\n");		
		globals.ensureCapacity(encodedStringParts.length);

		for (String encString : encodedStringParts) {
			if (encString == null || encString.isEmpty()) continue;
			try {
				boolean hasNoValue = false;
				encString = encString.trim();
				int missingChars = encString.length() % 4;
				if (missingChars != 0) {
					logger.log(Level.SEVERE, "corrupt BASE64-String found: " + encString);
					missingChars = 4 - missingChars;
					if (missingChars > 0) {
						StringBuffer encStringSB = new StringBuffer(encString);
						for (int i = 0; i < missingChars; i++) {
							encStringSB.append("=");
						}
						encString = encStringSB.toString();
					}
				}
				String decodedString = new String(Base64.decodeFast(encString), charset);
				decodedString = stringEVA2Java(decodedString);

				if (decodedString.endsWith(GLOBALS_STRING_SEPARATOR)) hasNoValue = true;
				String[] decodedStringParts = decodedString.split(GLOBALS_STRING_SEPARATOR);
				String[] indizes;
				if (decodedStringParts.length > 0) {
					indizes = new String[decodedStringParts.length - 1 + (hasNoValue ? 1 : 0)];
				} else indizes = new String[0];
				for (int i = 0; i < indizes.length; i++) {
					indizes[i] = decodedStringParts[i];
				}
				globals.addGlobal(indizes).setValue(hasNoValue ? "" : decodedStringParts[Math.max(0, decodedStringParts.length - 1)]);
			} catch (NullPointerException e) {
				logger.severe("Error parsing encoded Base64-String: " + encString);
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.severe("Error parsing encoded Base64-String: " + encString);
			}
		}
	}
	
	/**
	 * Parses a dot-separated date (day.month.year) to a Calendar.
	 * @param date string containing a German date with day, month and year, dot-separated.
	 * @return a Calendar set on the passed date.
	 * @throws ParseException when the passed String is null or not in the expected format.
	 * @throws NumberFormatException when day, month or year could not be integer-parsed.
	 */
	public static Calendar parseDate(String date) throws ParseException, NumberFormatException {
		Calendar cal = Calendar.getInstance();
		if (date != null && date.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
			String dayString = date.substring(0, date.indexOf('.'));
			int tag = Integer.parseInt(dayString);
			String monthString = date.substring(date.indexOf('.') + 1, date.lastIndexOf('.'));
			int monat = Integer.parseInt(monthString);
			String yearString = date.substring(date.lastIndexOf('.') + 1);
			int jahr = Integer.parseInt(yearString);
			cal.set(Calendar.YEAR, jahr);
			cal.set(Calendar.MONTH, monat - 1);
			cal.set(Calendar.DAY_OF_MONTH, tag);
		} else {
			throw new ParseException("No valid date detected");
		}
		return cal;
	}
	
	/**
	 * Calculates the age in years and days from a given birthday
	 * @param birthDate the birthday of the patient
	 * @param today the date the age should be calculated for
	 * @return a 2-element-Array:[years, days] with the calculated age in years and the days since the last birthday.
	 * @throws IllegalArgumentException if the birthday lies after today
	 */
	public static int[] getAge(Calendar birthDate, Calendar today) {
		int[] retVal = new int[2];
		if (birthDate.compareTo(today) > 0) {
			throw new IllegalArgumentException("Birthday in future");
		}
		if (today.get(Calendar.MONTH) >= birthDate.get(Calendar.MONTH) && (today.get(Calendar.MONTH) != birthDate.get(Calendar.MONTH) || today.get(Calendar.DAY_OF_MONTH) >= birthDate.get(Calendar.DAY_OF_MONTH))) {
			retVal[0] = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
		} else {
			retVal[0] = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR) - 1;
		}
		Calendar temporaryBirthDate = (Calendar) today.clone();
		temporaryBirthDate.set(Calendar.YEAR, birthDate.get(Calendar.YEAR) + retVal[0]);
		temporaryBirthDate.set(Calendar.MONTH, birthDate.get(Calendar.MONTH));
		temporaryBirthDate.set(Calendar.DAY_OF_MONTH, birthDate.get(Calendar.DAY_OF_MONTH));
		long difference = today.getTimeInMillis() - temporaryBirthDate.getTimeInMillis();
		retVal[1] = (int) Math.round(difference / (1000.0 * 60 * 60 * 24));
		return retVal;
	}
	
	/**
	 * Calculates age in years and days from a birthday to a given time
	 * @param birthDate a valid birthdate
	 * @param horolog a MUMPS $horolog string representing the current time
	 * @return a 2-element-Array with the first element being the age in years and the second one being the days that passed since the last birthday.
	 * If birthDate or horolog is missing, both elements are 0.
	 * @throws ParseException if the birthday lies in the future or the horolog could not be parsed
	 */
	public static int[] getAge(Date birthDate, String horolog) throws ParseException {
		if (birthDate != null && horolog != null && !horolog.isEmpty()) {
			Calendar birth = null, today = null;
			try {
				today = getCalendarFromHorolog(horolog);
				birth = Calendar.getInstance();
				birth.setTime(birthDate);
				return getAge(birth, today);
			} catch (IllegalArgumentException e) {
				throw new ParseException("Birthday in future (Birthdate=" + birthDate + ", horolog=" + horolog + ", today=" + today + ", birth=" + birth, e);
			} catch (NullPointerException e) {
				throw new ParseException("NumberFormatException", e);
			}
		} else {
			return new int[2];
		}
	}
	
	private static final char[] EVA_CHARS = { '[', '\\', ']', '{', '|', '}', '~' }; 
	private static final char[] JAVA_CHARS = { '\u00c4', '\u00d6', '\u00dc', '\u00e4', '\u00f6', '\u00fc', '\u00df' };
	private static final String EVA_CHAR_STRING = String.valueOf(EVA_CHARS);
	private static final String JAVA_CHAR_STRING = String.valueOf(JAVA_CHARS);
	
	/**
	 * Replaces eva's internal chars with the corresponding Java chars, leaving the paragraph sign as it is.
	 * @param output the String that should be converted
	 * @return a copy of the passed String, with eva chars converted to Java chars
	 * @see org.apache.commons.lang3.StringUtils#replaceChars(String, String, String)
	 */
	public static String stringEVA2JavaWithoutParagraph(final String output)
	{
		return StringUtils.replaceChars(output, EVA_CHAR_STRING, JAVA_CHAR_STRING);
	}
	
	/**
	 * Performs Java2EVA conversion with the exception of the paragraph sign
	 * @see #stringEVA2JavaWithoutParagraph(String)
	 * @param output the String that should be converted
	 * @return a copy of the passed String, with Java chars converted to eva chars and the paragraph sign left intact
	 */
	public static String stringJava2EVAWithoutParagraph(final String output)
	{
		return StringUtils.replaceChars(output, JAVA_CHAR_STRING, EVA_CHAR_STRING);
	}
	
	/**
	 * Converts eva's internal chars and the paragraph sign ('@' in eva) to Java chars
	 * using {@link #stringEVA2JavaWithoutParagraph(String)} and {@link String#replace(char, char)}
	 * @param input the String to convert
	 * @return a String that can be used with java
	 */
	public static String stringEVA2Java(final String input)
	{
		return stringEVA2JavaWithoutParagraph(input.replace('@','\u00a7'));
	}
	
	/**
	 * Converts Java chars and the paragraph sign to eva's internal chars
	 * using {@link #stringJava2EVAWithoutParagraph(String)} and {@link String#replace(char, char)}
	 * @param input the String to convert
	 * @return a String that can be used with eva
	 */
	public static String stringJava2EVA(final String input)
	{
		return stringJava2EVAWithoutParagraph(input).replace('\u00a7', '@');
	}
	
	/**
	 * Escapes quotation marks in the given String
	 * @param string the String to escape quotation marks
	 * @return the String with quotation marks escaped with a doubled-quote character
	 */
	public static String escapeQuotationMarks(String string)
	{
		return string.replace("\"", "\"\"");
	}
	
	/**
	 * Gets the day number of a Mumps horolog String (see also {@link MumpsHelper#getCalendarFromHorolog(String)})
	 * @param horolog a String in Mumps Horolog format
	 * @return the day number
	 * @throws NumberFormatException if the day part is not a number
	 */
	public static int getHorologDay(String horolog) throws NumberFormatException {
		if (horolog.contains(",")) {
			return Integer.parseInt(horolog.substring(0, horolog.indexOf(',')).trim());
		}
		return Integer.parseInt(horolog.trim());
	}
	
	/**
	 * Gets the second number (number of elapsed seconds since midnight)
	 * of a Mumps horolog String (see also {@link MumpsHelper#getCalendarFromHorolog(String)})
	 * @param horolog a String in Mumps Horolog format
	 * @return the seconds since midnight
	 * @throws NumberFormatException if the horolog is not in $HOROLOG format (does not contain a comma) or
	 * horolog is not a number
	 */
	public static int getHorologSecond(String horolog) throws NumberFormatException {
		if (horolog.contains(",")) {
			return Integer.parseInt(horolog.substring(horolog.indexOf(',') + 1).trim());
		}
		throw new NumberFormatException(horolog + " not a valid $HOROLOG");
	}

	/**
	 * @see MumpsHelper#stringEVA2Java(String)
	 */
	public static String convertUmlaute(String in)
	{
		String out = in;
		for (String s1 : UMLAUTE1)
		{
			int index = UMLAUTE1.indexOf(s1);
			String s2 = UMLAUTE2.get(index);
			out = out.replaceAll(s1, s2);
		}
		return out;
	}
	
	public static String escapeMacroCommand(String command) {
		NumberFormat nf = new DecimalFormat("000");
		StringBuilder newBefehl = new StringBuilder();
		command = stringEVA2Java(command);
		for (int index = 0; index < command.length(); index++) { //kill linebreak.
			final char currentChar = command.charAt(index);
			if (currentChar == '\r')
				newBefehl.append(";");
			else {
				if (currentChar == ';' || currentChar < 0x1f || currentChar == 0x7f)
					newBefehl.append("%" + nf.format((int)currentChar) + "%");
				else newBefehl.append(currentChar);
			}
		}
		command = newBefehl.toString();
		return command;
	}
	
	public static String unescapeMacroCommand(String command, boolean evaCmdTranslation) {
		StringBuilder newBefehl = new StringBuilder();
		if (evaCmdTranslation) command = stringJava2EVA(command);
		for (int index = 0; index < command.length(); index++) {
			final char currentChar = command.charAt(index);
			if (currentChar == ';')
				newBefehl.append('\r');
			else if (index < command.length() - 4) {
				String subString = command.substring(index, index + 5);
					if (subString.matches("%\\d{3}%")) {
						try {
							String numberS = subString.substring(1, 4);
							int number = Integer.parseInt(numberS);
							if (number < 0xff) {
								newBefehl.append((char) number);
								index += 4;
							} else newBefehl.append(currentChar);
						} catch (NumberFormatException e) {
							newBefehl.append(currentChar);
						}
					} else newBefehl.append(currentChar);
			} else newBefehl.append(currentChar);
		}
		command = newBefehl.toString();
		return command;
	}
	
	public static String convertOldBefehl(String myBefehl) {
		NumberFormat nf = new DecimalFormat("000");
		StringBuilder newBefehl = new StringBuilder();
		for (int index = 0; index < myBefehl.length(); index++) {
			if (index < myBefehl.length() - 3) {
				String subString = myBefehl.substring(index, index + 4);
				if (subString.equals("ESCO")) {
					newBefehl.append("%027%");
					newBefehl.append("O");
					index += 3;
				} else newBefehl.append(myBefehl.charAt(index));
			} else newBefehl.append(myBefehl.charAt(index));
		}
		myBefehl = newBefehl.toString();
		StringBuilder newBefehl1 = new StringBuilder();
		for (int index = 0; index < myBefehl.length(); index++) {
			if (index < myBefehl.length() - 4) {
				String subString = myBefehl.substring(index, index + 4);
				if (subString.equals("CTRL") && (myBefehl.charAt(index + 4) >= 'A' && myBefehl.charAt(index + 4) <= 'Z')) {
					int dezCode = myBefehl.charAt(index + 4) - 64;
					newBefehl1.append("%" + nf.format(dezCode) + "%");
					index += 4;
				}
				else newBefehl1.append(myBefehl.charAt(index));
			} else newBefehl1.append(myBefehl.charAt(index));
		}
		myBefehl = newBefehl1.toString();
		return myBefehl;
	}
	
	public static String getCmdStringForSettingGlobals(Globals globals, boolean numericallyOrdered) {		
		StringBuilder sb = new StringBuilder();
		for (Global global : globals.getGlobals(numericallyOrdered)) {
			if (global.getValue() != null) {
				sb.append("s ^" + globals.getName());
				if (globals.getIndizes().length > 0 || global.getIndizes().length > 0) {
					final String[] indizes = new String[globals.getIndizes().length + global.getIndizes().length];
					int i = 0;
					for (i = 0; i < globals.getIndizes().length; i++) {
						indizes[i] = globals.getIndizes()[i];
					}
					for (int j = 0; j < global.getIndizes().length; j++) {
						indizes[i + j] = global.getIndizes()[j];
					}
					sb.append("(");
					for (i = 0; i < indizes.length; i++) {
						sb.append("\"").append(escapeQuotationMarks(indizes[i])).append("\"");
						if (i < indizes.length - 1) sb.append(",");
					}
					sb.append(")");
				}
				sb.append("=\"");
				sb.append(global.getValue().replace("\"", "\"\"").replace("\r\n", "\"_$C(13,10)_\"").replace("\n", "\"_$C(13,10)_\""));
				sb.append("\"\n");
			} else {
				sb.append("k ^" + globals.getName());
				if (globals.getIndizes().length > 0 || global.getIndizes().length > 0) {
					final String[] indizes = new String[globals.getIndizes().length + global.getIndizes().length];
					int i = 0;
					for (i = 0; i < globals.getIndizes().length; i++) {
						indizes[i] = globals.getIndizes()[i];
					}
					for (int j = 0; j < global.getIndizes().length; j++) {
						indizes[i + j] = global.getIndizes()[j];
					}
					sb.append("(");
					for (i = 0; i < indizes.length; i++) {
						sb.append("\"").append(escapeQuotationMarks(indizes[i])).append("\"");
						if (i < indizes.length - 1) sb.append(",");
					}
					sb.append(")");
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	public static String getCmdStringForGettingGlobals(String globalName, int depth, String... indizes) {
		StringBuilder sb = new StringBuilder("d ORDER^UTIL1(\"^").append(globalName).append("(");
		for (int i = 0; i < indizes.length; i++) {
			sb.append("\"\"").append(escapeQuotationMarks(escapeQuotationMarks(indizes[i]))).append("\"\"");
			if (i < indizes.length - 1) sb.append(",");
		}
		sb.append("\",").append(depth).append(")");
		return sb.toString();
	}
	
	/**
	 * Builds a MUMPS method call from the passed method name and arguments.
	 * null arguments are passed as empty strings, Booleans as 1 for true and 0 for false,
	 * non-String values matching the number pattern unquoted, and all other values as quoted Strings
	 * with their quotation marks escaped.
	 * If the method has no parameters, only the empty round brackets are added after the method name.
	 * @param methodCall the name of the method to call
	 * @param arguments the arguments that should be passed to the method.
	 * @return a string representing a MUMPS method call
	 */
	public static String buildMumpsCall(String methodCall, Object... arguments) {
		methodCall = methodCall.replaceAll("\\(\\)$", "");
		if (arguments.length == 0) {
			return methodCall + "()";
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] == null) {
				sb.append("\"\",");
			} else if (arguments[i] instanceof Boolean) {
				sb.append(((Boolean) arguments[i]) ? "1," : "0,");
			} else if (!(arguments[i] instanceof String) && !(arguments[i] instanceof Character) && arguments[i].toString().matches("-?\\d*\\.?\\d+")) {
				sb.append(arguments[i]).append(",");
			} else {
				sb.append("\"").append(escapeQuotationMarks(arguments[i].toString())).append("\",");
			}
		}
		return methodCall + sb.deleteCharAt(sb.length() - 1).append(")");
	}
}
