/*
 * Trigger entry points that keep project objects, their security contexts and two admin proxy
 * business objects per project in step with project lifecycle events. Each public method reads
 * positional strings from args and returns an int status. It acts either through the VPLMProject
 * and SecurityContext APIs or through parameterized MQL sent with MqlUtil. Most methods start a
 * transaction only when none is active, commit it on success, and abort and rethrow on failure;
 * inside a caller's transaction they leave commit and rollback to that caller. Both proxies, of
 * types PLMPosProjectResourceMngtRef and PLMPosSettingsEnvironmentRef, carry the project name and
 * revision "---", so the create, link, rename and delete methods find them by name alone. A Title
 * change flows from updateProperty to updateProjectTitle, which also refreshes the proxies' V_Name
 * and retitles each security context.
 */
import com.dassault_systemes.pos.resource.interfaces.PLMxPosSecurityLevelServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posbusinessmodel.PeopleConstants;
import com.matrixone.vplm.posbusinessmodel.Project;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;
import com.matrixone.vplm.posmodel.VPLMProject;
import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * Holds no fields, so any instance serves every call and methods share nothing between
 * invocations.
 */
public class emxProjectBase_mxJPO {

	public emxProjectBase_mxJPO() {
	}

	/**
	 * Accepts a Context and arguments but stores neither; each method receives the context again.
	 */
	public emxProjectBase_mxJPO(Context context, String[] args) throws Exception {
	}
	
	
	/**
	 * Utility method : set the Title attribute of a business object to the given value.
	 * Used when creating a project and when updating the Security Context titles of a project.
	 * 
	 * @param context
	 * @param type
	 * @param name
	 * @param title
	 * @throws Exception
	 */
	private void setBOTitle(Context context, String type, String name, String title) throws Exception {
		
		// Placeholders bind in order: type, name, revision "-", then the attribute name Title and
		// its new value, so the object is found by type, name and that revision.
		String cmd = "modify businessobject $1 $2 $3 $4 $5";
		String[] args = new String[] {type, name, "-", "Title", title};
		
		MqlUtil.mqlCommand(context, cmd, args);
	}

	/**
	 * This method give to pno prodcut owner abilities for the project
	 * @param context
	 * @param args [0] = business object
	 *			   [1] = project name
	 * @throws Exception
	 */
	public int addOwnership(Context context, String[] args) throws Exception {
		
		// The first argument fills the object slot of the command; the second becomes a value
		// after "add ownership".
		String ptype = args[0];
		String oid = args[1];
		
		String cmd = "modify businessobject $1 organization $2 project $3 add ownership $4 $5 for $6";
		// Empty strings fill the organization and project slots, "-" and the second argument
		// follow "add ownership", and "P&O" follows "for".
		MqlUtil.mqlCommand(context, cmd, new String[]{ptype, "", "", "-", oid, "P&O"});
		return 0;
	}
	
