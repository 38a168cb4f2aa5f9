/*
 * Reads one referring-doctor record from the global "UA" for a given uci and numeric id through an
 * EVAConnector, and caches it. There are two caches. The main one keeps the Globals fetched for
 * key idString: its root value is a "$&"-separated string and its subnodes hold named fields. The
 * second keeps only the root value string fetched for key idString+"F". Each getter delegates to
 * one of three private synchronized readers, which refetch once the cached data is older than a
 * randomized lifetime. resetTimeStamp marks both caches as fresh, and setTimeStampZero makes the
 * next read of either cache call the connector.
 */
package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Random;

public class EVAUeberweisenderArzt
{
	public EVAUeberweisenderArzt(EVAConnector connector, String uci, long id)
	{
		this.connector = connector;
		this.uci = uci;
		this.id = id;
		// The string form is kept so that every fetch uses the same key, and the F record key is
		// built by appending "F" to it, e.g. id 4711 gives "4711F".
		this.idString = Long.toString(id);
	}

	public long getID() { return id; }
	/**
	 * Getters with a number read that 1-based position of the main delimited string, getFieldF
	 * getters read the F string, and getters with a text index read a named subnode. The
	 * defaultValue overloads substitute only for null, so an empty field comes back as "" rather
	 * than as the default.
	 */
	public String getNachname()   throws RemoteException,MumpsExecuteException  { return getField(1); }
	public String getNachname(String defaultValue)   throws RemoteException,MumpsExecuteException  { String value = getField(1); return value==null ? defaultValue : value; }
	public String getVorname()   throws RemoteException,MumpsExecuteException  { return getField(2); }
	public String getVorname(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(2); return value==null ? defaultValue : value; }
	public String getTitel() throws RemoteException,MumpsExecuteException  { return getField(3); }
	public String getTitel(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(3); return value==null ? defaultValue : value; }
	public String getStrasse() throws RemoteException,MumpsExecuteException  { return getField(4); }
	public String getStrasse(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(4); return value==null ? defaultValue : value; }
	public String getPlzUndOrt() throws RemoteException,MumpsExecuteException  { return getField(5); }
	public String getPlzUndOrt(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(5); return value==null ? defaultValue : value; }
	public String getFachrichtung() throws RemoteException,MumpsExecuteException  { return getField(6); }
	public String getFachrichtung(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(6); return value==null ? defaultValue : value; }
	public String getGeschlechtUndAnrede1() throws RemoteException,MumpsExecuteException  { return getField(7); }
	public String getGeschlechtUndAnrede1(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(7); return value==null ? defaultValue : value; }
	public String getTelefonnummer() throws RemoteException,MumpsExecuteException  { return getField(8); }
	public String getTelefonnummer(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(8); return value==null ? defaultValue : value; }
	public String getKrankenhausUndAbteilung() throws RemoteException,MumpsExecuteException  { return getField(9); }
	public String getKrankenhausUndAbteilung(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField(9); return value==null ? defaultValue : value; }
	public String getFaxnummer() throws RemoteException,MumpsExecuteException  { return getFieldF(7); }
	public String getFaxnummer(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getFieldF(7); return value==null ? defaultValue : value; }
	public String getBSNR() throws RemoteException,MumpsExecuteException  { return getFieldF(2); }
	public String getBSNR(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getFieldF(2); return value==null ? defaultValue : value; }
	public String getEMail() throws RemoteException,MumpsExecuteException  { return getFieldF(8); }
	public String getEMail(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getFieldF(8); return value==null ? defaultValue : value; }
	/**
	 * Reads subnode "M2" of the cached Globals, not a position in the delimited string.
	 */
	public String getKvConnectMail() throws RemoteException,MumpsExecuteException  { return getField("M2"); }
	public String getKvConnectMail(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField("M2"); return value==null ? defaultValue : value; }
	/**
	 * Reads the same "VW" subnode as getBevorzugterVersandweg, so both return the same value.
	 */
	public String getPreferredDispatchRoute() throws RemoteException,MumpsExecuteException  { return getField("VW"); }
	public String getPreferredDispatchRoute(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField("VW"); return value==null ? defaultValue : value; }
	/**
	 * True only when the "IT" subnode is exactly "X"; any other value gives false, and a missing
	 * value gives false here or defaultValue in the overload.
	 */
	public boolean isHzVConnected() throws RemoteException,MumpsExecuteException  { String value = getField("IT"); return value==null ? false : value.equals("X"); }
	public boolean isHzVConnected(boolean defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField("IT"); return value==null ? defaultValue : value.equals("X"); }
	public String getKIMMail() throws RemoteException,MumpsExecuteException  { return getField("M3"); }
	public String getKIMMail(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField("M3"); return value==null ? defaultValue : value; }
	public String getBevorzugterVersandweg() throws RemoteException,MumpsExecuteException  { return getField("VW"); }
	public String getBevorzugterVersandweg(String defaultValue) throws RemoteException,MumpsExecuteException  { String value = getField("VW"); return value==null ? defaultValue : value; }

	/* resetTimeStamp() markiert die zwischengespeicherten Daten als aktuell,
	   setTimeStampZero() erzwingt, dass die nächste Abfrage die Daten neu liest.
	*/
	public synchronized void resetTimeStamp() { timestamp = timestampF = System.currentTimeMillis(); }
	/**
	 * With both timestamps at 0, currentTime always exceeds 0 plus the randomized lifetime, so the
	 * next read of either cache calls the connector.
	 */
	public synchronized void setTimeStampZero() { timestamp = timestampF = 0; }

