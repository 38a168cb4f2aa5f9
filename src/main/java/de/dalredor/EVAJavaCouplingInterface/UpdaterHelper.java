package de.dalredor.EVAJavaCouplingInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

/**
 * Berechnet MD5-Summen von Dateien und Streams.
 *
 */
public class UpdaterHelper
{
	/**
	 * 
	 * @param logger Java-Logger (kann null sein)
	 * @param buffer zu verwendender Puffer
	 * @param f Datei, deren MD5-Summe berechnet wird
	 * @return erzeugte MD5-Summe
	 * @throws FileNotFoundException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static String calculateMD5(Logger logger, byte[] buffer, File f)
			throws FileNotFoundException, NoSuchAlgorithmException, IOException
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(f));
			
			// The stream overload does not close the stream, so the finally block below closes it.
			return calculateMD5(logger, buffer, is);
		}
		finally
		{
			if(is != null)
			{
				try
				{
					// A failure on close is only logged, and only if a logger is given, so it
					// never replaces the returned sum or an exception already thrown.
					is.close();
				} catch (IOException e) {
					if(logger != null)
						logger.warning(e.getMessage());
				}
			}
		} // finally
	}
	
	/**
	 * Reads the stream to its end through the caller's buffer and leaves the stream open. The
	 * buffer must not be empty, because a zero-length read returns 0 rather than -1.
	 */
	public static String calculateMD5(Logger logger, byte[] buffer, InputStream is)
			throws NoSuchAlgorithmException, IOException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		int len;
		while ((len = is.read(buffer)) != -1)
			md.update(buffer, 0, len);
		
		// BigInteger drops leading zero digits, so a digest whose first byte is 0x0a gives 31 hex
		// characters. The loop pads the result back to 32.
		String md5sum = new BigInteger(1, md.digest()).toString(16);
		while(md5sum.length() < 32)
			md5sum = "0" + md5sum;
		return md5sum;
	}

}