	/**
	 * Called when a new Project instance is created
	 * 
	 * @param context
	 * @param args  [0] = project name
	 * return 0
	 * @throws Exception
	 */
	public int createProjectAdminmxUser(Context context, String[] args)
			throws Exception {
		String name = args[0];
		// Records whether this call opened the transaction, so only the opener commits or aborts
		// it.
		boolean startTransaction = false;
		
		try {
			// Joins an outer transaction when one is active, so nested trigger calls commit or
			// roll back as a single unit with their caller.
			if (!ContextUtil.isTransactionActive(context)) {
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			VPLMProject project = new VPLMProject();
			
			Map<String, String> attparam = new HashMap<String, String>();
			// The Title is supplied at creation through the attribute map, keyed by the property
			// selector.
			attparam.put("property[Title].value", name);
			
			project.create(context, name, null, null, attparam);
			
			// force title to the project
			setBOTitle(context, Project.TYPE_PNO_PROJECT, name, name);				

			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			// Aborts only a transaction this call opened; an outer transaction stays open and the
			// rethrown exception lets the caller decide.
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		// Success always yields 0; failures surface as exceptions, never as a non-zero status.
		return 0;
	}

	/**
	 * Called on "Inherit Admin MxUser ..." Trigger
	 * Connect to parent
	 * 
	 * @param context
	 * @param args  [0] = parent name
	 * 				[1] = project name
	 *         
	 * @throws Exception
	 */
	public int inheritParentAdminmxUser(Context context, String[] args) throws Exception {

		String parentName = args[0];
		String projectName = args[1];
		boolean startTransaction = false;
		try {
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			// Both projects must already exist; if either is missing nothing changes and the
			// method still returns 0.
			if (VPLMProject.doesProjectExists(context, projectName)){
				VPLMProject project = new VPLMProject(projectName);
				if (VPLMProject.doesProjectExists(context, parentName)) {
					project.setParentProject(context, parentName);
				}
			}
			
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	
	/**
	 * Called on "Desinherit Admin MxUser ..." Trigger
	 * Disconnect to parent
	 * 
	 * @param context
	 * @param args    [0] = parent name
	 * 				  [1] = project name
	 *              
	 * @throws Exception
	 */
	public int desheritParentAdminmxUser(Context context, String[] args) throws Exception {

		String parentName = args[0];
		String projectName = args[1];
		boolean startTransaction = false;
		try {
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			// The parent name serves only as an existence check; the parent is cleared whichever
			// project it currently is.
			if (VPLMProject.doesProjectExists(context, projectName)){
				VPLMProject project = new VPLMProject(projectName);
				if (VPLMProject.doesProjectExists(context, parentName)) {
					// Passing null removes the parent link instead of setting one.
					project.setParentProject(context, null);
				}
			}
			
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	
	/**
	 * Called on "Rename SecurityContexts ..." Trigger
	 * Rename Security Contexts
	 * 
	 * @param context
	 * @param args   [0] = project old name
	 * 				 [1] = project new name
	 *        

	 * @throws Exception
	 */
	public int renameSecurityContexts(Context context, String[] args)
	throws Exception {
		String oldName = args[0];
		String newName = args[1];
		boolean startTransaction = false;
		try {
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			// A missing old name makes the rename a silent no-op that still returns 0.
			if (VPLMProject.doesProjectExists(context, oldName)) {

				VPLMProject project = new VPLMProject(oldName);
				project.rename(context, newName);

			}
			
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	
	/**
	 * Called on "Update Property Value on Parent ..." Trigger
	 * Set Security Level, Family, Solution, Visibility, Title attributes
	 * 
	 * @param context
	 * @param args     [0] = project name
	 * 				   [1] = attribute name
	 * 				   [2] = attribute value
	 *          
	 * @throws Exception
	 */
	public int updateProperty(Context context, String[] args)
	throws Exception {
		// Opens no transaction itself; only the Title branch goes through a method that manages
		// one.
		String name = args[0];
		String attribute = args[1];
		String value = args[2];

		if (VPLMProject.doesProjectExists(context, name)) {

			VPLMProject project = new VPLMProject(name);

			// Attribute names are matched exactly against the Project constants; an unmatched name
			// or a missing project changes nothing and returns 0.
			if (attribute.equals(Project.ATTRIBUTE_SECURITY_LEVEL)) {
				// Converts the level name in value to its numeric rank on the "Confidentiality"
				// scale before storing it as accreditation.
				int level = PLMxPosSecurityLevelServices.getSecurityLevelValue(context,"Confidentiality", value);
				project.setAccreditation(context, level);
			} 
			else if (attribute.equals(Project.ATTRIBUTE_FAMILY)) {
				project.setFamily(context, value);

			} 
			else if (attribute.equals(Project.ATTRIBUTE_SOLUTION)) {
				project.setSolution(context, value);

			} 
			else if (attribute.equals(Project.ATTRIBUTE_VISIBILITY)) {
				project.setVisibility(context, value);

			} 
			else if (attribute.equals(Project.ATTRIBUTE_TITLE)) {
				// Delegates so that the proxies' V_Name and each security context title follow the
				// new Title as well.
				updateProjectTitle(context, name, value);			
			}

		}

		return 0;
	}
	
	
	/**
	 * Set the project Title, the admin proxy names and the Title of every Security Context of the project
	 * 
	 * @param context
	 * @param name
	 * @param title
	 * @throws Exception
	 */
	private void updateSecurityContextsTitle(Context context,String name, String title) throws Exception{
		boolean startTransaction = false;
		
		try {
			// Rejects null or blank titles before any transaction starts, so the catch block has
			// nothing to abort.
			if (title == null || title.trim().isEmpty())
				throw new Exception(
						"Invalid definition of attribute Title for  Project");
			
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			
			if (VPLMProject.doesProjectExists(context, name)) {

				VPLMProject project = new VPLMProject(name);
				project.setTitle(context, title);
				updateAdminProxyV_Name(context, name, title) ;
                
				// Selects the id plus role and organization names so each context can be retitled
				// without loading it by name.
				StringList sl = new StringList();
				sl.add("id");
				sl.add(PeopleConstants.SELECT_CONTEXT_ROLE_NAME);
				sl.add(PeopleConstants.SELECT_CONTEXT_ORGANIZATION_NAME);

				MapList contexts = SecurityContext.getSecurityContexts(context,
						Project.getProject(context, name), null, sl, null);

				for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
					Map dico = (Map) iterator.next();
					// Null entries in the result are skipped.
					if (dico != null) {
						// Title is role.organization.title; for example role "Reader",
						// organization "Org1" and title "Alpha" give "Reader.Org1.Alpha".
						String longname = (String) dico
								.get(PeopleConstants.SELECT_CONTEXT_ROLE_NAME)
								+ "."
								+ (String) dico
										.get(PeopleConstants.SELECT_CONTEXT_ORGANIZATION_NAME)
								+ "." + title;
						String cid = (String) dico
								.get("id");
						// Addressed by object id, so the context's own name is neither needed nor
						// changed.
						SecurityContext sc = new SecurityContext(cid);
						sc.setAttributeValue(context, SecurityContext.ATTRIBUTE_TITLE,longname);
					}
				}
				
				if (startTransaction){
					ContextUtil.commitTransaction(context);
				}
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
	}
	
	
	/**
	 * Call to CheckTrigger on IFWE delete
	 * 
	 * @param context
	 * @param args     [0] = project name
	 * 
	 * @return   0 = ok, 1 = exists security contexts
	 * @throws Exception
	 */
	public int checkSecurityContexts(Context context, String[] args)
	throws Exception {
		// Returns 1 when the project has any security context and 0 otherwise, including when the
		// project does not exist.
		String name = args[0];
		
		if (VPLMProject.doesProjectExists(context, name)) {

			VPLMProject project = new VPLMProject(name);

			StringList symbolicNames = new StringList();
			symbolicNames.add("name");
					
			// The "*" pattern lists every security context of the project; only the name is
			// selected because the count alone decides the result.
			MapList mlist = project.getSecurityContexts(context, "*", symbolicNames, null);
			
			// One context is enough to return 1.
			if (mlist != null && mlist.size() != 0){
				return 1;
			}
			
		}
		return 0;
	}
	
	
	/**
	 * Called on Delete IFWE
	 * 
	 * @param context
	 * @param args    [0] =  project name
	 *                          
	 * @return   0     
	 * @throws Exception
	 */
	public int deleteProjectAdminmxUser(Context context, String[] args) throws Exception {

		String projectName = args[0];
		boolean startTransaction = false;
		try {
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			// The existence check turns deletion of an absent project into a no-op that returns 0.
			if (VPLMProject.doesProjectExists(context, projectName)) {
				new VPLMProject(projectName).delete(context);
			}
			
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	
	/**
	 * Only prints a stack trace with the call time; no revision is changed
	 * 
	 * @param context
	 * @param vecargs  [0] ->  projectid
	 * @return always 1
	 * @throws Exception
	 */
	public int forbidMajorRevision(Context context, String[] vecargs) throws Exception {
		// Calendar.toString yields a dump of the calendar's fields rather than a formatted date;
		// vecargs is never read.
		Exception ex = new Exception("*** forbid major revision called at >" + Calendar.getInstance().toString() + "< ***");
		ex.printStackTrace();	
		// Returns 1 on every call, whatever the arguments.
		return 1;
	}
	
	/******************************************************************************************/
	// RES MGMT ADMIN proxies and Settings manipulation
	
    /**
     * Create the project resource management and settings environment instances if missing
     * 
     * @param context
     * @param args  [0] = project name
     * @return 0
     * @throws Exception
     */
	public int createProjectAdminProxy(Context context, String[] args)
	throws Exception {
		// Creates each of the two proxies only if the query finds none, so repeated calls leave
		// existing proxies untouched.
		String name = args[0];
		boolean startTransaction = false;
		try {
			//******** Start Transaction ********
			
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}

			// Create not null project resource management instance
			String cmd = "temp query bus $1 $2 $3 ";
			String[] args1 = new String[]{"PLMPosProjectResourceMngtRef",name,"---"};
			// temp query prints one line per matching object; an empty result means no object with
			// this type, name and revision "---" exists.
			String stringResult = MqlUtil.mqlCommand(context, cmd, args1);
			if (stringResult.isEmpty()){
				cmd = "add bus $1 $2 $3 vault $4 policy $5 project $6 $7 $8 $9 $10 $11 $12 $13 $14";
				// Values bind in order: type, name, revision "---", vault "vplm", policy
				// "VPLM_PosResourceRef", project "Default", then attribute pairs: a fresh UUID hex
				// string for V_VersionID, security level 0, and the project name as both
				// PLM_ExternalID and V_Name.
				args1 = new String[]{"PLMPosProjectResourceMngtRef", name, "---", "vplm", "VPLM_PosResourceRef", "Default", "PLMReference.V_VersionID", UUID.getNewUUIDHEXString(), 
						"PLMEntity.V_sec_level","0","PLMEntity.PLM_ExternalID",name,"PLMEntity.V_Name",name};
				MqlUtil.mqlCommand(context, cmd, args1);
			}
			
			// Create not null project settings environment instance
			cmd = "temp query bus $1 $2 $3 ";
			args1 = new String[]{"PLMPosSettingsEnvironmentRef",name,"---"};
			stringResult = MqlUtil.mqlCommand(context, cmd, args1);
			if (stringResult.isEmpty()){
				cmd = "add bus $1 $2 $3 vault $4 policy $5 project $6 $7 $8 $9 $10 $11 $12 $13 $14";
				// Same argument layout as the resource management proxy, with the settings
				// environment type.
				args1 = new String[]{"PLMPosSettingsEnvironmentRef", name, "---", "vplm", "VPLM_PosResourceRef", "Default", "PLMReference.V_VersionID", UUID.getNewUUIDHEXString(), 
						"PLMEntity.V_sec_level","0","PLMEntity.PLM_ExternalID",name,"PLMEntity.V_Name",name};
				MqlUtil.mqlCommand(context, cmd, args1);
			}
			
			//******** End Transaction ********//
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	/**
	 * Connect to parent
	 * 
	 * @param context
	 * @param args  [0] = parent name
	 * 				[1] = project name
	 *         
	 * @throws Exception
	 */
	public int inheritParentAdminProxy(Context context, String[] args) throws Exception {

		// Per proxy type, the project's existing parent connection is deleted first and a new one
		// from the parent's proxy is then created, so the project ends with one link to the new
		// parent.
		String parentName = args[0];
		String projectName = args[1];
		boolean startTransaction = false;
		try {
			//******** Start Transaction ********
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			
			//delete old child connection
			String cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
			// Expands one level toward the project's proxy over the instance relationship and
			// dumps fields separated by "|", the relationship id last.
			String stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",projectName,"---","PLMPosProjectResourceMngtInst","PLMPosProjectResourceMngtRef","1","id","|"});
			if (!stringResult.isEmpty()){
				// Takes the text after the final "|"; when several connections are listed, only
				// the id at the very end of the output is used.
				String connectionId = stringResult.substring(stringResult.lastIndexOf('|') +1);
				
				cmd = "delete connection $1";
				MqlUtil.mqlCommand(context, cmd, new String[]{connectionId});
			}
			
			//link to new parent
			cmd = "connect bus $1 $2 $3 to $4 $5 $6 relationship $7 $8 $9 $10 $11 $12 $13";
			// Connects the parent's proxy to the project's proxy with security level 0, V_order 1
			// and an ExternalID of parent_project cut to 100 characters, e.g. parent "P1" and
			// project "Sub" give "P1_Sub"; if either proxy is missing the command throws and an
			// owned transaction rolls back.
			MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",parentName,"---","PLMPosProjectResourceMngtRef",projectName,"---","PLMPosProjectResourceMngtInst",
					"PLMInstance.V_sec_level","0","PLMInstance.PLM_ExternalID",truncate(parentName + "_" + projectName),"PLMPosResourceInst.V_order","1"});
			
			//delete old child connection
			cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
			// Same replace-the-parent sequence for the settings environment proxy, with its own
			// relationship type.
			stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",projectName,"---","PLMPosSettingsEnvironmentInst","PLMPosSettingsEnvironmentRef","1","id","|"});
			if (!stringResult.isEmpty()){
				String connectionId = stringResult.substring(stringResult.lastIndexOf('|') +1);
				
				cmd = "delete connection $1";
				MqlUtil.mqlCommand(context, cmd, new String[]{connectionId});
			}
			
			//link to new parent
			cmd = "connect bus $1 $2 $3 to $4 $5 $6 relationship $7 $8 $9 $10 $11 $12 $13";
			MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",parentName,"---","PLMPosSettingsEnvironmentRef",projectName,"---","PLMPosSettingsEnvironmentInst",
					"PLMInstance.V_sec_level","0","PLMInstance.PLM_ExternalID",truncate(parentName + "_" + projectName),"PLMPosResourceInst.V_order","1"});
			
			//******** End Transaction ********//

			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	/**
	 * Check whether the deliverable connection with the given id belongs to the given project
	 * @param context
	 * @param id
	 * @param projectName
	 * @return
	 * @throws Exception
	 */
	private boolean isProjectDeliverable(Context context, String id, String projectName) throws Exception {
		// Reads the deliverable's PLM_ExternalID by id using a dump select.
		String externalId = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[]{id, "attribute[PLMEntity.PLM_ExternalID]"});
		// A deliverable belongs to the project when that ID is the name plus "_CNX_PRM"; project
		// "Alpha" matches "Alpha_CNX_PRM" only.
		return (projectName + "_CNX_PRM").equals(externalId);
	}

	/**
	 * Cut the string to at most 100 characters
	 * @param s
	 * @return
	 */
	private String truncate(String s) {
		// Keeps the first 100 characters; a 120-character input loses its last 20, and shorter
		// input is returned unchanged.
		if (s.length() > 100){
			s = s.substring(0, 100);
		}
		return s;
	}

	/**
	 * Disconnect to parent
	 * 
	 * @param context
	 * @param args  [0] = parent name
	 * 				[1] = project name
	 *         
	 * @throws Exception
	 */
	public int desheritParentAdminProxy(Context context, String[] args) throws Exception {

		// Only the project name drives the lookups; each proxy loses its incoming parent
		// connection and none is created.
		String parentName = args[0];
		String projectName = args[1];
		boolean startTransaction = false;
		try {
			//******** Start Transaction ********
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			
			//delete old child connection
			String cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
			String stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",projectName,"---","PLMPosProjectResourceMngtInst","PLMPosProjectResourceMngtRef","1","id","|"});
			// An empty expand result means the proxy has no parent link, so nothing is deleted.
			if (!stringResult.isEmpty()){
				String connectionId = stringResult.substring(stringResult.lastIndexOf('|') +1);
				
				cmd = "delete connection $1";
				MqlUtil.mqlCommand(context, cmd, new String[]{connectionId});
			}
			
			//delete old child connection
			cmd = "expand bus $1 $2 $3 to relationship $4 type $5 recurse to $6 select relationship $7 dump $8";
			stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",projectName,"---","PLMPosSettingsEnvironmentInst","PLMPosSettingsEnvironmentRef","1","id","|"});
			if (!stringResult.isEmpty()){
				String connectionId = stringResult.substring(stringResult.lastIndexOf('|') +1);
				
				cmd = "delete connection $1";
				MqlUtil.mqlCommand(context, cmd, new String[]{connectionId});
			}
		
			//******** End Transaction ********//
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	/**
	 * Renames both proxies, then rewrites the PRM deliverable IDs and settings reference names
	 * that embed the old project name; all steps share one transaction when this call opens it.
	 */
	public int renameProxy(Context context, String[] args) throws Exception {
		String oldName = args[0];
		String newName = args[1];
		boolean startTransaction = false;
		try {
			//******** Start Transaction ********
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}
			
			String cmd = "temp query bus $1 $2 $3 ";
			String[] args1 = new String[]{"PLMPosProjectResourceMngtRef",oldName,"---"};
			String stringResult = MqlUtil.mqlCommand(context, cmd, args1);
			
			// Renames the resource management proxy and sets its PLM_ExternalID to the new name,
			// only if it exists.
			if (!stringResult.isEmpty()){
				//update res mgmt instance
				cmd = "modify bus $1 $2 $3 name $4 $5 $6";
				MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",oldName,"---"
						                                      ,newName,"PLMEntity.PLM_ExternalID",newName});
			}
			
			cmd = "temp query bus $1 $2 $3 ";
			args1 = new String[]{"PLMPosSettingsEnvironmentRef",oldName,"---"};
			stringResult = MqlUtil.mqlCommand(context, cmd, args1);
			
			// Same rename for the settings environment proxy.
			if (!stringResult.isEmpty()){
				//update env setting instance
				cmd = "modify bus $1 $2 $3 name $4 $5 $6";
				MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",oldName,"---"
						                           ,newName,"PLMEntity.PLM_ExternalID",newName});
			}
			
			//update deliverable
			cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6 recordsep $7";
			String[] slist;
			// Lists every deliverable of PRM kind as type|name|revision|id records separated by
			// "^".
			stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosDeliverableCnx","*","","attribute[PLMPosDeliverableCnx.V_dlv_type] == 'PRM'","id","|","^"});
			if (!stringResult.isEmpty()){
				String[] records = stringResult.split("\\^");
				for (int i = 0; i < records.length; i++) {
					slist = records[i].split("\\|");
					// Requires exactly four fields so that index 3 is the id; a record whose
					// fields contain "|" splits into more and is skipped. Only deliverables whose
					// ID still matches the old name are changed.
					if (slist.length == 4 && isProjectDeliverable(context, slist[3], oldName)){
						//rename deliverable
						cmd = "modify bus $1 $2 $3";
						// Sets the ExternalID to the new name plus "_CNX_PRM", keeping it findable
						// by isProjectDeliverable under the new name.
						MqlUtil.mqlCommand(context, cmd, new String[]{slist[3],"PLMEntity.PLM_ExternalID",newName+"_CNX_PRM"});
					}
				}
			}
			
			//update settings refs
			String[] oldSettingsRef;
			cmd = "temp query bus $1 $2 $3 select $4 dump $5 recordsep $6";
			// Matches settings references whose name ends in "/" plus the old name, revision
			// "---".
			stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsRef","*/"+oldName,"---","id","|","^"});
			if (!stringResult.isEmpty()){
				String[] records = stringResult.split("\\^");
				for (int i = 0; i < records.length; i++) {
					oldSettingsRef = records[i].split("\\|");
					if (oldSettingsRef.length == 4){
						//rename settings ref
						cmd = "modify bus $1 name $2 $3 $4";
						String newSettingsRefName = oldSettingsRef[1];
						// Replaces the text from the last occurrence of the old name; "Cfg/Alpha"
						// renamed from "Alpha" to "Beta" becomes "Cfg/Beta".
						newSettingsRefName = newSettingsRefName.substring(0, newSettingsRefName.lastIndexOf(oldName)) + newName;
						// The new name is written both as the object name and as its
						// PLM_ExternalID.
						MqlUtil.mqlCommand(context, cmd, new String[]{oldSettingsRef[3],newSettingsRefName,"PLMEntity.PLM_ExternalID",newSettingsRefName});
					}
				}
			}
			//******** End Transaction ********//
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		return 0;
	}
	
	/**
	 * Deletes both proxies when present, then every PRM deliverable whose ExternalID names this
	 * project.
	 */
	public int deleteProjectAdminProxy(Context context, String[] args) throws Exception {

		String projectName = args[0];
		boolean startTransaction = false;
		try {
			//******** Begin Transaction ********//
			if (!ContextUtil.isTransactionActive(context)){
				ContextUtil.startTransaction(context, true);
				startTransaction = true;
			}

			String cmd = "temp query bus $1 $2 $3 ";
			String stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",projectName,"---"});
			if (!stringResult.isEmpty()){
				cmd = "delete bus $1 $2 $3";
				MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",projectName,"---"});
			}
			
			cmd = "temp query bus $1 $2 $3 ";
			stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",projectName,"---"});
			if (!stringResult.isEmpty()){
				cmd = "delete bus $1 $2 $3";
				MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",projectName,"---"});
			}
			
			//update deliverable
			cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6 recordsep $7";
			String[] slist;
			stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosDeliverableCnx","*","","attribute[PLMPosDeliverableCnx.V_dlv_type] == 'PRM'","id","|","^"});
			if (!stringResult.isEmpty()){
				String[] records = stringResult.split("\\^");
				for (int i = 0; i < records.length; i++) {
					slist = records[i].split("\\|");
					// Same four-field and ownership checks as in renameProxy, so deliverables of
					// other projects are left alone.
					if (slist.length == 4 && isProjectDeliverable(context, slist[3], projectName)){
						//delete deliverable
						cmd = "delete bus $1";
						MqlUtil.mqlCommand(context, cmd, new String[]{slist[3]});
					}
				}
			}
			
			//******** End Transaction ********//
			if (startTransaction){
				ContextUtil.commitTransaction(context);
			}
		}
		
		catch (Exception e) {
			if (startTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;

		}
		
		return 0;
	}
	
	
		/**
		 * Called on "Update Property Value on V_Name ..." Trigger
		 * Set Title attribute
		 * 
		 * @param context
		 * @param name
		 * @param title
		 * @throws Exception
		 */
		private void updateProjectTitle(Context context, String name, String title) throws Exception{
			boolean startTransaction = false;
			
			try {
				// Rejects null or blank titles before any transaction starts.
				if (title == null || title.trim().isEmpty())
					throw new Exception(
							"Invalid definition of attribute Title for  Project");
				
				if (!ContextUtil.isTransactionActive(context)){
					ContextUtil.startTransaction(context, true);
					startTransaction = true;
				}
				
				if (VPLMProject.doesProjectExists(context, name)) {

					VPLMProject project = new VPLMProject(name);
					project.setTitle(context, title);
					// Proxy V_Name is updated inside the same transaction, so a failure there also
					// rolls back the project title when this call opened the transaction.
					updateAdminProxyV_Name(context, name, title) ;		// Keep admin proxy names in sync
                    
					// Get the project Security Contexts
					StringList symbolicNames = new StringList();
					symbolicNames.add("name");
					
					// Only names are fetched; role and organization are read per context
					// afterwards.
					MapList mlist = project.getSecurityContexts(context, "*", symbolicNames, null);
					
					// Loop to all found Security Cotnexts
					if (mlist != null && !mlist.isEmpty()){
						for (Iterator iterator = mlist.iterator(); iterator.hasNext();) {
							
							Map dico = (Map) iterator.next();
							
							String contextName = (String) dico.get("name");
							// Wraps the context by name so its role and organization can be
							// queried.
							VPLMSecurityContext scontext = new VPLMSecurityContext(contextName);  
							
							String roleName = scontext.getRoleName(context);
							String orgaName = scontext.getOrganizationName(context);
					 		
					 		// The lookup name is role.organization.projectName, so this assumes
					 		// each context object is named that way; "Reader", "Org1", project
					 		// "Alpha" give "Reader.Org1.Alpha".
					 		String oldtitle = roleName + "." + orgaName + "."
										+ name;
								
							// The new Title swaps the project name for the title, e.g.
							// "Reader.Org1.Alpha Project".
							String newtitle = roleName + "." + orgaName + "."
										+ title;
								
							// Both lines go to standard output on every context processed.
							System.out.println("Security Context Name from Update Trigger " + contextName);
							System.out.println("Security Context Title from Update Trigger " + newtitle);
								
							// Update the Security Cotnext instance tilte
							setBOTitle(context, SecurityContext.TYPE_SECURITY_CONTEXT,oldtitle, newtitle);
						}
					}
					if (startTransaction){
						ContextUtil.commitTransaction(context);
					}
				}
			
			}
			
			catch (Exception e) {
				if (startTransaction) {
					ContextUtil.abortTransaction(context);
				}
				throw e;
			}
		}

		
		/**
		 * Update Symbolic Name for Admin Proxies (Project Resource Management & Project Setting Environment)
		 * 
		 * @param context
		 * @param name
		 * @param title
		 * @throws Exception
		 */
		private void updateAdminProxyV_Name(Context context, String name, String title) throws Exception {
			
			// When the environment variable LIGHT_EVP_STACK equals "true", the method returns
			// without touching the proxies; any other value or its absence runs the update.
			String lightEvpStack = System.getenv("LIGHT_EVP_STACK");
			if (lightEvpStack == null || !lightEvpStack.equals("true")) {
					try {
						
						// Both proxies receive the title in their V_Name attribute, each only if
						// the query finds it; no transaction is opened here, so this runs in the
						// caller's.
						String symbolicName = "PLMEntity.V_Name";
						String cmd = "temp query bus $1 $2 $3";
						String stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",name,"---"});
						if (!stringResult.isEmpty()){
							//update res mgmt instance
							cmd = "modify bus $1 $2 $3 $4 $5";
							MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosProjectResourceMngtRef",name,"---"
							                        	   						,symbolicName, title });
						}
						cmd = "temp query bus $1 $2 $3";
						stringResult = MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",name,"---"});
						if (!stringResult.isEmpty()){
							//update settings environment instance
							cmd = "modify bus $1 $2 $3 $4 $5";
							MqlUtil.mqlCommand(context, cmd, new String[]{"PLMPosSettingsEnvironmentRef",name,"---"
							                                               ,symbolicName, title });
						}
					} catch (Exception e) {
						// Rethrows unchanged, so the caller's abort logic handles any MQL failure.
						throw e;
					}
			}
		}

}
