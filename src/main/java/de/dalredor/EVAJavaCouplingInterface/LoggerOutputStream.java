package de.dalredor.EVAJavaCouplingInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers written bytes and turns the buffer into one log record on each flush.
 */
public class LoggerOutputStream extends ByteArrayOutputStream
{
	/**
	 * Tunnel zwischen einem ByteArrayOutputStream und dem Java Logger
	 */

	public LoggerOutputStream(final Logger logger, Level level, String prefix)
	{
		this.logger = logger;
		this.level = level;
		this.prefix = prefix;
		lineSeparator = System.getProperty("line.separator");
	}

   /**
    * Upon flush() write the existing contents of the OutputStream
    * to the logger as a log record.
    * @throws java.io.IOException in case of error
    */
	@Override
  public void flush() throws IOException
  {
		IOException e = null;
   	synchronized(this)
   	{
			try
			{
				super.flush();
			}
			catch( IOException ioe )
			{
				e = ioe;
			}

			String record = this.toString();
			// The buffer is cleared before logging so the same text is never logged twice.
			super.reset();

			// A flush after a bare line separator, as from println, produces no record.
			if( record.length()==0 || record.equals(lineSeparator) )
				return;

			logger.logp(level,"","",prefix+record);
   	}
   	// An IOException from super.flush is rethrown only after the content is logged and the lock is
   	// released.
   	if( e != null )
   		throw e;
  }

	@Override
	public void write(byte[] b) throws IOException
	{
		// Only this overload echoes to the console. "stdout" in the prefix is checked
		// case-insensitively before "stderr".
		super.write(b);
		if( prefix.toLowerCase().contains("stdout") )
			System.out.write(b);
		else if( prefix.toLowerCase().contains("stderr") )
			System.err.write(b);
	}

  private final String lineSeparator;
  private final Logger logger;
  private final Level level;
  private final String prefix;
}
