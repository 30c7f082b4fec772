/*
 * Finds the persons who hold rights outside any of their roles. getData reads every pid with a
 * non-empty name and, for each one, builds an Axiom XML tree holding the person's roles from
 * role_person_relation, each role's rights, and every subrole reached through role_relation with a
 * readable path. When the difference flag is set, addAssignedRights compares the person's account
 * rights against that tree: rights found in it are marked, and the rest are collected in a
 * separate rights element. getParsedRolesFromXML flattens the tree into nested Vectors, and a pid
 * is kept when that list shows a "direct" entry. The static data field keeps the list of the last
 * pid processed, which getRoles and getRights read.
 */
package de.melvinia.accesscontrol.scripteddata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

public class RolesScriptedData_ConcernedPersons {

	
	/**
	 * Overwritten for each pid inside getData, so after a run it holds only the flattened roles of
	 * the last pid in the list.
	 */
	public static Vector data = new Vector();
	/**
	 * Shared by every XML builder here except getXMLfromSQL, which fetches its own factory.
	 */
	static OMFactory fac = OMAbstractFactory.getOMFactory();
	
	/**
	 * Returns the list of concerned pids; returns null if no connection could be made, the pid
	 * query fails, or building the roles of any single pid throws.
	 */
	public static Vector getData(String dbdriver, String dburl, String dbuser,
			String dbpassword, String pid, boolean showroledifference,
			boolean showirrelevantrights) {
		System.out.println("---------------------------------");
		System.out.println(" [ConcernedPersons] Starting to get concerned Persons");
		String SQL = "select pid from person where surname <> '' and givenname <> ''";
		showirrelevantrights = false;

		try {

			// Makes up to three connection attempts; a null result makes getArrayfromSQL return
			// null, which ends the search below.
			Connection dbconnection = dbdataConnection(dbdriver, dburl, dbuser, dbpassword, 3);
			System.out.println("[ConcernedPersons] Search for every pid");
			// The query keeps only persons with both names set, and getArrayfromSQL also drops
			// null or empty pid values.
			String[] ids = getArrayfromSQL(SQL, "pid", dbconnection);
			if (ids == null)
				return null;
			Vector pids = new Vector();
			for(int i = 0; i < ids.length; i++){
				// A SQLException for one pid jumps to the catch and aborts the whole search, not
				// just that person.
				data = getRolesForRoles(dbconnection, ids[i],
						showroledifference, showirrelevantrights);
				// The direct entry is a Vector whose first element is "direct", so its printed
				// form starts with "[direct,". getParsedRolesFromXML adds it only when it holds at
				// least one unmatched right, and that rights element exists only when
				// showroledifference is true.
				if(data.toString().contains("[direct,")){
					pids.add(ids[i]);
				}
			}
			dbconnection.close();
			System.out.println("[ConcernedPersons] Successfully searched for concerned Persons.");
			System.out.println("[ConcernedPersons] Concerned pids: "+pids);
			return pids;
		} catch (SQLException e) {
			return null;
		}

	}
/**
 * Method gets the Roles (data) for Roles (Subroles)
 * @param dbconnection
 * @param pid
 * @param showdifference
 * @param showirrelevant
 * @return data
 */
	private static Vector getRolesForRoles(Connection dbconnection, String pid,
			boolean showdifference, boolean showirrelevant) throws SQLException {
		showirrelevant = false;

		// getParsedRolesFromXML looks up the "roles" child by name and the optional "rights"
		// sibling beside it, so both must sit under this wrapper.
		OMElement roles = fac.createOMElement("roles", null);

		roles = addPersonalRolesForRoles(dbconnection, roles, pid,
				showdifference);

		// Appends a "rights" element after "roles", holding the person's account rights that
		// appear in no role.
		if (showdifference && roles != null)
			roles = addAssignedRights(dbconnection, roles, pid,
					showirrelevant);
		// Both builders signal failure by returning null, which is turned into an exception here.
		if (roles == null)
			throw new SQLException("Roles of pid " + pid + " could not be read");

		Vector vroles = getParsedRolesFromXML(roles);

		return vroles;

	}

