/*
 * Handles a calling-card call that announces the balance, skips the talk-time announcement and
 * asks the dial step to play music until the destination answers.
 */
package ralrozo.agi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallingCardWithMusicUntillConnect extends BasicCallingCard {
	Logger logger =LoggerFactory.getLogger(CallingCardWithMusicUntillConnect.class);
	public CallingCardWithMusicUntillConnect(  Socket  p_socket ,final InputStream  inputStream , final OutputStream  outPutStream,String  req   ) {
		super( p_socket,inputStream , outPutStream,   req ,  true , false , true    );	
	}
	
}
