/*
 * Builds, for one person id, a flat list of the roles granted to that person and every role
 * reachable below them, plus optionally the rights the person holds directly, and keeps the list
 * in a static vector for later lookups. getData opens a connection and calls getRolesForRoles.
 * That method first assembles an Axiom XML tree of personal roles with their rights and a
 * flattened chain of subroles, plus an optional rights element from addAssignedRights.
 * getParsedRolesFromXML then converts the tree into nested Vectors, where each entry begins with
 * five strings (name, description, roleid, type, rolepath) followed by one Vector per right.
 * getRoles and getRights only read the vector filled by the last getData call, so getData must run
 * first.
 */
package de.melvinia.accesscontrol.scripteddata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

public class RolesScriptedData_Compare {

	/**
	 * Holds the result of the most recent getData call and is replaced by a fresh empty Vector at
	 * the start of each call; getRoles hands out this object itself, not a copy.
	 */
	public static Vector data = new Vector();
	/**
	 * Shared by all XML-building methods except the public getXMLfromSQL overload, which obtains
	 * its own factory.
	 */
	static OMFactory fac = OMAbstractFactory.getOMFactory();
	
	/**
	 * showirrelevantrights is overwritten with false before use, so the caller's value has no
	 * effect. Any SQLException, including the one getRolesForRoles throws when the role tree is
	 * null, is swallowed, and data then stays the empty Vector set below.
	 */
	public static void getData(String dbdriver, String dburl, String dbuser, String dbpassword, String pid, boolean showroledifference, boolean showirrelevantrights) {
		
		showirrelevantrights = false;
		
		System.out.println("[Compare] Starting to compare Role Person Relation");
		
		data = new Vector();
		
		try {
			
			// If all three attempts fail this is null; the query methods then fail, return a null
			// tree, and getRolesForRoles throws.
			Connection dbconnection = dbdataConnection(dbdriver,dburl, dbuser, dbpassword, 3);
			
			data = getRolesForRoles(dbconnection, pid, showroledifference,showirrelevantrights);
				
			dbconnection.close();
			
			System.out.println("data: " + data);
			
			System.out.println("[Compare] Successfully compared Role Person Relation");
			
		} catch (SQLException e) {
		}
	}
	