	/**
	 * Method gets roles data from xml
	 * @param element
	 * @return roles from xml
	 */
	private static Vector getParsedRolesFromXML(OMElement element) {
		Vector vroles = new Vector();
		OMElement roles = element.getFirstChildWithName(new QName(
				"roles"));
		// Each child is one top-level role. Its children are name, description, roleid, type and
		// rolepath, then a rights element, then every descendant subrole as a flat sibling.
		Iterator nodes = roles.getChildren();

		while (nodes.hasNext()) {
			Vector vrole = new Vector();
			OMElement node = (OMElement) nodes.next();
			Iterator attributes = node.getChildren();
			Vector vsubroles = new Vector();

			while (attributes.hasNext()) {
				OMElement attribute = (OMElement) attributes.next();
				String name = attribute.getLocalName();
				String text = attribute.getText();

				if (name.equalsIgnoreCase("rights")) {
					vrole = addRights(vrole, attribute);
				} else if (name.equalsIgnoreCase("subrole")) {
					vsubroles.add(getSubrole(attribute));
				} else {
					// The scalar columns arrive in query order, so positions 0 to 4 of vrole are
					// name, description, roleid, type and rolepath. Right vectors follow from
					// index 5 on.
					vrole.add(text);
				}
			}

			// The top role is added before its subroles. Because addRolesForRoles recurses right
			// after each child, the list reads depth-first: role, child, grandchild, next child.
			vroles.add(vrole);

			if (vsubroles.size() != 0) {
				for (int f = 0; f < vsubroles.size(); f++) {
					vroles.add(vsubroles.get(f));
				}
			}
		}

		// Loading directly assigned rights

		OMElement rights = element
				.getFirstChildWithName(new QName("rights"));
		// Uses the same five-slot layout as a role entry, so callers can read rights from index 5
		// in either kind of entry.
		Vector vdirrole = new Vector();
		vdirrole.add("direct");
		vdirrole.add(""); // Description
		vdirrole.add(""); // Roleid
		vdirrole.add(""); // Type
		vdirrole.add(""); // Rolepath
		if (rights != null) // only there when the difference was requested
			vdirrole = addRights(vdirrole, rights);
		// Size above 5 means addRights appended at least one right. For example, two unmatched
		// rights give size 7 and the entry is kept, while no rights leave size 5 and it is
		// dropped.
		if (vdirrole.size() > 5)
			vroles.add(vdirrole);

		return vroles;
	}

	/**
	 * Method gets the subrole from xml and add the data to vsubrole.
	 * @param subrole
	 * @return subrole data
	 */
	private static Vector getSubrole(OMElement subrole) {
		// Produces the same layout as a top-level role: the five scalar texts, then one vector per
		// right.
		Vector vsubrole = new Vector();
		Iterator nodes = subrole.getChildren();

		while (nodes.hasNext()) {

			OMElement node = (OMElement) nodes.next();
			String name = node.getLocalName();
			String text = node.getText();

			if (name.equalsIgnoreCase("rights")) {
				vsubrole = addRights(vsubrole, node);
			} else {
				vsubrole.add(text);
			}
		}
		return vsubrole;

	}

	/**
	 * Method adds the all rights of a role to vrole
	 * @param vrole
	 * @param rights
	 * @return right vector
	 */
	private static Vector addRights(Vector vrole, OMElement rights) {
		// Each right becomes a vector of its child texts in element order (rid, name, description,
		// sid, systemname), plus a trailing "1" if addAssignedRights marked it. The passed vector
		// is changed in place and returned.
		Iterator irights = rights.getChildren();

		while (irights.hasNext()) {
			Vector vright = new Vector();
			OMElement right = (OMElement) irights.next();
			Iterator attributes = right.getChildren();

			while (attributes.hasNext()) {

				OMElement attribute = (OMElement) attributes.next();
				String text = attribute.getText();
				vright.add(text);
			}

			vrole.add(vright);
		}

		return vrole;
	}

