/*
 * Wraps one TCP socket to a TCPCON server that runs M commands. The constructor connects and sends
 * a probe command, and execCommand first sends a UCI switch and then the command itself. Every
 * exchange writes a CRLF-terminated line and reads bytes until a 0 byte (failure) or a 1 byte
 * (success); end of stream becomes an IOException. Bytes before the marker are the command's
 * output, collected in a reused buffer. The lock flag is how callers claim exclusive use, since
 * the streams and buffer are shared and execCommand does not check it.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSMConnection {
  /**
   * Claim flag, read and changed only inside the synchronized lock and unlock; false on a new
   * connection.
   */
  private volatile boolean locked;
  private final Logger logger;
  private final InputStream inputStream;
  private final OutputStream outputStream;
  private final Socket socket;
  private final Charset charset;
  /**
   * Reused output buffer, reset before each command is sent, so output from a previous call never
   * appears in the next result.
   */
  private final ByteArrayOutputStream baos;
  /**
   * Single-byte charset, so each byte read maps to exactly one char.
   */
  private static final String charsetName = "ISO-8859-1";

  public static class MSMConnectionLockedException extends Exception {
    public MSMConnectionLockedException() {
      super();
    }

    public MSMConnectionLockedException(String message, Throwable cause) {
      super(message, cause);
    }

    public MSMConnectionLockedException(String message) {
      super(message);
    }

    public MSMConnectionLockedException(Throwable cause) {
      super(cause);
    }
  }

  public MSMConnection(Logger logger, String host, int port) throws MumpsExecuteException {
    this.logger = logger;

    this.socket = new Socket();
    try {
      this.charset = Charset.forName(charsetName);
      this.socket.setTcpNoDelay(true);
      // Connect timeout is 5000 ms; no read timeout is set, so a silent server blocks read()
      // indefinitely.
      this.socket.connect(new InetSocketAddress(host, port), 5000);
      this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
      this.inputStream = new BufferedInputStream(this.socket.getInputStream());

      // Try if the TCPCON is reachble
      this.outputStream.write("w \"EJC\"\r\n".getBytes(this.charset));
      this.outputStream.flush();

      int c;
      // Any output bytes before the marker are skipped; a 0 means the server refused, a 1 ends the
      // handshake.
      while ((c = this.inputStream.read()) >= 0) {
        if (c == 0) {
          // Closed here because the catch below handles only IllegalArgumentException and
          // IOException, not this exception.
          close();
          throw new MumpsExecuteException("Die Verbindung zu TCPCON konnte nicht hergestellt werden");
        } else if (c == 1) {
          break;
        }
      }
      // c is negative only if the stream ended before any marker arrived.
      if (c < 0) {
        throw new IOException("TCPCON hat die Verbindung beendet");
      }
      this.baos = new ByteArrayOutputStream(8192);
    } catch (IllegalArgumentException | IOException e) {
      // Releases the socket on connect, charset or handshake failure, and wraps the cause so
      // callers see one exception type.
      close();
      throw new MumpsExecuteException(e);
    }
  }

  public int getLocalPort() {
    return socket != null ? socket.getLocalPort() : -1;
  }

  /**
   * Atomic test-and-set: returns true only to the one caller that flipped the flag from false, so
   * two threads can never both claim the connection.
   */
  public synchronized boolean lock() {
    if (!locked) {
      locked = true;
      return true;
    } else {
      return false;
    }
  }

  public synchronized void unlock() {
    locked = false;
  }

  /**
   * Errors on close are logged, not thrown, so cleanup code need not handle them; the lock flag is
   * left unchanged.
   */
  public void close() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        logger.log(Level.WARNING, "Error closing socket to TCPCON", e);
      }
    }
  }

  /**
   * Führt einen M-Befehl im gegebenen UCI-Bereich auf der MSM-Verbindung aus. Ein gewechselter UCI-Bereich
   * bleibt auf der Verbindung aktiv!
   * 
   * @param uci UCI, in dem der Befehl gestartet werden soll.
   * @param command M-Befehl
   * @return Rückgabewert
   * @throws MumpsExecuteException
   * @throws IOException
   */
  public String execCommand(String uci, String command) throws MumpsExecuteException, IOException {
    // UCI-Switching
    if (uci != null && !uci.isEmpty()) {
      // The UCI is inserted unescaped between quotes; the switch stays active on the connection
      // and is resent before every command.
      String uciSwitchCommand = "d SWITCH^OS(\"" + uci + "\")\r\n";
      outputStream.write(uciSwitchCommand.getBytes(charset));
      outputStream.flush();

      int c;
      while ((c = this.inputStream.read()) >= 0) {
        if (c == 0) {
          logger.log(Level.SEVERE, "Error switching to UCI " + uci + ": " + uciSwitchCommand);
          // A failed switch raises MumpsExecuteException rather than IOException, so the wrapper
          // keeps this connection in its pool.
          throw new MumpsExecuteException("M-command failed during UCI-Switch to " + uci + ": " + command);
        } else if (c == 1) {
          break;
        }
      }
      if (c < 0) {
        throw new IOException("TCPCON closed the connection during UCI-Switch to " + uci);
      }
    } else {
      // A null or empty UCI is rejected before anything is sent.
      throw new MumpsExecuteException("No UCI given for M-command " + command);
    }

    // Hauptbefehl
    byte[] commandBytes =
        (command + ((!command.endsWith("\n")) ? "\r\n" : "")).getBytes(charset);

    // The limit counts the appended CRLF: a 2047-byte command becomes 2049 bytes and passes, while
    // 2048 becomes 2050 and fails. The UCI switch has already run by this point.
    if (commandBytes.length > 2049) {
      throw new MumpsExecuteException("M-command failed: maximum length 2047 of command was exceeded: "
          + command);
    }

    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "Executing M-command in UCI " + uci + ": " + command);
    }
    baos.reset();
    outputStream.write(commandBytes);
    outputStream.flush();

    int c;
    while ((c = this.inputStream.read()) >= 0) {
      // The output collected so far goes into the exception message.
      if (c == 0) {
        throw new MumpsExecuteException("M-command failed: "
            + baos.toString(charsetName).trim() + ": " + command);
      } else if (c == 1) {
        break;
      }
      // Only bytes before the marker are kept; the marker itself is not stored.
      baos.write(c);
    }
    if (c < 0) {
      throw new IOException("TCPCON closed the connection during M-command: " + command);
    }

    String str = baos.toString(charsetName);
    // Strips one trailing CRLF, so "abc\r\n" becomes "abc"; an empty reply returns an empty
    // string.
    if(str.endsWith("\r\n")) {
      str = str.substring(0, str.length()-2);
    }
    return str;      
  }
}
