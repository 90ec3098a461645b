/*
 * Handles a calling-card call that announces both the balance and the permitted talk time, without
 * music while ringing, entirely inside the base constructor.
 */
package ralrozo.agi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallingCardWithBalanceAndMinuteAGI extends BasicCallingCard {
	Logger logger =LoggerFactory.getLogger(CallingCardWithBalanceAndMinuteAGI.class);
	
	public CallingCardWithBalanceAndMinuteAGI(	Socket p_socket, InputStream p_iStream , OutputStream p_oStream , String request ) {
			
		super( p_socket ,  p_iStream , p_oStream ,  request , true , true , false	);	
	}

}
