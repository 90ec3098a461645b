/*
 * A single queue consumer. add only enqueues, run takes entries in arrival order and writes each
 * through AccountingDAO.insert, and stopService clears running and interrupts a blocked take so
 * the loop can see the change.
 */
package com.zenratix.accounting;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the failed calls that AccountingDAO queues into vbFailedCall, one at a time, off the
 * listener's thread. After stopService the records still queued are written, then the thread ends.
 */
public class RadiusFailedCallProcessorThread extends Thread {

    static RadiusFailedCallProcessorThread radiusFailedCallProcessorThread = null;
    /** Each element is {AccountingRequestDTO, NAS IP}. */
    LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
    /**
     * Volatile so that run sees the write stopService makes from another thread.
     */
    volatile boolean running = true;

    public static RadiusFailedCallProcessorThread getInstance() {
        if (radiusFailedCallProcessorThread == null) {
            createRadiusFailedCallProcessorThread();
        }
        return radiusFailedCallProcessorThread;
    }

    private static synchronized void createRadiusFailedCallProcessorThread() {
        if (radiusFailedCallProcessorThread == null) {
            radiusFailedCallProcessorThread = new RadiusFailedCallProcessorThread();
        }
    }

    void add(AccountingRequestDTO accDTO, String nasIP) {
        // The queue is unbounded, so offer always succeeds and add never blocks the listener.
        queue.offer(new Object[] {accDTO, nasIP});
    }

    @Override
    public void run() {
        // The interrupt only wakes take. The loop keeps draining while records remain and exits
        // once running is false and the queue is empty.
        while (running || !queue.isEmpty()) {
            try {
                Object[] record = queue.take();
                AccountingDAO.getInstance().insert("vbFailedCall", (AccountingRequestDTO) record[0], (String) record[1]);
            } catch (InterruptedException e) {
            }
        }
    }

    public void stopService() {
        running = false;
        interrupt();
    }
}