	/**
	 * Returns a set of all roles of a person
	 * 
	 * This method:
	 * 		Collects all "personal" roles of a person together with their subroles and rights.
	 * 		Optionally adds the directly assigned rights of the person.
	 * 
	 * @param dbconnection
	 * @param pid of personal roles needed
	 * @return set of all roles
	 */
	private static Vector getRolesForRoles(Connection dbconnection, String pid, boolean showdifference, boolean showirrelevant) throws SQLException {
		
		// Overwritten, so addAssignedRights always receives false.
		showirrelevant = false;
			
			// Wrapper whose children become a "roles" element and, when showdifference is set, a
			// "rights" element; getParsedRolesFromXML looks both up by name.
			OMElement roles = fac.createOMElement("roles", null);
			
			if(dbconnection == null) System.out.println("CONN1 == null");
			
			roles = addPersonalRolesForRoles(dbconnection,roles, pid,showdifference);
			
			// Direct rights are fetched only after the role tree exists, because addAssignedRights
			// searches that tree to mark rights the person already gets through a role.
			if(showdifference && roles != null) {
				
				roles = addAssignedRights(dbconnection, roles, pid,showirrelevant);
			
			}
			
			// Both builders return null on error, and that null is turned into an exception here
			// so getData keeps its empty result.
			if(roles == null) throw new SQLException("Roles of pid " + pid + " could not be read");
			
			Vector vroles = getParsedRolesFromXML(roles);
			
		return vroles;
		
	}
	
	
	/**
	 * Each role vector takes the text of its plain children in document order, which follow the
	 * query column labels and then rolepath, followed by one Vector per right. Its subrole
	 * elements become vectors of the same shape placed right after it. For example, role A with
	 * subroles B and C yields entries A, B, C in that order.
	 */
	private static Vector getParsedRolesFromXML(OMElement element) {
		
		Vector vroles = new Vector();
		
		//***Roles
		OMElement roles = element.getFirstChildWithName(new QName("roles"));
		
		// The "roles" child exists whenever this is reached, since a null tree is rejected before.
		Iterator nodes = roles.getChildren();
		
		while(nodes.hasNext()) {
			
			Vector vrole = new Vector();
			
			OMElement node = (OMElement) nodes.next();	
			
			Iterator attributes = node.getChildren();
			
			Vector vsubroles = new Vector();
			
			while(attributes.hasNext()) {
				
				
				OMElement attribute = (OMElement) attributes.next();
				
				String name = attribute.getLocalName();
				
				String text = attribute.getText();
				
				//get typed information from xml
				if(name.equalsIgnoreCase("rights")) {
					
					// The rights element follows the five text children, so right vectors always
					// sit after index 4.
					vrole = addRights(vrole, attribute);
					continue;
				}
				
				if(name.equalsIgnoreCase("subrole")) {
					
					// Subroles are collected apart and appended after their parent, so the parent
					// entry holds only its own rights.
					vsubroles.add(getSubrole(attribute));
					continue;
				}
								
				//just write everything else as string
				vrole.add(text);
				
				
			}
			
				vroles.add(vrole);
				
				
			//Add Subroles to Role
			if(vsubroles.size()!=0) {
				
				for(int f=0;f<vsubroles.size();f++) {
					
						vroles.add(vsubroles.get(f));
					
				}
				
			}
						
		}
		
		//***Direct rights
		OMElement rights = element.getFirstChildWithName(new QName("rights"));
		
		//Add dummy data
		Vector vdirrole = new Vector();
		// Placeholders keep the direct entry in the same five-string layout as role entries, and
		// index 0 "direct" is what getRights matches.
		vdirrole.add("direct");
		vdirrole.add("");//description
		vdirrole.add(""); //roleid
		vdirrole.add("");//type
		vdirrole.add("");//rolepath
		
		//direct rights only exist when the difference was requested
		if(rights != null) {
			vdirrole = addRights(vdirrole, rights);
		}
					
		// A size above five means at least one right was added; with no direct rights, no direct
		// entry appears.
		if(vdirrole.size()>5) {
			
			vroles.add(vdirrole);
			
		}
					
		return vroles;
		
	}
	
	
	/**
	 * Same shape as a role entry but with no nested subroles, since addRolesForRoles places every
	 * descendant directly under the top role.
	 */
	private static Vector getSubrole(OMElement subrole) {
		
		Vector vsubrole = new Vector();
		
		Iterator nodes = subrole.getChildren();
		
		while(nodes.hasNext()) {
			
			OMElement node = (OMElement) nodes.next();	
			
			String name = node.getLocalName();
				
			String text = node.getText();
				
			//get typed information from xml
			if(name.equalsIgnoreCase("rights")) {
					
				vsubrole = addRights(vsubrole, node);
				continue;
			}
				
			//just write everything else as string
			vsubrole.add(text);
								
		}
		
		return vsubrole;
	}
	
	
	/**
	 * Appends to vrole and returns that same Vector. Each right becomes a Vector of its children's
	 * text in order: rid, name, description, sid, systemname, risklevel, then a "1" for each
	 * matching element that addAssignedRights attached.
	 */
	private static Vector addRights(Vector vrole, OMElement rights) {
		
		Iterator irights = rights.getChildren();
		
		while(irights.hasNext()) {
			
			Vector vright = new Vector();
			
			OMElement right = (OMElement) irights.next();	
			
			Iterator attributes = right.getChildren();
			
			while(attributes.hasNext()) {
			
				OMElement attribute = (OMElement) attributes.next();
			
				String text = attribute.getText();
								
				//write every attribute as string
				vright.add(text);				
			}
			
			vrole.add(vright);
		}
		
		return vrole;
	}
	
