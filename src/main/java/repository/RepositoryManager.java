/*
 * A lazily created singleton thread refreshes every registered Repository in a loop. Registration
 * can happen on any thread, so the list has its own lock and is copied before each pass. The
 * shared lastModifyTime moves forward only after a whole pass has run.
 */
package repository;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered repositories current: a daemon thread calls reload(false) on each of them,
 * in the order they registered, every REFRESH_INTERVAL milliseconds.
 */
public class RepositoryManager extends Thread {

	static Logger logger = LoggerFactory.getLogger(RepositoryManager.class);
	static final long REFRESH_INTERVAL = 5000;
	/**
	 * Start of the previous refresh; rows modified at or after it are read by the next one.
	 */
	public static long lastModifyTime = System.currentTimeMillis();
	/**
	 * Built on the first getInstance call; createRepositoryManager checks null again under the
	 * class lock, so only one thread is ever created and started.
	 */
	private static RepositoryManager repositoryManager = null;
	private final ArrayList<Repository> repositories = new ArrayList<Repository>();

	private RepositoryManager() {
		super("Repository Manager");
		setDaemon(true);
	}

	public static RepositoryManager getInstance() {
		if (repositoryManager == null) {
			createRepositoryManager();
		}
		return repositoryManager;
	}

	private static synchronized void createRepositoryManager() {
		if (repositoryManager == null) {
			repositoryManager = new RepositoryManager();
			repositoryManager.start();
		}
	}

	/**
	 * Loads the whole table at once, then registers the repository.
	 */
	public void addRepository(Repository repository) {
		addRepository(repository, true);
	}

	/**
	 * With load false the repository is only registered; it loads its rows on demand.
	 */
	public void addRepository(Repository repository, boolean load) {
		// The full load runs before the repository is added, so the refresh thread never reloads a
		// repository whose first load has not finished.
		if (load) {
			repository.reload(true);
		}
		synchronized (repositories) {
			repositories.add(repository);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(REFRESH_INTERVAL);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop; as a daemon the thread does not keep the JVM alive
				// either way.
				return;
			}
			// Taken before the reloads, so rows changed while a pass runs are read again by the
			// next pass instead of being missed.
			long startTime = System.currentTimeMillis();
			ArrayList<Repository> copy;
			synchronized (repositories) {
				// Working on a copy lets addRepository proceed during slow reloads and avoids
				// changing the list while it is iterated.
				copy = new ArrayList<Repository>(repositories);
			}
			for (Repository repository : copy) {
				try {
					repository.reload(false);
				} catch (Exception ex) {
					// A failing repository is logged and skipped; the rest of the pass still runs
					// and lastModifyTime still advances.
					logger.error("Error while refreshing " + repository.getTableName(), ex);
				}
			}
			lastModifyTime = startTime;
		}
	}
}
