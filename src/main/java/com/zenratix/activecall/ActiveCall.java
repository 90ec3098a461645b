/*
 * A lazily created singleton that keeps vbRunningCall through DatabaseManager connections.
 * addActiveCall inserts a row per Start, removeActiveCall deletes by session and NAS, and
 * getTotalRunningCalls counts rows per originating account. Each method takes its own connection
 * and frees it in finally. Database errors are logged and swallowed, so callers never see them.
 */
package com.zenratix.activecall;

import client.ClientDTO;

import com.reve.db.manager.DatabaseManager;
import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The calls in progress, one vbRunningCall row each, from an accounting Start (or an Asterisk
 * Link) until its Stop (or Hangup). Addresses are stored as numbers from IPConvert.
 */
public class ActiveCall {

	static Logger logger = LoggerFactory.getLogger(ActiveCall.class);
	static ActiveCall activeCall = null;

	private ActiveCall() {
	}

	/**
	 * The unlocked check skips the lock once the instance exists; createActiveCall checks again
	 * under the lock so two first callers still create only one.
	 */
	public static ActiveCall getInstance() {
		if (activeCall == null) {
			createActiveCall();
		}
		return activeCall;
	}

	private static synchronized void createActiveCall() {
		if (activeCall == null) {
			activeCall = new ActiveCall();
		}
	}

	/**
	 * Adds the call, with the originating account found as authorization finds it (-1 when
	 * none).
	 */
	public void addActiveCall(AccountingRequestDTO dto, String nasIP) {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			// The account is looked up before any connection is taken, from user name, called and
			// calling numbers and the remote address.
			long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(dto.User_Name, dto.Called_Station_Id_In, dto.Calling_Station_Id, dto.h323_remote_address);
			// The row ID comes from DatabaseManager's sequence for vbRunningCall, not from the
			// database.
			long id = DatabaseManager.getInstance().getNextSequenceId("vbRunningCall");
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("insert into vbRunningCall (rcID, sessionID, nasIPAddress, orgClientAccountID, orgIPAddress, terIPAddress, callingStationID, calledStationID, connectTime, creationTime) values (?,?,?,?,?,?,?,?,?,?)");
			ps.setLong(1, id);
			ps.setString(2, dto.Acct_Session_Id);
			// Addresses become numbers through IPConvert; a missing or malformed one, such as a
			// Start without a terminating address, is stored as -1.
			ps.setLong(3, IPConvert.stringToLong(nasIP));
			ps.setLong(4, orgClientAccountID);
			ps.setLong(5, IPConvert.stringToLong(dto.h323_remote_address));
			ps.setLong(6, IPConvert.stringToLong(dto.terminating_IP_Address));
			ps.setString(7, dto.Calling_Station_Id);
			ps.setString(8, dto.Called_Station_Id_In);
			// connectTime is the switch's connect time in milliseconds, -1 if the Start had none;
			// creationTime is when this row was written.
			ps.setLong(9, dto.h323_connect_time);
			ps.setLong(10, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("Error while adding active call " + dto.Acct_Session_Id, ex);
		} finally {
			try {
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Removes the rows of the call's Acct_Session_Id from that NAS.
	 */
	public void removeActiveCall(AccountingRequestDTO dto, String nasIP) {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// Matching the NAS address as well keeps a session ID used by another switch from
			// removing that switch's call; all matching rows go, duplicates included.
			ps = connection.prepareStatement("delete from vbRunningCall where sessionID = ? and nasIPAddress = ?");
			ps.setString(1, dto.Acct_Session_Id);
			ps.setLong(2, IPConvert.stringToLong(nasIP));
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("Error while removing active call " + dto.Acct_Session_Id, ex);
		} finally {
			try {
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Running calls of the client as originator; 0 when the query fails.
	 */
	public static int getTotalRunningCalls(ClientDTO client) {
		int total = 0;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// Counts the account's rows from every NAS; Starts whose account was not found are
			// counted under -1.
			ps = connection.prepareStatement("select count(*) from vbRunningCall where orgClientAccountID = ?");
			ps.setLong(1, client.getAccountID());
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next()) {
				total = resultSet.getInt(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while counting running calls", ex);
		} finally {
			try {
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
		return total;
	}
}
