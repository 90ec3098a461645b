/*
 * Caches call-rate rows from vbCallRate in memory, keyed by rate ID, in a lazily created singleton
 * that registers itself with RepositoryManager when built. reload pulls all rows, or only those
 * modified since RepositoryManager.lastModifyTime. loadListCallRate pulls a given set of IDs on
 * demand, and getRate reads the cache. All three synchronize on the instance, and both loaders
 * update an existing DTO in place, so code holding a RateDTO sees the new values.
 */
package rate;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class RateRepository implements Repository {
	static Logger logger = LoggerFactory.getLogger(RateRepository.class);
	/**
	 * Initial capacity 512 with load factor 1.0, so the table first resizes once it holds more
	 * than 512 entries; it is guarded by the instance lock.
	 */
	HashMap<Long, RateDTO> rateByID;

	/**
	 * Volatile so the unlocked read in getInstance sees a fully built instance; creation happens
	 * only under the class lock in createRateRepository.
	 */
	static volatile RateRepository rateRepository = null;
	String tableName = "vbCallRate";

	private RateRepository() {
		rateByID = new HashMap<Long, RateDTO>(512, 1.0f);
		RepositoryManager.getInstance().addRepository(this,false);
	}


	public static RateRepository getInstance() {
		if (rateRepository == null) {
			createRateRepository();
		}
		return rateRepository;
	}

	private static synchronized void createRateRepository() {
		if (rateRepository == null) {
			rateRepository = new RateRepository();
		}
	}

	@Override
    public synchronized void reload( boolean reloadAll) {

		String sql = "select crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration,  crIsSlotted,crTaxPercentage from vbCallRate";
		// An incremental load keeps only rows changed at or after the shared last-modify time;
		// rows not returned keep their cached values.
		if(reloadAll == false){
			sql += " where crLastModificationTime >="+ RepositoryManager.lastModifyTime;
		}

		Connection connection = null;
		Statement stmt = null;
			ResultSet resultSet = null;

		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				long rateID = resultSet.getLong(1);

				RateDTO row = rateByID.get(rateID);
				if (row == null) {
					row = new RateDTO();
					rateByID.put(rateID, row);
				}

				row.m_rateID = rateID;
				// Column positions 1 to 9 follow the select list order, so changing the query
				// means changing these indexes too.
				row.m_connectionFee = resultSet.getDouble(2);
				row.m_firstInterval = resultSet.getInt(3);
				row.m_incrementInterval = resultSet.getInt(4);
				row.m_flatRate = resultSet.getDouble(5);
				row.m_gracePeriod = resultSet.getInt(6);
				row.m_failedCallDuration = resultSet.getInt(7);
				row.m_isSlotted = resultSet.getInt(8);
				row.taxPercentage=resultSet.getDouble(9);

			}

			resultSet.close();

		} catch (Exception ex) {
			// Any failure is logged and not rethrown, so rows read before it stay applied and the
			// caller gets no signal.
			logger.error("Error while getting Rates",ex);
		}
		finally{
			try{
				stmt.close();
			}catch(Throwable t){}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Throwable t){}
		}

	}


	/**
	 * call_rate_id_list is spliced into the IN clause as is, so it must be a comma-separated list
	 * of numeric IDs such as "7,9"; DestinationRatePlanRepository builds it from rate IDs missing
	 * from this cache.
	 */
	public synchronized void loadListCallRate(String call_rate_id_list) {

		String sql = "select crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration,  crIsSlotted,crTaxPercentage from vbCallRate where crCallRateID in ("+call_rate_id_list+") ";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;

		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				long rateID = resultSet.getLong(1);
				RateDTO row = rateByID.get(rateID);
				if (row == null) {
					row = new RateDTO();
					rateByID.put(rateID, row);
				}

				row.m_rateID = rateID;
				row.m_connectionFee = resultSet.getDouble(2);
				row.m_firstInterval = resultSet.getInt(3);
				row.m_incrementInterval = resultSet.getInt(4);
				row.m_flatRate = resultSet.getDouble(5);
				row.m_gracePeriod = resultSet.getInt(6);
				row.m_failedCallDuration = resultSet.getInt(7);
				row.m_isSlotted = resultSet.getInt(8);
				row.taxPercentage = resultSet.getDouble(9);

			}

			resultSet.close();

		} catch (Exception ex) {
			logger.error("Error while getting Rates",ex);
		}
		finally{
			try{
				stmt.close();
			}catch(Throwable t){}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Throwable t){}
		}

	}



	 
	/**
	 * Returns null for an ID not yet loaded; the rate plan loaders then queue that ID for
	 * loadListCallRate.
	 */
	public synchronized RateDTO getRate(long id) {
		return  rateByID.get(id);
	}
	 

	@Override
    public  String getTableName(){
			return tableName;
	}
}
