/*
 * Decides whether a call may start and for how long, and provides byte-level helpers for building
 * and signing RADIUS messages. Callers first identify the originating account through
 * getOriginatingClientAccountID, which tries gateway IP, then caller ID, then PIN, then dialed
 * prefix. The authorize and authenticate methods then check that account and its parent chain
 * against credit, status and concurrency limits. They pick a rate through getOriginatingRateID and
 * write credit, account and permitted talk time into the caller's HashMap. Results are integer
 * codes, where 1 accepts and each negative value names a rejection. State lives in repository
 * singletons, RadiusConfiguration values and pooled database connections, and the class keeps no
 * mutable state besides its logger; the remaining helpers parse date strings, append attributes to
 * byte arrays, compose packets and compute the MD5 response authenticator.
 */
package com.zenratix;

import billing.BillGenerator;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.RadiusConfiguration;
import com.reve.db.manager.DatabaseManager;

import did.DIDCallingCardDTO;
import did.DIDCallingCardRepository;
import did.DIDOutgoingClientDTO;
import did.DIDOutgoingDTO;
import did.DIDRateRepository;
import did.DidRateDTO;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import gateway.ClientGatewayCategoryRepository;
import gateway.ClientGatewayDTO;
import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.GatewayPinBatchRepository;
import pin.PinBatchDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

import rate.RateDTO;
import rate.RateRepository;

import rateplan.DestinationRatePlanRepository;
import rateplan.FNFDestinationRatePlanRepository;
import rateplan.RatePlanRepository;

/**
 * Used only through its static methods; main just exercises getDateInMS on a sample string.
 */
public class AccountingAuthenticationUtil
{

	static Logger logger = LoggerFactory.getLogger(AccountingAuthenticationUtil.class);

	/**
	 * String keys the methods use when they write results into the caller-supplied HashMap;
	 * callers read the same keys back.
	 */
	public static final String CREDIT_AMOUNT = "CREDIT_AMOUNT";
	public static final String ACTUAL_TIME = "ACTUAL_TIME";
	public static final String SOUNDED_TIME = "SOUNDED_TIME";
	public static final String DESTINATION_CODE = "DESTINATION_CODE";
	public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
	public static final String TAX = "TAX";
	public static final String ACCOUNT_ID = "ACCOUNT_ID";
	public static final String STOP_RETRY = "STOP_RETRY";

	/**
	 * Parses one sample string with getDateInMS and prints the milliseconds. A
	 * DateTimeParseException is printed, and any other exception is logged and rethrown unchecked.
	 */
	public static void main(String[] args) {

		new AccountingAuthenticationUtil();

		String dateString = "16:28:30.296 +04 Mon May 13 2024";
		try {
			long t=getDateInMS(dateString);
            System.out.println(t);
		} catch (DateTimeParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			logger.error("",e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fallback parser for the layout "time offset weekday month day year", used when
	 * SimpleDateFormat rejects it. The string must split on single spaces into exactly six parts,
	 * else a DateTimeParseException is thrown. Only the time part and the rejoined month, day and
	 * year build the result, which carries no zone.
	 */
	private LocalDateTime parseCustomDateTime(String dateString) throws DateTimeParseException {
		String[] parts = dateString.split(" ");
		if (parts.length != 6) {
			throw new DateTimeParseException("Invalid date format", dateString, 0);
		}

		String time = parts[0];
		String offset = parts[1];
		String dayOfWeek = parts[2];
		String month = parts[3];
		String dayOfMonth = parts[4];
		String year = parts[5];

		String timeFormat= "HH:mm:ss.SSS";
		DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormat);
		LocalTime parsedTime = LocalTime.parse(time, timeFormatter);

		// Month, day and year are joined again so a single "MMM dd yyyy" pattern can parse them
		// together.
		String monthDayYear = String.join(" ", month, dayOfMonth, year);
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MMM dd yyyy");
		LocalDate parsedDate = LocalDate.parse(monthDayYear, dateFormatter);

		LocalDateTime finalDateTime = LocalDateTime.of(parsedDate, parsedTime);
		return finalDateTime;
	}

	/**
	 * Turns a date string into epoch milliseconds, choosing the format by character position. A
	 * colon at index 2 means a time-first layout, and a dash at index 4 means "yyyy-MM-dd
	 * HH:mm:ss" with an optional fraction. Any other shape returns -1 rather than throwing. Every
	 * exception, including an index error on a string shorter than the checked position, is logged
	 * with the input and rethrown.
	 */
	public static long getDateInMS(String dateString) throws Exception {
		try 
		{
			//Remove a leading '*' or '.' before the date.
			if(dateString.startsWith("*") || dateString.startsWith(".")){
				dateString = dateString.substring(1);
			}

			//HH:mm:ss.SSS zzz EEE MMM dd yyyy
			if(dateString.charAt(2) == ':'){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS zzz EEE MMM dd yyyy");
				Date d = null;

				// SimpleDateFormat is tried first; only when it throws does parseCustomDateTime
				// get the string.
				try {
					d = df.parse(dateString);
					return d.getTime();
				} catch (Exception ee) {
					try{
						logger.debug("parsing with custom parser for dateString :{}",dateString);
						AccountingAuthenticationUtil util = new AccountingAuthenticationUtil();
						LocalDateTime dateTime = util.parseCustomDateTime(dateString);
						// The custom result has no zone, so it is pinned to UTC to get an epoch
						// value. A second failure is logged here and rethrown, and the outer
						// handler logs it again.
						long millis = dateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
						logger.debug("in millis :"+millis);
						return millis;
					} catch (DateTimeParseException e) {
						logger.error("error",e);
						throw e;
					}
				}
			}

			//yyyy-MM-dd HH:mm:ss[.SSSSSS]
			if(dateString.charAt(4) == '-')
			{
				// A dot at index 19 marks a fractional-seconds part; its first three digits are the
				// milliseconds.
				if(dateString.length() > 19 && dateString.charAt(19) == '.'){
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					// Cutting to at most 23 characters keeps "yyyy-MM-dd HH:mm:ss.SSS". For
					// example, a fraction ".123456" becomes ".123", so SimpleDateFormat does not
					// read all six digits as 123456 milliseconds.
					Date d = df.parse(dateString.substring(0, Math.min(23, dateString.length())));

					return d.getTime();
				}
				
				// Without a fraction the text must match to the second; DateFormat.parse(String)
				// ignores any text after what it consumed.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = df.parse(dateString);

				return d.getTime();				
			}
			
			// Neither position marker matched, so -1 tells the caller the format was not
			// recognised.
			return -1;
		}
		catch(Exception ex)	
		{
			logger.error("Failed to parse Date string <" + dateString + ">", ex);
			throw ex;
		}
	}

	/**
	 * Parses the "EEE MMM dd HH:mm:ss:SSS yyyy" layout, where the milliseconds follow the seconds
	 * after a colon rather than a dot, as in a time written 16:28:30:296. Failures are logged with
	 * the input and rethrown.
	 */
	public static long getDialogicIMGDateInMS(String DateString) throws Exception {
		try 
		{
			SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss:SSS yyyy");

			Date d = df.parse(DateString);

			return d.getTime();			
		}
		catch(Exception ex)	
		{
			logger.error("Failed to parse Date string <" + DateString + ">", ex);
			throw ex;
		}
	}

	/**
	 * Serialises a RADIUS header (code, identifier, two-byte length, 16-byte authenticator)
	 * followed by the raw attribute bytes, and wraps them in a DatagramPacket for hostname:port.
	 * The length argument is written into the header as given, so the caller must pass 20 plus the
	 * attribute byte count for the header to match the body. An authenticator shorter than 16
	 * bytes makes the write throw. Errors are logged, not thrown, and a failure while writing
	 * returns null.
	 */
	public static DatagramPacket composeRadiusPacket(int port, String hostname, byte code, byte identifier, short length, byte[] requestAuthenticator, byte[] requestAttributes) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		DatagramPacket packetOut = null;

		try {
			/* write the code to the output stream */
			output.writeByte(code);

			/* write the identifier to the output stream */
			output.writeByte(identifier);

			/* write the length to the output stream */
			output.writeShort(length);

			/* write the 16-byte request authenticator to the output stream */
			output.write(requestAuthenticator, 0, 16);

			/* copy all the attributes to the output stream */
			if (requestAttributes != null) {
				output.write(requestAttributes, 0, requestAttributes.length);
			}

			// setData below replaces this buffer and, per DatagramPacket, resets the offset to 0
			// and the length to the array size. The bytes sent are therefore exactly what the
			// stream produced.
			packetOut = new DatagramPacket(new byte[length], length);
			packetOut.setPort(port);
			packetOut.setAddress(InetAddress.getByName(hostname));
			packetOut.setLength(length);
			packetOut.setData(baos.toByteArray());              

			output.close();
			baos.close();

		} catch (Exception e) {
			logger.error("Error while composeing radius packet", e);
		}
		return packetOut;
	}

	/**
	 * Returns true when vbRunningCall holds a row for this account with terIPAddress above zero.
	 * Query errors are logged at debug level and read as not busy.
	 */
	public static boolean isOriginatingPINBusy(long originatingClientAccountID) {
		boolean result = false;
		String sql = "select orgClientAccountID from vbRunningCall where orgClientAccountID = " + originatingClientAccountID + " and terIPAddress > 0";
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet r = stmt.executeQuery(sql);
			if (r.next()) {
				result = true;
			}
			r.close();
		} catch (Exception ex) {
			logger.debug("Error while checking OriginatingPINBusy", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Compares the row count of vbRunningCall with configuration value 19. If the query or the
	 * parse fails, the limit stays 0, the count is at least 0, and the method returns true, so
	 * callers reject the call with -8.
	 */
	public static boolean isTotalLimitExceeded() {
		String sql = "select count(*) from vbRunningCall";
		Connection connection = null;
		Statement stmt = null;
		long totalRunningCall = 0;
		long totalLimit = 0;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet r = stmt.executeQuery(sql);
			if (r.next()) {
				totalRunningCall = r.getLong(1);
				logger.debug("Total Running Calls:" + totalRunningCall);
			}
			r.close();
			totalLimit = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(19L));
		} catch (Exception ex) {
			logger.debug("Error while checking total running calls", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception ex) {
			}
		}
		return totalRunningCall >= totalLimit;
	}

	/**
	 * Reads clStatus for the account. It returns 0 both when no row exists and on any error.
	 */
	public static int getClientStatus(long clientAccountID) {
		String sql = "select clStatus from vbClient where clAccountID=" + clientAccountID;
		Connection connection = null;
		Statement stmt = null;
		int clientStatus = 0;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet r = stmt.executeQuery(sql);
			if (r.next()) {
				clientStatus = r.getInt("clStatus");
			}
			r.close();
		} catch (Exception ex) {
			logger.debug("Error while checking client status", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception ex) {
			}
		}
		return clientStatus;
	}

