/*
 * Serves one AGI network connection on its own thread. run reads the request header in chunks into
 * a fixed buffer until an empty line appears. processReceivedData then picks a handler class by
 * the script name from the agi_network_script line and constructs it with the socket, streams and
 * raw header text. The loop is then stopped and the socket closed. Any read or dispatch error
 * instead closes the streams and socket and ends the thread.
 */
package ralrozo.agi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AGICallHandler extends Thread {

	Socket socket;
	OutputStream outputStream;
	InputStream inputStream;
	boolean running = false;
	/**
	 * Static, so it holds the most recently constructed handler; each new connection replaces it.
	 */
	static AGICallHandler agiCallHander;
	static Logger logger = LoggerFactory.getLogger(AGICallHandler.class);
	String channel = null;
	String callerID = null;
	String calledNumber = null;
	String uniqueID = null;
	String extension = null;
	String remoteIP = null;
	String switchIP = null;

	public AGICallHandler(Socket p_socket) {

		super("AgiCallHandler");

		socket = p_socket;
		agiCallHander = this;

	}

	public void run() {
		running = true;

		// The whole header must fit in these 10240 bytes; start marks where the next read lands.
		byte data[] = new byte[10240];
		int start = 0;
		int availableData;
		long processingTime = 0;
		try {
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			while (running) {
				try {
					// available() is 0 at end of stream too, so with nothing waiting one byte is
					// read, blocking until it comes; a caller that hangs up before the header's
					// empty line ends the loop (read returns -1).
					availableData = Math.max(inputStream.available(), 1);

					if (availableData > 0) {
						// A header that fills the buffer before its empty line throws, and the
						// catch below closes the connection.
						if (start >= data.length)
							throw new IOException(
									"AGI request header exceeds "
											+ data.length + " bytes");
						// Clips the read to the space left, so read never writes past the buffer.
						availableData = Math.min(availableData, data.length
								- start);
						processingTime = System.currentTimeMillis();
						availableData = inputStream.read(data, start, availableData);
						if (availableData < 0)
							throw new IOException("AGI connection closed before the request header ended");
						// the AGI request header ends with an empty line
						if (containsTwoNewLine(data, start > 0 ? start - 1
								: start, start > 0 ? start + availableData + 1
								: start + availableData)) {
							// The search above starts one byte before the new data so that an LF
							// pair split across two reads is still found (LF at index 99 from the
							// last read, LF at 100 now). new String converts the whole buffer,
							// trailing zero bytes included.
							processReceivedData(new String(data));
							logger.debug("Time required to process agi request:"
									+ (System.currentTimeMillis() - processingTime));
						}
						start += availableData;
					}
				} catch (Exception ex) {
					logger.error("Got Exception :", ex);
					// When the socket is already gone the thread just ends; otherwise streams and
					// socket are closed, ignoring close errors.
					if (socket == null || socket.isClosed())
						return;
					try {
						inputStream.close();
						outputStream.close();
						socket.close();
					} catch (Exception xx) {
					}
					socket = null;
					return;
				}
			}

		} catch (Exception ex) {
			logger.error("Exception in getting input and out put stream");
		}

	}

	/**
	 * Only clears the flag; a read already blocked waiting for a byte keeps waiting.
	 */
	public void halt() {
		running = false;
	}

	/**
	 * Names not listed construct nothing. In every case the socket is closed as soon as the chosen
	 * constructor returns.
	 */
	public void processReceivedData(String req) {
		String script = getScriptName(req);

		if (script.equals("route.agi"))
			new RoutingAGI(socket, req);
		else if (script.equals("ivr_balance.agi"))
			new IVRBalance(socket, inputStream, outputStream, req);
		else if (script.equals("route_with_minute.agi"))
			new RoutingWithMinuteAnnouncementAGI(socket, inputStream,
					outputStream, req);
		else if (script.equals("calling_card.agi"))
			new CallingCardAGI(socket, inputStream, outputStream, req);
		else if (script.equals("calling_card_minute.agi"))
			new CallingCardWithMinuteAGI(socket, inputStream, outputStream, req);
		else if (script.equals("calling_card_music_untill_connect.agi"))
			new CallingCardWithMusicUntillConnect(socket, inputStream,
					outputStream, req);
		else if (script.equals("calling_card_balance_minute.agi"))
			new CallingCardWithBalanceAndMinuteAGI(socket, inputStream,
					outputStream, req);
		running = false;

		try {
			if (socket != null && !socket.isClosed())
				socket.close();
		} catch (Exception ioe) {
			logger.error("Exception at closing socket", ioe);
		}
		socket = null;

	}

	/**
	 * For the line "agi_network_script: route.agi\n" this returns "route.agi"; a missing key,
	 * newline or colon gives null.
	 */
	String getScriptName(String message) {
		int indexOfAgiScript = message.indexOf("agi_network_script");

		if (indexOfAgiScript < 0)
			return null;
		// 18 is the length of "agi_network_script", so the search for the line end starts just
		// past the key.
		int indexOfnewline = message.indexOf("\n", indexOfAgiScript + 18);
		if (indexOfnewline < 0)
			return null;
		int indexofColon = message.indexOf(":", indexOfAgiScript);
		if (indexofColon >= 0 && indexofColon <= indexOfnewline)
			return message.substring(indexofColon + 1, indexOfnewline).trim();
		return null;
	}

	/**
	 * endIndex is exclusive and clipped to the buffer size. Two adjacent LF bytes mark the blank
	 * line.
	 */
	boolean containsTwoNewLine(byte[] data, int offset, int endIndex) {

		int end = Math.min(endIndex, data.length);
		// i stops one short of end so data[i+1] stays in range; an empty range returns false.
		for (int i = offset; i < end - 1; i++)
			if (data[i] == 10 && data[i + 1] == 10)
				return true;
		return false;

	}

}
