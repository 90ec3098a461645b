/*
 * Holds no data; the one instance is built on the first getInstance().
 */
package clientpackage;

/**
 * Created by ClientRepository together with the client cache; nothing reads from it yet.
 */
public class ClientPackageRepository {

	static ClientPackageRepository clientPackageRepository = null;

	private ClientPackageRepository() {
	}

	public static ClientPackageRepository getInstance() {
		if (clientPackageRepository == null) {
			// Checked once without a lock and again under it, so only one instance is built.
			createClientPackageRepository();
		}
		return clientPackageRepository;
	}

	private static synchronized void createClientPackageRepository() {
		if (clientPackageRepository == null) {
			clientPackageRepository = new ClientPackageRepository();
		}
	}
}
