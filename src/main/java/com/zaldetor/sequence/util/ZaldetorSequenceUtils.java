package com.zaldetor.sequence.util;

import com.zaldetor.sequence.exception.ZaldetorSequenceException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the Database and Sequence properties Configuration from the classpath.
 */
public class ZaldetorSequenceUtils {

	private static final Log logger = LogFactory.getLog(ZaldetorSequenceUtils.class.getName());

	/**
	 * Opens a new connection to the database named in database.properties; the caller closes it.
	 * @throws ZaldetorSequenceException
	 */
	public static Connection getConnection() throws ZaldetorSequenceException{
		Properties props = loadProperties("database.properties");
		try{
			return DriverManager.getConnection(props.getProperty("db.url"), props.getProperty("db.user"), props.getProperty("db.password"));
		}catch(SQLException sqle){
			logger.error("SQLException while getting Connection: " + sqle.getMessage());
			throw new ZaldetorSequenceException(sqle);
		}
	}

	/**
	 * Returns the trimmed names in the comma separated usable.sequences of sequence.properties,
	 * or null when no sequence is configured.
	 * @throws ZaldetorSequenceException
	 */
	public static List<String> buildUsableSequencesList() throws ZaldetorSequenceException{
		String sequences = loadProperties("sequence.properties").getProperty("usable.sequences");
		if(sequences==null || sequences.trim().isEmpty()){
			return null;
		}
		List<String> usableSequencesList = new ArrayList<String>();
		for(String sequenceName:sequences.split(",")){
			usableSequencesList.add(sequenceName.trim());
		}
		return usableSequencesList;
	}

	private static Properties loadProperties(String fileName) throws ZaldetorSequenceException{
		Properties props = new Properties();
		try(InputStream in = ZaldetorSequenceUtils.class.getClassLoader().getResourceAsStream(fileName)){
			props.load(in);
		}catch(Exception e){
			logger.error("Error while loading " + fileName + ": " + e.getMessage());
			throw new ZaldetorSequenceException(e);
		}
		return props;
	}
}
