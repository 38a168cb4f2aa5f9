/*
 * Stand-in for the EVA database host: the MSM MUMPS server with EVA's M routines, reached over TCPCON.
 * It is not EVA and computes nothing of EVA's own: it speaks the TCPCON line protocol as MSMConnection
 * expects it and answers each M command from an answers file (or from a test's own call), logging every
 * command it receives with its UCI.
 *
 * Start: java stubs/TcpconStub.java <port> <answers file> <log file>
 *
 * Answers file: one entry per line, fields separated by a TAB: UCI (or *), a regular expression over the
 * whole command, the answer with the escapes \n \r \t \\. An answer written as !text fails: text, then 0x00.
 * Empty lines and lines starting with # are skipped. The first matching entry answers; no match answers empty.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcpconStub implements AutoCloseable {

	private record Entry(String uci, Pattern command, Function<String, String> answer) {
	}

	private static final Pattern SWITCH = Pattern.compile("d SWITCH\\^OS\\(\"(.*)\"\\)");
	private final List<Entry> entries = new CopyOnWriteArrayList<>();
	private final ServerSocket serverSocket;
	private final Path log;

	public static void main(String[] args) throws IOException, InterruptedException {
		new TcpconStub(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
		System.out.println("TCPCON-Stand-in auf 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	public TcpconStub(int port, Path answers, Path log) throws IOException {
		this.log = log;
		if (answers != null) {
			for (String line : Files.readAllLines(answers, StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t", 3);
				if (!line.isEmpty() && !line.startsWith("#") && fields.length == 3) {
					answer(fields[0], fields[1], unescape(fields[2]));
				}
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "TcpconStub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Adds an entry after those already there; an answer starting with ! fails. */
	public void answer(String uci, String commandRegex, String answer) {
		answer(uci, commandRegex, command -> answer);
	}

	/** Adds an entry whose answer a test's own code gives for the command it receives; null ends the connection. */
	public void answer(String uci, String commandRegex, Function<String, String> answer) {
		entries.add(new Entry(uci, Pattern.compile(commandRegex), answer));
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private static String unescape(String s) {
		Matcher m = Pattern.compile("\\\\([nrt\\\\])").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String c = m.group(1);
			m.appendReplacement(sb, Matcher.quoteReplacement(c.equals("n") ? "\n" : c.equals("r") ? "\r" : c.equals("t") ? "\t" : "\\"));
		}
		return m.appendTail(sb).toString();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "TcpconStub-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		String uci = "";
		try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
			String command;
			while ((command = readLine(in)) != null) {
				Matcher switchMatcher = SWITCH.matcher(command);
				String answer;
				if (command.equals("w \"EJC\"")) {
					answer = "EJC";
				} else if (switchMatcher.matches()) {
					uci = switchMatcher.group(1);
					answer = "";
				} else {
					synchronized (this) {
						try (Writer w = Files.newBufferedWriter(log, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
							w.write(uci + "\t" + command + "\n");
						}
					}
					answer = "";
					for (Entry entry : entries) {
						if ((entry.uci().equals("*") || entry.uci().equals(uci)) && entry.command().matcher(command).matches()) {
							answer = entry.answer().apply(command);
							break;
						}
					}
				}
				if (answer == null) {
					break;
				}
				boolean fails = answer.startsWith("!");
				out.write((fails ? answer.substring(1) : answer).getBytes(StandardCharsets.ISO_8859_1));
				out.write(fails ? 0 : 1);
				out.flush();
			}
		} catch (IOException e) {
			// Verbindung beendet
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return null;
			}
			line.write(c);
		}
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
