/*
 * Implemented by code that must act when the process is told to stop; ShutDownService calls it.
 */
package com.reve.shutdown;

/**
 * Told when the process receives SIGTERM.
 */
public interface ShutDownListener {
	void shutDown();
}
