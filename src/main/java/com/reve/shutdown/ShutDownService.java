/*
 * Installs one SIGTERM handler when the instance is first built and keeps a list of listeners. On
 * the signal, each listener is called in the order it was added.
 */
package com.reve.shutdown;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Calls every registered listener's shutDown() when the process receives SIGTERM (kill PID).
 */
public class ShutDownService {

	static Logger logger = LoggerFactory.getLogger(ShutDownService.class);
	private static ShutDownService shutDownService = null;
	private final ArrayList<ShutDownListener> listeners = new ArrayList<ShutDownListener>();

	private ShutDownService() {
		// The handler is installed only when getInstance() first runs, so a SIGTERM before that
		// never reaches the listeners.
		Signal.handle(new Signal("TERM"), new SignalHandler() {
			public void handle(Signal signal) {
				logger.debug("Got SIGTERM, shutting down");
				ArrayList<ShutDownListener> copy;
				synchronized (listeners) {
					// Calling a copy outside the lock lets a listener register another without
					// blocking or changing the list being walked.
					copy = new ArrayList<ShutDownListener>(listeners);
				}
				for (ShutDownListener listener : copy) {
					listener.shutDown();
				}
			}
		});
	}

	public static ShutDownService getInstance() {
		if (shutDownService == null) {
			createShutDownService();
		}
		return shutDownService;
	}

	private static synchronized void createShutDownService() {
		if (shutDownService == null) {
			shutDownService = new ShutDownService();
		}
	}

	public void addShutDownListener(ShutDownListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
}
