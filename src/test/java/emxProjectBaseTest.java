/*
 * Tests each emxProjectBase_mxJPO method by calling it through run, which builds the program on
 * the test's Context as the server does. Each test then checks the result with MQL queries against
 * the same Context. The helpers set up the usual starting state: projects that have both proxies,
 * security contexts named ROLE.ORGANIZATION.PROJECT, and deliverable connections. links reads the
 * parent connections of a project's two proxies. JUnit makes a new test instance for each test
 * method, so each test gets its own Context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

import org.junit.Test;

public class emxProjectBaseTest {

	/**
	 * Has the shape of the program's methods, which take (Context, String[]) and return an int
	 * status, so an unbound reference such as emxProjectBase_mxJPO::renameProxy fits here, with
	 * the receiver as the first parameter.
	 */
	private interface Job {
		int run(emxProjectBase_mxJPO program, Context context, String[] args) throws Exception;
	}

	private final Context context = new Context();

	/** Calls a job as the server does. */
	private int run(Job job, String... args) throws Exception {
		// The constructor gets the same args as the method, as the Mql console stub does for
		// "execute program".
		return job.run(new emxProjectBase_mxJPO(context, args), context, args);
	}

	private String mql(String command, String... args) throws Exception {
		return MqlUtil.mqlCommand(context, command, args);
	}

	private String attribute(String type, String name, String attribute) throws Exception {
		// Projects have revision "-" and proxies have "---"; for example, attribute("Project",
		// "P1", "Title") runs "print bus Project P1 - select attribute[Title] dump", which prints
		// the bare value.
		return mql("print bus $1 $2 $3 select $4 dump", type, name, type.equals("Project") ? "-" : "---", "attribute[" + attribute + "]");
	}

	/** Creates projects with their proxies. */
	private void projects(String... names) throws Exception {
		for (String name : names) {
			// The project is created first and then given its proxies; most tests start from this
			// pair of calls.
			run(emxProjectBase_mxJPO::createProjectAdminmxUser, name);
			run(emxProjectBase_mxJPO::createProjectAdminProxy, name);
		}
	}

	private void securityContexts(String project) throws Exception {
		// Two contexts with different roles and organizations check that renames and retitles
		// reach every security context of the project.
		mql("add bus $1 $2 $3", "Security Context", "Reader.OrgA." + project, "-");
		mql("add bus $1 $2 $3", "Security Context", "Author.OrgB." + project, "-");
	}

	/** Two PRM deliverables of P1, one of P3 and one of P1 that is not PRM. */
	private void deliverables() throws Exception {
		// $1 is the object name, $2 the deliverable type and $3 the external id. D3 carries P3's
		// id and D4 is not of type PRM, so together they show that only PRM deliverables of the
		// named project are touched.
		String add = "add bus PLMPosDeliverableCnx $1 1 PLMPosDeliverableCnx.V_dlv_type $2 PLMEntity.PLM_ExternalID $3";
		mql(add, "D1", "PRM", "P1_CNX_PRM");
		mql(add, "D2", "PRM", "P1_CNX_PRM");
		mql(add, "D3", "PRM", "P3_CNX_PRM");
		mql(add, "D4", "OTHER", "P1_CNX_PRM");
	}

	/** The parent links of the project's two proxies: parent name and external id. */
	private String links(String project) throws Exception {
		// Each expand lists one line per parent connection: level, relationship, "from", parent
		// type, name, revision, then the connection's external id. With no links both halves are
		// empty, which gives "\n".
		return mql("expand bus PLMPosProjectResourceMngtRef $1 --- to relationship PLMPosProjectResourceMngtInst select relationship $2 dump |",
				project, "attribute[PLMInstance.PLM_ExternalID]") + "\n"
				+ mql("expand bus PLMPosSettingsEnvironmentRef $1 --- to relationship PLMPosSettingsEnvironmentInst select relationship $2 dump |",
						project, "attribute[PLMInstance.PLM_ExternalID]");
	}

	@Test
	public void createProjectAdminmxUserCreatesTheProjectTitledWithItsName() throws Exception {
		assertEquals(0, run(emxProjectBase_mxJPO::createProjectAdminmxUser, "P1"));
		assertEquals("P1", attribute("Project", "P1", "Title"));
	}

	@Test
	public void inheritParentAdminmxUserSetsTheParent() throws Exception {
		projects("Parent", "P1");
		assertEquals(0, run(emxProjectBase_mxJPO::inheritParentAdminmxUser, "Parent", "P1"));
		assertEquals("Parent", attribute("Project", "P1", "Parent Project"));
	}

	@Test
	public void desheritParentAdminmxUserClearsTheParent() throws Exception {
		projects("Parent", "P1");
		run(emxProjectBase_mxJPO::inheritParentAdminmxUser, "Parent", "P1");
		assertEquals(0, run(emxProjectBase_mxJPO::desheritParentAdminmxUser, "Parent", "P1"));
		assertEquals("", attribute("Project", "P1", "Parent Project"));
	}

	@Test
	public void renameSecurityContextsRenamesTheProjectAndItsSecurityContexts() throws Exception {
		projects("P1");
		securityContexts("P1");
		assertEquals(0, run(emxProjectBase_mxJPO::renameSecurityContexts, "P1", "P2"));
		// Without dump the query separates fields with spaces, giving "type name revision".
		assertEquals("Project P2 -", mql("temp query bus Project * *"));
		// The replace keeps only the names, one per record.
		assertEquals("Reader.OrgA.P2\nAuthor.OrgB.P2", mql("temp query bus $1 * * dump | recordsep $2", "Security Context", "\n").replaceAll("Security Context\\|(.*)\\|-", "$1"));
	}

	@Test
	public void updatePropertySetsLevelFamilySolutionAndVisibility() throws Exception {
		projects("P1");
		run(emxProjectBase_mxJPO::updateProperty, "P1", "Security Level", "Confidential");
		run(emxProjectBase_mxJPO::updateProperty, "P1", "Family", "F");
		run(emxProjectBase_mxJPO::updateProperty, "P1", "Solution", "S");
		assertEquals(0, run(emxProjectBase_mxJPO::updateProperty, "P1", "Visibility", "V"));
		// "Confidential" is stored as Accreditation 2, its index on the Confidentiality scale
		// (Public 0, Internal 1, Confidential 2).
		assertEquals("2|F|S|V", mql("print bus Project P1 - select attribute[Accreditation] attribute[Family] attribute[Solution] attribute[Visibility] dump |"));
	}

	@Test
	public void updatePropertyTitleRetitlesTheProxiesAndSecurityContexts() throws Exception {
		projects("P1");
		securityContexts("P1");
		assertEquals(0, run(emxProjectBase_mxJPO::updateProperty, "P1", "Title", "Alpha"));
		assertEquals("Alpha", attribute("Project", "P1", "Title"));
		assertEquals("Alpha", attribute("PLMPosProjectResourceMngtRef", "P1", "PLMEntity.V_Name"));
		assertEquals("Alpha", attribute("PLMPosSettingsEnvironmentRef", "P1", "PLMEntity.V_Name"));
		// The replace drops everything up to the last "|", leaving each context's title.
		assertEquals("Reader.OrgA.Alpha\nAuthor.OrgB.Alpha", mql("temp query bus $1 * * select attribute[Title] dump |", "Security Context").replaceAll(".*\\|", ""));
	}

	@Test
	public void updatePropertyRefusesABlankTitleAndIgnoresUnknownAttributesAndProjects() throws Exception {
		projects("P1");
		try {
			// A blank title must throw. Afterwards the title must be unchanged and no transaction
			// left open, so the method aborted its own transaction.
			run(emxProjectBase_mxJPO::updateProperty, "P1", "Title", " ");
			fail();
		} catch (Exception expected) {
			assertEquals("P1", attribute("Project", "P1", "Title"));
			assertTrue(!ContextUtil.isTransactionActive(context));
		}
		// This snapshot shows that an unknown attribute and an unknown project both return 0 and
		// change nothing.
		String before = mql("temp query bus * * * select attribute[Title] attribute[Family]");
		assertEquals(0, run(emxProjectBase_mxJPO::updateProperty, "P1", "Colour", "Red"));
		assertEquals(0, run(emxProjectBase_mxJPO::updateProperty, "P9", "Family", "F"));
		assertEquals(before, mql("temp query bus * * * select attribute[Title] attribute[Family]"));
	}

	@Test
	public void checkSecurityContextsIsOneOnlyWhenTheProjectHasSome() throws Exception {
		projects("P1", "P2");
		securityContexts("P1");
		// The result is 1 when the project has at least one security context and 0 when it has
		// none.
		assertEquals(1, run(emxProjectBase_mxJPO::checkSecurityContexts, "P1"));
		assertEquals(0, run(emxProjectBase_mxJPO::checkSecurityContexts, "P2"));
	}

	@Test
	public void deleteProjectAdminmxUserDeletesTheProject() throws Exception {
		projects("P1");
		assertEquals(0, run(emxProjectBase_mxJPO::deleteProjectAdminmxUser, "P1"));
		assertEquals("", mql("temp query bus Project * *"));
	}

	@Test
	public void forbidMajorRevisionRefuses() throws Exception {
		assertEquals(1, run(emxProjectBase_mxJPO::forbidMajorRevision, "id"));
	}

	@Test
	public void createProjectAdminProxyCreatesBothProxiesOnce() throws Exception {
		projects("P1");
		// A second call after projects() still returns 0, and the query below finds just one of
		// each proxy.
		assertEquals(0, run(emxProjectBase_mxJPO::createProjectAdminProxy, "P1"));
		// Both proxies take the project name as their external id and V_Name.
		assertEquals("PLMPosProjectResourceMngtRef|P1|---|P1|P1\nPLMPosSettingsEnvironmentRef|P1|---|P1|P1",
				mql("temp query bus * P1 --- select attribute[PLMEntity.PLM_ExternalID] attribute[PLMEntity.V_Name] dump |"));
	}

	@Test
	public void inheritParentAdminProxyLinksBothProxiesAndReplacesTheOldLink() throws Exception {
		// "Parent_" joined with the project name is 111 characters here, so the expected link id
		// is cut to its first 100 characters.
		String parent = "Q".repeat(60), project = "P".repeat(50);
		projects("Parent", parent, project);
		run(emxProjectBase_mxJPO::inheritParentAdminProxy, "Parent", project);
		// The first call linked P1 to "Parent"; this call must replace that link, so each proxy
		// keeps only one parent line.
		assertEquals(0, run(emxProjectBase_mxJPO::inheritParentAdminProxy, parent, project));
		String line = "|from|%s|" + parent + "|---|" + (parent + "_" + project).substring(0, 100);
		assertEquals(String.format("1|PLMPosProjectResourceMngtInst" + line + "\n1|PLMPosSettingsEnvironmentInst" + line,
				"PLMPosProjectResourceMngtRef", "PLMPosSettingsEnvironmentRef"), links(project));
	}

	@Test
	public void desheritParentAdminProxyRemovesBothLinks() throws Exception {
		projects("Parent", "P1");
		run(emxProjectBase_mxJPO::inheritParentAdminProxy, "Parent", "P1");
		assertEquals(0, run(emxProjectBase_mxJPO::desheritParentAdminProxy, "Parent", "P1"));
		assertEquals("\n", links("P1"));
		// Unlinking leaves the proxy's own name untouched.
		assertEquals("P1", attribute("PLMPosSettingsEnvironmentRef", "P1", "PLMEntity.V_Name"));
	}

	@Test
	public void renameProxyRenamesProxiesDeliverablesAndSettingsRefsOfTheProjectOnly() throws Exception {
		projects("P1", "P3");
		deliverables();
		// Settings refs are named PATH/PROJECT. A and B belong to P1 and must follow the rename; C
		// belongs to P3 and must not.
		mql("add bus PLMPosSettingsRef A/P1 --- PLMEntity.PLM_ExternalID A/P1");
		mql("add bus PLMPosSettingsRef B/P1 --- PLMEntity.PLM_ExternalID B/P1");
		mql("add bus PLMPosSettingsRef C/P3 --- PLMEntity.PLM_ExternalID C/P3");
		assertEquals(0, run(emxProjectBase_mxJPO::renameProxy, "P1", "P2"));
		assertEquals("PLMPosProjectResourceMngtRef P2 --- P2\nPLMPosSettingsEnvironmentRef P2 --- P2",
				mql("temp query bus * P2 --- select attribute[PLMEntity.PLM_ExternalID]"));
		// Only D1 and D2 get P2's id: D3 belongs to P3, and D4 is not a PRM deliverable.
		assertEquals("D1 P2_CNX_PRM\nD2 P2_CNX_PRM\nD3 P3_CNX_PRM\nD4 P1_CNX_PRM",
				mql("temp query bus PLMPosDeliverableCnx * * select attribute[PLMEntity.PLM_ExternalID]").replaceAll("PLMPosDeliverableCnx (.*) 1", "$1"));
		assertEquals("A/P2 A/P2\nB/P2 B/P2\nC/P3 C/P3",
				mql("temp query bus PLMPosSettingsRef * * select attribute[PLMEntity.PLM_ExternalID]").replaceAll("PLMPosSettingsRef (.*) ---", "$1"));
	}

	@Test
	public void deleteProjectAdminProxyDeletesProxiesAndTheProjectsPrmDeliverablesOnly() throws Exception {
		projects("P1", "P3");
		deliverables();
		assertEquals(0, run(emxProjectBase_mxJPO::deleteProjectAdminProxy, "P1"));
		assertEquals("", mql("temp query bus * P1 ---"));
		// D1 and D2 are gone, while D3 (another project) and D4 (not PRM) remain.
		assertEquals("D3\nD4", mql("temp query bus PLMPosDeliverableCnx * *").replaceAll("PLMPosDeliverableCnx (.*) 1", "$1"));
	}

	@Test
	public void addOwnershipGivesTheProjectOwnership() throws Exception {
		projects("P1");
		mql("add bus Part X1 A");
		// The method takes the object's id rather than its type, name and revision.
		String id = mql("print bus Part X1 A select id dump");
		assertEquals(0, run(emxProjectBase_mxJPO::addOwnership, id, "P1"));
		// The stub stores each ownership as organization|project|comment, so this reads
		// organization "-", project P1, comment "P&O".
		assertEquals("-|P1|P&O", mql("print bus $1 select ownership dump", id));
	}

	@Test
	public void aFailureAbortsTheMethodsOwnTransaction() throws Exception {
		projects("Parent", "P1", "Orphan");
		run(emxProjectBase_mxJPO::inheritParentAdminProxy, "Parent", "P1");
		String linked = links("P1");
		// Without Orphan's settings proxy, linking P1 to Orphan cannot complete. The links to
		// Parent must then be as before, so whatever the method changed before failing was rolled
		// back.
		mql("delete bus PLMPosSettingsEnvironmentRef Orphan ---");
		try {
			run(emxProjectBase_mxJPO::inheritParentAdminProxy, "Orphan", "P1");
			fail();
		} catch (Exception expected) {
			assertEquals(linked, links("P1"));
			assertTrue(!ContextUtil.isTransactionActive(context));
		}
	}

	@Test
	public void theCallersTransactionIsLeftToTheCaller() throws Exception {
		// The method runs inside a transaction the test opened. It must leave that transaction
		// open, and aborting it afterwards must remove the proxies created inside, leaving no
		// objects.
		ContextUtil.startTransaction(context, true);
		run(emxProjectBase_mxJPO::createProjectAdminProxy, "P1");
		assertTrue(ContextUtil.isTransactionActive(context));
		ContextUtil.abortTransaction(context);
		assertEquals("", mql("temp query bus * * *"));
	}
}