	/**
	 * Method for getting/adding "personal" roles (roles directly granted to a person) 
	 * @param dbconnection
	 * @param element
	 * @param pid of personal roles needed
	 * @return the given element with a "roles" child containing all roles of a person
	 */
	private static OMElement addPersonalRolesForRoles(Connection dbconnection, OMElement element, String pid, boolean showdifference) 
	{
		try {
		
			String SQL = "";
			
			// Both branches hold the same query, so showdifference does not change which roles are
			// read.
			if(showdifference) {
				
				
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles left join role_person_relation on role_person_relation.roleid = roles.roleid where role_person_relation.pid = ?";
				
			} else {
				
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles left join role_person_relation on role_person_relation.roleid = roles.roleid where role_person_relation.pid = ?";
				
			}
			
			PreparedStatement statement = dbconnection.prepareStatement(SQL);
			statement.setString(1, pid);
					
			statement.executeQuery();
			ResultSet resultSET = statement.getResultSet();
			ResultSetMetaData rsmd = resultSET.getMetaData();
			int ColumnCount = rsmd.getColumnCount();
				
			OMElement roles = fac.createOMElement("roles", null);
			
			while(resultSET.next()) {
					
				OMElement role = fac.createOMElement("role", null);
				
				String rolename = resultSET.getString("name");
				String roleid = resultSET.getString("roleid");
				
				// Each column label becomes a child element name, so the text order follows the
				// select list.
				for(int j=1;j<=ColumnCount;j++) {
					
					role = addOEMElement(fac,role, rsmd.getColumnLabel(j), resultSET.getString(j), null);
					
				}
					
					//add dummy rolepath
					role = addOEMElement(fac,role,"rolepath","", null);
					
					// Reads the rights of this role whose system is not hidden; subroles use the
					// same query.
					SQL = "select rights.rid, rights.name, rights.description,rights.sid, system.name as systemname, rights_ext.risklevel from rights left join rights_ext on rights_ext.rid = rights.rid left join role_right_relation on role_right_relation.rightid = rights.rid left join system on rights.sid = system.sid where system.hidden = 0 and role_right_relation.roleid = ?;";
					
					OMElement rightsxml = getXMLfromSQL(dbconnection,"rights","right",SQL,roleid);
					
					role.addChild(rightsxml);
					
						
					// rolename seeds the path, so a subrole Ops directly below Admin gets rolepath
					// "Admin -> Ops".
					role = addRolesForRoles(dbconnection, role, rolename, roleid,showdifference);
						
					roles.addChild(role);
						
					
			}
			
				element.addChild(roles);
			
			
			return element;
			} catch(Exception e) {
			
			System.out.println("ERROR: " + e);
			// Caught broadly, so any failure while building this tree yields null and
			// getRolesForRoles then throws.
			return null;
			
			}

	}

