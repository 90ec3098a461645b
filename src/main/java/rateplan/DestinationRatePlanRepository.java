/*
 * Caches, per rate plan, each destination's dated rate entries from vbDestinationRatePlan, and
 * answers which rate applies now to a dialed number or to each destination. Plans are read lazily:
 * a lookup that finds no map calls loadSingleDestinationRatePlan, while reload only applies recent
 * changes to plans already cached. Each destination's entries are kept in ascending effective-date
 * order, and an entry with status 2 stores rate ID -1 to mark the destination blocked. Both
 * loaders collect rate IDs missing from RateRepository and fetch them with one loadListCallRate
 * call. Reads and writes of the cache synchronize on the singleton instance.
 */
package rateplan;

import com.reve.db.manager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rate.RateDTO;
import rate.RateRepository;

import repository.Repository;
import repository.RepositoryManager;

public class DestinationRatePlanRepository implements Repository{

	static Logger logger = LoggerFactory.getLogger(DestinationRatePlanRepository.class);
	
	/**
	 * Total destination count read at construction, used as the initial capacity of each per-plan
	 * map built by loadSingleDestinationRatePlan.
	 */
	private int m_maxDestination;
	 
	/**
	 * Rate plan ID to destination ID to that destination's entries; a plan ID maps to
	 * dummy_rateplan_map when it was loaded and had no usable rows.
	 */
	HashMap<Long,HashMap<Long,ArrayList<DestinationRatePlanDTO>>> ratePlanByID;

	/**
	 * Shared empty marker for plans known to have no rows; it is compared by identity and swapped
	 * for a new map before anything is written, since every empty plan points to the same
	 * instance.
	 */
	HashMap<Long,ArrayList<DestinationRatePlanDTO>> dummy_rateplan_map;
	 
	private static volatile DestinationRatePlanRepository  destinationRatePlanRepository = null;
	String tableName = "vbDestinationRatePlan";
	
	
	private DestinationRatePlanRepository(){

		// Touches the DestinationRepository singleton, which is created here if it was not yet
		// built.
		m_maxDestination  =  DestinationRepository.getInstance().getTotalDestinationCount();
		 
	    ratePlanByID = new HashMap<Long,HashMap<Long,ArrayList<DestinationRatePlanDTO>>>(512,1.0f); 
	    dummy_rateplan_map = new HashMap<Long,ArrayList<DestinationRatePlanDTO>>(0);
	    RepositoryManager.getInstance().addRepository(this,false);
	}
	
	public static DestinationRatePlanRepository getInstance() {
		   if(destinationRatePlanRepository == null){
			   createDestinationRatePlanRepository();
		   }
		   return destinationRatePlanRepository;
	}
	 
	private static synchronized void createDestinationRatePlanRepository() {
		   if (destinationRatePlanRepository == null) {
			   destinationRatePlanRepository = new DestinationRatePlanRepository();
		   }
    }


