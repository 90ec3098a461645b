/*
 * Handles a calling-card call that skips the balance announcement but announces the permitted talk
 * time, with no music while ringing; the base constructor does all the work.
 */
package ralrozo.agi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallingCardWithMinuteAGI extends  BasicCallingCard {

	Logger logger =LoggerFactory.getLogger(CallingCardWithMinuteAGI.class);
	

	
	public CallingCardWithMinuteAGI(  Socket p_socket ,InputStream inputStream , OutputStream outPutStream,	String req   ) {
		super(p_socket  ,inputStream , outPutStream,  req ,  false , true , false    );	
	}

}