	/**
	 * This method gets the personal Roles for a specific PID
	 * 
	 * It uses addRolesForRoles() and getXMLfromSQL() for creating a xml
	 * with an recursively structure.
	 * 
	 * @param dbconnection
	 * @param element
	 * @param pid
	 * @param showdifference
	 * @return element with the roles added, or null on error
	 */
	private static OMElement addPersonalRolesForRoles(Connection dbconnection,
			OMElement element, String pid, boolean showdifference) {
		try {
			Statement statement = dbconnection.createStatement();
			String SQL = "";

			if (showdifference) {
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles "
						+ "left join role_person_relation on role_person_relation.roleid = roles.roleid "
						+ "where role_person_relation.pid ='" + pid + "'";
			} else {
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles "
						+ "left join role_person_relation on role_person_relation.roleid = roles.roleid "
						+ "where role_person_relation.pid ='" + pid + "'";
			}
			// The where clause filters on the joined table, so only roles linked to this pid are
			// returned.
			statement.executeQuery(SQL);
			ResultSet resultSET = statement.getResultSet();
			ResultSetMetaData rsmd = resultSET.getMetaData();
			int ColumnCount = rsmd.getColumnCount();

			OMElement roles = fac.createOMElement("roles", null);

			while (resultSET.next()) {

				OMElement role = fac.createOMElement("role", null);
				// The name becomes the start of every subrole path, and the id selects this role's
				// rights and children.
				String rolename = resultSET.getString("name");
				String roleid = resultSET.getString("roleid");

				for (int j = 1; j <= ColumnCount; j++) {
					role = addOEMElement(fac, role, rsmd.getColumnLabel(j),
							resultSET.getString(j), null);
				}

				// A top role has an empty path. Its subroles' paths start from the role name
				// instead.
				role = addOEMElement(fac, role, "rolepath", "", null);

				SQL = "select rights.rid, rights.name, rights.description,rights.sid, system.name as systemname"
						+ " from rights "
						+ "left join role_right_relation on role_right_relation.rightid = rights.rid "
						+ "left join system on rights.sid = system.sid "
						+ "where role_right_relation.roleid = " + roleid + ";";

				// Returns a "rights" element with one "right" per row; it returns null if the
				// query fails.
				OMElement rightsxml = getXMLfromSQL(dbconnection, "rights", "right", SQL);
				role.addChild(rightsxml);

				// The top role element itself is passed down, so descendants at every depth are
				// appended directly under this role rather than nested.
				role = addRolesForRoles(dbconnection, role, rolename, roleid,
						showdifference);
				roles.addChild(role);
			}
			element.addChild(roles);
			return element;

		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			return null;
		}

	}

	/**
	 * Recursively adds all subroles of the given parent role, each with its
	 * rights and its path from the top role.
	 */
	private static OMElement addRolesForRoles(Connection dbconnection,
			OMElement role, String rolepath, String parentroleid,
			boolean showdifference) {
		try {
			Statement statement = dbconnection.createStatement();

			String SQL = "";

			if (showdifference) {
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles "
						+ "left join role_relation on roles.roleid = role_relation.roleid "
						+ "where parentid = '"
						+ parentroleid
						+ "';";

			} else {
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles "
						+ "left join role_relation on roles.roleid = role_relation.roleid "
						+ "where parentid = '"
						+ parentroleid
						+ "';";
			}

			statement.executeQuery(SQL);

			ResultSet resultSET = statement.getResultSet();
			ResultSetMetaData rsmd = resultSET.getMetaData();
			int ColumnCount = rsmd.getColumnCount();

			String subroleid = null;
			String rolename = "";

			while (resultSET.next()) {
				OMElement subrole = fac.createOMElement("subrole", null);
				rolename = resultSET.getString("name");

				for (int j = 1; j <= ColumnCount; j++) {
					subrole = addOEMElement(fac, subrole, rsmd.getColumnLabel(j),
							resultSET.getString(j), null);
				}

				// For example, a parent path "Admin" and subrole "Backup" give "Admin -> Backup",
				// and that subrole's own children get "Admin -> Backup -> <child>".
				subrole = addOEMElement(fac, subrole, "rolepath",
						rolepath + " -> " + rolename, null);

				subroleid = resultSET.getString("roleid");

				SQL = "select rights.rid, rights.name, rights.description,rights.sid, system.name as systemname"
						+ " from rights "
						+ "left join role_right_relation on role_right_relation.rightid = rights.rid "
						+ "left join system on rights.sid = system.sid "
						+ "where role_right_relation.roleid = "
						+ subroleid
						+ ";";

				OMElement rightsxml = getXMLfromSQL(dbconnection, "rights", "right", SQL);
				subrole.addChild(rightsxml);

				role.addChild(subrole);

				// Recursing before the next row is read is what puts each subrole's descendants
				// right after it in the flattened list.
				if (subroleid != null) {
					role = addRolesForRoles(dbconnection, role, rolepath
							+ " -> " + rolename, subroleid, showdifference);
				}
			}
			return role;

		} catch (SQLException e) {
			// Returns null on failure instead of the role element.
			System.out.println("[ERROR] " + e);
			return null;
		}
	}

