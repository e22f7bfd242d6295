/*
 * Hands out numeric sequence values from per-name in-memory counters, seeded from the master table
 * psx_seq_mas_t and from the highest values already stored in the tables and columns that row
 * names. getSequence builds every name in ZaldetorSequenceUtils' usable list into a shared static
 * map on its first successful call, then returns the cached instances. reloadSequence rebuilds one
 * entry, and both methods run under the class monitor and a static lock. The constructor checks
 * the master row, seeds the counter and, with a positive CACHE_SIZE, writes a reservation ahead of
 * it to CURR_VALUE. nextValue then counts in memory and writes a new reservation once per
 * cacheSize calls.
 */
package com.zaldetor.sequence;

import com.zaldetor.sequence.exception.ZaldetorSequenceException;
import com.zaldetor.sequence.util.ZaldetorSequenceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances are obtained through the static getSequence method.
 * A sequence must exist in the database before anybody asks for it.
 *
 */
public class ZaldetorSequence {

	/**
	 * Static lock taken by getSequence and reloadSequence, on top of the class monitor their
	 * synchronized modifiers hold, so map loading, lookup and replacement run one at a time.
	 */
	private static Lock mutexLock=new ReentrantLock();
	/**
	 * Last value handed out by this instance; nextValue increments it before returning, so the
	 * first value is one more than the value initSequence seeds.
	 */
	private AtomicLong currentValue=new AtomicLong();
	private static final Log logger = LogFactory.getLog(ZaldetorSequence.class.getName());
	/**
	 * Keyed by sequence name; filled by loadSequenceMap and reloadSequence and read by
	 * getSequence, all while mutexLock is held.
	 */
	private static Map<String,ZaldetorSequence> sequenceMap=new HashMap<String,ZaldetorSequence>();
	//set once loadSequenceMap has initiated every usable sequence
	private static boolean sequenceMapLoaded = false;
	//latch for synchronization
	private AtomicLong cacheLatch = new AtomicLong();
	//table cache size
	private long cacheSize = 0;
	//name of the sequence
	private String myName = null;
	/**
	 * A private constructor. So that no one can instantiate this from outside.
	 * @param seqName
	 * @param conn
	 * @throws ZaldetorSequenceException 
	 */
	private ZaldetorSequence(String seqName, Connection conn) throws ZaldetorSequenceException{
		// The order is existence check, then seeding, then reservation: initSequence sets
		// cacheSize, which decides whether updateCacheSize runs here.
		try{
			
			if(!isSequenceExists(seqName, conn)){
				logger.error( seqName + " Sequence Does not exists, Please check the Database and Sequence properties Configuration");
				throw new ZaldetorSequenceException(seqName + " Sequence Does not exists");
	   	  	}else{
	   	  		initSequence(seqName, conn);
	   	  	}
			// myName must be set before updateCacheSize, whose UPDATE uses it in the WHERE clause;
			// while it is null that update matches no row.
			myName = seqName;
			// With a positive cache size the first block is reserved at once: seeded at 100 with
			// cache 3, CURR_VALUE becomes 105.
			if(cacheSize > 0){
				synchronized (cacheLatch)
				{
					updateCacheSize();
				}
			}
			
		}catch(ZaldetorSequenceException pse){
			// A sequence exception is rethrown as it is and any other exception is wrapped, so
			// callers only ever see ZaldetorSequenceException.
			logger.error("Error while Initiating Zaldetor Sequence: " + seqName + ", error: " + pse.getMessage());
			throw pse;
		}catch(Exception e){
			logger.error("Error while Initiating Zaldetor Sequence: " + seqName + ", error: " + e.getMessage());
			throw new ZaldetorSequenceException(e);
		}
	}	
	
