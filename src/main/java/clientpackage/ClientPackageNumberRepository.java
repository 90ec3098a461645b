/*
 * Holds no data; the one instance is built on the first getInstance().
 */
package clientpackage;

/**
 * Created by ClientRepository together with the client cache; nothing reads from it yet.
 */
public class ClientPackageNumberRepository {

	static ClientPackageNumberRepository clientPackageNumberRepository = null;

	private ClientPackageNumberRepository() {
	}

	public static ClientPackageNumberRepository getInstance() {
		// Checked once without a lock and again under it, so only one instance is built.
		if (clientPackageNumberRepository == null) {
			createClientPackageNumberRepository();
		}
		return clientPackageNumberRepository;
	}

	private static synchronized void createClientPackageNumberRepository() {
		if (clientPackageNumberRepository == null) {
			clientPackageNumberRepository = new ClientPackageNumberRepository();
		}
	}
}