	/**
	 * These wrappers apply the three-minute default lifetime; all public getters go through them.
	 */
	private String getField(int number) throws RemoteException,MumpsExecuteException
	{ return getField(number,defaultMaximumLifetime); }
	private String getField(String index) throws RemoteException,MumpsExecuteException
	{ return getField(index,defaultMaximumLifetime); }
	private String getFieldF(int number) throws RemoteException,MumpsExecuteException
	{ return getFieldF(number,defaultMaximumLifetime); }

	/***
	 * Funktion liest ein Feld aus dem Inhalt des Globals "UA" zur ID dieses Datensatzes.
	 * Die Felder sind durch $& voneinander getrennt.
	 *
	 * @param number Position in der Zeile des Globals. Fehlende Einträge sind belegt mit $&, fängt bei 1 zu zählen an
	 * @param maximumAgeInMilliseconds maximales Alter der zwischengespeicherten Daten
	 * @return Inhalt des Feldes oder null
	 */
	private synchronized String getField(int number, long maximumAgeInMilliseconds) throws RemoteException,MumpsExecuteException
	{
		long currentTime = System.currentTimeMillis();
		// The lifetime is drawn between half and the whole of maximumAgeInMilliseconds: with
		// 180000 it is 90000 plus nextInt(90000), i.e. 90000 to 179999 ms. nextInt needs a
		// positive bound, so the argument must be at least 2.
		long myMaximumAgeInMilliseconds = maximumAgeInMilliseconds/2 + random.nextInt((int)(maximumAgeInMilliseconds/2));

		// The refetch happens when nothing has been loaded yet or the cache has expired. The time
		// stored is the one taken before the remote call, not after it.
		if( uaGlobals==null || currentTime > (timestamp+myMaximumAgeInMilliseconds) )
		{
			uaGlobals = connector.getGlobals(uci, "UA", 1, idString);
			timestamp = currentTime;

			String ua = uaGlobals.getValueFromSubindizes();

			// If the fetched node has no root value, the previously cached string stays in use.
			if( ua != null )
				lastMumpsContent = ua;
		}

		// Empty content yields null for every position. The split treats "$&" literally; for
		// example "Meier$&Hans$&Dr." with number 2 gives "Hans", and number 4 gives null because
		// only 3 parts exist. String.split drops trailing empty parts, so a trailing empty field
		// also reads as null.
		if( !lastMumpsContent.isEmpty() )
		{
			String[] splittedContent = lastMumpsContent.split("\\$&");
			if( splittedContent.length < number )
				return null;
			return splittedContent[number-1];
		}
		else
			return null;
	}

	/**
	 * Shares uaGlobals, timestamp and lastMumpsContent with the numeric variant, so a refresh by
	 * either reader refreshes both. The field is then looked up as a named subnode in the cached
	 * Globals.
	 */
	private synchronized String getField(String index, long maximumAgeInMilliseconds) throws RemoteException,MumpsExecuteException
	{
		long currentTime = System.currentTimeMillis();
		long myMaximumAgeInMilliseconds = maximumAgeInMilliseconds/2 + random.nextInt((int)(maximumAgeInMilliseconds/2));

		if( uaGlobals==null || currentTime > (timestamp+myMaximumAgeInMilliseconds) )
		{
			uaGlobals = connector.getGlobals(uci, "UA", 1, idString);
			timestamp = currentTime;

			String ua = uaGlobals.getValueFromSubindizes();

			if( ua != null )
				lastMumpsContent = ua;
		}
		if( uaGlobals != null )
			return uaGlobals.getValueFromSubindizes(index);
		else
			return null;
	}

	/**
	 * Has its own timestampF and lastMumpsContentF. There is no cached object to test for null, so
	 * the first fetch relies on timestampF starting at 0. Only the root value string of the
	 * fetched Globals is kept.
	 */
	private synchronized String getFieldF(int number, long maximumAgeInMilliseconds) throws RemoteException,MumpsExecuteException
	{
		long currentTime = System.currentTimeMillis();
		long myMaximumAgeInMilliseconds = maximumAgeInMilliseconds/2 + random.nextInt((int)(maximumAgeInMilliseconds/2));

		if( currentTime > (timestampF+myMaximumAgeInMilliseconds) )
		{
			String uaf = connector.getGlobals(uci, "UA", 0, idString+"F").getValueFromSubindizes();
			timestampF = currentTime;

			if( uaf != null )
				lastMumpsContentF = uaf;
		}

		if( !lastMumpsContentF.isEmpty() )
		{
			String[] splittedContent = lastMumpsContentF.split("\\$&");
			if( splittedContent.length < number )
				return null;
			return splittedContent[number-1];
		}
		else
			return null;
	}

	/**
	 * 3*60*1000 = 180000 ms.
	 */
	private static final long defaultMaximumLifetime = 3*60*1000; // 3 Minuten
	private static final Random random = new Random(System.nanoTime());
	private final String uci;
	private final long id;
	private final String idString;
	private final EVAConnector connector;

	/**
	 * These fields are only changed inside synchronized methods; volatile additionally makes the
	 * latest write visible to any reader.
	 */
	private volatile long timestamp = 0;
	private volatile long timestampF = 0;
	private volatile String lastMumpsContent = "";
	private volatile String lastMumpsContentF = "";
	private volatile Globals uaGlobals;
}
