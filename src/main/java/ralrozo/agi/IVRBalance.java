/*
 * Answers a phone call by writing AGI-style text commands to a socket's output stream, then speaks
 * the caller's card balance or says the card is invalid. The constructor stores the streams,
 * handles the whole call through service, and then closes both streams. service parses caller ID,
 * dialed number and originating IP from the request text and resolves an account ID from them.
 * Each command method writes one newline-terminated line through send, then polls the input stream
 * for a reply before the next command goes out, so prompts are issued strictly in order.
 */
package ralrozo.agi;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.MessageParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IVRBalance {

    Logger logger = LoggerFactory.getLogger ( IVRBalance.class );
    Socket socket;
    InputStream iStream;
    OutputStream oStream;

    public IVRBalance( Socket p_socket, InputStream p_inputStream, OutputStream p_outStream, String p_req  ) {
        socket = p_socket;
        iStream = p_inputStream;
        oStream = p_outStream;
        // The call is fully handled before the constructor returns; failures while closing the
        // streams are swallowed and both fields are nulled afterwards.
        service ( p_req );



        try {
            iStream.close();
            oStream.close();
        } catch ( Exception e ) {
        }
        iStream = null;
        oStream = null;

    }

    /**
     * With this constructor the streams stay null, so send writes nothing and each command's
     * polling loop ends in its swallowed exception.
     */
    public IVRBalance(  ){
    }

    public void service ( String req ) {
        logger.debug ( "Get a Balance IVR Request" );
        String callerID = MessageParser.getCallerID(req);
        String dialedNumber=MessageParser.getDnid(req);
        String originatingIP =  MessageParser.getOriginatingIP( req );

        answer ();

        Playback ( "welcome" ); ///this is for welcoming you

        //get a customer using first radius authentication
        long accountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(callerID, dialedNumber, callerID,originatingIP ) ;
        // An ID of -1 from the authentication lookup means no account matched, which leads to the
        // invalid-card prompts.
        if( accountID != -1 ) {
            ClientDTO clientDTO = ClientRepository.getInstance().getClient( accountID );
            // The client's total limit is the figure spoken to the caller as the balance.
            double creditAmount = clientDTO.getTotalLimit();
            logger.debug ( "Credit Amount:" + creditAmount );
             if ( creditAmount > 0.0  ) {
                 Playback ( "your" );
                 Playback ( "card-balance-is" );

                 // round to whole cents first so binary fractions don't drop a cent
                 long totalCents = Math.round ( creditAmount * 100 );
                 // For example, 0.29 * 100 evaluates to 28.999999999999996, which rounds to 29,
                 // giving 0 dollars and 29 cents rather than 28.
                 long doller =  totalCents / 100;
                 // For a positive amount the remainder is always between 0 and 99.
                 long cent = totalCents % 100;

                 sayNumber( Long.toString( doller ) );
                 Playback( "dollars" );

                 Playback ( "and" );


                 sayNumber ( Long.toString ( cent ) );
                 Playback ( "cents" );


                 ///here we have say goodbye for finished
                 Playback( "vm-goodbye");
                 hangup();

             }else if ( creditAmount <= 0.0   ) {
                 Playback ( "your" );
                 Playback ( "card-balance-is" );
                 sayNumber ( "0" );
                 Playback ( "dollars" );
                 Playback( "vm-goodbye" );

                 ///This is for hangup or off the  call
                 hangup();
             }
        } else {
            Playback ( "your" );
            Playback( "card-is-invalid");

            Playback ( "vm-goodbye" );
            ///this is for hangup the call
            hangup();
}

    }



    void hangup (  ) {
        String hangUP = "HANGUP\n";

        send ( hangUP.getBytes() );

        byte[] response = new byte[1024];
        int available = 0;

        try {
            // The loop polls up to 1000 times with 5 ms sleeps, about five seconds, and returns
            // after the first chunk of reply bytes, which is read and discarded; a timeout or
            // exception just returns.
            for ( int i = 0; i < 1000; i++ ) {
                if ( ( available = iStream.available() ) > 0 ) {
                    iStream.read ( response, 0, available );
                    return;
                } else {
                    Thread.sleep ( 5 );
                }
            }
        } catch ( Exception e ) {


        }
    }



    void sayNumber ( String number ) {
        // The number is quoted and followed by an empty quoted argument, so no digits are set to
        // interrupt the speech.
        String sayNumber = "SAY NUMBER \"" + number + "\"  \"\"\n";

        send ( sayNumber.getBytes() );

        byte[] response = new byte[1024];
        int available = 0;

        try {
            for ( int i = 0; i < 1000; i++ ) {
                if ( ( available = iStream.available() ) > 0 ) {
                    iStream.read ( response, 0, available );
                    return;
                } else {
                    Thread.sleep ( 5 );
                }
            }
        } catch ( Exception e ) {


        }
    }



    void answer () {
        String answer = "ANSWER\n";

        send ( answer.getBytes() );

        byte[] response = new byte[100];
        int available = 0;

        try {
            for ( int i = 0; i < 1000; i++ ) {
                if ( ( available = iStream.available() ) > 0 ) {
                    iStream.read ( response, 0, available );
                    return;
                } else {
                    Thread.sleep ( 5 );
                }
            }
        } catch ( Exception e ) {


        }
    }




    void Playback ( String fileName ) {


        // The file name is sent unquoted, so it must not contain spaces or line breaks.
        String createCommand = "EXEC Playback " + fileName + "\n";

        send ( createCommand.getBytes() );

        byte[] response = new byte[100];
        int available = 0;

        try {
            for ( int i = 0; i < 1000; i++ ) {
                if( ( available = iStream.available() ) > 0) {
                    iStream.read( response,0,available);

                    return;
                } else {
                    Thread.sleep( 5 );
                }
            }
        } catch( Exception e ) {


        }
    }



    public void send ( byte[] data ) {
        try {
            // Writes are skipped when the stream is null, and write errors are only logged, so a
            // failed command never stops the call flow.
            if ( oStream != null ) {
                oStream.write ( data );
                oStream.flush();

            }
        } catch ( Exception x ) {
            logger.error ( "Could not send data ", x );

        }
    }


}
