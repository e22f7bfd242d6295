/*
 * Seeds master rows and usage tables over JDBC, then checks the values ZaldetorSequence hands out.
 * createRows runs once before all tests, and its order matters: the first getSequence must fail
 * while ZS_RELOAD still has no master row, and that row is inserted only afterwards. The tests
 * then share whatever instances getSequence returns, so one test's nextValue calls can shift the
 * values another sees for the same name. The update and masterCurrValue helpers each open their
 * own connection through ZaldetorSequenceUtils.
 */
package com.zaldetor.sequence;

import static org.junit.Assert.*;

import com.zaldetor.sequence.exception.ZaldetorSequenceException;
import com.zaldetor.sequence.util.ZaldetorSequenceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the local PostgreSQL set up by .ci/run, with its own master rows (ZS_*) and usage
 * tables. The first load of the map fails on ZS_RELOAD, whose row is added only afterwards, so every
 * getSequence below also relies on that load being retried.
 */
public class ZaldetorSequenceTest {

	@BeforeClass
	public static void createRows() throws Exception{
		// Dropping first lets reruns start from empty usage tables.
		update("DROP TABLE IF EXISTS zs_usage_a, zs_usage_b");
		update("CREATE TABLE zs_usage_a (id bigint)");
		update("CREATE TABLE zs_usage_b (ref_id bigint)");
		// 5000 is not below MAX_VALUE, so it is ignored
		update("INSERT INTO zs_usage_a VALUES (?), (?)", 120L, 5000L);
		update("INSERT INTO zs_usage_b VALUES (?)", 130L);
		// The escaped underscore makes LIKE match only names starting with "ZS_", so earlier runs'
		// rows with the same fixed SEQ_IDs are gone.
		update("DELETE FROM psx_seq_mas_t WHERE SEQ_NAME LIKE ?", "ZS\\_%");
		// MAX_VALUE is fixed at 1000 and CYCLE_NO at 0; the bound values are SEQ_ID, SEQ_NAME,
		// CURR_VALUE, TABLE_NAME, COL_NAME and CACHE_SIZE in that order.
		String insert = "INSERT INTO psx_seq_mas_t (SEQ_ID,SEQ_NAME,CURR_VALUE,MAX_VALUE,CYCLE_NO,TABLE_NAME,COL_NAME,CACHE_SIZE) VALUES (?,?,?,1000,0,?,?,?)";
		update(insert, 9001L, "ZS_PAIR", 100L, "zs_usage_a,zs_usage_b", "id,ref_id", 0L);
		update(insert, 9002L, "ZS_CACHE", 200L, "zs_usage_a", "id", 3L);
		update(insert, 9003L, "ZS_DIV", 0L, "zs_usage_a", "id", 0L);
		update(insert, 9004L, "ZS_CURR", 400L, "zs_usage_a", "id", 0L);
		// Two tables but only one column, a mismatch the tests expect to be rejected as an invalid
		// configuration.
		update(insert, 9006L, "ZS_BAD_CONFIG", 0L, "zs_usage_a,zs_usage_b", "id", 0L);
		// This call must happen before ZS_RELOAD's row exists, so that the load fails on that
		// name.
		try{
			ZaldetorSequence.getSequence("ZS_PAIR");
			fail("the first load did not fail on ZS_RELOAD");
		}catch(ZaldetorSequenceException e){
			assertTrue(e.getMessage(), e.getMessage().contains("ZS_RELOAD Sequence Does not exists"));
		}
		update(insert, 9005L, "ZS_RELOAD", 300L, "zs_usage_a", "id", 0L);
	}

	@Test
	public void getSequenceStartsAboveMasterAndUsageTables() throws Exception{
		ZaldetorSequence sequence = ZaldetorSequence.getSequence("ZS_PAIR");
		assertSame(sequence, ZaldetorSequence.getSequence("ZS_PAIR"));
		// 131 is one above the largest of master value 100, zs_usage_a's 120 and zs_usage_b's 130.
		assertEquals(131, sequence.nextValue());
		assertEquals(132, sequence.nextValue());
	}

