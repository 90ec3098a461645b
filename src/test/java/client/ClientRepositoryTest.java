/*
 * Checks that ClientRepository's password lookup follows password changes, first across full
 * reloads and then across an incremental reload that also sees the row as deleted.
 */
package client;

import static org.junit.jupiter.api.Assertions.*;

import com.zenratix.TestDatabase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Clients by billing password. */
class ClientRepositoryTest {

	@BeforeAll
	static void rows() throws Exception {
		TestDatabase.prepare();
		TestDatabase.execute("insert into vbClient (clAccountID, clBillingPassword) values (2900, 'q2900')");
		TestDatabase.reloadCaches();
	}

	@Test
	void passwordChangeMovesTheLookup() throws Exception {
		assertEquals(2900, ClientRepository.getInstance().getClientByPassword("q2900").getAccountID());
		TestDatabase.execute("update vbClient set clBillingPassword = 'q2900b' where clAccountID = 2900");
		TestDatabase.reloadCaches();
		// The old password must stop resolving, so a reload has to drop stale lookup entries, not
		// only add new ones.
		assertNull(ClientRepository.getInstance().getClientByPassword("q2900"));
		assertEquals(2900, ClientRepository.getInstance().getClientByPassword("q2900b").getAccountID());
		// changed and deleted between two refreshes
		TestDatabase.execute("update vbClient set clBillingPassword = 'q2900c', clIsDeleted = 1, clLastModificationTime = ? where clAccountID = 2900",
				System.currentTimeMillis());
		// reload(false) reads rows modified since RepositoryManager.lastModifyTime; setting
		// clLastModificationTime to the current time makes this row qualify.
		ClientRepository.getInstance().reload(false);
		// The deleted row's last cached password is removed from the lookup.
		assertNull(ClientRepository.getInstance().getClientByPassword("q2900b"));
	}
}