	 /**
	  * Applies rows changed at or after RepositoryManager.lastModifyTime to plans already cached;
	  * reloadAll does not change the query. Each row either removes the entry with its drpID,
	  * updates it, or inserts a new one in date order, and rate IDs missing from RateRepository
	  * are fetched in one batch at the end.
	  */
	 @Override
	    public synchronized void reload(boolean reloadAll){

			
    		String sql = "select drpDtDestID, drpID, drpRPID,  drpCallRateID,drpDestRateStatus, drpEffectiveDate,drpIsDeleted from  vbDestinationRatePlan where  drpLastModificationTime >="+RepositoryManager.lastModifyTime;
    	
			Connection connection = null;
			Statement stmt = null;
			ResultSet resultSet = null;
				
			try{			
				    connection = DatabaseManager.getInstance().getConnection();			    
    			    stmt = connection.createStatement();

    			    resultSet = stmt.executeQuery(sql);    			  
        			
        			DestinationRepository.getInstance();

        			String ids="";

        			HashMap<Long, Long> rateIDMap = new HashMap<>();
        			boolean addComa = false;
        			while (resultSet.next()){

						long drpID = resultSet.getLong(2);
        				long destinationID  = resultSet.getLong(1);

        				long effectiveDate = resultSet.getLong(6);
        				
        					int rateStatus = resultSet.getInt(5);
							// Status 3 counts the same as the deleted flag; both remove the entry.
							boolean isDeleted = resultSet.getBoolean("drpIsDeleted") || rateStatus == 3;
        					//now get the hashmap of the rate plan
        					HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap = ratePlanByID.get(resultSet.getLong(3));
        					
        					// Plans not yet cached are skipped; they are read in full on their
        					// first lookup.
        					if(destinationMap == null){
        						continue;
        					}
        					
        					// The new map is stored under the plan ID at once, so later rows of
        					// the same plan find it and the shared marker is never written into.
        					if(destinationMap == dummy_rateplan_map){
        							 destinationMap = new HashMap<Long,ArrayList<DestinationRatePlanDTO>>();        							 
        							 ratePlanByID.put(resultSet.getLong(3),destinationMap);
        					}
        					
        					ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(destinationID);
        					
							DestinationRatePlanDTO rateInfo = null;


							if (rateInfoList != null) {//if a rate info list existed for current rate plan then append current effective date in list;
																			
									boolean alreadyExists = false;
									// Looks for the entry with this row's drpID; on a match, a
									// delete removes it and stops the scan at once, while an
									// update marks it found and leaves rateInfo pointing at it for
									// the field updates below.
									for (int i = 0; i < rateInfoList.size(); i++) {
										rateInfo = rateInfoList.get(i);

										if (isDeleted) {
											if (rateInfo.drpID != drpID) {
												continue;
											} else {
												logger.debug("removing destination rate plan :" + drpID);
												rateInfoList.remove(rateInfo);
											}
										} else {
											if (rateInfo.drpID != drpID) {
												continue;
											} else {
												alreadyExists = true;
											}
										}
										break;
									}

									if ((!alreadyExists) && (!isDeleted)) {
										logger.debug("adding new rate infor for id:" + drpID);
										rateInfo = new DestinationRatePlanDTO();

										rateInfo.drpID = drpID;
										if(rateInfoList.size() == 0){
											rateInfoList.add(rateInfo);
										}else {
											// now sort it on right place
											int index= rateInfoList.size()-1;
											// Walks back from the end past entries dated later
											// than this row and inserts after the first one that
											// is not; dates 10, 20, 30 and a new 25 stop at index
											// 1 and insert at 2, giving 10, 20, 25, 30.
											while(index>=0) {
												if(rateInfoList.get(index).effectiveDate>effectiveDate){
													index--;
													logger.debug("current index is:" + index);
												}else {
													break;
												}
											}

											rateInfoList.add(index+1, rateInfo);
										}
									}

							}else{ //else if rate info list not existed for current rate plan then add new rate info list
									// A delete for a destination with no entries has nothing to
									// remove.
									if(isDeleted){
										continue;
									}

									rateInfoList = new ArrayList<DestinationRatePlanDTO>();
									rateInfo = new DestinationRatePlanDTO();
									rateInfo.drpID = drpID;
									rateInfoList.add(rateInfo);
							}

							// Deletes end here, after any matching entry was removed above.
							if(isDeleted){
								continue;
							}

								rateInfo.effectiveDate = effectiveDate;
            					long rateID =resultSet.getLong(4);
								rateInfo.rateID = rateID;
            					RateDTO rateDTO = RateRepository.getInstance().getRate(rateID);
            								
            								// A rate not yet in RateRepository is queued once per
            								// ID; rateIDMap drops repeats, so rate IDs 7, 7, 9
            								// give the list "7,9".
            								if(rateDTO == null){
            									if(rateIDMap.containsKey(rateID)){
            									}else{
            										rateIDMap.put(rateID,rateID);
            										// rates to be loaded
            										if(addComa){
            											ids+=",";
            										}
            										ids+=rateID;
            										addComa=true;
            									}
            						}

								// if rate is blocked then set the rate id to -1.
								if(rateStatus == 2){
									// The real rate ID was still queued above, while the entry
									// stores -1, which getRateID reports as blocked.
									rateID = -1;
								}
							rateInfo.rateID = rateID;
        					// Storing the list again is needed for a new list, which until here is
        					// held only locally.
        					destinationMap.put(destinationID,rateInfoList);						

        			}

        			resultSet.close();

        			// The batch call runs after the result set is closed and while this instance's
        			// lock is held, so RateRepository's lock is taken inside this one.
        			if(ids.length() > 0 ) {
						// load only those rates which were not found.
						RateRepository.getInstance().loadListCallRate(ids);
					}

					rateIDMap.clear();
			}catch(Exception ex){
				logger.error("Error while getting all destination rate Plan",ex);
			}
			finally{
				try{
					if(stmt != null){
						stmt.close();
					}
				}catch(Exception ex){}
				
				try{
					if(connection != null){
						DatabaseManager.getInstance().freeConnection(connection);
					}
				}catch(Exception ex){}
			}
	}
	 
	 
	 
	 
		/**
		 * Reads one plan in full, leaving out deleted rows and status 3, sorted by effective date.
		 * Rows whose destination is unknown to DestinationRepository are skipped, and the first
		 * kept row replaces a missing or marker map with a new one. If no row is kept, the plan is
		 * stored as the empty marker so later lookups do not query again.
		 */
		public synchronized void loadSingleDestinationRatePlan(
				long rate_plan_id) {

			String sql = "select drpDtDestID,drpID , drpRPID,  drpCallRateID, drpDestRateStatus, drpEffectiveDate,drpIsDeleted from  vbDestinationRatePlan where drpIsDeleted=0 and drpDestRateStatus!=3 and drpRPID="
					+ rate_plan_id + " order by drpEffectiveDate asc";

			Connection connection = null;
			Statement stmt = null;
			HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap = null;

			try {
				connection = DatabaseManager.getInstance().getConnection();
				stmt = connection.createStatement();

				ResultSet resultSet = stmt.executeQuery(sql);

				DestinationRepository dr = DestinationRepository.getInstance();


				String ids="";
				HashMap<Long, Long> rateIDMap = new HashMap<>();
				boolean addComa = false;

				while (resultSet.next()) {

					long destinationID = resultSet.getLong(1);
					
					DestinationDTO destDTO = dr.getDestination(destinationID);

					long effectiveDate = resultSet.getLong(6);

					if (destDTO != null) {
						
							// now get the hashmap of the rate plan
						destinationMap = ratePlanByID.get(resultSet.getLong(3));

							long ratePlanID = resultSet.getLong(3);
							long rateID = resultSet.getLong(4);
							int rateStatus = resultSet.getInt(5);
						
							if (destinationMap == null || destinationMap == dummy_rateplan_map) {
								destinationMap = new HashMap<Long,ArrayList<DestinationRatePlanDTO>>(m_maxDestination);
								ratePlanByID.put(ratePlanID, destinationMap);
							}
						
							long drpID = resultSet.getLong(2);
							ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(destinationID);
							DestinationRatePlanDTO rateInfo = null;
							
							if (rateInfoList != null) {// if a rate info list existed for current rate plan then append current effective date in list;

								boolean alreadyExists = false;

								for (int i = 0; i < rateInfoList.size(); i++) {
									DestinationRatePlanDTO rateInfoDTO = rateInfoList.get(i);

									if (rateInfoDTO.drpID != drpID) {
										continue;
									} else {
										alreadyExists = true;
									}
									break;
								}

								if (!alreadyExists) {
									rateInfo = new DestinationRatePlanDTO();
									rateInfo.drpID = drpID;
									if (rateInfoList.size() == 0) {
										rateInfoList.add(rateInfo);
									} else {

										// now sort it on right place
										int index = rateInfoList.size() - 1;
										// Because the query returns rows in ascending date order,
										// this walk from the end usually stops at once and the
										// entry lands at the end.
										while (index > 0) {
											if (rateInfoList.get(index).effectiveDate > effectiveDate) {
												index--;
											} else
												break;
										}

										rateInfoList.add(index + 1, rateInfo);

									}
								}

								} else { //else if rate info list not existed for current rate plan then add new rate info list
							rateInfoList = new ArrayList<DestinationRatePlanDTO>();
								rateInfo = new DestinationRatePlanDTO();
									rateInfo.drpID = drpID;

									rateInfoList.add(rateInfo);
								}

							rateInfo.effectiveDate = effectiveDate;
							rateInfo.drpID = drpID;

								RateDTO rateDTO = RateRepository.getInstance().getRate(rateID);
								
								if (rateDTO == null) {
									if (rateIDMap.containsKey(rateID)) {
									} else {
										rateIDMap.put(rateID,rateID);
										// rates to be loaded
										if (addComa) {
											ids += ",";
										}
										ids += rateID;
										addComa = true;
									}
								}
							
								// if rate is blocked then set the rate id to -1.
								if (rateStatus == 2) {
									rateID = -1;
								}

							rateInfo.rateID = rateID;

							destinationMap.put(destinationID, rateInfoList);

							}

					}		

					resultSet.close();			

					if (ids.length() > 0) {
						// load only those rates which were not found.
						RateRepository.getInstance().loadListCallRate(ids);
					}

					rateIDMap.clear();
				if(destinationMap==null){
					ratePlanByID.put( rate_plan_id,dummy_rateplan_map);
				}

			} catch (Exception ex) {
					logger.error("Error while getting all destination rate Plan", ex);
			}finally{
				try{
					if(stmt != null){
						stmt.close();
					}
				}catch(Exception ex){}
				try{
					if(connection != null){
						DatabaseManager.getInstance().freeConnection(connection);
					}
				}catch(Exception ex){}
			}
		}