	@Test
	public void blocksAreReservedInMasterRow() throws Exception{
		ZaldetorSequence sequence = ZaldetorSequence.getSequence("ZS_CACHE");
		// Asserted master values trace the block reservation: 205 after loading, unchanged through
		// 202, then 207 once 203 is handed out.
		assertEquals(205, masterCurrValue("ZS_CACHE"));
		assertEquals(201, sequence.nextValue());
		assertEquals(202, sequence.nextValue());
		assertEquals(205, masterCurrValue("ZS_CACHE"));
		assertEquals(203, sequence.nextValue());
		assertEquals(207, masterCurrValue("ZS_CACHE"));
		// the old instance may still hand out 204 and 205 from its block
		ZaldetorSequence.reloadSequence("ZS_CACHE");
		// The reloaded instance starts one above the master's 207, and the master moves on to 212.
		assertEquals(208, ZaldetorSequence.getSequence("ZS_CACHE").nextValue());
		assertEquals(212, masterCurrValue("ZS_CACHE"));
	}

	@Test
	public void nextValueWithDivisorSkipsToReminder() throws Exception{
		ZaldetorSequence sequence = ZaldetorSequence.getSequence("ZS_DIV");
		// Start is 121 (above usage max 120); 121 and 122 leave remainders 1 and 2 when divided by
		// 4, so 123 is the first with remainder 3, and the next such value is 127.
		assertEquals(123, sequence.nextValue(4, 3));
		assertEquals(127, sequence.nextValue(4, 3));
		assertEquals(128, sequence.nextValue());
	}

	@Test
	public void currValueIsStartThenLastValue() throws Exception{
		ZaldetorSequence sequence = ZaldetorSequence.getSequence("ZS_CURR");
		// Before any nextValue, currValue is the start value 400, which is already above usage max
		// 120.
		assertEquals(400, sequence.currValue());
		assertEquals(401, sequence.nextValue());
		assertEquals(401, sequence.currValue());
	}

	@Test
	public void reloadSequenceReplacesInstanceFromMasterRow() throws Exception{
		ZaldetorSequence old = ZaldetorSequence.getSequence("ZS_RELOAD");
		assertEquals(301, old.nextValue());
		update("UPDATE psx_seq_mas_t SET CURR_VALUE=? WHERE SEQ_NAME=?", 600L, "ZS_RELOAD");
		ZaldetorSequence.reloadSequence("ZS_RELOAD");
		ZaldetorSequence reloaded = ZaldetorSequence.getSequence("ZS_RELOAD");
		assertNotSame(old, reloaded);
		assertEquals(601, reloaded.nextValue());
		// The replaced instance keeps counting on its own from 301.
		assertEquals(302, old.nextValue());
	}

	@Test(expected = ZaldetorSequenceException.class)
	public void getSequenceOfUnloadedNameFails() throws Exception{
		// ZS_BAD_CONFIG's invalid row keeps it out of the loaded sequences, so asking for it
		// throws.
		ZaldetorSequence.getSequence("ZS_BAD_CONFIG");
	}

	@Test
	public void reloadOfBadMasterRowFailsAndKeepsMap() throws Exception{
		ZaldetorSequence sequence = ZaldetorSequence.getSequence("ZS_PAIR");
		assertReloadFails("ZS_MISSING", "Sequence Does not exists");
		assertReloadFails("ZS_BAD_CONFIG", "Invalid Column/Table Configuration");
		// Failed reloads must leave the existing ZS_PAIR instance in place.
		assertSame(sequence, ZaldetorSequence.getSequence("ZS_PAIR"));
	}

	private static void assertReloadFails(String name, String message){
		try{
			ZaldetorSequence.reloadSequence(name);
			fail("reloadSequence(" + name + ") did not fail");
		}catch(ZaldetorSequenceException e){
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * Binds values by 1-based position in the order given; try-with-resources closes the statement
	 * and connection even when execution throws.
	 */
	private static void update(String sql, Object... values) throws Exception{
		try(Connection conn = ZaldetorSequenceUtils.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)){
			for(int i=0; i<values.length; i++){
				ps.setObject(i+1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	private static long masterCurrValue(String name) throws Exception{
		try(Connection conn = ZaldetorSequenceUtils.getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT CURR_VALUE FROM psx_seq_mas_t WHERE SEQ_NAME=?")){
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery()){
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