	/**
	 * Authorizes a call for an account that is already known. Codes: -3 no dialed number or no
	 * rate, -8 running-call limit, -1 unknown client or customer type other than 1 or 3, -2 no
	 * credit, -6 status 2, -9 concurrent-call limit, -10 PIN batch not allowed on the requesting
	 * gateway, -7 PIN already in a call, -4 too little talk time, -12 a parent without credit, -5
	 * an exception. On 1, param holds CREDIT_AMOUNT, ACTUAL_TIME and SOUNDED_TIME.
	 */
	public static int authorizeOriginatingClient(long clientAccountID, String dialedNumber, String requestingGateway, String accessNumber, String callingID, HashMap param) {
		int allowAllGateways = -1;
		// A value of 1 under configuration key 29 skips the PIN batch gateway check below; a
		// missing value leaves the flag at -1.
		String allowAllGatewaysStr = RadiusConfiguration.getInstance().getConfigurationValue(29L);
		if (allowAllGatewaysStr != null) {
			allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
		}
		if (dialedNumber == null) {
			return -3;
		}
		if (isTotalLimitExceeded()) {
			logger.debug("License Limit Exceeded. Rejecting Overflow Calls");
			return -8;
		}

		long orgClientAccountID = clientAccountID;

		logger.debug("Found Originating client id:" + orgClientAccountID);
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
		if (clientDTO == null) {
			return -1;
		}
		if (clientDTO.getTotalLimit() <= 0.0) {
			return -2;
		}
		if (clientDTO.getCustomerTypeID() != 1 && clientDTO.getCustomerTypeID() != 3) {
			return -1;
		}
		if (clientDTO.getStatusID() == 2) {
			return -6;
		}
		// A limit of -1 means unlimited; otherwise the live count from ActiveCall must stay below
		// the limit.
		if ((clientDTO.getMaxConcurrentCallLimit() != -1) && (ActiveCall.getTotalRunningCalls(clientDTO) >= clientDTO.getMaxConcurrentCallLimit())) {
			logger.debug("Call Limit for AccountID " + clientDTO.getAccountID() + " exceeded.");
			return -9;
		}

		// For a PIN account, the batch must be bound to the requesting gateway, keyed as
		// "batchID;gateway", unless configuration 29 is 1. A batch without multi-call permission
		// rejects with -7 while any call of the account is running.
		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(clientDTO.getAccountID());
		if (pinDTO != null) {
			PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
			if (pinBatchDTO != null) {
				if (allowAllGateways != 1 && !GatewayPinBatchRepository.getInstance().checkGateway((pinBatchDTO.getpinBatchID() + ";" + requestingGateway))) {
					logger.debug("PIN client trying to call by unauthorized gateway/switch");
					return -10;
				}
			}
			if (pinBatchDTO != null && pinBatchDTO.m_multiCallAllow == false) {
				if (isOriginatingPINBusy(orgClientAccountID)) {
					return -7;
				}
			}
		}

		// CREDIT_AMOUNT is written before rating, so it is already present when a later check
		// rejects the call.
		param.put(CREDIT_AMOUNT, new Double(clientDTO.getTotalLimit()));

		Connection connection = null;
		Statement stmt = null;
		// In this overload the dialed number is rated as given; no calling-ID prefix is removed.
		String dialedNumberWithoutCallingID = dialedNumber;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			HashMap rateParam = new HashMap();
			// The rate lookup fills rateParam with TAX and DESTINATION_CODE; TAX feeds the
			// talk-time formula further down.
			long callRateID = getOriginatingRateID(orgClientAccountID, callingID, dialedNumberWithoutCallingID, requestingGateway, rateParam);
			if (callRateID == -1) {
				return -3;
			}
			RateDTO rateDTO = RateRepository.getInstance().getRate(callRateID);
			if (rateDTO == null) {
				return -3;
			}

			// Visited account IDs go into this map, so a parent chain that loops back on itself
			// stops instead of cycling.
			HashMap accountIDMap = new HashMap();
			String orgClientAccoutIDStr = Long.toString(orgClientAccountID);
			accountIDMap.put(orgClientAccoutIDStr, orgClientAccoutIDStr);

			// Walks up the parent accounts until it reaches -1, a missing parent or a repeat.
			// Every ancestor must be under its own concurrent-call limit and must have a rate for
			// the same number, otherwise the call is rejected with -9 or -3.
			long parentClientAccountID = clientDTO.getParentAccountNo();
			while ((parentClientAccountID != -1)) {
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
				if (parentDTO == null) {
					break;
				}
				if ((parentDTO.getMaxConcurrentCallLimit() != -1) && (ActiveCall.getTotalRunningCalls(parentDTO) >= parentDTO.getMaxConcurrentCallLimit())) {
					logger.debug("Call Limit for AccountID " + parentDTO.getAccountID() + " exceeded.");
					return -9;
				}
				HashMap parentRateParam = new HashMap();
				long parentCallRateID = getOriginatingRateID(parentDTO.getAccountID(), callingID, dialedNumberWithoutCallingID, requestingGateway, parentRateParam);
				if (parentCallRateID == -1) {
					return -3;
				}
				RateDTO parentRateDTO = RateRepository.getInstance().getRate(parentCallRateID);
				if (parentRateDTO == null) {
					return -3;
				}
				String parentClientAccountIDStr = Long.toString(parentClientAccountID);
				Object tempObject = accountIDMap.get(parentClientAccountIDStr);
				if (tempObject != null) {
					break;
				}
				accountIDMap.put(parentClientAccountIDStr, parentClientAccountIDStr);
				if (parentDTO != null) {
					parentClientAccountID = parentDTO.getParentAccountNo();
				} else {
					parentClientAccountID = -1;
				}
			}
			accountIDMap.clear();

			double ratePerMin = 0;
			// Talk time is computed in seconds, with the client's total limit serving as the
			// balance.
			double balance = clientDTO.getTotalLimit();

			long actualTime = 0;
			long soundedTime = 0;
			int failedCallDuration = rateDTO.getFailedCallDuration();
			int gracePeriod = rateDTO.getGracePeriod();
			int firstInterval = 0;
			int incrementInterval = 0;

			double accessNumberConnectionFee = 0.0;
			double accessNumberRatePerMin = 0.0;

			// An access number can add DID charges. A calling-card DID's selling rate takes
			// precedence; otherwise an outgoing DID enabled for this client supplies its rate.
			// Rate type 3 adds its cost per minute, type 2 adds it as a connection fee, and any
			// other type adds nothing.
			if (accessNumber != null) {
				long sellingRateID = -1;
				DIDCallingCardDTO didDTO = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
				if (didDTO != null) {
					sellingRateID = didDTO.sellingRateID;
				} else {
					DIDOutgoingDTO outgoinDTO = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(accessNumber);
					if(outgoinDTO != null){
						DIDOutgoingClientDTO outgoingClientDTO = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoinDTO.didID, orgClientAccountID);
						if(outgoingClientDTO != null && outgoingClientDTO.status == DIDOutgoingClientDTO.STATUS_ENABLED){
							sellingRateID = outgoingClientDTO.rateID;
						}
					}
				}
				if (sellingRateID != -1) {
					DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
					if (didRateDTO != null) {
						if (didRateDTO.rateType == 3) {
							accessNumberRatePerMin = didRateDTO.cost;
						} else if (didRateDTO.rateType == 2) {
							accessNumberConnectionFee = didRateDTO.cost;
						}
					}
				}
			}