	/**
	 * Recursive method for gatherings child-roles for an role.
	 * 
	 * @param dbconnection
	 * @param role element the subroles are added to
	 * @param rolepath path of the parent role
	 * @param parentroleid id of the parent role
	 * @param showdifference
	 * @return the given role element with its subroles, or null on error
	 */
	private static OMElement addRolesForRoles(Connection dbconnection, OMElement role, String rolepath, String parentroleid, boolean showdifference) {
		
		// Works depth-first: every child of parentroleid is added as a subrole of the same
		// top-level element, followed at once by its own descendants, so nesting survives only in
		// rolepath. For example, if Admin has child Ops and Ops has child DB, Admin receives
		// subroles with paths "Admin -> Ops" and then "Admin -> Ops -> DB". No visited set is
		// kept, so role_relation must be free of cycles for the recursion to end.
		try {
			
			String SQL = "";
			
			// As with personal roles, both flag values select the same query.
			if(showdifference) {
			
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles left join role_relation on roles.roleid = role_relation.roleid where parentid = ?;";
			
			} else {
				
				SQL = "select roles.name, roles.description, roles.roleid, roles.type from roles left join role_relation on roles.roleid = role_relation.roleid where parentid = ?;";
				
			}

			PreparedStatement statement = dbconnection.prepareStatement(SQL);
			statement.setString(1, parentroleid);

			statement.executeQuery();
			ResultSet resultSET = statement.getResultSet();
				
			ResultSetMetaData rsmd = resultSET.getMetaData();
			int ColumnCount = rsmd.getColumnCount();
				
			String subroleid = null;
				
			String rolename = "";
				
			while(resultSET.next()) {
					
				OMElement subrole = fac.createOMElement("subrole", null);
					
				rolename = resultSET.getString("name");
					
				for(int j=1;j<=ColumnCount;j++) {
					
					subrole = addOEMElement(fac,subrole, rsmd.getColumnLabel(j), resultSET.getString(j), null);
					
				}
					
				//add rolepath
				subrole = addOEMElement(fac,subrole,"rolepath",rolepath + " -> " + rolename, null);
					
				// This is null only when the roleid column is NULL; such a row is still added, but
				// its children are not searched.
				subroleid = resultSET.getString("roleid");
					
				SQL = "select rights.rid, rights.name, rights.description,rights.sid, system.name as systemname, rights_ext.risklevel from rights left join rights_ext on rights_ext.rid = rights.rid left join role_right_relation on role_right_relation.rightid = rights.rid left join system on rights.sid = system.sid where system.hidden = 0 and role_right_relation.roleid = ?;";
					
				OMElement rightsxml = getXMLfromSQL(dbconnection,"rights","right",SQL,subroleid);
					
				subrole.addChild(rightsxml);
					
				role.addChild(subrole);
					
				// The recursive call returns the same top-level element it was given, or null on
				// an SQL error.
				if(subroleid!=null) role = addRolesForRoles(dbconnection,role, rolepath + " -> " + rolename, subroleid,showdifference);	
					
			}
				
			return role;
				
		} catch (SQLException e) {
			System.out.println("[ERROR - 80040] " + e);
			return null;
		}
			
	}

	/**
	 * Reads the rights held by the person's user accounts in non-hidden systems. A right already
	 * present in the role tree gets a "matching" child with text "1". Any other right is added to
	 * a new "rights" element appended to element, which getParsedRolesFromXML turns into the
	 * direct entry.
	 */
	private static OMElement addAssignedRights(Connection dbconnection, OMElement element, String pid,boolean showirrelevant) {
		 
		// Overwritten, so the type filter below is always appended and only rights with type 0 are
		// read.
		showirrelevant = false;
		 
		try {
			
			String SQL = "select ri.rid, ri.name as rightsname, ri.description, s.sid, s.name, s.description, u.name, u.active, ue.created, ue.lastused, ri_ex.risklevel from user u left join relation r on u.uid = r.uid left join rights ri on r.rid = ri.rid left join rights_ext ri_ex on ri_ex.rid = ri.rid left join user_ext ue on ue.uid = u.uid left join system s on s.sid = u.sid where s.hidden = 0 and u.pid = ?";
			
			if(showirrelevant == false) {
				
				SQL += " and ri.type = 0";
				
			}
			
			SQL += ";";
			
			PreparedStatement statement = dbconnection.prepareStatement(SQL);
			statement.setString(1, pid);
			
			statement.executeQuery();
			ResultSet resultSET = statement.getResultSet();
			
			OMElement rights = fac.createOMElement("rights", null);
			
			while(resultSET.next()) {
				
				// Several columns share labels, and by JDBC rule getString by label returns the
				// first match. So "description" is ri.description, and "name" is s.name, since
				// ri.name is aliased rightsname.
				String rightname = resultSET.getString("rightsname");
				String rid = resultSET.getString("rid");				
				String description = resultSET.getString("description");
				String sid = resultSET.getString("sid");
				String sname = resultSET.getString("name");
				String srisklevel = resultSET.getString("risklevel");
				
				// Left joins can yield an account with no right, giving a null rid; such rows are
				// skipped.
				if(rid!=null && !rid.equals("")) {
					
					//Check if rights already exists.
					String sxpath = "//right[rid=\"" + rid + "\"]";
					AXIOMXPath xpath = new AXIOMXPath(sxpath);
					
					// The new rights element is attached only after the loop, so the search covers
					// only role and subrole rights, and only the first match in document order is
					// marked. A rid returned for two accounts and absent from the roles is
					// therefore added twice, while a matched rid gets one "matching" child per
					// row.
					OMElement refnode = (OMElement) xpath.selectSingleNode(element);
					
					//If so add information to signalize!
					if(refnode!=null) {
						//add matching information
						refnode = addOEMElement(fac, refnode, "matching","1",null);
					} else {
					
					// Children follow the order of the role rights query columns, so right vectors
					// from both sources line up by index.
					OMElement rightnode = fac.createOMElement("right",null);
					
					rightnode = addOEMElement(fac, rightnode, "rid",rid,null);
					rightnode = addOEMElement(fac, rightnode, "name",rightname,null);
					rightnode = addOEMElement(fac, rightnode, "description", description,null);
					rightnode = addOEMElement(fac, rightnode, "sid", sid,null);
					rightnode = addOEMElement(fac, rightnode, "systemname",sname,null);
					rightnode = addOEMElement(fac, rightnode, "risklevel", srisklevel,null);
							
					rights.addChild(rightnode);
					}
				}
				
				
			}
			
			// Attached even when empty; getParsedRolesFromXML then adds no direct entry.
			element.addChild(rights);
			
			return element;
			
		} catch (SQLException e) {
			System.out.println("[ERROR - 80040] " + e);
			return null;
		} catch (JaxenException e) {
			System.out.println("[ERROR - 80041] " + e);
			return null;
		}
		
	}
	
