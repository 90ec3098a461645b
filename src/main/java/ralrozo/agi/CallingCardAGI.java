/*
 * Handles a calling-card call that announces the balance before dialing, skips the talk-time
 * announcement and plays no music while the destination rings.
 */
package ralrozo.agi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallingCardAGI  extends BasicCallingCard {

	Logger logger =LoggerFactory.getLogger(CallingCardAGI.class);
	

	
	public CallingCardAGI( Socket p_socket ,InputStream inputStream , OutputStream outPutStream,	String req   ) {
		super( p_socket  ,inputStream, outPutStream, req ,  true , false , false    );	
	}
}