			BillGenerator billGenerator = new BillGenerator();
			// Any isSlotted value other than 2 means time-of-day pricing from vbSlot. The first
			// slot whose day and hour window contains the current time supplies the rate and
			// intervals, and no matching slot rejects with -3. With 2, the rate record's flat rate
			// and intervals are used.
			if (rateDTO.getIsSlotted() != 2) {
				String query = "select slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slCallRateID=" + rateDTO.m_rateID;
				ResultSet resultSet = stmt.executeQuery(query);
				boolean matchingIntervalFound = false;
				long currentTime = System.currentTimeMillis();
				while (resultSet.next()) {
					int dayOfWeek = resultSet.getInt("slDay");
					int slFromHH = resultSet.getInt("slFromHH");
					int slFromMM = resultSet.getInt("slFromMM");
					int slToHH = resultSet.getInt("slToHH");
					int slToMM = resultSet.getInt("slToMM");
					// Start and end are both "now", so the check only asks whether the current
					// instant falls inside the slot.
					if (billGenerator.checkForMatchingInterval(dayOfWeek, slFromHH, slFromMM, slToHH, slToMM, currentTime, currentTime) == false) {
						continue;
					}
					ratePerMin = resultSet.getDouble("slRate") + accessNumberRatePerMin;
					firstInterval = resultSet.getInt("slFirstInterval");
					incrementInterval = resultSet.getInt("slIncrementInterval");
					matchingIntervalFound = true;
					break;
				}
				resultSet.close();
				if (!matchingIntervalFound) {
					return -3;
				}
			} else {
				firstInterval = rateDTO.getFirstInterval();
				incrementInterval = rateDTO.getIncrementInterval();
				ratePerMin = rateDTO.getFlatRate() + accessNumberRatePerMin;
			}