	private static OMElement addAssignedRights(Connection dbconnection,
			OMElement element, String pid, boolean showirrelevant) {
		showirrelevant = false;

		try {
			Statement statement = dbconnection.createStatement();
			// Reads the rights a person holds through their user accounts on each system, with the
			// system and the account's usage data.
			String SQL = "select ri.rid, ri.name as rightsname, ri.description,"
					+ " s.sid, s.name, s.description,"
					+ " u.name, u.active,"
					+ " ue.created, ue.lastused"
					+ " from user u left join relation r on u.uid = r.uid"
					+ " left join rights ri on r.rid = ri.rid"
					+ " left join user_ext ue on ue.uid = u.uid"
					+ " left join system s on s.sid = u.sid"
					+ " where u.pid = " + pid;

			// showirrelevant is set to false above, so this filter to type 0 rights always
			// applies.
			if (!showirrelevant)
				SQL += " and ri.type = 0";

			SQL += ";";

			statement.executeQuery(SQL);
			ResultSet resultSET = statement.getResultSet();

			OMElement rights = fac.createOMElement("rights", null);

			while (resultSET.next()) {
				// Several columns share a label. JDBC lookup by label takes the first match, so
				// description is the right's and name is the system's.
				String rightname = resultSET.getString("rightsname");
				String rid = resultSET.getString("rid");
				String description = resultSET.getString("description");
				String sid = resultSET.getString("sid");
				String sname = resultSET.getString("name");

				// Rows from the left joins that carry no right have a null rid and are skipped.
				if (rid != null && !rid.isEmpty()) {
					// Searches the whole tree under element, including role and subrole rights,
					// for a right whose rid child equals this rid. For example, rid 42 gives
					// //right[rid="42"]. The new rights element is not attached yet, so only the
					// role tree is searched.
					String sxpath = "//right[rid=\"" + rid + "\"]";
					AXIOMXPath xpath = new AXIOMXPath(sxpath);
					OMElement refnode = (OMElement) xpath.selectSingleNode(element);
					if (refnode != null)
						refnode = addOEMElement(fac, refnode, "matching", "1", null);
					else {
						// An unmatched right is built with the same five children as role rights,
						// so its flattened vector has the same positions.
						OMElement rightnode = fac.createOMElement("right", null);
						rightnode = addOEMElement(fac, rightnode, "rid", rid, null);
						rightnode = addOEMElement(fac, rightnode, "name", rightname, null);
						rightnode = addOEMElement(fac, rightnode, "description",
								description, null);
						rightnode = addOEMElement(fac, rightnode, "sid", sid, null);
						rightnode = addOEMElement(fac, rightnode, "systemname", sname, null);

						rights.addChild(rightnode);
					}
				}
			}

			// Added after "roles" as the sibling that getParsedRolesFromXML reads as the direct
			// rights.
			element.addChild(rights);
			return element;
		}
		catch (SQLException e) {
			System.out
					.println("[ERROR - 80040] Error iterating over DB results."
							+ e);
			return null;
		} catch (JaxenException e) {

			System.out
					.println("[ERROR - 80041] Error iterating over XML results."
							+ e);
			return null;
		}
	}

	/**
	 * Appends one child element with the given text and returns the parent, so callers can chain
	 * reassignments.
	 */
	public static OMElement addOEMElement(OMFactory fac, OMElement element,
			String name, String value, OMNamespace omNs) {

		OMElement ome = fac.createOMElement(name, omNs);
		ome.setText(value);
		element.addChild(ome);

		return element;
	}

