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

	public int countItems() {
		if (t >= h)
			return t - h;
		else
			return t + initialSize - h - 1;
	}

	public synchronized void push(String p_events) {
		if (isFull()) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// Wakes a pop() that is waiting on an empty queue.
		if (isEmpty())
			notify();

		events[t] = p_events;
		t = (t + 1) % events.length;
	}

	public boolean isEmpty() {
		return h == t;
	}

	public boolean isFull() {
		return (t + 1) % events.length == h;
	}

	public synchronized String pop() {
		if (isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		if (isFull())
			notify();
		String managerEvent = events[h];
		// Clears the slot so the popped string is not retained.
		events[h] = null;
		h = (h + 1) % events.length;
		return managerEvent;
	}

}