	/**
	 * Initialize all Sequences defined in the current JVM
	 * @throws ZaldetorSequenceException 
	 */
	private static void loadSequenceMap() throws ZaldetorSequenceException{
	
		if(logger.isDebugEnabled())
			logger.debug("In loadSequenceMap()");
		
		Connection conn= null;		
		try{
			// A null list returns without setting sequenceMapLoaded, so every later getSequence
			// call tries again. An empty list still opens and closes a connection, then marks the
			// map loaded.
			List<String> usableSequencesList = ZaldetorSequenceUtils.buildUsableSequencesList();
			if(usableSequencesList==null){
				logger.info("No sequences are used in current JVM!!!!");
				return;
			}
			conn = ZaldetorSequenceUtils.getConnection();
	   	  	if(conn==null){
	   	  		logger.error("Could not get Connection!!Please Check the Database Properties Configuration");
	   	   	  	throw new ZaldetorSequenceException("Could not get Connection!!Please Check the Database Properties Configuration");
	   	  	}
	   	  	
	   	  	if(logger.isDebugEnabled())
	   	  		logger.debug("got connection..");
			
			// All sequences share one connection, which is closed in finally. One failing sequence
			// aborts the load, which the next getSequence then runs again.
			for(String sequenceName:usableSequencesList){

				if(logger.isDebugEnabled())
					logger.debug("Initiating Zaldetor Sequence: " + sequenceName);
			   
		   		
				// Every sequence is built on this shared connection, though each reservation write
				// opens its own. Entries stored before a failure stay in the map and are replaced
				// when the load is retried.
				ZaldetorSequence zaldetorSequence = new ZaldetorSequence(sequenceName, conn); 
		   		sequenceMap.put(sequenceName, zaldetorSequence);

		   		if(logger.isDebugEnabled())
		   			logger.debug( sequenceName + " Sequence Initiated Sucessfully");
			}
			// Reached only after every listed sequence was built, so a partial load is repeated in
			// full.
			sequenceMapLoaded = true;
		}catch(ZaldetorSequenceException pse){
			logger.error("Error while Initiating Zaldetor sequence: " + pse.getMessage());
			throw pse;
		}catch (Exception e) {
   			logger.error("Error while loading usable ZaldetorSequence's for the Current JVM!!!" + e.getMessage());
   			throw new ZaldetorSequenceException(e);
   		} finally{
   			try{
				if(conn != null){
					conn.close();
				}
								
   			}catch(SQLException sqle){
   				logger.error("Error while closing Database handlers: " + sqle.getMessage());
   			}
   		}
	}
	