	/**
	 * Returns the parent, so callers chain additions by reassignment.
	 */
	public static OMElement addOEMElement(OMFactory fac, OMElement element, String name, String value, OMNamespace omNs) {
		
		OMElement ome = fac.createOMElement(name, omNs);
		ome.setText(value);
		
		element.addChild(ome);		
		
		return element;
	}

	/**
	 * Creates XML (Document fragment); gets data from given sql query.
	 *  rowname => &lt;rowname&gt;&lt;node&gt;&lt;column&gt;&lt;value&gt;&lt;/column&gt;&lt;/node&gt;&lt;/rowname&gt;
	 * 
	 * @param rowname Name of row.
	 * @param node Name of the element created for each result row.
	 * @param SQL statement with a result set
	 * @return OMelement, or null on error.
	 */
	public static OMElement getXMLfromSQL(Connection dbconnection, String rowname, String node, String SQL) {
			
 			// SQL runs as given through a plain Statement with no parameters bound, giving the
 			// same row-per-element shape as the private overload.
 			OMFactory fac = OMAbstractFactory.getOMFactory();
			
			OMElement parent = fac.createOMElement(rowname, null);
					
			try {
				
				Statement statement = dbconnection.createStatement();
				
				statement.executeQuery(SQL);
				ResultSet resultSET = statement.getResultSet();
				ResultSetMetaData rsmd = resultSET.getMetaData();
				int ColumnCount = rsmd.getColumnCount();
					
				while(resultSET.next()) {
					
					OMElement xml = fac.createOMElement(node, null);
						
					for(int j=1;j<=ColumnCount;j++) {
								
						xml = addOEMElement(fac,xml, rsmd.getColumnLabel(j), resultSET.getString(j), null);
								
					}
						
					parent.addChild(xml);
									
				}
			} catch (SQLException e) {
				System.err.println("[ERROR] Error iterating over results.");
				return null;
			}		
			
			return parent;
		}	

