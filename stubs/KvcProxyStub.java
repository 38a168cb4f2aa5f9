/*
 * Stand-in for the KV-Connect client proxy (a program outside this project) on 127.0.0.1:23026. It speaks the
 * proxy's line protocol as KVCProxyConnector does: one request line per command, an answer of lines ending
 * with an empty line. Each command is answered with the answer it was given (answers file or a test's own
 * call), nothing of the proxy's own is computed; a command without an answer gets "ERR: unbekannter Befehl".
 *
 * Start: java stubs/KvcProxyStub.java <answers file>
 * Answers file: one entry per line, fields separated by a TAB: a regular expression over the whole request
 * line, the answer lines with the escape \n (for example HELLO\n>>\ntrue).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KvcProxyStub implements AutoCloseable {

	private final Map<String, String> answers = new ConcurrentHashMap<>();
	private final ServerSocket serverSocket;

	public static void main(String[] args) throws IOException, InterruptedException {
		KvcProxyStub stub = new KvcProxyStub();
		for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", 2);
			if (fields.length == 2) {
				stub.answer(fields[0], fields[1].replace("\\n", "\n"));
			}
		}
		System.out.println("KVC-Proxy-Stand-in auf 127.0.0.1:23026");
		Thread.currentThread().join();
	}

	public KvcProxyStub() throws IOException {
		serverSocket = new ServerSocket(23026, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "KvcProxyStub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Answers requests matching the regular expression with these lines (the empty end line is added). */
	public void answer(String requestRegex, String lines) {
		answers.put(requestRegex, lines);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "KvcProxyStub-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			for (String request = in.readLine(); request != null; request = in.readLine()) {
				String answer = "ERR: unbekannter Befehl";
				for (Map.Entry<String, String> entry : answers.entrySet()) {
					if (request.matches(entry.getKey())) {
						answer = entry.getValue();
					}
				}
				out.print(answer + "\n\n");
				out.flush();
			}
		} catch (IOException e) {
			// Verbindung beendet
		}
	}
}
