/*
 * Starts the server process. It handles the -v flag, loads logging settings from log4j2.xml in the
 * working directory, and registers itself for shutdown. It then starts the accounting,
 * authentication and failed-call threads and an optional routing listener on ports taken from
 * configuration, followed by the licensing client. After that it starts one AcctManager for each
 * row of the manager table, and an AGI server when conditions allow. shutDown, called through
 * ShutDownService, halts these components, pauses one second and exits.
 */
package com.zenratix;

import com.zenratix.accounting.AccountingThread;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;
import com.zenratix.authentication.AuthenticationThread;
import com.zenratix.routing.ExternalRoutingThread;
import com.zenratix.utils.RadiusConfiguration;
import com.reve.db.manager.DatabaseManager;
import com.reve.shutdown.ShutDownListener;
import com.reve.shutdown.ShutDownService;

import ralrozo.agi.AGIServer;
import ralrozo.asterisk.AcctManager;
import ralrozo.licensingserver.LicensingClient;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusServerApp implements ShutDownListener {

    static {
        // Turns off Log4j's own shutdown hook, so that logging lasts through shutDown(). Log4j reads
        // it once, when the first logger below starts it.
        System.setProperty("log4j.shutdownHookEnabled", "false");
    }
    /**
     * This logger is created when the class loads and is fetched again in main once the
     * configuration file has been applied.
     */
    static Logger logger = LoggerFactory.getLogger(RadiusServerApp.class);
    static AccountingThread acc;
    static AuthenticationThread aut;
    static ExternalRoutingThread ert;
    static RadiusServerApp rsp;
    public static final String VERSION = "4.1.2";
    public static final String APPLICATION_NAME = "RadiusServer";
    /**
     * This is a raw list of AcctManager objects, which shutDown casts back when halting them.
     */
    static ArrayList accountManagerList;
    private static LoggerContext context;
    static AGIServer agiServer;

    public static void main(String[] args) {
        // Only the first argument is checked, and -v exits before any logging setup or database
        // access.
        if (args != null && args.length > 0 && args[0].equalsIgnoreCase("-v")) {
            System.out.println("ralroZo "+APPLICATION_NAME+" Version " + VERSION);
            System.exit(0);
        }
        try {
            
            // The cast needs Log4j core to be the active implementation. Setting the location
            // reconfigures logging from the file path given.
            context = (LoggerContext) LogManager.getContext(false);
            File file = new File("log4j2.xml");

            context.setConfigLocation(file.toURI());
            
            
            logger = LoggerFactory.getLogger(RadiusServerApp.class);

            
            rsp = new RadiusServerApp();
            // The listener is registered before any thread starts.
            ShutDownService.getInstance().addShutDownListener(rsp);
            System.out.println("Starting ralroZo Radius Server "+VERSION+"..  ");
            // Ports come from numbered configuration entries. A missing or non-numeric value
            // throws, and the process then exits with status 1, as on a port already in use.
            acc = new AccountingThread(Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(2L)));
            aut = new AuthenticationThread(Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(1L)));
            // The failed-call processor starts before the accounting and authentication listeners.
            RadiusFailedCallProcessorThread.getInstance().start();
            acc.start();
            aut.start();
            String routingPortStr = RadiusConfiguration.getInstance().getConfigurationValue(3L);
            // When entry 3 is missing, routing is skipped. When it is present but not numeric,
            // parsing throws into the catch below and the process exits with status 1.
            if (routingPortStr != null) {
                logger.debug("Starting Routing Thread on port :" + routingPortStr);
                ert = new ExternalRoutingThread(Integer.parseInt(routingPortStr));
                ert.start();
            }

            new LicensingClient();
            System.out.println("ralroZo "+APPLICATION_NAME+" "+VERSION+" started successfully.");

        } catch (Exception e) {
            logger.error("Failed to start radius server.", e);
            System.exit(1);
        }


        // Failures from here on are only logged, and the threads started above keep running.
        Connection connection = null;
        Statement stmt = null;

        try {

            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            accountManagerList = new ArrayList();

            ResultSet rs = stmt.executeQuery("select amIP, amUser, amPassword, amPort from vbAsteriskManager_1_4");
            while (rs.next()) {
                String ip = rs.getString("amIP");
                String user = rs.getString("amUser");
                String pass = rs.getString("amPassword");
                int port = rs.getInt("amPort");
                AcctManager accountManager = new AcctManager(ip, user, pass, port);
                // Each manager is started before it is added to the list. If a later row fails,
                // the managers already added stay listed so shutDown can halt them.
                accountManager.start();
                accountManagerList.add(accountManager);
            }
            rs.close();
        } catch (Exception ex) {
            logger.error("Error while loading Asterisk Manager Client", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception e) {
                }
            }

        }

        // The AGI server is considered only when vbSharedSecret has at least one row with
        // NASTypeID 8, and starts only when configuration entry 17 holds its port.
        try {
            // A fresh connection is taken, because the earlier one was returned to the pool in the
            // finally block above.
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("select ip from vbSharedSecret where NASTypeID = 8");

            if (rs.next()) {
                String asteriskServerPort = RadiusConfiguration.getInstance().getConfigurationValue(17L);
                if (asteriskServerPort != null) {
                    agiServer = new AGIServer(Integer.parseInt(asteriskServerPort));
                    agiServer.start();
                }
            }

            rs.close();
        } catch (Exception ex) {
            logger.error("Error while starting AGI Server", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception e) {
                }
            }

        }

    }

    @Override
    public void shutDown() {
        // Listeners stop first, then the failed-call processor, then every AcctManager; the list
        // is cleared once all are halted.
        try {
            acc.stopListening();
            aut.stopListening();
            RadiusFailedCallProcessorThread.getInstance().stopService();
            if (accountManagerList != null) {
                for (int i = 0; i < accountManagerList.size(); i++) {
                    AcctManager accountManager = (AcctManager) accountManagerList.get(i);
                    accountManager.halt();
                }
                accountManagerList.clear();
            }
        } catch (Exception ex) {
            logger.error("Error while trying to stop Radius Server");
        }
        // This is a separate try, so the AGI server is halted even when the steps above threw.
        try {
            if (agiServer != null) {
                agiServer.halt();
            }
        } catch (Exception ex) {
            logger.error("Error while shutdown AGI Server", ex);
        }
        try {
            // Gives stopped threads one second before System.exit ends the JVM with status 0.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        System.exit(0);
    }
}