	/**
	 * The single "?" in SQL is bound to param as a string. Each row becomes a node element with
	 * one child per column label, all under a rowname element; rowname "rights" and node "right",
	 * for example, give rights/right/rid and so on.
	 */
	private static OMElement getXMLfromSQL(Connection dbconnection, String rowname, String node, String SQL, String param) {
		
		OMElement parent = fac.createOMElement(rowname, null);
		
		try {
			
			PreparedStatement statement = dbconnection.prepareStatement(SQL);
			statement.setString(1, param);
			
			ResultSet resultSET = statement.executeQuery();
			ResultSetMetaData rsmd = resultSET.getMetaData();
			int ColumnCount = rsmd.getColumnCount();
			
			while(resultSET.next()) {
				
				OMElement xml = fac.createOMElement(node, null);
				
				for(int j=1;j<=ColumnCount;j++) {
					
					xml = addOEMElement(fac,xml, rsmd.getColumnLabel(j), resultSET.getString(j), null);
					
				}
				
				parent.addChild(xml);
				
			}
		} catch (SQLException e) {
			System.err.println("[ERROR] Error iterating over results.");
			return null;
		}
		
		return parent;
	}
	
	/**
	 * Returns the data field itself, so the content is that of the last getData call.
	 */
	public static Vector getRoles() {
		
		return data;
		
	}
	
	/**
	 * Searches linearly for the first entry whose index 0 equals rolename and returns the whole
	 * entry, five strings plus right vectors, or null. The loop's i++ runs once more after a
	 * match, hence i-1: a match at index 2 leaves i at 3. The direct entry is always last, so a
	 * role named "direct" would be found first.
	 */
	public static Vector getRights(String rolename) {
		
		
		boolean success = false;
		
		int i;
		
		for(i=0;(success == false) && (i<data.size());i++) {
			
			Vector role = (Vector) data.get(i); 
			
			if(role.get(0).equals(rolename))  success = true;
			
		}
		
		if (success) 
			return (Vector) data.get(i-1); 
		else return null;
		
	}
	
	
	/**
	 * @param dbdriver
	 * @param dburl
	 * @param dbuser
	 * @param dbpassword
	 * @param retrycount number of retries
	 * @return connection
	 */
	public static Connection dbdataConnection(String dbdriver, String dburl, String dbuser, String dbpassword,int retrycount) {

		boolean success = false;
		Connection mysqldb = null;
		
		// Makes at most retrycount attempts with no pause between them; zero or a negative count
		// returns null.
		for(int retry=0;!success && retry<retrycount;retry++) {
			
			try {
				// A missing driver class is only logged, and the connection attempt still runs.
				Class.forName(dbdriver);
				
			} catch (ClassNotFoundException e) {
				System.out.println("[ERROR] JDBC Class for MySQL not found.");
				success = false;

			}

			try {
				// The suffix starts with "&", so dburl must already carry a query string, as
				// main's default does; zeroDateTimeBehavior=convertToNull makes MySQL Connector/J
				// return zero dates as NULL.
				mysqldb = DriverManager.getConnection(dburl+"&zeroDateTimeBehavior=convertToNull", dbuser,dbpassword);
				success = true;
			} catch (SQLException e) {
				
				success = false;
			} 
		
		}	
		
		// Null when every attempt failed.
		return mysqldb;
	}	

	/**
	 * Connection settings and pid come from system properties with built-in defaults.
	 */
	public static void main(String[] args) {

		String dbdriver = "com.mysql.jdbc.Driver";
		String dburl = System.getProperty("dburl", "jdbc:mysql://192.168.80.102:3306/daccorddb?connectTimeout=1000");
		String dbuser = System.getProperty("dbuser", "root");
		String dbpassword = System.getProperty("dbpassword", "<DB_PASSWORD>");
		String pid = System.getProperty("pid", "4");
		
		// Passing true for showirrelevantrights has no effect, since getData overwrites it.
		getData(dbdriver, dburl, dbuser, dbpassword, pid, true,true);
		
		// Both lookups only read the stored vector, and their results are discarded.
		getRoles();
		
		getRights("direct");
		
	}
	
		
}
