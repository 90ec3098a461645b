-- Schema of the RADIUS server's database (MariaDB). Times are epoch milliseconds.
-- Load with: mariadb radius < schema.sql

CREATE TABLE IF NOT EXISTS vbConfiguration (
  cfID BIGINT PRIMARY KEY,
  cfValue VARCHAR(255),
  cfLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vbSequence (
  seTableName VARCHAR(64) PRIMARY KEY,
  seNextID BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS vbClient (
  clAccountID BIGINT PRIMARY KEY,
  clIsDeleted TINYINT NOT NULL DEFAULT 0,
  clCustomerID VARCHAR(64),
  clCustomerType INT NOT NULL DEFAULT 1,
  clParentAccountID BIGINT NOT NULL DEFAULT -1,
  clRatePlanID BIGINT NOT NULL DEFAULT -1,
  clBillingPassword VARCHAR(64) NOT NULL,
  clStatus INT NOT NULL DEFAULT 1,
  clMaxCalls INT NOT NULL DEFAULT -1,
  clTerRatePlan BIGINT NOT NULL DEFAULT -1,
  clIVRCurrencyAndLanguage INT NOT NULL DEFAULT 0,
  clVideoStatus INT NOT NULL DEFAULT 0,
  clAuthenticationType BIGINT NOT NULL DEFAULT 0,
  clDisableChildIVR TINYINT NOT NULL DEFAULT 0,
  clTopUpRatePlan INT NOT NULL DEFAULT -1,
  clProxyMedia INT NOT NULL DEFAULT 0,
  clANIAsCallBackCallerID INT NOT NULL DEFAULT 0,
  clResPartitionID BIGINT NOT NULL DEFAULT -1,
  clMTRatePlanID BIGINT NOT NULL DEFAULT -1,
  clResellerType INT NOT NULL DEFAULT 0,
  clMinAndBalanceIVR INT NOT NULL DEFAULT 0,
  clLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vbClientDetails (
  cdClientAccountID BIGINT PRIMARY KEY,
  cdPaymentType INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vbCallRate (
  crCallRateID BIGINT PRIMARY KEY,
  crConnectionCharges DOUBLE NOT NULL DEFAULT 0,
  crFirstInterval INT NOT NULL DEFAULT 0,
  crIncrementInterval INT NOT NULL DEFAULT 0,
  crFlatRate DOUBLE NOT NULL DEFAULT 0,
  crGracePeriod INT NOT NULL DEFAULT 0,
  crFailedCallDuration INT NOT NULL DEFAULT 0,
  crIsSlotted INT NOT NULL DEFAULT 2,
  crTaxPercentage DOUBLE NOT NULL DEFAULT 0,
  crLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vbSlot (
  slID BIGINT PRIMARY KEY,
  slCallRateID BIGINT NOT NULL,
  slDay INT NOT NULL,
  slFromHH INT NOT NULL,
  slFromMM INT NOT NULL,
  slToHH INT NOT NULL,
  slToMM INT NOT NULL,
  slRate DOUBLE NOT NULL,
  slFirstInterval INT NOT NULL,
  slIncrementInterval INT NOT NULL
);

CREATE TABLE IF NOT EXISTS vbDestinationRatePlan (
  drpID BIGINT PRIMARY KEY,
  drpDtDestID BIGINT NOT NULL,
  drpRPID BIGINT NOT NULL,
  drpCallRateID BIGINT NOT NULL,
  drpDestRateStatus INT NOT NULL DEFAULT 1,
  drpEffectiveDate BIGINT NOT NULL DEFAULT 0,
  drpIsDeleted TINYINT NOT NULL DEFAULT 0,
  drpLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vbSharedSecret (
  ssID BIGINT PRIMARY KEY,
  ip VARCHAR(64) NOT NULL,
  NASTypeID INT NOT NULL,
  ssSecret VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS vbAsteriskManager_1_4 (
  amID BIGINT PRIMARY KEY,
  amIP VARCHAR(64) NOT NULL,
  amUser VARCHAR(64) NOT NULL,
  amPassword VARCHAR(64) NOT NULL,
  amPort INT NOT NULL DEFAULT 5038
);

CREATE TABLE IF NOT EXISTS vbAsteriskOrgChannel (
  aocID BIGINT PRIMARY KEY,
  asteriskIP BIGINT NOT NULL,
  callingStationID VARCHAR(64),
  incomingCallingID VARCHAR(64),
  calledStationID VARCHAR(64),
  orgIPAddress BIGINT NOT NULL DEFAULT -1,
  uniqueID BIGINT NOT NULL,
  creationTime BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS vbAsteriskTerChannel (
  atcID BIGINT PRIMARY KEY,
  asteriskIP BIGINT NOT NULL,
  callingStationID VARCHAR(64),
  outgoingCallingID VARCHAR(64),
  calledStationID VARCHAR(64),
  terIPAddress BIGINT NOT NULL DEFAULT -1,
  uniqueID BIGINT NOT NULL,
  linkedOrgChannelID BIGINT NOT NULL DEFAULT 0,
  setupTime BIGINT NOT NULL DEFAULT -1,
  connectTime BIGINT NOT NULL DEFAULT -1,
  disconnectTime BIGINT NOT NULL DEFAULT -1
);

-- Balance of each client; ClientBalanceRepository copies it into the cached clients.
CREATE TABLE IF NOT EXISTS vbClientBalance (
  cbClientAccountID BIGINT PRIMARY KEY,
  cbBalance DOUBLE NOT NULL DEFAULT 0,
  cbLastModificationTime BIGINT NOT NULL DEFAULT 0
);

-- Caller IDs of the clients; an account may have several, a caller ID belongs to one account.
CREATE TABLE IF NOT EXISTS vbCallerID (
  ciID BIGINT PRIMARY KEY,
  ciAccountID BIGINT NOT NULL,
  ciCallerID VARCHAR(64) NOT NULL UNIQUE
);

-- Dial prefixes of the clients: caType 1 originating, 2 terminating, 3 both.
CREATE TABLE IF NOT EXISTS vbCallingID (
  caID BIGINT PRIMARY KEY,
  caAccountID BIGINT NOT NULL,
  caCallingID VARCHAR(32) NOT NULL,
  caType INT NOT NULL DEFAULT 3,
  KEY (caAccountID)
);

-- Rate plans a client uses for one calling ID or one switch IP (configuration entry 27).
CREATE TABLE IF NOT EXISTS vbClientMultiRatePlan (
  cmrID BIGINT PRIMARY KEY,
  cmrAccountID BIGINT NOT NULL,
  cmrCallingID VARCHAR(32),
  cmrSwitchIP VARCHAR(64),
  cmrRatePlanID BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS vbPin (
  pnAccountID BIGINT PRIMARY KEY,
  pnPinNO VARCHAR(64) NOT NULL UNIQUE,
  pnSerialNO VARCHAR(64),
  pnBatchID BIGINT NOT NULL DEFAULT -1
);

CREATE TABLE IF NOT EXISTS vbPinBatch (
  pbID BIGINT PRIMARY KEY,
  pbMultiCallAllow TINYINT NOT NULL DEFAULT 0
);

-- Switch IPs the PINs of a batch may call through (unless configuration entry 29 is 1).
CREATE TABLE IF NOT EXISTS vbGatewayPinBatch (
  gpbPinBatchID BIGINT NOT NULL,
  gpbGatewayIP VARCHAR(64) NOT NULL,
  PRIMARY KEY (gpbPinBatchID, gpbGatewayIP)
);

-- Gateways of the clients: gwTypeID 1 originating, 2 terminating, 3 both.
CREATE TABLE IF NOT EXISTS vbGateway (
  gwID BIGINT PRIMARY KEY,
  gwAccountID BIGINT NOT NULL,
  gwIP VARCHAR(64) NOT NULL,
  gwPort INT NOT NULL DEFAULT 5060,
  gwTypeID INT NOT NULL DEFAULT 3,
  KEY (gwIP)
);

-- Category of a gateway IP, read with the IPTSP module (configuration entry 32).
CREATE TABLE IF NOT EXISTS vbClientGatewayCategory (
  cgcGatewayIP VARCHAR(64) PRIMARY KEY,
  cgcGatewayType INT NOT NULL
);

-- DIDs used as calling-card access numbers, with the DID rate they add.
CREATE TABLE IF NOT EXISTS vbDIDCallingCard (
  dccDIDNO VARCHAR(64) PRIMARY KEY,
  dccSellingRateID BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS vbDIDOutgoing (
  doID BIGINT PRIMARY KEY,
  doDIDNO VARCHAR(64) NOT NULL UNIQUE
);

-- Clients of an outgoing DID: docStatus 1 enabled, and the DID rate they pay.
CREATE TABLE IF NOT EXISTS vbDIDOutgoingClient (
  docDIDID BIGINT NOT NULL,
  docClientAccountID BIGINT NOT NULL,
  docStatus INT NOT NULL DEFAULT 1,
  docRateID BIGINT NOT NULL,
  PRIMARY KEY (docDIDID, docClientAccountID)
);

-- DID rates: draRateType 2 connection fee, 3 per minute.
CREATE TABLE IF NOT EXISTS vbDIDRate (
  draID BIGINT PRIMARY KEY,
  draRateType INT NOT NULL,
  draCost DOUBLE NOT NULL DEFAULT 0
);

-- Clients an incoming DID rings, tried in dclID order.
CREATE TABLE IF NOT EXISTS vbDIDClient (
  dclID BIGINT PRIMARY KEY,
  dclDIDNO VARCHAR(64) NOT NULL,
  dclAccountID BIGINT NOT NULL,
  KEY (dclDIDNO)
);

-- Dial codes; vbDestinationRatePlan.drpDtDestID and vbRoute.rtDestinationID refer to dtID.
CREATE TABLE IF NOT EXISTS vbDestination (
  dtID BIGINT PRIMARY KEY,
  dtCode VARCHAR(32) NOT NULL,
  dtIsDeleted TINYINT NOT NULL DEFAULT 0,
  dtLastModificationTime BIGINT NOT NULL DEFAULT 0
);

-- Rate plans (vbClient.clRatePlanID, vbDestinationRatePlan.drpRPID); read per call.
CREATE TABLE IF NOT EXISTS vbRatePlan (
  rpID BIGINT PRIMARY KEY,
  rpTaxPercentage DOUBLE NOT NULL DEFAULT 0
);

-- Friends-and-family numbers of a rate plan, each charged at its own vbCallRate; read per call.
CREATE TABLE IF NOT EXISTS vbFNFDestinationRatePlan (
  fnfID BIGINT PRIMARY KEY,
  fnfRPID BIGINT NOT NULL,
  fnfNumber VARCHAR(64) NOT NULL,
  fnfCallRateID BIGINT NOT NULL
);

-- Routes of an account through a switch (vbSharedSecret.ssID) to a destination: terminating
-- gateway, protocol (1 SIP, 2 H323), port, digits stripped, prefix (NULL for none), capacity.
CREATE TABLE IF NOT EXISTS vbRoute (
  rtID BIGINT PRIMARY KEY,
  rtClientAccountID BIGINT NOT NULL,
  rtSwitchID BIGINT NOT NULL,
  rtDestinationID BIGINT NOT NULL,
  rtTerminatingGWID BIGINT NOT NULL,
  rtPriority INT NOT NULL DEFAULT 0,
  rtRoutingProtocolID INT NOT NULL DEFAULT 1,
  rtTerminatingPort INT NOT NULL DEFAULT 5060,
  rtStripDigits INT NOT NULL DEFAULT 0,
  rtPrefix VARCHAR(32) DEFAULT NULL,
  rtCapacity INT NOT NULL,
  rtIsDeleted TINYINT NOT NULL DEFAULT 0,
  rtLastModificationTime BIGINT NOT NULL DEFAULT 0
);

-- Accounts that have a voice mail box; read per call.
CREATE TABLE IF NOT EXISTS vbVoiceMail (
  vmAccountID BIGINT PRIMARY KEY
);

-- Calls in progress, from accounting Start (or Asterisk Link) to Stop (or Hangup). Addresses are
-- numbers from IPConvert (-1 when missing).
CREATE TABLE IF NOT EXISTS vbRunningCall (
  rcID BIGINT PRIMARY KEY,
  sessionID VARCHAR(255),
  nasIPAddress BIGINT NOT NULL DEFAULT -1,
  orgClientAccountID BIGINT NOT NULL DEFAULT -1,
  orgIPAddress BIGINT NOT NULL DEFAULT -1,
  terIPAddress BIGINT NOT NULL DEFAULT -1,
  callingStationID VARCHAR(64),
  calledStationID VARCHAR(64),
  connectTime BIGINT NOT NULL DEFAULT -1,
  creationTime BIGINT NOT NULL
);

-- columns, named after the AccountingRequestDTO fields (LicensingClient reads NAS_IP_Address,
-- Tenor_NAS_Port, h323_remote_address and h323_disconnect_time). Text not received is '-1'.
-- uniqueCheckingStr is NULL when the switch type builds none; otherwise a repeated Stop of the
-- same call is not stored again.

-- Successful calls (disconnect later than connect).
CREATE TABLE IF NOT EXISTS vbStop_Accounting_Request (
  NAS_IP_Address VARCHAR(64) NOT NULL,
  User_Name VARCHAR(255) NOT NULL,
  Calling_Station_Id VARCHAR(255) NOT NULL,
  Called_Station_Id_In VARCHAR(255) NOT NULL,
  Called_Station_Id_Out VARCHAR(255) NOT NULL,
  Acct_Session_Id VARCHAR(255) NOT NULL,
  Tenor_NAS_Port VARCHAR(64) NOT NULL,
  Access_Number VARCHAR(255) NOT NULL,
  h323_remote_address VARCHAR(255) NOT NULL,
  terminating_IP_Address VARCHAR(255) NOT NULL,
  h323_disconnect_cause VARCHAR(64) NOT NULL,
  h323_incoming_conf_id VARCHAR(255) NOT NULL,
  h323_setup_time BIGINT NOT NULL,
  h323_connect_time BIGINT NOT NULL,
  h323_disconnect_time BIGINT NOT NULL,
  uniqueCheckingStr VARCHAR(700),
  UNIQUE KEY (uniqueCheckingStr)
);

-- Failed calls (no time connected), written by RadiusFailedCallProcessorThread.
CREATE TABLE IF NOT EXISTS vbFailedCall LIKE vbStop_Accounting_Request;

-- Calls without a terminating address; NAS_IP_Address is '-1'.
CREATE TABLE IF NOT EXISTS vbPortBasedCDR LIKE vbStop_Accounting_Request;

-- The plainest configuration that lets the server start: 1 authentication port, 2 accounting
-- port, 15 maximum talk time in seconds. Entry 19, the licence, is never set here.
INSERT IGNORE INTO vbConfiguration (cfID, cfValue) VALUES (1, '1812'), (2, '1813'), (15, '3600');
