// A stand-in for Asterisk's FastAGI side (Asterisk is not in Debian and is not rebuilt here),
// written from what the AGI scripts of this project send and how they read replies.
//
// Usage: java stubs/FastAgiClient.java HOST PORT [agi_key=value ...] [digits=D ...] [dial=N]
//   Connects to the AGI server, sends "agi_key: value" lines in the order given and an empty line,
//   then prints every command line it receives and answers each with one line:
//   GET DATA   -> "200 result=<next digits=...>" ("200 result= (timeout)" when none are left)
//   EXEC Dial  -> "200 result=<dial>" (default 0: not connected; -1: connected)
//   others     -> "200 result=0"
//   It exits when the server closes the connection.
// Example:
//   java stubs/FastAgiClient.java 127.0.0.1 4573 agi_network_script=ivr_balance.agi \
//     agi_callerid=1001 agi_dnid=unknown agi_extension=s agi_uniqueid=1700000000.1 agi_arg_1=127.0.0.1

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class FastAgiClient {

	public static void main(String[] args) throws Exception {
		StringBuilder header = new StringBuilder();
		Deque<String> digits = new ArrayDeque<>();
		String dial = "0";
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			String key = args[i].substring(0, eq), value = args[i].substring(eq + 1);
			if (key.equals("digits")) {
				digits.add(value);
			} else if (key.equals("dial")) {
				dial = value;
			} else {
				header.append(key).append(": ").append(value).append('\n');
			}
		}
		header.append('\n');

		try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
			OutputStream out = socket.getOutputStream();
			out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("<< " + line);
				String reply;
				// Only a reply prefix is checked here. Real Asterisk would wait for keypresses and
				// play the named file; the stub answers at once.
				if (line.startsWith("GET DATA")) {
					reply = digits.isEmpty() ? "200 result= (timeout)" : "200 result=" + digits.poll();
				} else if (line.startsWith("EXEC Dial")) {
					reply = "200 result=" + dial;
				} else {
					// Any other command gets "200 result=0" without being carried out, whereas
					// Asterisk would run it and report its own result.
					reply = "200 result=0";
				}
				System.out.println(">> " + reply);
				out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (java.net.SocketException e) {
			System.out.println(e.getMessage()); // a reset by the server, or no server
		}
		System.out.println("connection closed");
	}
}
