import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ow2.bonita.definition.activity.ConnectorExecutor;

// Runs CreateFolder through the Bonita engine, as a process does, against the Alfresco stand-in in stubs/.
public class CreateFolderTest {
	private AlfrescoStub alfresco;

	@Before
	public void startAlfresco() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", "stubs/alfresco-stub.jks");
		alfresco = new AlfrescoStub("admin", "secret").start(0);
	}

	@After
	public void stopAlfresco() {
		alfresco.server.stop(0);
	}

	private Map<String, Object> run(String... inputs) throws Exception {
		Map<String, Object[]> parameters = new HashMap<String, Object[]>();
		parameters.put("setAlfresco_host", new Object[] { "localhost" });
		parameters.put("setAlfresco_port", new Object[] { "" + alfresco.server.getAddress().getPort() });
		parameters.put("setAlfresco_username", new Object[] { "admin" });
		parameters.put("setAlfresco_password", new Object[] { "secret" });
		// Inputs come in name/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
		// A later put replaces a default, so "setAlfresco_password", "wrong" overrides "secret".
		for (int i = 0; i < inputs.length; i += 2) {
			parameters.put(inputs[i], new Object[] { inputs[i + 1] });
		}
		return ConnectorExecutor.executeConnector(new CreateFolder(), parameters);
	}

	private String refused(String... inputs) {
		int held = alfresco.folders.size();
		try {
			run(inputs);
		} catch (Exception e) {
			assertEquals(held, alfresco.folders.size());
			return e.getMessage();
		}
		// fail always throws, so the return below is only there to satisfy the compiler.
		fail("the run should have been refused");
		return null;
	}

	@Test
	public void createsAFolderThenOneInsideIt() throws Exception {
		Map<String, Object> outputs = run("setRoot_path", "/", "setFolder_name", "All Invoices", "setFolder_title", "Invoices 2026",
				"setFolder_description", "<b>All</b> the invoices");
		assertEquals("All Invoices", outputs.get("created_folder_name"));
		AlfrescoStub.Folder invoices = alfresco.folders.get(outputs.get("created_folder_uuid"));
		assertEquals(alfresco.root.id(), invoices.parentId());
		assertEquals("Invoices 2026", invoices.title());
		// The description was given as "<b>All</b> the invoices" and is expected back with its
		// markup gone, as the text "All the invoices".
		assertEquals("All the invoices", invoices.description());

		outputs = run("setRoot_path", "/All Invoices", "setFolder_name", "2026");
		assertEquals(invoices.id(), alfresco.folders.get(outputs.get("created_folder_uuid")).parentId());
	}

	@Test
	public void leavesTitleAndDescriptionOutWhenNotGiven() throws Exception {
		AlfrescoStub.Folder folder = alfresco.folders.get(run("setRoot_path", "/", "setFolder_name", "Plain").get("created_folder_uuid"));
		assertNull(folder.title());
		assertNull(folder.description());
	}

	@Test
	public void refusesLeavingNothingNew() throws Exception {
		refused("setRoot_path", "/", "setFolder_name", "Invoices", "setAlfresco_password", "wrong");
		run("setRoot_path", "/", "setFolder_name", "Invoices");
		assertEquals("Folder could not be created", run("setRoot_path", "/", "setFolder_name", "Invoices").get("created_folder_name"));
		// With root_path missing, the run fails the connector's input validation before anything
		// is created.
		assertTrue(refused("setFolder_name", "Orphan").contains("root_path: This field is required"));
	}
}
