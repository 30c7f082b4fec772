/*
 * Integration tests for the two scripted-data jobs, run against a test database that is rebuilt
 * once before any test. The Compare job is checked for a person's roles, inherited subroles and
 * direct rights. The ConcernedPersons job is checked for the person ids it returns. getRights on
 * each job is read after getData, so the result of the last getData call is what gets checked.
 * Failing connections and failing queries are expected to give null or empty results rather than
 * throw.
 */
package de.melvinia.accesscontrol.scripteddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs both jobs against a test database made from schema.sql on the
 * MariaDB at 127.0.0.1:3306 (user root, empty password).
 */
public class ScriptedDataTest {

	static final String DRIVER = "com.mysql.jdbc.Driver";
	static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	/**
	 * The one-second connect timeout keeps the tests against an unreachable host from hanging.
	 */
	static final String DBURL = SERVER + "scripteddata_test?connectTimeout=1000";

	@BeforeClass
	public static void createDatabase() throws Exception {
		Class.forName(DRIVER);
		try (Connection c = DriverManager.getConnection(SERVER, "root", "");
				Statement s = c.createStatement()) {
			// Dropping and recreating the database gives every run the same rows, whatever an
			// earlier run left behind.
			s.execute("drop database if exists scripteddata_test");
			s.execute("create database scripteddata_test");
			s.execute("use scripteddata_test");
			String schema = new String(Files.readAllBytes(Paths.get("schema.sql")), "UTF-8");
			// Whole-line "--" comments are removed before splitting on semicolons, so comment text
			// is never sent as SQL; the blank pieces left around them are skipped.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
				if (!sql.trim().isEmpty()) s.execute(sql);
			String[] rows = {
					"system values (1, 'SAP', 'erp', 0), (2, 'Vault', 'hidden', 1)",
					"person values (4, 'Doe', 'John'), (5, 'Roe', 'Jane'), (6, '', 'Nobody'), (7, 'Nameless', '')",
					"roles values (10, 'Top', 'top role', 'A'), (11, 'Sub', 'sub role', 'B'), (12, 'SubSub', 'subsub role', 'C'), (20, 'Only', 'only role', 'A')",
					"role_person_relation values (10, 4), (20, 5)",
					"role_relation values (11, 10), (12, 11)",
					"rights values (100, 'read', 'r', 1, 0), (101, 'write', 'w', 1, 0), (102, 'admin', 'a', 1, 0), (103, 'secret', 's', 2, 0), (104, 'extra', 'e', 1, 0), (105, 'log', 'l', 1, 1)",
					"rights_ext values (100, 3), (104, 5)",
					"role_right_relation values (10, 100), (10, 103), (11, 101), (12, 102), (20, 100)",
					"user values (1, 'jdoe', 1, 1, 4), (2, 'jroe', 1, 1, 5), (3, 'nobody', 1, 1, 6), (4, 'nameless', 1, 1, 7)",
					"relation values (1, 100), (1, 104), (1, 105), (2, 100), (3, 104), (4, 104)" };
			// Each entry begins with its table name, so prefixing "insert into" forms the full
			// statement.
			for (String row : rows)
				s.execute("insert into " + row);
		}
	}

	@Test
	public void compareListsRolesSubrolesAndDirectRights() {
		RolesScriptedData_Compare.getData(DRIVER, DBURL, "root", "", "4", true, true);
		// Person 4 gets role 10 directly, 11 through 11->10 and 12 through 12->11, which gives the
		// chain texts. Right 104 comes from person 4's user relation and from no role, so it
		// appears under "direct".
		assertEquals("[[Top, top role, 10, A, , [100, read, r, 1, SAP, 3, 1]], "
				+ "[Sub, sub role, 11, B, Top -> Sub, [101, write, w, 1, SAP, ]], "
				+ "[SubSub, subsub role, 12, C, Top -> Sub -> SubSub, [102, admin, a, 1, SAP, ]], "
				+ "[direct, , , , , [104, extra, e, 1, SAP, 5]]]", RolesScriptedData_Compare.getRoles().toString());

		RolesScriptedData_Compare.getData(DRIVER, DBURL, "root", "", "4", false, true);
		// With the first flag false, the "direct" group is dropped, leaving the three roles.
		assertEquals(3, RolesScriptedData_Compare.getRoles().size());
		assertEquals("[100, read, r, 1, SAP, 3]", RolesScriptedData_Compare.getRights("Top").get(5).toString());
	}

	@Test
	public void concernedPersonsAreNamedPersonsWithDirectRights() {
		// Persons 6 and 7 also hold right 104, but each has an empty name part, and only 4 is
		// expected.
		assertEquals(Arrays.asList("4"), RolesScriptedData_ConcernedPersons.getData(DRIVER, DBURL, "root", "", "20", true, true));
		// without the difference no right is direct
		assertEquals(Arrays.asList(), RolesScriptedData_ConcernedPersons.getData(DRIVER, DBURL, "root", "", "20", false, true));
	}

	@Test
	public void getRightsFindsOnlyTheNamedRole() {
		RolesScriptedData_Compare.getData(DRIVER, DBURL, "root", "", "5", true, true);
		// Element 0 of a role's list is its name.
		assertEquals("Only", RolesScriptedData_Compare.getRights("Only").get(0));
		assertNull(RolesScriptedData_Compare.getRights("direct"));

		// the last person searched, pid 5, has no direct rights
		RolesScriptedData_ConcernedPersons.getData(DRIVER, DBURL, "root", "", "20", true, true);
		assertEquals("Only", RolesScriptedData_ConcernedPersons.getRights("Only").get(0));
		assertNull(RolesScriptedData_ConcernedPersons.getRights("direct"));
	}

	@Test
	public void errorPathsGiveNull() throws Exception {
		// Port 1 is used as a port where no database is expected to answer.
		String closed = "jdbc:mysql://127.0.0.1:1/none?connectTimeout=1000";
		assertNull(RolesScriptedData_Compare.dbdataConnection(DRIVER, closed, "root", "", 3));
		assertNull(RolesScriptedData_ConcernedPersons.dbdataConnection(DRIVER, closed, "root", "", 3));

		try (Connection c = RolesScriptedData_Compare.dbdataConnection(DRIVER, DBURL, "root", "", 3)) {
			assertNull(RolesScriptedData_Compare.getXMLfromSQL(c, "rows", "row", "select nothing from nowhere"));
			assertNull(RolesScriptedData_ConcernedPersons.getXMLfromSQL(c, "rows", "row", "select nothing from nowhere"));
		}
		// A null connection argument is expected to give null.
		assertNull(RolesScriptedData_ConcernedPersons.getArrayfromSQL("select pid from person", "pid", null));

		// a failed read keeps no roles of the person read before, and does not throw
		RolesScriptedData_Compare.getData(DRIVER, DBURL, "root", "", "4", true, true);
		// A failed connection after a good read must leave no roles behind.
		RolesScriptedData_Compare.getData(DRIVER, closed, "root", "", "4", true, true);
		assertEquals(0, RolesScriptedData_Compare.getRoles().size());
		// The server URL names no database, so the connection opens but the job's queries fail.
		RolesScriptedData_Compare.getData(DRIVER, SERVER + "?connectTimeout=1000", "root", "", "4", true, true);
		assertEquals(0, RolesScriptedData_Compare.getRoles().size());
		assertNull(RolesScriptedData_ConcernedPersons.getData(DRIVER, closed, "root", "", "20", true, true));
	}
}
