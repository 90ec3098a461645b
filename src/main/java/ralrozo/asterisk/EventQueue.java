package ralrozo.asterisk;

/**
 * Blocking ring buffer. One slot stays empty so that full and empty differ, so at most 4999 events
 * are held.
 */
public class EventQueue {

	String events[];
	int h, t;
	int initialSize = 5000;

	public EventQueue() {
		events = new String[initialSize];
		t = 0;
		h = 0;
	}

	public synchronized int countItems() {
		if (t >= h)
			return t - h;
		else
			return t + initialSize - h;
	}

	public synchronized void push(String p_events) {
		while (isFull()) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				// The interrupt is kept for the caller; the event is not queued.
				Thread.currentThread().interrupt();
				return;
			}
		}

		// Wakes every pop() waiting on an empty queue; each checks again for an item.
		notifyAll();

		events[t] = p_events;
		t = (t + 1) % events.length;
	}

	public boolean isEmpty() {
		return h == t;
	}

	public boolean isFull() {
		return (t + 1) % events.length == h;
	}

	/**
	 * Returns null, with the interrupt kept, when the waiting thread is interrupted.
	 */
	public synchronized String pop() {
		while (isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				Thread.currentThread().interrupt();
				return null;
			}
		}
		// Wakes every push() waiting on a full queue.
		notifyAll();
		String managerEvent = events[h];
		// Clears the slot so the popped string is not retained.
		events[h] = null;
		h = (h + 1) % events.length;
		return managerEvent;
	}

}