	/**
	 * This will help to dynamically reload the given sequence in the application
	 * @param sequenceName
	 * @throws ZaldetorSequenceException
	 */
	public static synchronized void reloadSequence(String sequenceName) throws ZaldetorSequenceException{
		
		// Only the map entry is replaced. Callers already holding the old instance keep counting
		// on its counter, while later getSequence calls get a new instance seeded again from the
		// database. If the map is not loaded yet, the next getSequence load overwrites this entry
		// too.
		mutexLock.lock();
		
		if(logger.isDebugEnabled())
			logger.debug(String.format("Entered into reloadSequence method to reload %s sequence", sequenceName));
		
		Connection conn = null;
		try{
			conn = ZaldetorSequenceUtils.getConnection();
			// A null connection surfaces as an exception inside the constructor and is wrapped
			// here like any other failure.
			sequenceMap.put(sequenceName,new ZaldetorSequence(sequenceName,conn));
		}catch(Exception e){
			throw new ZaldetorSequenceException(e);
		}finally{
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("Error while closing connection in reloadSequence method");
				}
			}
			mutexLock.unlock();
				
		}
		logger.info(String.format("Reloaded %s sequence successfully",sequenceName));
	}
	
	/**
	 * Every failure, including the not-found case, reaches the outer catch and is wrapped once
	 * more, so the caller gets a ZaldetorSequenceException whose cause carries the message built
	 * inside.
	 */
	public static synchronized ZaldetorSequence getSequence(String seqName) throws ZaldetorSequenceException{
		
		mutexLock.lock();
		try{
	          if(logger.isDebugEnabled())
		   	  		logger.debug("In getSequence(), sequencename: " + seqName);
	          ZaldetorSequence zaldetorSequence=null;
	          try {
	        	  // Loads every usable sequence until one load has completed. If the usable list is
	        	  // null or a sequence fails, the load is retried on the next call; with a null list
	        	  // the lookup then fails as not found.
	        	  if(!sequenceMapLoaded) {
	        		  logger.info("@@@@@@@@@@@ Sequences Map is not loaded, Loading sequences map @@@@@@@@@@@");
	        		  loadSequenceMap();
	        	  }
	        	  zaldetorSequence=sequenceMap.get(seqName);
	          }catch (ZaldetorSequenceException pse) {
				logger.error("ZaldetorSequenceException while getting Zaldetor Sequence: " + seqName + ", error: " + pse.getMessage());
				throw new ZaldetorSequenceException("Error while Instantiating Sequence " + seqName +": " + pse.getMessage());
			}  catch (Exception e) {
					logger.error("Error while Instantiating Sequence " + seqName +": " + e.getMessage());
					throw new ZaldetorSequenceException("Error while Instantiating Sequence " + seqName +": " + e.getMessage());
			}
	          if(zaldetorSequence==null){
		          logger.error("ZaldetorSequence Does not Exist for " +seqName);
		          throw new ZaldetorSequenceException("ZaldetorSequence Does not Exist for " +seqName);
	          }
	          if(logger.isDebugEnabled())
	   	  		logger.debug("Leaving getSequence(), zaldetorSequence: " + zaldetorSequence);
			  return zaldetorSequence;
		}catch (Exception e) {
			logger.error(e);
			throw new ZaldetorSequenceException(e);
		}finally{
			mutexLock.unlock();
		}

	}
	
	/**
	 * With a cache, the latch counts down the calls left in the current block, and at zero a new
	 * block is reserved before this value is taken. Seeded at 100 with cache 3: the first two
	 * calls return 101 and 102, the third writes 107 and returns 103, the sixth writes 110 and
	 * returns 106, so the stored value stays ahead of the values handed out. With cache 0 nothing
	 * is written.
	 */
	public long nextValue(){
		//Check if cache size is greater than 0
		if (cacheSize > 0){
			synchronized (cacheLatch)
			{
				//Decrement cache latch and check if it reached 0
				if (cacheLatch.decrementAndGet() == 0)
				{
					updateCacheSize();
					cacheLatch.set(cacheSize);
				}
			}
			// The increment runs after the latch block is left; only the countdown and the
			// reservation run under the cacheLatch monitor.
			return currentValue.addAndGet(1);
		}else{
			//Send the sequence value directly
			return currentValue.addAndGet(1);
		}
	}
	
	/**
	 * Draws values as nextValue does and recurses once for each value whose remainder does not
	 * match; skipped values are consumed. A divisor of 0 throws ArithmeticException, and a match
	 * is only possible when reminder is a value % divisor can produce.
	 */
	public synchronized long nextValue(long divisor, long reminder){
		long nextValue = 0;
		//Check if cache size is greater than 0
		if (cacheSize > 0){
			synchronized (cacheLatch)
			{
				//Decrement cache latch and check if it reached 0
				if (cacheLatch.decrementAndGet() == 0)
				{
					updateCacheSize();
					cacheLatch.set(cacheSize);
				}
			}
			nextValue = currentValue.addAndGet(1);
		}else{
			//Send the sequence value directly
			nextValue = currentValue.addAndGet(1);
		}
		// With current 101, divisor 4 and reminder 1, the values 102, 103 and 104 are skipped and
		// 105 is returned.
		if((nextValue % divisor) != reminder){
			nextValue = nextValue(divisor, reminder);
		}
		return nextValue;
	}
	
	
	/**
	 * Returns the last value handed out without advancing it; before any nextValue call this is
	 * the seeded value.
	 */
	public long currValue(){
		return currentValue.get();
	}

	
	/**
	 * Runs the same master-table lookup as initSequence; any matching row counts, and the loop
	 * only drains the result set.
	 */
	private boolean isSequenceExists(String sequenceName, Connection conn) throws ZaldetorSequenceException{
		
		if(logger.isDebugEnabled())
   	  		logger.debug("In isSequenceExists(), sequencename: " + sequenceName + ",conn: " + conn);
		
		boolean isSeqExists = false;
		PreparedStatement pstmt = null;
		ResultSet rs =null;
		try{
					
			StringBuilder seqCheckQuery=new StringBuilder("SELECT SEQ_ID,SEQ_NAME,CURR_VALUE,MAX_VALUE,CYCLE_NO,TABLE_NAME,COL_NAME FROM ");
			seqCheckQuery.append(" psx_seq_mas_t ");
			seqCheckQuery.append(" WHERE SEQ_NAME=?");
			
			if(logger.isDebugEnabled())
	   	  		logger.debug("Sequence Checking Query: " + seqCheckQuery);
			
			pstmt= conn.prepareStatement(seqCheckQuery.toString());
			pstmt.setString(1, sequenceName);
			
			rs = pstmt.executeQuery();
			
			while(rs.next()){
				isSeqExists=true;
			}
			
		} catch(SQLException sqle){
   			logger.error("SQLException while Checking sequence availability: " + sqle.getMessage());
   			throw new ZaldetorSequenceException(sqle);
   		} catch (Exception e) {
   			logger.error("Error while Checking sequence availability: " + e.getMessage());
   			throw new ZaldetorSequenceException(e);
   		} finally {
   			try{
   				if(rs != null)
   					rs.close();
   				if(pstmt != null)
   					pstmt.close();
   				
   			}catch(SQLException sqle){
   				logger.error("Error while closing Database handlers: " + sqle.getMessage());
   			}
   		}
		if(logger.isDebugEnabled())
   	  		logger.debug("leaving isSequenceExists(), isSequenceExists: " + isSeqExists);
		return isSeqExists;
	}
	
	/**
	 * Seeds currentValue from the larger of the master CURR_VALUE and the highest value already
	 * stored in the usage columns, and loads cacheSize and the latch from the same row.
	 */
	private void initSequence(String sequenceName, Connection conn) throws ZaldetorSequenceException{
		
		if(logger.isDebugEnabled())
   	  		logger.debug("In initSequence(),sequenceName: " + sequenceName + ",conn: " + conn);
		   		   		
		PreparedStatement pstmt = null;
		ResultSet rs =null;
		long masterCurrValue = -1;
		long usageCurrValues[] = null;
		String tableName = null;
		String columnName = null;
		long maxVal = -1;
		
		StringBuilder currValueFromUsageTableQuery=null;
		
		try{
					
			StringBuilder masterCurrValueQuery=new StringBuilder("SELECT SEQ_ID,SEQ_NAME,CURR_VALUE,MAX_VALUE,CYCLE_NO,TABLE_NAME,COL_NAME,CACHE_SIZE FROM ");
			masterCurrValueQuery.append(" psx_seq_mas_t ");
			masterCurrValueQuery.append(" WHERE SEQ_NAME=?");
			
			if(logger.isDebugEnabled())
	   	  		logger.debug("masterCurrValue Checking Query: " + masterCurrValueQuery);
			
			pstmt= conn.prepareStatement(masterCurrValueQuery.toString());
			pstmt.setString(1, sequenceName);
			
			rs = pstmt.executeQuery();
			
			if(rs.next()){
				
				masterCurrValue = rs.getLong(3);
				maxVal = 			rs.getLong(4);
				tableName = 		rs.getString(6);
				columnName = 		rs.getString(7);
				cacheSize = 		rs.getLong(8);
				cacheLatch.set(cacheSize);
				
				logger.info(new StringBuilder(sequenceName).append(" masterCurrValue: ").append(masterCurrValue).append(",tableName: ").append(tableName).append(", columnName: ").append(columnName));
			}
			
			
			// A missing master row leaves both names null, so it fails here as invalid
			// configuration.
			if(columnName==null || tableName==null){
				throw new ZaldetorSequenceException("Invalid Configuration in DB for sequenceName: " + sequenceName);
			}			
			
			// TABLE_NAME and COL_NAME are comma lists paired by position: "A,B" with "ID,REF_ID"
			// queries A.ID and B.REF_ID.
			String[] columnNamesArray = columnName.split(",");
			String[] tableNamesArray = tableName.split(",");
			
			if(columnNamesArray.length != tableNamesArray.length){
				throw new ZaldetorSequenceException("Invalid Column/Table Configuration in DB for sequenceName: " + sequenceName);
			}			
			
			int colTableSize = tableNamesArray.length;
			usageCurrValues = new long[colTableSize];
			
			for (int i=0; i<colTableSize; i++) {
				
				// Each query is SELECT max(col) FROM table WHERE col<MAX_VALUE, so values at or
				// above the sequence maximum are left out. A table with no match gives SQL NULL,
				// which getLong reads as 0.
				currValueFromUsageTableQuery = new StringBuilder("SELECT ");
		   		currValueFromUsageTableQuery.append("max(");
		   		currValueFromUsageTableQuery.append(columnNamesArray[i]);
		   		currValueFromUsageTableQuery.append(") FROM ");
		   		currValueFromUsageTableQuery.append(tableNamesArray[i]);
		   		currValueFromUsageTableQuery.append(" WHERE ");
		   		currValueFromUsageTableQuery.append(columnNamesArray[i]);
		   		currValueFromUsageTableQuery.append("<");
		   		currValueFromUsageTableQuery.append(maxVal);//Sequence Max Value
		   		
	   			if(logger.isDebugEnabled())
	   	  			logger.debug("currValueFromUsageTable Query: " + currValueFromUsageTableQuery.toString());
	   			
	   			// Closes the previous handles before the variables are reused; on the first pass
	   			// these belong to the master query.
	   			rs.close();
	   			pstmt.close();
	   			pstmt = conn.prepareStatement(currValueFromUsageTableQuery.toString());
				rs = pstmt.executeQuery();
				
				if(rs.next()){
					usageCurrValues[i] = rs.getLong(1);
					if(logger.isDebugEnabled())
		   	  			logger.debug(currValueFromUsageTableQuery.toString() + " 's Value: " + rs.getLong(1));
				}
			}
			
			// After sorting, the last element is the highest: usage maxima 120 and 95 with master
			// 110 seed the counter at 120.
			Arrays.sort(usageCurrValues);
			long maxUsageCurrValue = usageCurrValues[colTableSize-1];
			
	        // Reaching here means the master row was read, so seeding is skipped only when the
	        // stored CURR_VALUE is -1, which leaves the counter at 0.
	        if (masterCurrValue != -1) {
				currentValue.set(maxUsageCurrValue > masterCurrValue ? maxUsageCurrValue : masterCurrValue);
				logger.info(new StringBuilder(sequenceName).append(" Current value; ").append(currentValue));
			}
	        
		}catch(ZaldetorSequenceException pse){
			logger.error("ZaldetorSequenceException while initiating sequence: " + pse.getMessage());
			throw pse;
		} catch(SQLException sqle){
   			logger.error("SQLException while initiating sequence: " + sqle.getMessage());
   			sqle.printStackTrace();
   			throw new ZaldetorSequenceException(sqle);//Preserves the exception trace to the parent
   		} catch (Exception e) {
   			logger.error("Error while initiating sequence: " + e.getMessage());
   			throw new ZaldetorSequenceException(e);//Preserves the exception trace to the parent
   		} finally {
   			try{
   				if(rs != null)
   					rs.close();
   				if(pstmt != null)
   					pstmt.close();
   			}catch(SQLException sqle){
   				logger.error("Error while closing Database handlers: " + sqle.getMessage());
   			}
   		}
	}

	/**
	 * Called with cacheLatch held, from the constructor and both nextValue methods. It opens its
	 * own connection on each call and commits when auto-commit is off. Failures are only logged,
	 * so counting goes on even when a reservation was not stored.
	 */
	private void updateCacheSize()
	{
		//Reserve the next block of values in the master table; failures are only logged
		Connection con = null;
		PreparedStatement ps = null;
		try{
			con = ZaldetorSequenceUtils.getConnection();

			ps = con.prepareStatement("update psx_seq_mas_t set CURR_VALUE=? where seq_name=?");

			// Stores the current value plus 2 plus cacheSize: current 102 with cache 3 stores 107.
			ps.setLong(1, currentValue.get()+2+cacheSize);
			ps.setString(2, myName);
	 		int rowsEffected = ps.executeUpdate();
	 		if(!con.getAutoCommit())
				con.commit();
			
			logger.debug("Updated psx_seq_mas_t table for the sequence "+myName+ " with the value "+(currentValue.get()+2+cacheSize)+" and Effected Row count is:"+rowsEffected);
		}catch(Exception e){
			logger.error("Error while updating the sequence value in database. I am not throwing the exception");
			logger.error(e,e);
		}finally{
			try{
				if(ps != null)
					ps.close();
				if(con != null)
					con.close();
			}catch(SQLException sqle){
				logger.error("Error while closing Database handlers: " + sqle.getMessage());
			}
		}
	}

	/**
	 * Builds one sequence directly, bypassing the map and its locks, and prints its next 20
	 * values.
	 */
	public static void main(String[] args) throws ZaldetorSequenceException {
		Connection conn = ZaldetorSequenceUtils.getConnection();
		ZaldetorSequence zaldetorSequence = new ZaldetorSequence("PSX_REQ_ID_FRAUD_ADD_WS", conn);
		for(int i=0;i<20;i++){
			System.out.println(zaldetorSequence.nextValue());
		}
	}
}
