/*
 * Writes call detail records with one shared insert that takes the table name as an argument.
 * Successful calls and calls without a terminating address are written here directly. Failed calls
 * are only handed on. Each write takes a pooled connection and returns it, and any error is logged
 * and the record dropped without telling the caller.
 */
package com.zenratix.accounting;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores CDRs: successful calls in vbStop_Accounting_Request, failed calls in vbFailedCall (written
 * by RadiusFailedCallProcessorThread), calls without a terminating address in vbPortBasedCDR. The
 * three tables have the same columns, named after the AccountingRequestDTO fields; text not
 * received is stored as '-1'. A uniqueCheckingStr already in a table is not stored again there.
 */
public class AccountingDAO {

    static Logger logger = LoggerFactory.getLogger(AccountingDAO.class);
    static AccountingDAO accountingDAO = null;

    public static AccountingDAO getInstance() {
        if (accountingDAO == null) {
            createAccountingDAO();
        }
        return accountingDAO;
    }

    private static synchronized void createAccountingDAO() {
        if (accountingDAO == null) {
            accountingDAO = new AccountingDAO();
        }
    }

    public void insertSuccessfulStopAccountingRequest(AccountingRequestDTO accDTO, String nasIP) {
        insert("vbStop_Accounting_Request", accDTO, nasIP);
    }

    public void insertFailedStopAccountingRequest(AccountingRequestDTO accDTO, String nasIP) {
        // Nothing is written here; the record and NAS IP go to
        // RadiusFailedCallProcessorThread.add.
        RadiusFailedCallProcessorThread.getInstance().add(accDTO, nasIP);
    }

    public void insertPortBasedCDR(AccountingRequestDTO accDTO) {
        // With a null nasIP, the text loop stores '-1' in NAS_IP_Address.
        insert("vbPortBasedCDR", accDTO, null);
    }

    void insert(String table, AccountingRequestDTO accDTO, String nasIP) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            // The unique key on uniqueCheckingStr makes a repeated Stop a no-op.
            ps = connection.prepareStatement("insert ignore into " + table + " (NAS_IP_Address, User_Name, Calling_Station_Id, Called_Station_Id_In, Called_Station_Id_Out, Acct_Session_Id, Tenor_NAS_Port, Access_Number, h323_remote_address, terminating_IP_Address, h323_disconnect_cause, h323_incoming_conf_id, h323_setup_time, h323_connect_time, h323_disconnect_time, uniqueCheckingStr) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // The array order must match columns 1 to 12 of the statement above; inserting an
            // entry shifts every later column.
            String[] texts = {nasIP, accDTO.User_Name, accDTO.Calling_Station_Id, accDTO.Called_Station_Id_In, accDTO.Called_Station_Id_Out, accDTO.Acct_Session_Id, accDTO.Tenor_NAS_Port, accDTO.Access_Number, accDTO.h323_remote_address, accDTO.terminating_IP_Address, accDTO.h323_disconnect_cause, accDTO.h323_incoming_conf_id};
            for (int i = 0; i < texts.length; i++) {
                ps.setString(i + 1, texts[i] == null ? "-1" : texts[i]);
            }
            // The three times are bound as numbers at positions 13 to 15, so the '-1' rule for
            // text does not apply to them.
            ps.setLong(13, accDTO.h323_setup_time);
            ps.setLong(14, accDTO.h323_connect_time);
            ps.setLong(15, accDTO.h323_disconnect_time);
            // Left null when no key was built, so such records are all kept.
            ps.setString(16, accDTO.uniqueCheckingStr);
            ps.execute();
        } catch (Exception ex) {
            // The caller gets no exception; the record is lost apart from this log line.
            logger.error("Error while inserting into " + table, ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex2) {
                }
            }
            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception ex2) {
                }
            }
        }
    }
}
