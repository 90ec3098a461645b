/*
 * Lets RepositoryManager reload any cached table, in full or incrementally, and name it when a
 * reload fails.
 */
package repository;

/**
 * A cache of one table, kept current by RepositoryManager.
 */
public interface Repository {

	/**
	 * Reads the whole table when reloadAll is true, else only the rows changed since
	 * RepositoryManager.lastModifyTime.
	 */
	void reload(boolean reloadAll);

	String getTableName();
}
