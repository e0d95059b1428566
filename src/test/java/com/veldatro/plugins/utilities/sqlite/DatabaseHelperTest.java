/*
 * Drives DatabaseHelper against Robolectric's SQLite. execSQLStatement runs DDL and inserts and
 * reports success as a boolean, and getRow returns a query's rows as JSON array text, one object
 * per row keyed by column name.
 */
package com.veldatro.plugins.utilities.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void statementsWriteRowsThatGetRowReadBackAsJson() throws Exception {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "game.db");
		assertTrue(db.execSQLStatement("CREATE TABLE scores (id INTEGER, name TEXT, note TEXT)", true));
		assertTrue(db.execSQLStatement("INSERT INTO scores VALUES (1, 'ann', NULL), (2, 'bob', 'x')", true));

		JSONArray rows = new JSONArray(db.getRow("SELECT * FROM scores ORDER BY id"));
		assertEquals(2, rows.length());
		assertEquals(1, rows.getJSONObject(0).getInt("id"));
		assertEquals("ann", rows.getJSONObject(0).getString("name"));
		// A NULL column is left out of the row object rather than stored as a JSON null.
		assertFalse(rows.getJSONObject(0).has("note"));
		assertEquals("x", rows.getJSONObject(1).getString("note"));

		// A query that matches no rows gives an empty array, not null.
		assertEquals("[]", db.getRow("SELECT * FROM scores WHERE id > 2"));

		// A failing statement, here on an unknown table, returns false instead of throwing.
		assertFalse(db.execSQLStatement("INSERT INTO missing VALUES (1)", true));
	}

	@Test
	public void largeIntegersRealsAndBlobsKeepTheirValues() throws Exception {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "types.db");
		assertTrue(db.execSQLStatement("CREATE TABLE saves (time INTEGER, ratio REAL, data BLOB)", true));
		assertTrue(db.execSQLStatement("INSERT INTO saves VALUES (1700000000123, 0.1, X'00FF10')", true));

		JSONObject row = new JSONArray(db.getRow("SELECT * FROM saves")).getJSONObject(0);
		// 1700000000123 is past the int range, so it must come back whole as a long.
		assertEquals(1700000000123L, row.getLong("time"));
		assertEquals("0.1", row.getString("ratio"));
		// The blob's bytes come back as Base64 text.
		assertEquals("AP8Q", row.getString("data"));
	}
}