	/**
	 * Turns any query into a rowname element with one node element per row, each column a child
	 * named by its label. Returns null if the query fails.
	 */
	public static OMElement getXMLfromSQL(Connection dbconnection,
			String rowname, String node, String SQL) {

		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMElement parent = fac.createOMElement(rowname, null);

		try {
			Statement statement = dbconnection.createStatement();

			statement.executeQuery(SQL);

			ResultSet resultSET = statement.getResultSet();
			ResultSetMetaData rsmd = resultSET.getMetaData();
			int ColumnCount = rsmd.getColumnCount();

			while (resultSET.next()) {
				OMElement xml = fac.createOMElement(node, null);

				for (int j = 1; j <= ColumnCount; j++) {
					xml = addOEMElement(fac, xml, rsmd.getColumnLabel(j),
							resultSET.getString(j), null);
				}
				parent.addChild(xml);
			}
			return parent;
		} catch (SQLException e) {
			System.err.println("[ERROR] Error iterating over results.");
			return null;
		}
	}

	/**
	 * Returns the shared list itself, so it reflects the last pid that getData processed.
	 */
	public static Vector getRoles() {
		return data;
	}

	/**
	 * Compares the first element of each entry, which is the role name or "direct". The loop
	 * increments i after a match, so i - 1 is the match: a hit at index 2 leaves i at 3 and
	 * returns data.get(2). Returns null when nothing matches.
	 */
	public static Vector getRights(String rolename) {
		int i = 0;
		boolean success = false;
		while (!success && i < data.size()) {
			Vector role = (Vector) data.get(i);
			if (role.get(0).equals(rolename))
				success = true;
			i++;

		}

		if (success) {
			return (Vector) data.get(i - 1);
		} else {
			return null;
		}
	}

	/**
	 * Creates the connection to the MySQL database. Contains retries if
	 * connection fails.
	 * 
	 * @param retrycount
	 *            The number of retries to get a successful connection
	 * @return Connection mysqldb or null
	 */
	public static Connection dbdataConnection(String driver, String url,
			String username, String userpassword, int retrycount) {

		// A failed driver load is only logged, and the connection attempt still runs. Attempts
		// stop at the first success, and null is returned if all fail.
		boolean success = false;
		Connection mysqldb = null;

		for (int retry = 0; !success && retry < retrycount; retry++) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				System.out
						.println("[ERROR] JDBC Class for MySQL not found.");
				success = false;
			}

			try {
				// The parameter is appended with "&", so url must already contain a query string.
				// It makes MySQL zero dates read as null.
				mysqldb = DriverManager.getConnection(url
						+ "&zeroDateTimeBehavior=convertToNull",
						username, userpassword);
				success = true;
			} catch (SQLException e) {
				success = false;

			}
		}
		return mysqldb;
	}

	public static void main(String[] args) {

		
		// Setup the database
		String dbdriver = "com.mysql.jdbc.Driver";
		// Each setting can be overridden by a system property of the same name.
		String dburl = System.getProperty("dburl", "jdbc:mysql://172.16.100.159:3306/accesscontrol_rb?connectTimeout=1000");
		String dbuser = System.getProperty("dbuser", "root");
		String dbpassword = System.getProperty("dbpassword", "<db-password>");

		String pid = "20";
		
		getData(dbdriver, dburl, dbuser, dbpassword, pid, true, true);

		getRoles();
		// Looks up the direct-rights entry of the last processed pid, if it has one.
		getRights("direct");

		
	}

	public static String[] getArrayfromSQL(String sqlquery, String rowquery,
			Connection connection) {

		// Up to three attempts are made. Returns null when the connection is null or every attempt
		// fails, and an empty array when the query succeeds with no rows.
		boolean success = false;
		int retry = 0;
		ArrayList rows = new ArrayList();
		String[] rowData = null;
		if (connection != null) {
			while (!success && retry < 3) {
				try {

					Statement statement = connection.createStatement();
					statement.executeQuery(sqlquery);
					ResultSet result = statement.getResultSet();

					// Add all non-empty rows to rows
					while (result.next()) {
						// The value is read by column label, so rowquery must match a column name
						// or alias in sqlquery.
						String row = result.getString(rowquery);

						if (row != null && !row.isEmpty())
							rows.add(row);
					}

					rowData = (String[]) rows.toArray(new String[rows.size()]);
					success = true;
				} catch (SQLException e) {
					System.out.println("ERROR: " + e);
					success = false;
				}
				retry++;
			}

			return rowData;

		} else {
			return null;
		}
	}
}