	/**
	 * Drops a plan so its next lookup reads it again from the database; it also locks the map
	 * itself, beyond the instance lock.
	 */
	public synchronized void removeRatePlan(long ratePlanID){
		synchronized (ratePlanByID){
			ratePlanByID.remove(ratePlanID);
		}
	}
	 
	/**
	 * Finds the rate ID of the longest destination code matching the dialed number;
	 * returns -1 if no rate is found or the destination is blocked.
	 * 
	 * @param ratePlanID
	 * @param dialedNumber
	 * @param param
	 */
	public synchronized long getRateID(long ratePlanID, String dialedNumber, HashMap param){
		// Stays -1 when the plan has no entries, no prefix matches a destination with an entry
		// already in effect, or the matched entry is blocked.
		long rateID = -1;
		long currentTime = System.currentTimeMillis();
		
		HashMap<Long, ArrayList<DestinationRatePlanDTO>> destinationMap = ratePlanByID.get(ratePlanID);

		// The loader stores either a filled map or the empty marker under this plan ID, or nothing
		// when the database fails; the plan is then read again on the next lookup.
		if (destinationMap == null) {
			loadSingleDestinationRatePlan(ratePlanID);

			destinationMap = ratePlanByID.get(ratePlanID);
		}

		if (destinationMap != null && destinationMap.size() != 0) {
			// Prefixes are tried longest first, capped at the dialed length; with a longest code
			// of 4 and dialed 12345, the codes tried are 1234, 123, 12, 1.
			int startPoint = DestinationRepository.getInstance().getMaxDestinationCodeLength();
			if (startPoint > dialedNumber.length()) {
				startPoint = dialedNumber.length();
			}

			for (int i = startPoint; i > 0; i--) {

				String destCode = dialedNumber.substring(0, i);

				DestinationDTO destDTO = DestinationRepository.getInstance().getDestination(destCode);
				ArrayList<DestinationRatePlanDTO> rateInfoList = null;									
								
								if(destDTO != null){
									logger.debug("checking rate for code:"+destDTO.m_destinationCode);
									rateInfoList = destinationMap.get(destDTO.m_destinationID);
									if(rateInfoList != null){
										
										logger.debug("Rate Info list size:"+rateInfoList.size()+" for code:"+destDTO.m_destinationCode);
									
										long effectiveDate = -1;
										DestinationRatePlanDTO rateInfoSelected = null;
										DestinationRatePlanDTO rateInfo = null;
										int selectedIndex = -1;
										// Picks the entry with the latest effective date not after
										// now; the strict comparison keeps the first of equal
										// dates. A destination whose entries all start in the
										// future falls through to the next shorter prefix.
										for(int j=0;j<rateInfoList.size();j++){
											rateInfo = rateInfoList.get(j);										 
											logger.debug("rate info id:"+rateInfo.drpID);
											if(effectiveDate < rateInfo.effectiveDate && rateInfo.effectiveDate <= currentTime){
												effectiveDate = rateInfo.effectiveDate;
												rateInfoSelected = rateInfo;
												selectedIndex = j;
											}
										}
										
										if(rateInfoSelected != null){
											
											logger.debug("found rate info:"+rateInfoSelected.drpID);
											
											rateID = rateInfoSelected.rateID;
											
											// A blocked match returns at once, without setting
											// DESTINATION_CODE or pruning.
											if(rateID == -1){
												logger.debug("Destiantion code:"+destCode+" is blocked");
												return rateID;
											}
											
											if(param!= null){
												param.put("DESTINATION_CODE",destCode);
											}
														
											//now delete out dated rates from rates list
											int k=0;
											// Since the list is in ascending date order, entries
											// before the selected one are superseded; they are
											// removed from the front and their drpIDs are queued
											// for ExpiredRateMarkerThread. With dates 100, 200,
											// 300 and now 250, index 1 is chosen and only the
											// entry dated 100 is removed.
											while(k<selectedIndex){		
												logger.debug("removing expired rates as new effective rates found");
												rateInfo = rateInfoList.get(0);
												
												if(rateInfo.effectiveDate >= effectiveDate){
													break;
												}else{
													rateInfoList.remove(0);

													//send out expired rateIDs to quueue
												logger.debug("Sending to expire rate id:"+rateInfo.drpID);
													ExpiredRateMarkerThread.getInstance().destinationRatePlanIDQueue.offer(rateInfo.drpID);
												}
												k++;
											}
											// The first prefix with an entry in effect decides the
											// result.
											break;
										}										
									}
								}
									
							  }					
		}
		return rateID;
	}
		
		
		/**
		 * Maps each destination in the plan to the rate ID of its latest entry in effect, loading
		 * the plan on a miss as getRateID does. Blocked entries appear with -1, destinations with
		 * only future entries are left out, nothing is pruned, and a plan with no entries gives an
		 * empty map.
		 */
		public synchronized HashMap<Long,Long> getDestRateMapByRatePlanID(long ratePlanID){
	
				HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap = ratePlanByID.get(ratePlanID);

				HashMap<Long, Long> resultMap = new HashMap<>();
				long currentTime = System.currentTimeMillis();

				if(destinationMap == null){
					loadSingleDestinationRatePlan(ratePlanID);

					destinationMap = ratePlanByID.get(ratePlanID);
				}
											
				if(destinationMap != null && destinationMap.size() > 0){
			        Set<Long> keys = destinationMap.keySet();

					
						for(Long key: keys) {
							
							ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(key);
													
								if(rateInfoList != null){
									
									long effectiveDate = -1;
									DestinationRatePlanDTO rateInfoSelected = null;
									DestinationRatePlanDTO rateInfo  = null;

									for(int j=0;j<rateInfoList.size();j++){
										rateInfo = rateInfoList.get(j);										 
										if(rateInfo.effectiveDate > effectiveDate && rateInfo.effectiveDate <= currentTime){
											effectiveDate = rateInfo.effectiveDate;
											rateInfoSelected = rateInfo;
										}
									}
									
									if(rateInfoSelected != null){
										resultMap.put(key,new Long(rateInfoSelected.rateID));	
									}
								}
							}
				} 
		
		return resultMap;
	}

		@Override
	    public  String getTableName(){
			return tableName;
		}
}
