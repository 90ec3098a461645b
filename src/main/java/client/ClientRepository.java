/*
 * Keeps rows of the vbClient table in memory so that a client can be found by account ID or by
 * billing password without a query. A single instance is built on first use through getInstance,
 * which also registers it with RepositoryManager and starts the balance and package repositories.
 * reload either reads every non-deleted row or only the rows changed since
 * RepositoryManager.lastModifyTime, and it updates both maps in place. reload and the two lookups
 * synchronize on the instance, so a reader never sees the maps halfway through a row.
 */
package client;

import clientpackage.ClientPackageNumberRepository;
import clientpackage.ClientPackageRepository;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientRepository implements Repository {

    static Logger logger = LoggerFactory.getLogger(ClientRepository.class);
    /**
     * This map and clientByPassword hold the same ClientDTO objects, so an update made in reload
     * is seen through either key.
     */
    HashMap<Long, ClientDTO> accountIDMap;
    HashMap<String, ClientDTO> clientByPassword;
    /**
     * Being volatile lets getInstance read the field without a lock, while createClientRepository
     * does the locked second check.
     */
    static volatile ClientRepository clientRepository = null;
    /**
     * Only getTableName returns this; the SQL in reload names the table directly, so changing this
     * does not change the query.
     */
    String tableName = "vbClient";

    private ClientRepository() {
        accountIDMap = new HashMap<Long, ClientDTO>();
        clientByPassword = new HashMap<String, ClientDTO>();
        // The instance registers itself before createClientRepository assigns it to the static
        // field.
        RepositoryManager.getInstance().addRepository(this);

    }

    public static ClientRepository getInstance() {
        if (clientRepository == null) {
            createClientRepository();
        }
        return clientRepository;
    }

    /**
     * The second null check, made under the class lock, stops two threads that both passed the
     * first check from each building an instance. The other repositories start only once, after
     * this instance exists.
     */
    private static synchronized void createClientRepository() {
        if (clientRepository == null) {
            clientRepository = new ClientRepository();
            ClientBalanceRepository.getInstance();
            ClientPackageRepository.getInstance();
            ClientPackageNumberRepository.getInstance();
        }

    }

    @Override
    public synchronized void reload(boolean reloadAll) {


        // Values below are read by position 1 to 21 (clVideoStatus also by name), so inserting or
        // reordering a column shifts every later index.
        String sql = "select clAccountID,clIsDeleted, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID,clBillingPassword,  clStatus, clMaxCalls , clTerRatePlan," + "clIVRCurrencyAndLanguage, clVideoStatus,clAuthenticationType,clDisableChildIVR,clTopUpRatePlan, clProxyMedia,clANIAsCallBackCallerID,clResPartitionID,clMTRatePlanID,clResellerType,clMinAndBalanceIVR " + " from vbClient";

        // Neither branch clears the maps first, and entries are only added, updated or removed row
        // by row.
        if (reloadAll) {
            sql += " where clIsDeleted =0";
        } else {
            // The incremental query also returns deleted rows, which lets the removal branch below
            // drop them from the cache.
            sql += " where clLastModificationTime >=" + RepositoryManager.lastModifyTime;
        }
        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        long startTime = System.currentTimeMillis();
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                long accountID = resultSet.getLong(1);
                boolean isDeleted = resultSet.getBoolean(2);
                String customerID = resultSet.getString(3);
                String password = resultSet.getString(7);
                int customerType = resultSet.getInt(4);
                // A deleted row that is not cached is skipped. A deleted row that is cached is
                // removed from both maps, using the password it was cached under.
                ClientDTO row = accountIDMap.get(accountID);
                if (row == null) {
                    if (isDeleted) {
                        continue;
                    }
                    row = new ClientDTO(); //new instance
                    accountIDMap.put(accountID, row);
                    clientByPassword.put(password, row);
                } else {
                    if (isDeleted) {
                        accountIDMap.remove(accountID);
                        clientByPassword.remove(row.getBillingPassword());
                        continue;
                    } else {
                        // so data is already stored in the hashmap need to check for password;
                        if (!password.equals(row.getBillingPassword())) {
                            clientByPassword.remove(row.getBillingPassword());
                            clientByPassword.put(password, row);
                        }
                    }
                }

                // Fields are overwritten on the same object that both maps already hold, so no map
                // update is needed here.
                row.setAccountID(accountID);
                row.setCustomerID(customerID);
                row.setCustomerTypeID(customerType);
                row.setParentAccountNo(resultSet.getLong(5));
                row.setRatePlanID(resultSet.getLong(6));
                row.setBillingPassword(password);
                row.setStatusID(resultSet.getInt(8));
                row.setMaxConcurrentCallLimit(resultSet.getInt(9));
                row.setTerRatePlanID(resultSet.getLong(10));
                // The low byte is the language and the next byte is the currency. For example,
                // 0x0203 gives language 3 and currency 2. The byte cast makes values from 128 to
                // 255 negative.
                int ivrCurLanVid = resultSet.getInt(11);
                int ivrProp = ivrCurLanVid & 0xFF;
                row.setIVRLanguage((byte) ivrProp);
                ivrCurLanVid >>= 8;
                ivrProp = ivrCurLanVid & 0xFF;
                row.setIVRCurrency((byte) ivrProp);

                // each byte of the status column holds one feature flag
                long videoAndRecordingStatus = resultSet.getInt("clVideoStatus");
                long tempval = videoAndRecordingStatus & 0XFF;
                videoAndRecordingStatus >>= 8;
                // A flag is on only when its byte equals exactly 1. For example, 0x01000101 sets
                // video, callRecord and chat, and leaves fileSharing off.
                row.setVideoStatus(tempval == 1);
                tempval = videoAndRecordingStatus & 0XFF;
                videoAndRecordingStatus >>= 8;
                row.callRecord = tempval == 1;
                tempval = videoAndRecordingStatus & 0XFF;
                videoAndRecordingStatus >>= 8;
                row.fileSharing = tempval == 1;
                tempval = videoAndRecordingStatus & 0XFF;
                row.chat = tempval == 1;

                // From the low byte up, the bytes are PIN, caller ID, prefix and IP. Any non-zero
                // byte turns a method on, so 0x00020001 enables PIN and prefix.
                long authType = resultSet.getLong(13);
                tempval = authType & 0XFF;
                authType >>= 8;
                row.setAuthByPIN(tempval > 0);
                tempval = authType & 0XFF;
                authType >>= 8;
                row.setAuthByCallerID(tempval > 0);
                tempval = authType & 0XFF;
                authType >>= 8;
                row.setAuthByPrefix(tempval > 0);
                tempval = authType & 0XFF;
                authType >>= 8;
                row.setAuthByIP(tempval > 0);
                row.setDisableChildIVR(resultSet.getBoolean(14));
                row.setTopUpRatePlan(resultSet.getInt(15));
                row.setProxymedia(resultSet.getInt(16));
                row.m_ANIAsCallBackCallerID = resultSet.getInt(17);
                row.m_ResPartitionID = resultSet.getLong(18);
                row.moneyTransferRatePlanID = resultSet.getLong(19);
                row.m_resellerType = resultSet.getInt(20);
                
                // The low byte turns on the minutes IVR and the next byte turns on the balance
                // IVR; any non-zero value counts.
                long minAndBalanceIVR = resultSet.getInt(21);
                tempval = minAndBalanceIVR & 0XFF;
                minAndBalanceIVR >>= 8;
                row.playMinIvr = tempval > 0;
                tempval = minAndBalanceIVR & 0XFF;
                minAndBalanceIVR >>= 8;
                row.playBalanceIVR = tempval > 0;

            }
            resultSet.close();
            // Timing is logged only for full reloads, to keep frequent incremental reloads quiet.
            if (reloadAll) {
                logger.debug("client Repositroy reloaded time:" + (System.currentTimeMillis() - startTime));
            }
        } catch (Exception ex) {
            // An exception ends the loop, but rows applied before it stay in the maps.
            logger.error("Error while getting client information", ex);
        } finally {
            try {
                stmt.close();
            } catch (Throwable e) {
            }
            try {
                if (connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns null for an account that was never loaded or was removed as deleted. The boxed Long
     * matches map keys by equals.
     */
    public synchronized ClientDTO getClient(long accountID) {
        return this.accountIDMap.get(new Long(accountID));
    }

    /**
     * The lookup is an exact, case-sensitive match on the password as stored in the table.
     */
    public synchronized ClientDTO getClientByPassword(String password) {
        return this.clientByPassword.get(password);
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