			// Configuration value 15 caps the granted time. A missing or non-numeric value throws
			// and ends in -5.
			long maxTalkTime = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(15L));

			if (ratePerMin != 0) {
				double tax = 0;

				Double taxObj = (Double) rateParam.get("TAX");
				if (taxObj != null) {
					tax = taxObj.doubleValue();
				}
				// Tax is taken out of the balance before the fees. For example, balance 10, tax
				// 25, connection fee 0.5 and rate 2 per minute give 10*100/125 = 8, then (8-0.5)/2
				// = 3.75 minutes, which is 225 seconds. The cast truncates toward zero.
				actualTime = (long) (((balance * (100 / (100 + tax)) - (rateDTO.m_connectionFee + accessNumberConnectionFee)) / ratePerMin) * 60);

				// Configuration key 84 defaults to 1, which makes sounded time equal actual time.
				// Any other value recomputes sounded time from the untaxed balance minus only the
				// rate's connection fee; in the example above that is (10-0.5)/2*60 = 285 seconds.
				int useTax = 1;
				String useTaxStr = RadiusConfiguration.getInstance().getConfigurationValue(84L);
				if (useTaxStr != null) {
					useTax = Integer.parseInt(useTaxStr);
				}
				if (useTax == 1) {
					soundedTime = actualTime;
				} else {
					soundedTime = (long) (60 * (balance - rateDTO.m_connectionFee) / ratePerMin);
				}
				// Only actual time is capped at the configured maximum; sounded time keeps its
				// computed value.
				if (actualTime > maxTalkTime) {
					actualTime = maxTalkTime;
				}
			} else {
				// A zero per-minute rate grants the configured maximum for both times.
				actualTime = maxTalkTime;
				soundedTime = maxTalkTime;
			}
			// A balance that cannot cover the first billing interval rejects with -4.
			if (actualTime < firstInterval) {
				return -4;
			}
			// Rounds down to whole billing blocks after the first interval. For example, first 60,
			// increment 30 and 225 seconds give 60 + 30*((225-60)/30) = 60 + 30*5 = 210. A zero
			// increment leaves the times as computed.
			if (incrementInterval != 0) {
				actualTime = firstInterval + incrementInterval * ((actualTime - firstInterval) / incrementInterval);
				soundedTime = firstInterval + incrementInterval * ((soundedTime - firstInterval) / incrementInterval);
			}
			// The rounded time must exceed both the failed-call duration and the grace period,
			// otherwise -4.
			if (!(actualTime > failedCallDuration && actualTime > gracePeriod)) {
				return -4;
			}

			// The grace period is added to both times after rounding, and a total that is still
			// not positive rejects.
			actualTime += gracePeriod;
			if (actualTime <= 0) {
				return -4;
			}
			soundedTime += gracePeriod;

			// A second parent walk uses the same loop guard: each ancestor must still have credit
			// (otherwise -12) and must not have status 2 (otherwise -6).
			HashMap accountIDMap1 = new HashMap();
			String orgClientAccoutIDStr1 = Long.toString(orgClientAccountID);
			accountIDMap1.put(orgClientAccoutIDStr1, orgClientAccoutIDStr1);

			long parentClientAccountID1 = clientDTO.getParentAccountNo();
			while ((parentClientAccountID1 != -1)) {
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID1);
				if (parentDTO == null) {
					break;
				}

				if (parentDTO.getTotalLimit() <= 0.0) {
					return -12;
				}
				if (parentDTO.getStatusID() == 2) {
					return -6;
				}
				String parentClientAccountIDStr = Long.toString(parentClientAccountID1);
				Object tempObject = accountIDMap1.get(parentClientAccountIDStr);
				if (tempObject != null) {
					break;
				}
				accountIDMap1.put(parentClientAccountIDStr, parentClientAccountIDStr);
				if (parentDTO != null) {
					parentClientAccountID1 = parentDTO.getParentAccountNo();
				} else {
					parentClientAccountID1 = -1;
				}
			}
			accountIDMap1.clear();

			// The time values reach the caller only here, after every check has passed.
			param.put(ACTUAL_TIME, new Long(actualTime));
			param.put(SOUNDED_TIME, new Long(soundedTime));
			return 1;
		} catch (Exception ex) {
			logger.error("Error while knowing rate", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
		// Reached only through the catch block, so any exception during rating becomes -5.
		return -5;
	}

	/**
	 * Same as the eight-argument form, with the default port 5060.
	 */
	public static int authorizeOriginatingClient(String userName, String dialedNumber, String diallingNumber, String accessNumber, String originatingGateway, String requestingGateway, HashMap param) {
		return authorizeOriginatingClient(userName, dialedNumber, diallingNumber, accessNumber, originatingGateway, 5060, requestingGateway, param);
	}

	/**
	 * Authorizes a call when only the user name, caller ID and gateway are known. The account
	 * comes from getOriginatingClientAccountID; -1 from it, or a missing client record, gives -1.
	 * Codes match the account-based overload, plus -11 when a PIN or caller-ID client dials
	 * without one of its prefixes.
	 */
	public static int authorizeOriginatingClient(String userName, String dialedNumber, String diallingNumber, String accessNumber, String originatingGateway, int port, String requestingGateway, HashMap param) {
		logger.debug("Checking Authorization for Username:" + userName + " caller ID:" + diallingNumber + " dialed Number:" + dialedNumber + " and from IP:" + originatingGateway);
		boolean pinClient = false;
		boolean callerIDClient = false;

		int allowAllGateways = -1;
		String allowAllGatewaysStr = RadiusConfiguration.getInstance().getConfigurationValue(29L);
		if (allowAllGatewaysStr != null) {
			allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
		}
		if (dialedNumber == null) {
			return -3;
		}
		if (isTotalLimitExceeded()) {
			logger.debug("License Limit Exceeded. Rejecting Overflow Calls");
			return -8;
		}

		long orgClientAccountID = getOriginatingClientAccountID(userName, dialedNumber, diallingNumber, originatingGateway, port);
		logger.debug("Found Originating client id:" + orgClientAccountID);

		if (orgClientAccountID == -1) {
			return -1;
		}
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
		if (clientDTO == null) {
			return -1;
		}
		// ACCOUNT_ID is set as soon as the client record loads, so callers see it even when a
		// later check rejects.
		param.put(ACCOUNT_ID, new Long(orgClientAccountID));
		if (clientDTO.getTotalLimit() <= 0.0) {
			return -2;
		}
		if (clientDTO.getCustomerTypeID() != 1 && clientDTO.getCustomerTypeID() != 3) {
			return -1;
		}
		if (clientDTO.getStatusID() == 2) {
			return -6;
		}
		if ((clientDTO.getMaxConcurrentCallLimit() != -1) && (ActiveCall.getTotalRunningCalls(clientDTO) >= clientDTO.getMaxConcurrentCallLimit())) {
			logger.debug("Call Limit for AccountID " + clientDTO.getAccountID() + " exceeded.");
			return -9;
		}

		// Classifies the caller. A registered caller ID under the user name or the calling number
		// marks a caller-ID client; otherwise a PIN under the user name marks a PIN client, which
		// also goes through the batch gateway check.
		if (CallerIDRepository.getInstance().getAccountID(userName) != -1) {
			callerIDClient = true;
		} else if (CallerIDRepository.getInstance().getAccountID(diallingNumber) != -1) {
			callerIDClient = true;
		} else {
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
			if (pinDTO != null) {
				pinClient = true;
				if (pinDTO.pinBatchID != -1) {
					PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
					if (pinBatchDTO != null) {
						if (allowAllGateways != 1 && !GatewayPinBatchRepository.getInstance().checkGateway((pinBatchDTO.getpinBatchID() + ";" + requestingGateway))) {
							logger.debug("PIN client trying to call by unauthorized gateway/switch");
							return -10;
						}
					}
				}
				// In this overload a PIN counts as busy only for a client whose concurrent-call
				// limit is exactly 1.
				if ((clientDTO.getMaxConcurrentCallLimit() == 1) && isOriginatingPINBusy(orgClientAccountID)) {
					return -7;
				}
			}
		}

		param.put(CREDIT_AMOUNT, new Double(clientDTO.getTotalLimit()));

		// Picks the longest of the client's calling-ID prefixes that starts the dialed number. For
		// example, prefixes "00" and "001" with dialed "00123" give "001".
		String callingID = null;
		ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
		if (allCallingIDList != null) {
			for (int i = 0; i < allCallingIDList.size(); i++) {
				String temp = (String) allCallingIDList.get(i);
				if (dialedNumber.startsWith(temp)) {
					if ((callingID == null) || (callingID.length() < temp.length())) {
						callingID = temp;
					}
				}
			}

			// A missing prefix is an error only for PIN and caller-ID clients, and only when the
			// client has a prefix list at all.
			if ((callingID == null) && (pinClient || callerIDClient)) {
				logger.debug("PIN/Caller ID client with prefix called without prefix.");
				return -11;
			}
		}

		// The prefix is stripped before rating, so "00123" with prefix "001" is rated as "23". The
		// prefix itself still goes to getOriginatingRateID, where it may select a multi-rate plan.
		String dialedNumberWithoutCallingID = dialedNumber;
		if (callingID != null) {
			dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
		}

		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			// From here the steps match the account-based overload: parent limits and rates,
			// access-number charges, slot or flat rate, talk time, then parent credit and status.
			HashMap rateParam = new HashMap();
			long callRateID = getOriginatingRateID(orgClientAccountID, callingID, dialedNumberWithoutCallingID, requestingGateway, rateParam);
			if (callRateID == -1) {
				return -3;
			}
			RateDTO rateDTO = RateRepository.getInstance().getRate(callRateID);
			if (rateDTO == null) {
				return -3;
			}

			HashMap accountIDMap = new HashMap();
			String orgClientAccoutIDStr = Long.toString(orgClientAccountID);
			accountIDMap.put(orgClientAccoutIDStr, orgClientAccoutIDStr);

			long parentClientAccountID = clientDTO.getParentAccountNo();
			while ((parentClientAccountID != -1)) {
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
				if (parentDTO == null) {
					break;
				}
				// Each ancestor's concurrent-call limit is checked the same way as the client's.
				if ((parentDTO.getMaxConcurrentCallLimit() != -1) && (ActiveCall.getTotalRunningCalls(parentDTO) >= parentDTO.getMaxConcurrentCallLimit())) {
					logger.debug("Call Limit for AccountID " + parentDTO.getAccountID() + " exceeded.");
					return -9;
				}

				HashMap parentRateParam = new HashMap();
				long parentCallRateID = getOriginatingRateID(parentDTO.getAccountID(), callingID, dialedNumberWithoutCallingID, requestingGateway, parentRateParam);
				if (parentCallRateID == -1) {
					return -3;
				}
				RateDTO parentRateDTO = RateRepository.getInstance().getRate(parentCallRateID);
				if (parentRateDTO == null) {
					return -3;
				}
				String parentClientAccountIDStr = Long.toString(parentClientAccountID);
				Object tempObject = accountIDMap.get(parentClientAccountIDStr);
				if (tempObject != null) {
					break;
				}
				accountIDMap.put(parentClientAccountIDStr, parentClientAccountIDStr);

				if (parentDTO != null) {
					parentClientAccountID = parentDTO.getParentAccountNo();
				} else {
					parentClientAccountID = -1;
				}
			}
			accountIDMap.clear();
			
			double ratePerMin = 0;
			double balance = clientDTO.getTotalLimit();

			long actualTime = 0;
			long soundedTime = 0;
			int failedCallDuration = rateDTO.getFailedCallDuration();
			int gracePeriod = rateDTO.getGracePeriod();
			int firstInterval = 0;
			int incrementInterval = 0;

			double accessNumberConnectionFee = 0.0;
			double accessNumberRatePerMin = 0.0;

			// Access-number charges come from a calling-card DID first, then from an outgoing DID
			// enabled for this client.
			if (accessNumber != null) {
				long sellingRateID = -1;
				DIDCallingCardDTO didDTO = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
				if (didDTO != null) {
					sellingRateID = didDTO.sellingRateID;
				} else {
					DIDOutgoingDTO outgoinDTO = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(accessNumber);
					if(outgoinDTO != null){
						DIDOutgoingClientDTO outgoingClientDTO = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoinDTO.didID, orgClientAccountID);
						if(outgoingClientDTO != null && outgoingClientDTO.status == DIDOutgoingClientDTO.STATUS_ENABLED){
							sellingRateID = outgoingClientDTO.rateID;
						}
					}
				}
				if (sellingRateID != -1) {
					DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
					if (didRateDTO != null) {
						if (didRateDTO.rateType == 3) {
							accessNumberRatePerMin = didRateDTO.cost;
						} else if (didRateDTO.rateType == 2) {
							accessNumberConnectionFee = didRateDTO.cost;
						}
					}
				}
			}

			BillGenerator billGenerator = new BillGenerator();
			// Slot pricing applies unless isSlotted is 2, and the first slot covering the current
			// instant is used.
			if (rateDTO.getIsSlotted() != 2) {
				String query = "select slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slCallRateID=" + rateDTO.m_rateID;
				ResultSet resultSet = stmt.executeQuery(query);
				boolean matchingIntervalFound = false;
				long currentTime = System.currentTimeMillis();
				while (resultSet.next()) {
					int dayOfWeek = resultSet.getInt("slDay");
					int slFromHH = resultSet.getInt("slFromHH");
					int slFromMM = resultSet.getInt("slFromMM");
					int slToHH = resultSet.getInt("slToHH");
					int slToMM = resultSet.getInt("slToMM");
					if (billGenerator.checkForMatchingInterval(dayOfWeek, slFromHH, slFromMM, slToHH, slToMM, currentTime, currentTime) == false) {
						continue;
					}
					ratePerMin = resultSet.getDouble("slRate") + accessNumberRatePerMin;
					firstInterval = resultSet.getInt("slFirstInterval");
					incrementInterval = resultSet.getInt("slIncrementInterval");
					matchingIntervalFound = true;
					break;
				}
				resultSet.close();
				if (!matchingIntervalFound) {
					return -3;
				}
			} else {
				firstInterval = rateDTO.getFirstInterval();
				incrementInterval = rateDTO.getIncrementInterval();
				ratePerMin = rateDTO.getFlatRate() + accessNumberRatePerMin;
			}

			long maxTalkTime = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(15L));

			if (ratePerMin != 0) {
				double tax = 0;

				Double taxObj = (Double) rateParam.get("TAX");
				if (taxObj != null) {
					tax = taxObj.doubleValue();
				}
				// Same tax-adjusted formula as in the other overload; the result is in seconds.
				actualTime = (long) (((balance * (100 / (100 + tax)) - (rateDTO.m_connectionFee + accessNumberConnectionFee)) / ratePerMin) * 60);

				int useTax = 1;
				String useTaxStr = RadiusConfiguration.getInstance().getConfigurationValue(84L);
				if (useTaxStr != null) {
					useTax = Integer.parseInt(useTaxStr);
				}
				if (useTax == 1) {
					soundedTime = actualTime;
				} else {
					soundedTime = (long) (60 * (balance - rateDTO.m_connectionFee) / ratePerMin);
				}
				if (actualTime > maxTalkTime) {
					actualTime = maxTalkTime;
				}
			} else {
				actualTime = maxTalkTime;
				soundedTime = maxTalkTime;
			}
			if (actualTime < firstInterval) {
				return -4;
			}
			if (incrementInterval != 0) {
				// Rounds both times down to whole increments after the first interval.
				actualTime = firstInterval + incrementInterval * ((actualTime - firstInterval) / incrementInterval);
				soundedTime = firstInterval + incrementInterval * ((soundedTime - firstInterval) / incrementInterval);
			}
			if (!(actualTime > failedCallDuration && actualTime > gracePeriod)) {
				return -4;
			}
			actualTime += gracePeriod;
			if (actualTime <= 0) {
				return -4;
			}
			soundedTime += gracePeriod;

			// Ancestors must still have credit and must not have status 2 before the times are
			// released.
			HashMap accountIDMap1 = new HashMap();
			String orgClientAccoutIDStr1 = Long.toString(orgClientAccountID);
			accountIDMap1.put(orgClientAccoutIDStr1, orgClientAccoutIDStr1);

			long parentClientAccountID1 = clientDTO.getParentAccountNo();
			while ((parentClientAccountID1 != -1)) {
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID1);
				if (parentDTO == null) {
					break;
				}

				if (parentDTO.getTotalLimit() <= 0.0) {
					return -12;
				}
				if (parentDTO.getStatusID() == 2) {
					return -6;
				}
				String parentClientAccountIDStr = Long.toString(parentClientAccountID1);
				Object tempObject = accountIDMap1.get(parentClientAccountIDStr);
				if (tempObject != null) {
					break;
				}
				accountIDMap1.put(parentClientAccountIDStr, parentClientAccountIDStr);
				if (parentDTO != null) {
					parentClientAccountID1 = parentDTO.getParentAccountNo();
				} else {
					parentClientAccountID1 = -1;
				}
			}
			accountIDMap1.clear();

            param.put(ACTUAL_TIME, new Long(actualTime));
			param.put(SOUNDED_TIME, new Long(soundedTime));
			return 1;
		} catch (Exception ex) {
			logger.error("Error while knowing rate", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
		return -5;
	}

	/**
	 * Finds the account that terminates a call. Unless byRouteCall is true, a PIN equal to the
	 * called number takes precedence outright. Next, the terminating gateway (lookup type 2 for IP
	 * and port) supplies an account; when configuration 32 is 1 and the gateway's client category
	 * is 1 or 5, the longest caller-ID prefix of the called number is tried first. Last, the
	 * called number's calling ID is used only when exactly one such ID exists. The method returns
	 * -1 when nothing matches.
	 */
	public static long getTerminatingClientAccountID(String terGatewayIP, int port, String calledStationIDOut, boolean byRouteCall) {
		long terClientAccountID = -1;
		if (byRouteCall == false) {
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledStationIDOut);
			if (pinDTO != null) {
				return pinDTO.pinAccountID;
			}
		}

		GatewayDTO terGatewayDTO = GatewayRepository.getInstance().getGateway(terGatewayIP, port, 2);
		if (terGatewayDTO != null) {
			int enableIPTSPModule = 0;
			try {
				// A missing or non-numeric value leaves the module flag at 0.
				enableIPTSPModule = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(32L));
			} catch (Exception ex) {
			}
			if (enableIPTSPModule == 1) {
				ClientGatewayDTO clientgatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(terGatewayIP);
				if (clientgatewayDTO != null && (clientgatewayDTO.m_gatewayType == 1 || clientgatewayDTO.m_gatewayType == 5)) {
					String callerID = getPrefixFromCallerID(calledStationIDOut);
					logger.debug("got Caller ID:" + callerID);
					terClientAccountID = CallerIDRepository.getInstance().getAccountID(callerID);
				}
			}
			// Falls back to the gateway's owner when the caller-ID lookup found nothing or was not
			// tried.
			if (terClientAccountID == -1) {
				terClientAccountID = terGatewayDTO.getAccountID();
			}
			logger.debug("Found terminating client :" + terClientAccountID + " from termination gw :" + terGatewayIP);
		}

		if (terClientAccountID == -1 && calledStationIDOut != null) {
			logger.debug("Going to find terminating client from CAlledStation ID out:" + calledStationIDOut);
			HashMap param = new HashMap();
			if (CallingIDRepository.getInstance().getAccountID(calledStationIDOut, param)) {
				Long accountID = (Long) param.get("ACCOUNT_ID_TER");
				logger.debug("Found terminating client :" + accountID);
				if (accountID != null) {
					// A count other than 1 means several accounts share the calling ID, so no
					// account is chosen.
					long callingIDCount = ((Long) param.get("CALLING_ID_COUNT")).longValue();
					if (callingIDCount == 1) {
						terClientAccountID = accountID.longValue();
						logger.debug("Found Unique terminating client :" + terClientAccountID);
					}
				}
			}
		}
		return terClientAccountID;
	}

	/**
	 * Identifies the originating account from the gateway and dialed prefix only, with no PIN
	 * stage or stand-alone caller-ID stage. A gateway of type 1 or 3 gives its owner, and if that
	 * owner authenticates by IP the result is final after the optional caller-ID and prefix
	 * checks. Otherwise the dialed number's calling ID must map to exactly one account that
	 * authenticates by prefix, and that account's IP and caller-ID requirements are checked too.
	 */
	public static long getOrgClientAccountIDFromIPAndPrefix(String dialedNumber, String p_diallingNumber, String originatingGateway, int port){
		long orgClientAccountID = -1;
		ClientDTO clientDTO = null;

		if (originatingGateway != null) {
			GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
			if (orgGatewayDTO != null && (orgGatewayDTO.getGatewayTypeID() == 1 || orgGatewayDTO.getGatewayTypeID() == 3)) {
				orgClientAccountID = orgGatewayDTO.getAccountID();
			}
		}

		if (orgClientAccountID != -1) {
			clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			if (clientDTO.getAuthByIP()) {								
				if (clientDTO.getAuthByCallerID()) {
					// When caller-ID authentication is also enabled, the calling number must map
					// to this same account.
					orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
					if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
						return -1;
					}
				}
				
				// Without a dialed number, as in authentication, there is no prefix to check.
				if (clientDTO.getAuthByPrefix() && dialedNumber != null) {
					ArrayList<String> callinIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
					if (callinIDList != null) {
						// Any prefix in the list that starts the dialed number passes; a null list
						// skips the check.
						boolean prefixMatched = false;
						for (int i = 0; i < callinIDList.size(); i++) {
							if (dialedNumber.startsWith(callinIDList.get(i))) {
								prefixMatched = true;
							}
						}
						if (!prefixMatched) {
							orgClientAccountID = -1;
						}
					}
				}
				return orgClientAccountID;
			}
		}
				
		// A dialed value that is null, "-1" or blank leaves nothing to match, so whatever the
		// gateway stage left is returned.
		if (dialedNumber == null || dialedNumber.equals("-1") || dialedNumber.trim().length() == 0) {
			return orgClientAccountID;
		}
		
		String callingID = null;
		logger.debug("DialedNumber:" + dialedNumber);

		HashMap callingIDAccountIDMap = new HashMap();			
		
		// The repository fills the map with CALLING_ID_CODE, ACCOUNT_ID_ORG and CALLING_ID_COUNT
		// for the dialed number.
		if (CallingIDRepository.getInstance().getAccountID(dialedNumber, callingIDAccountIDMap)) {
			callingID = (String) callingIDAccountIDMap.get("CALLING_ID_CODE");
			logger.debug("Calling ID : " + callingID);
			Long accountID = (Long) callingIDAccountIDMap.get("ACCOUNT_ID_ORG");
			if (accountID != null) {
				orgClientAccountID = accountID.longValue();
				Long callingIDCount = (Long) callingIDAccountIDMap.get("CALLING_ID_COUNT");
				// More than one matching calling ID makes the owner ambiguous, so the prefix stage
				// yields -1.
				if (callingIDCount > 1) {
					orgClientAccountID = -1;
					logger.debug("Total Calling ID found:" + callingIDCount.longValue());
				}

				//-----below are check for ip/user, caller id and prefix-----
				if (orgClientAccountID != -1) {
					clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
					// Records whether an IP or caller-ID rule already applied to this client.
					boolean ipOrCallerIDAuth = false;
					if (clientDTO.getAuthByPrefix()) {							
						if (clientDTO.getAuthByIP()) {								
							ipOrCallerIDAuth = true;
							// With no originating gateway the IP match is skipped, although the
							// flag is still set.
							if(originatingGateway != null){
								GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
								if (orgGatewayDTO == null) {
									return -1;
								}
								if (orgGatewayDTO.getGatewayTypeID() != 1 && orgGatewayDTO.getGatewayTypeID() != 3) {
									return -1;
								}
								if (orgClientAccountID != orgGatewayDTO.getAccountID()) {
									return -1;
								}
							}
						}

						if (clientDTO.getAuthByCallerID()) {
							ipOrCallerIDAuth = true;
							orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
							if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
								return -1;
							}
						}
					} else {
						// A client found by prefix but not set to authenticate by prefix is
						// refused.
						orgClientAccountID = -1;
					}
				
					// When configuration 32 is 1, a prefix-only client must come through a gateway
					// that has a client gateway category; otherwise it is refused.
					if (!ipOrCallerIDAuth && orgClientAccountID != -1) {
						int enabledIptsp = 0;
						try {
							enabledIptsp = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(32L));
						} catch (Exception ex) {
						}
						if (enabledIptsp == 1) {
							ClientGatewayDTO clientgatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(originatingGateway);
							if (clientgatewayDTO == null) {
								orgClientAccountID = -1;
							} else if (clientgatewayDTO.m_gatewayType == 3) {
								ClientGatewayDTO gwCategory = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(originatingGateway);
								if (gwCategory != null && gwCategory.m_gatewayType == 1) {
									return orgClientAccountID;
								}
							}
						}
					}
				}
			}
		}
		return orgClientAccountID;
	}

	/**
	 * Maps a PIN to its account only when the account's customer type is 1; every other case gives
	 * -1.
	 */
	public static long getOrginatingClientIdFromPIN(String userName){
		long orgClientAccountID = -1;
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
		if (pinDTO != null) {
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(pinDTO.pinAccountID);
			if(clientDTO.getCustomerTypeID() == 1){
				orgClientAccountID = pinDTO.pinAccountID;
			}	
		}
		return orgClientAccountID;
	}

	/**
	 * Uses the default port 5060.
	 */
	public static long getOriginatingClientAccountID(String userName, String dialedNumber, String p_diallingNumber, String originatingGateway) {
		return getOriginatingClientAccountID(userName, dialedNumber, p_diallingNumber, originatingGateway, 5060);
	}

	/**
	 * Identifies the originating account in four stages: gateway IP and port, the calling number
	 * as caller ID, the user name as PIN, and finally the dialed number's calling-ID prefix. A
	 * client found by gateway or caller ID settles the search only if it authenticates by that
	 * method, and it must then also pass its other enabled methods. The method returns -1 when no
	 * account is found.
	 */
	public static long getOriginatingClientAccountID(String userName, String dialedNumber, String p_diallingNumber, String originatingGateway, int port) {
		logger.debug("checking client for IP and Port:" + originatingGateway + ":" + port + " username:" + userName + " dialed Number:" + dialedNumber + " caller ID:" + p_diallingNumber);
		long orgClientAccountID = -1;
		ClientDTO clientDTO = null;
		if (originatingGateway != null) {
			GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
			if (orgGatewayDTO != null) {
				logger.debug(" found  originating gateway for IP");
				// Only gateway types 1 and 3 identify an originating client.
				if (orgGatewayDTO.getGatewayTypeID() == 1 || orgGatewayDTO.getGatewayTypeID() == 3) {
					orgClientAccountID = orgGatewayDTO.getAccountID();
				}				
			}
		}
		logger.debug("after ip check client id is:" + orgClientAccountID);

		if (orgClientAccountID != -1) {
			clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			// A gateway owner not set for IP authentication falls through, and the caller-ID stage
			// then overwrites the account found here.
			if (clientDTO.getAuthByIP()) {
				if (clientDTO.getAuthByCallerID()) {
					orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
					if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
						return -1;
					}
				}

				// Without a dialed number, as in authentication, there is no prefix to check.
				if (clientDTO.getAuthByPrefix() && dialedNumber != null) {
					ArrayList<String> callinIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
					if (callinIDList != null) {
						boolean prefixMatched = false;
						for (int i = 0; i < callinIDList.size(); i++) {
							if (dialedNumber.startsWith(callinIDList.get(i))) {
								prefixMatched = true;
							}
						}
						if (!prefixMatched) {
							orgClientAccountID = -1;
						}
					}
				}
				return orgClientAccountID;
			}
		}

		// The calling number is looked up as a caller ID whatever the gateway stage found.
		orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
		if (orgClientAccountID != -1) {
			clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			if (clientDTO.getAuthByCallerID()) {
				if (clientDTO.getAuthByIP()) {
					// The IP rule applies only when a gateway address is given; the gateway must
					// then exist, be type 1 or 3, and belong to the same account.
					if (originatingGateway != null) {
						GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
						if (orgGatewayDTO == null) {
							return -1;
						}
						if (orgGatewayDTO.getGatewayTypeID() != 1 && orgGatewayDTO.getGatewayTypeID() != 3) {
							return -1;
						}
						if (orgClientAccountID != orgGatewayDTO.getAccountID()) {
							return -1;
						}
					}
				}

				// Without a dialed number, as in authentication, there is no prefix to check.
				if (clientDTO.getAuthByPrefix() && dialedNumber != null) {
					ArrayList<String> callinIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
					if (callinIDList != null) {
						boolean prefixMatched = false;
						for (int i = 0; i < callinIDList.size(); i++) {
							if (dialedNumber.startsWith(callinIDList.get(i))) {
								prefixMatched = true;
							}
						}
						if (!prefixMatched) {
							orgClientAccountID = -1;
						}
					}
				}
				return orgClientAccountID;
			}
		}
		logger.debug("after caller id check client id is:" + orgClientAccountID);

		// A PIN match under the user name replaces any account found so far.
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
		if (pinDTO != null) {
			orgClientAccountID = pinDTO.pinAccountID;
		}
		logger.debug("after pin check client id is:" + orgClientAccountID);
		// Any account still set here, from the PIN or left by the caller-ID lookup, is returned
		// without the prefix stage.
		if (orgClientAccountID != -1) {
			return orgClientAccountID;
		}

		// Prefix matching needs a real dialed number; null, "-1" and blank return -1.
		if (dialedNumber == null || dialedNumber.equals("-1") || dialedNumber.trim().length() == 0) {
			return orgClientAccountID;
		}

		String callingID = null;
		logger.debug("DialedNumber:" + dialedNumber);

		HashMap callingIDAccountIDMap = new HashMap();
		if (CallingIDRepository.getInstance().getAccountID(dialedNumber, callingIDAccountIDMap)) {
			callingID = (String) callingIDAccountIDMap.get("CALLING_ID_CODE");
			logger.debug("Calling ID : " + callingID);

			Long accountID = (Long) callingIDAccountIDMap.get("ACCOUNT_ID_ORG");
			if (accountID != null) {
				orgClientAccountID = accountID.longValue();
				Long callingIDCount = (Long) callingIDAccountIDMap.get("CALLING_ID_COUNT");
				// More than one matching calling ID makes the owner ambiguous.
				if (callingIDCount > 1) {
					orgClientAccountID = -1;
					logger.debug("Total Calling ID found:" + callingIDCount.longValue());
				}

				if (orgClientAccountID != -1) {
					clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
					// The prefix owner must authenticate by prefix and must also satisfy its IP
					// and caller-ID rules when these are enabled.
					if (clientDTO.getAuthByPrefix()) {
						if (clientDTO.getAuthByIP()) {
							if (originatingGateway != null) {
								GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
								if (orgGatewayDTO == null) {
									return -1;
								}
								if (orgGatewayDTO.getGatewayTypeID() != 1 && orgGatewayDTO.getGatewayTypeID() != 3) {
									return -1;
								}
								if (orgClientAccountID != orgGatewayDTO.getAccountID()) {
									return -1;
								}
							}
						}

						if (clientDTO.getAuthByCallerID()) {
							orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
							if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
								return -1;
							}
						}
					} else {
						orgClientAccountID = -1;
					}
				}
			}
		}
		return orgClientAccountID;
	}

	/**
	 * Uses the default port 5060.
	 */
	public static int authenticateOriginatingClient(String userName, String diallingNumber, String originatingGateway, String requestingGateway, HashMap param) {
		return authenticateOriginatingClient(userName, diallingNumber, originatingGateway, 5060, requestingGateway, param);
	}

	/**
	 * Authenticates the caller before a number is dialed. The account is found with a null dialed
	 * number, so no prefix checks run. Codes differ from the authorize methods: -1 unknown account
	 * or customer type other than 1 or 3, -2 no credit on the client or any parent, -3 status 2 on
	 * the client or any parent, -4 PIN batch not allowed on the requesting gateway, 1 accepted.
	 */
	public static int authenticateOriginatingClient(String userName, String diallingNumber, String originatingGateway, int port, String requestingGateway, HashMap param) {
		int allowAllGateways = -1;
		String allowAllGatewaysStr = RadiusConfiguration.getInstance().getConfigurationValue(29L);
		if (allowAllGatewaysStr != null) {
			allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
		}
		long orgClientAccountID = getOriginatingClientAccountID(userName, null, diallingNumber, originatingGateway, port);
		logger.debug("Found Originating client id:" + orgClientAccountID);

		if (orgClientAccountID == -1) {
			return -1;
		}
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
		if (clientDTO == null) {
			return -1;
		}
		if (clientDTO.getCustomerTypeID() != 1 && clientDTO.getCustomerTypeID() != 3) {
			return -1;
		}
		// CREDIT_AMOUNT and ACCOUNT_ID are written before the credit and status checks, so callers
		// see them on rejection too.
		param.put(CREDIT_AMOUNT, new Double(clientDTO.getTotalLimit()));
        param.put(ACCOUNT_ID, clientDTO.getAccountID());

		if (clientDTO.getTotalLimit() <= 0.0) {
			return -2;
		}
		if (clientDTO.getStatusID() == 2) { 
			return -3;
		}

		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
		if (pinDTO != null) {
			PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
			if (pinBatchDTO != null) {
				if (allowAllGateways != 1) {
					if (!GatewayPinBatchRepository.getInstance().checkGateway((pinBatchDTO.getpinBatchID() + ";" + requestingGateway))) { 
						return -4;
					}
				}
			}
		}

		// Walks the parent accounts with the same visited-account guard as the authorize methods.
		HashMap accountIDMap = new HashMap();
		String orgClientAccoutIDStr = Long.toString(orgClientAccountID);
		accountIDMap.put(orgClientAccoutIDStr, orgClientAccoutIDStr);

		long parentClientAccountID = clientDTO.getParentAccountNo();
		while ((parentClientAccountID != -1)) {
			ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
			if (parentDTO == null) {
				break;
			}
			if (parentDTO.getTotalLimit() <= 0.0) {
				return -2;
			}
			if (parentDTO.getStatusID() == 2) { 
				return -3;
			}
			String parentClientAccountIDStr = Long.toString(parentClientAccountID);
			Object tempObject = accountIDMap.get(parentClientAccountIDStr);
			if (tempObject != null) {
				break;
			}
			accountIDMap.put(parentClientAccountIDStr, parentClientAccountIDStr);
			if (parentDTO != null) {
				parentClientAccountID = parentDTO.getParentAccountNo();
			} else {
				parentClientAccountID = -1;
			}
		}
		accountIDMap.clear();

		return 1;
	}

	/**
	 * Splits an int into four bytes, most significant first; for example, 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] convertToByte(int n) {
		byte[] b = new byte[4];
		for (int i = 3; i >= 0; i--)     /* MSB first! */ {
			b[i] = (byte) (n & 0xFF);
			n >>>= 8;
		}
		return b;
	}

	/**
	 * Returns a new array holding source followed by one RADIUS attribute whose value is the
	 * string's bytes in the platform default charset. Plain form: type, length (value + 2), value;
	 * "abc" with type 1 appends 1, 5, 'a', 'b', 'c'. Vendor form: type 26, outer length (value +
	 * 8), four fixed vendor bytes, the sub-type, inner length (value + 2), value; "abc" gives
	 * outer length 11 and inner length 5. Each length is one byte, so a plain value must stay
	 * within 253 bytes.
	 */
	public static byte[] append(boolean vendorSpecific, int type, byte[] source, String add) {
		if (vendorSpecific) {
			byte[] addByte = add.getBytes();
			// The 8 extra bytes are the type, length, four vendor bytes, sub-type and sub-length.
			byte[] result = new byte[source.length + addByte.length + 8];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}

			int length = 0;
			//4 bytes will be added for vendor id
			result[r++] = 26; //vendor-specific attribute type, 1 byte
			// The length slot is reserved now and filled once the value size is known.
			length = r++; //1 bytes to specify length
			result[r++] = 0;
			result[r++] = 0;
			result[r++] = 25;
			result[r++] = -38;

			result[r++] = (byte) type; //1 byte
			int vlength = r++; //1 bytes for vendor length

			//attribute value
			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 8);
			result[vlength] = (byte) (addByte.length + 2);

			return result;
		} else {
			byte[] addByte = add.getBytes();
			// The 2 extra bytes are the type and the length.
			byte[] result = new byte[source.length + addByte.length + 2];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}
			result[r++] = (byte) type;
			int length = r++;

			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 2);
			return result;
		}
	}

	/**
	 * Same layouts as the string form, with the int written as four big-endian bytes by
	 * convertToByte. The plain attribute is therefore 6 bytes and the vendor one 12.
	 */
	public static byte[] append(boolean vendorSpecific, int type, byte[] source, int add) {
		if (vendorSpecific) {
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length + addByte.length + 8];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}

			int length = 0;
			//4 bytes will be added for vendor id
			result[r++] = 26; //vendor-specific attribute type, 1 byte
			length = r++; //1 bytes to specify length
			result[r++] = 0;
			result[r++] = 0;
			result[r++] = 25;
			result[r++] = -38;

			result[r++] = (byte) type; //1 byte
			int vlength = r++; //1 bytes for vendor length

			//attribute value
			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 8);
			result[vlength] = (byte) (addByte.length + 2);

			return result;
		}
		else {
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length + addByte.length + 2];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}
			result[r++] = (byte) type;
			int length = r++;
			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 2);
			return result;
		}
	}    
	
	/**
	 * Like append, but the four vendor bytes come from vendorID written big-endian; for example, 9
	 * gives 0, 0, 0, 9.
	 */
	public static byte[] appendMVTS(boolean vendorSpecific, int vendorID, int type, byte[] source, String add) {
		if (vendorSpecific) {
			byte[] addByte = add.getBytes();
			byte[] result = new byte[source.length + addByte.length + 8];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}

			//4 bytes will be added for vendor id
			result[r++] = 26; //vendor-specific attribute type, 1 byte
			int length = r++; //1 bytes to specify length
			
			result[r++] = (byte) ((vendorID >> 24) & 0xFF);
	        result[r++] = (byte) ((vendorID >> 16) & 0xFF);
	        result[r++] = (byte) ((vendorID >>  8) & 0xFF);
	        result[r++] = (byte) ( vendorID        & 0xFF);

			result[r++] = (byte) type; //1 byte
			int vlength = r++; //1 bytes for vendor length

			//attribute value
			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 8);
			result[vlength] = (byte) (addByte.length + 2);

			return result;
		} else {
			byte[] addByte = add.getBytes();
			byte[] result = new byte[source.length + addByte.length + 2];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}
			result[r++] = (byte) type;
			int length = r++;

			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 2);
			return result;
		}
	}
	
	/**
	 * Int-valued form of appendMVTS; the value bytes come from convertToByte.
	 */
	public static byte[] appendMVTS(boolean vendorSpecific, int vendorID, int type, byte[] source, int add) {
		if (vendorSpecific) {
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length + addByte.length + 8];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}

			int length = 0;
			//4 bytes will be added for vendor id
			result[r++] = 26; //vendor-specific attribute type, 1 byte
			length = r++; //1 bytes to specify length
			
			result[r++] = (byte) ((vendorID >> 24) & 0xFF);
	        result[r++] = (byte) ((vendorID >> 16) & 0xFF);
	        result[r++] = (byte) ((vendorID >>  8) & 0xFF);
	        result[r++] = (byte) ( vendorID        & 0xFF);

			result[r++] = (byte) type; //1 byte
			int vlength = r++; //1 bytes for vendor length

			//attribute value
			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 8);
			result[vlength] = (byte) (addByte.length + 2);

			return result;
		}
		else {
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length + addByte.length + 2];
			int r = 0;
			for (int i = 0; i < source.length; i++) {
				result[r++] = source[i];
			}
			result[r++] = (byte) type;
			int length = r++;
			for (int i = 0; i < addByte.length; i++) {
				result[r++] = addByte[i];
			}
			result[length] = (byte) (addByte.length + 2);
			return result;
		}
	}    
	
	/**
	 * Renders the bytes as unsigned decimals, each followed by a space; for example, {1, -1} gives
	 * "1 255 ".
	 */
	public static String getByteDisplay(byte[] data) {
		String str = "";
		for (int i = 0; i < data.length; i++) {
			str += (data[i] & 0xFF) + " ";
		}
		return str;
	}

	public static String convertToIPAddress(byte[] x) {
		String IPAddress = null;
		for (int i = 0; i < x.length; i++) {
			int temp = x[i] & 0xFF;
			if (IPAddress == null) {
				IPAddress = Integer.toString(temp);
			} else {
				IPAddress = IPAddress + '.' + temp;
			}
		}
		return IPAddress;
	}

	/**
	 * Reads the bytes as a big-endian unsigned number; for example, {1, 2} gives 258. With more
	 * than eight bytes, the high ones are shifted out of the long.
	 */
	public static long convertToInt(byte[] b) {
		long result = 0;
		int temp = 0;
		for (int i = 0; i < b.length; i++) {
			temp = b[i] & 0xFF;
			result |= temp;
			if (i < b.length - 1) {
				result <<= 8;
			}
		}
		return result;
	}

	/**
	 * Runs the rate lookup without the FNF table.
	 */
	public static long getOriginatingRateID(long orgClientAccountID, String callingID, String dialedNumber, String switchIP, HashMap param) throws Exception {
		return getOriginatingRateID(orgClientAccountID, callingID, dialedNumber, switchIP, param, false);
	}

	/**
	 * Finds the rate ID for dialing a number, returning -1 for a blank dialed number or when
	 * nothing matches. With checkFNFRate, the FNF destination table for the client's own plan is
	 * tried first and is used if it matches. Otherwise, when configuration 27 is 1, a plan chosen
	 * by calling-ID prefix or switch IP replaces the client's plan, and that plan's destination
	 * table gives the rate. A match puts DESTINATION_CODE and the plan's TAX percentage into
	 * param.
	 */
	public static long getOriginatingRateID(long orgClientAccountID, String callingID, String dialedNumber, String switchIP, HashMap param, boolean checkFNFRate) throws Exception {
		if (dialedNumber != null && dialedNumber.trim().length() != 0) {
			long originatingRateID = -1;
			if (originatingRateID == -1) {
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
				long clientRatePlan = clientDTO.getRatePlanID();
				if (checkFNFRate && clientRatePlan != -1) {
					HashMap<String, String> destCodeMap = new HashMap<String, String>();
					originatingRateID = FNFDestinationRatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, destCodeMap);
					if (originatingRateID != -1) {
						logger.debug("Found FNF Rate for Dialed number:" + dialedNumber);
						param.put("DESTINATION_CODE", destCodeMap.get("DESTINATION_CODE"));
						double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientDTO.getRatePlanID());
						param.put(TAX, new Double(originatingTax));
						return originatingRateID;
					}
				}

				int useMultiRate = 0;
				try {
					useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27L));
				} catch (Exception ex) {
				}
				if (useMultiRate == 1) // fetch for IP or prefix
				{
					long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, callingID, switchIP);
					
					if (multiRatePlan != -1) {
						clientRatePlan = multiRatePlan;
					}

				}
				if (clientRatePlan != -1) {
					HashMap<String, String> destCodeMap = new HashMap<String, String>();
					originatingRateID = DestinationRatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, destCodeMap);

					if (originatingRateID != -1) {
						param.put("DESTINATION_CODE", destCodeMap.get("DESTINATION_CODE"));
						// The tax comes from the plan actually used, which may be the multi-rate
						// one.
						double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
						param.put(TAX, new Double(originatingTax));
					}
				}
			}
			return originatingRateID;
		} else {
			return -1;
		}
	}

	/**
	 * Same as the six-argument form, but it starts from the given plan instead of loading the
	 * client record.
	 */
	public static long getOriginatingRateID(long orgClientAccountID, String callingID, String dialedNumber, String switchIP, HashMap param, boolean checkFNFRate, long p_clientRatePlan) throws Exception {
        if (dialedNumber != null && dialedNumber.trim().length() != 0) {
			long originatingRateID = -1;
			if (originatingRateID == -1) {
				long clientRatePlan = p_clientRatePlan;
				if (checkFNFRate && clientRatePlan != -1) {
					HashMap<String, String> destCodeMap = new HashMap<String, String>();
					originatingRateID = FNFDestinationRatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, destCodeMap);
					if (originatingRateID != -1) {
                        logger.debug("Found FNF Rate for Dialed number:" + dialedNumber);
						param.put("DESTINATION_CODE", destCodeMap.get("DESTINATION_CODE"));
						double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
						param.put(TAX, new Double(originatingTax));
						return originatingRateID;
					}
				}

				int useMultiRate = 0;
				try {
					useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27L));
				} catch (Exception ex) {
				}
				if (useMultiRate == 1) // fetch for IP or prefix
				{
					long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, callingID, switchIP);
					
					if (multiRatePlan != -1) {
						clientRatePlan = multiRatePlan;
					}

				}
				if (clientRatePlan != -1) {
					HashMap<String, String> destCodeMap = new HashMap<String, String>();
					originatingRateID = DestinationRatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, destCodeMap);

					if (originatingRateID != -1) {
						param.put("DESTINATION_CODE", destCodeMap.get("DESTINATION_CODE"));
						double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
						param.put(TAX, new Double(originatingTax));
					}
				}
			}
			return originatingRateID;
		} else {
			return -1;
		}
	}

	public static boolean isIPAddress(String ip) {
		if (ip == null) {
			return false;
		}

		StringTokenizer stk = new StringTokenizer(ip, ".");
		if (stk.countTokens() != 4) {
			return false;
		}
		while (stk.hasMoreTokens()) {
			try {
				int n = Integer.parseInt(stk.nextToken());
				if (n < 0 || n > 255) {
					return false;
				}
			} catch (NumberFormatException nfe) {
				return false;

			}
		}
		return true;
	}

	/**
	 * Computes the RADIUS response authenticator as MD5 over the code, the identifier, the
	 * two-byte big-endian length, the request authenticator, the response attributes and the
	 * shared secret, in that order. Changing the order or the length encoding changes the 16-byte
	 * digest the peer checks.
	 */
	public static byte[] getResponseAuthenticator(byte p_replyCode, byte p_identifier, int p_length, byte[] p_authenticator, byte[] p_responseAttributes, byte[] p_sharedSecret) throws NoSuchAlgorithmException {
		/* calculate the MD5 signature */
		MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5");
		/* reset it */
		md5MessageDigest.reset();

		/* update the code to the digest */
		md5MessageDigest.update(p_replyCode);

		/* update the identifier to the digest */
		md5MessageDigest.update(p_identifier);

		/* update the length to the digest */
		md5MessageDigest.update((byte) (p_length >> 8));
		// The length is fed as a high byte and a low byte; for example, 300 gives 1 and 44.
		md5MessageDigest.update((byte) (p_length & 0xFF));

		/* update the client authenticator to the digest */
		md5MessageDigest.update(p_authenticator, 0, p_authenticator.length);

		/* update all the attributes */
		md5MessageDigest.update(p_responseAttributes, 0, p_responseAttributes.length);

		/* update shared secret to the digest */
		md5MessageDigest.update(p_sharedSecret);

		return md5MessageDigest.digest();
	}

	/**
	 * Finds the longest registered caller-ID prefix of the number. Candidates come from the
	 * repository, keyed by the number's first character. Null or empty input, or no candidate
	 * list, gives null. For example, candidates "88" and "880" for "8801" give "880".
	 */
	public static String getPrefixFromCallerID(String p_callerID) {
		String callerID = null;
		if (p_callerID == null || p_callerID.length() == 0) {
			return callerID;
		}

		int callerIDLength = 0;
		ArrayList<String> callerIDbyPrefixList = CallerIDRepository.getInstance().getCallerIDByPrefix(p_callerID.substring(0, 1));
		if (callerIDbyPrefixList == null) {
			return callerID;
		}

		Iterator<String> it = callerIDbyPrefixList.iterator();
		while (it.hasNext()) {
			String callerIDPrefix = it.next();
			if (p_callerID.startsWith(callerIDPrefix)) {
				int l = callerIDPrefix.length();
				if (l > callerIDLength) {
					callerID = callerIDPrefix;
					callerIDLength = l;
				}
			}
		}
		return callerID;
	}
	
	/**
	 * Reads cdPaymentType for the account. It returns 0 when no row exists or on any error, and
	 * errors are swallowed without logging.
	 */
	public static int getPaymentTypeFromAccountID (long accountID) {
		int paymentType = 0;
		Connection cn = null;
		Statement stmt = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			String sql = "select cdPaymentType from vbClientDetails where cdClientAccountID=" + accountID;
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				paymentType = rs.getInt("cdPaymentType");
			}
			rs.close();
		} catch(Exception ex){			
		} finally{
			try{
				if (stmt != null) stmt.close();
			} catch (SQLException sqlex) {}
			try{
				if (cn != null) DatabaseManager.getInstance().freeConnection(cn);
			} catch (Exception ex) {}
		}
		return paymentType;
	}

}
