// A stand-in for the Asterisk Manager interface (Asterisk is not in Debian and is not rebuilt
// here), written from what this project's Manager client (AcctManager, ManagerEventProcessor)
// sends and reads.
//
// Usage: java stubs/ManagerServer.java PORT USER SECRET EVENTS_FILE
//   Listens on PORT and serves one connection after another until stopped (Ctrl-C). Prints every
//   line it receives ("<<") and sends ("  >>"). Answers "Action: login" with "Response: Success"
//   when Username and Secret match USER and SECRET, else "Response: Error"; answers the first
//   "Action: EVENTS" with "Response: Success" and then sends the events of EVENTS_FILE once,
//   100 ms apart. EVENTS_FILE holds "Key: value" lines, events separated by blank lines; they are
//   sent with "\r\n" line ends and "\r\n\r\n" message ends. After a Shutdown event the connection
//   is closed and the next one (the client's new login) is accepted.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerServer {

	public static void main(String[] args) throws Exception {
		String user = args[1], secret = args[2];
		List<String> events = new ArrayList<>();
		for (String block : Files.readString(Path.of(args[3])).replace("\r", "").split("\n[ \t]*\n")) {
			if (!block.isBlank()) {
				events.add(block.strip().replace("\n", "\r\n") + "\r\n\r\n");
			}
		}
		boolean eventsSent = false;
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			while (true) {
				try (Socket socket = server.accept()) {
					// Real Asterisk sends an "Asterisk Call Manager" greeting line as soon as a
					// client connects; this stub sends nothing until it gets a message.
					System.out.println("connection from " + socket.getInetAddress().getHostAddress());
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					OutputStream out = socket.getOutputStream();
					Map<String, String> message = new HashMap<>();
					String line;
					boolean shutdown = false;
					while (!shutdown && (line = in.readLine()) != null) {
						System.out.println("<< " + line);
						int colon = line.indexOf(':');
						if (colon > 0) {
							message.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
							continue;
						}
						if (!line.isEmpty()) {
							continue;
						}
						// an empty line ends the client's message
						String action = message.getOrDefault("action", "").toLowerCase();
						if (action.equals("login")) {
							boolean ok = user.equals(message.get("username")) && secret.equals(message.get("secret"));
							send(out, ok ? "Response: Success\r\nMessage: Authentication accepted\r\n\r\n"
									: "Response: Error\r\nMessage: Authentication failed\r\n\r\n");
						} else if (action.equals("events")) {
							send(out, "Response: Success\r\n\r\n");
							for (int i = 0; !eventsSent && i < events.size(); i++) {
								Thread.sleep(100);
								send(out, events.get(i));
								shutdown |= events.get(i).contains("Event: Shutdown");
							}
							eventsSent = true;
						}
						// Actions other than login and events get no reply here, unlike Asterisk,
						// which answers them with an error response.
						message.clear();
					}
				} catch (java.io.IOException e) {
					System.out.println("connection ended: " + e.getMessage());
				}
				System.out.println("connection closed");
			}
		}
	}

	static void send(OutputStream out, String text) throws java.io.IOException {
		for (String line : text.split("\r\n")) {
			System.out.println("  >> " + line);
		}
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
