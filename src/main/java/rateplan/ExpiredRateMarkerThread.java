/*
 * Runs one background daemon thread that takes rate-plan row IDs from an unbounded queue and
 * writes each one's expired status, one update per ID. Adding to the queue never blocks, so the
 * database writes stay off the caller's thread.
 */
package rateplan;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the vbDestinationRatePlan rows that a newer effective rate has replaced as expired
 * (status 3), so they are not loaded again. DestinationRatePlanRepository queues their drpIDs.
 */
public class ExpiredRateMarkerThread extends Thread {

	static Logger logger = LoggerFactory.getLogger(ExpiredRateMarkerThread.class);
	static ExpiredRateMarkerThread expiredRateMarkerThread = null;
	/**
	 * The queue is package-private, so other classes in rateplan add IDs to it directly.
	 */
	LinkedBlockingQueue<Long> destinationRatePlanIDQueue = new LinkedBlockingQueue<Long>();

	private ExpiredRateMarkerThread() {
		super("Expired Rate Marker");
		setDaemon(true);
	}

	public static ExpiredRateMarkerThread getInstance() {
		if (expiredRateMarkerThread == null) {
			createExpiredRateMarkerThread();
		}
		return expiredRateMarkerThread;
	}

	private static synchronized void createExpiredRateMarkerThread() {
		if (expiredRateMarkerThread == null) {
			expiredRateMarkerThread = new ExpiredRateMarkerThread();
			// The thread starts when the instance is first created, so calling getInstance is all
			// that is needed before queuing.
			expiredRateMarkerThread.start();
		}
	}

	@Override
	public void run() {
		while (true) {
			long drpID;
			try {
				drpID = destinationRatePlanIDQueue.take();
			} catch (InterruptedException ex) {
				// An interrupt while waiting ends the thread for good, and IDs still queued are
				// never written.
				return;
			}
			Connection connection = null;
			PreparedStatement ps = null;
			try {
				connection = DatabaseManager.getInstance().getConnection();
				ps = connection.prepareStatement("update vbDestinationRatePlan set drpDestRateStatus = 3, drpLastModificationTime = ? where drpID = ?");
				// Stamps the row with the current epoch ms, so it counts as changed to any query
				// that selects by modification time.
				ps.setLong(1, System.currentTimeMillis());
				ps.setLong(2, drpID);
				ps.executeUpdate();
				logger.debug("marked destination rate plan " + drpID + " expired");
			} catch (Exception ex) {
				// A failed update is logged, and the ID is dropped rather than retried.
				logger.error("Error while marking destination rate plan " + drpID + " expired", ex);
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
	}
}
