package ralrozo.asterisk;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 100 KB circular byte buffer. t is the last byte written and h the last byte consumed, so unread
 * bytes are h+1..t and h == t means empty.
 */
class ManagerMessageQueue {

	static Logger logger =  LoggerFactory.getLogger(ManagerMessageQueue.class);

	byte[] data;
	int t;
	int h;

	ManagerMessageQueue() {
		data = new byte[1024 * 100];
		t = 0;
		h = 0;
	}

	/**
	 * Reads what available() reports, never past the array end nor onto h, the last consumed
	 * byte, so unread bytes are kept; the rest arrives on a later call. available() is 0 at end
	 * of stream too, so with nothing waiting one byte is read, blocking until it comes, and a
	 * closed connection throws. Returns 0 only when the buffer is full.
	 */
	int read(InputStream inputStream) throws IOException {
		int available = Math.max(inputStream.available(), 1);
		int start = (t + 1) % data.length;
		int room = (start <= h ? h : data.length) - start;
		if (room <= 0)
			return 0;
		int n = inputStream.read(data, start,
				available > room ? room : available);
		if (n < 0)
			throw new IOException("Connection closed by the Asterisk Manager");
		// Example: t=9 and 5 bytes read into 10..14 leaves t=14.
		t = start + n - 1;
		logger.debug("Read data:" + n);
		return n;
	}

	/**
	 * Returns one message including its "\r\n\r\n", or null if no complete message is buffered.
	 */
	String getNextMessage() {
		if (h == t)
			return null;

		String OneEvent = null;
		int endOfpacket =0;

		int hplus1 =(h+1)%data.length;
		if (t > h) {			
			  endOfpacket = containsTwoSlashRslashN(data, hplus1 , t-h);
			if (endOfpacket > 0) { //event message appear in between buffer
				// Example: h=9 with the terminator at 20 takes bytes 10..23, which is 14 = 20-9+3
				// bytes. h then points at the terminator's last byte.
				OneEvent = new String(data,hplus1, endOfpacket - h +3);
				h = endOfpacket +3;
			}
		} else {
			
			 // Wrapped data: search from h+1 to the array end first.
			 endOfpacket = containsTwoSlashRslashN(data, hplus1 , data.length - h - 1);
			if (endOfpacket > 0) {
				OneEvent = new String(data,hplus1 , endOfpacket - h +3);
				h = endOfpacket + 3;
			} else {
				// the message terminator may wrap around the end of the buffer
				int OverlappingType = containsOverlappingSlashRslashN(data);
				switch (OverlappingType) {
				case 0:
					// Terminator lies wholly at the start of the array; the message is the tail
					// after h plus bytes 0..endOfpacket+3.
					endOfpacket = containsTwoSlashRslashN(data, 0, t + 1);
					if (endOfpacket >= 0) {
						
						String firstHalf = new String(data, hplus1, data.length - h - 1);
						String secondHalf = new String(data, 0, endOfpacket + 1 +3);
						OneEvent = firstHalf + secondHalf;
						h = (endOfpacket + 3);
					}
					break;

				case 1:
					// The terminator bytes at the start of the array are appended as text, and h
					// lands on its last byte.
					OneEvent = new String(data, hplus1, data.length - h - 1) + "\n";
					h = 0;
					break;
				case 2:
					OneEvent = new String(data, hplus1, data.length - h - 1)+ "\r\n";
					h  = 1;
					break;
				case 3:
					OneEvent = new String(data, hplus1, data.length - h - 1)+ "\n\r\n";
					h = 2;
					break;
				default:
					break;
				}
			}
		}

		return OneEvent;
	}	

	int containsTwoSlashRslashN(byte[] data, int offset, int length) {
		int lastIndex = offset + length - 3;
		for (int i = offset; i < lastIndex; ++i) {

			if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r'
					&& data[i + 3] == '\n') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns 1, 2 or 3 when the terminator's last 1, 2 or 3 bytes sit at indexes 0.., and 0
	 * otherwise.
	 */
	int containsOverlappingSlashRslashN(byte[] p_data) {

		if (p_data[p_data.length - 3] == '\r'
				&& p_data[p_data.length - 2] == '\n'
				&& p_data[p_data.length - 1] == '\r'
				&& p_data[0] == '\n') {
			return 1;
		} else if (p_data[p_data.length - 2] == '\r'
				&& p_data[p_data.length - 1] == '\n' && p_data[0] == '\r'
				&& p_data[1] == '\n') {
			return 2;
		} else if (p_data[p_data.length - 1] == '\r' && p_data[0] == '\n'
				&& p_data[1] == '\r' && p_data[2] == '\n') {
			return 3;
		} else
			return 0;
	}

	
}
