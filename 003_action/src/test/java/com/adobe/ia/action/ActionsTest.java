/*
 * Builds a fake installation in a temporary folder for each test and runs the installer actions
 * against it: two instances with shell start scripts, plus a jetty script under the first. Tests
 * of UpdateCFStartScript call ActionRunner.run in-process and check the files it writes and the
 * variables it returns. The other tests go through runAs, which starts the runner in a separate
 * JVM with a fake id command and returns the lines the scripts logged. vars holds the installer
 * variables each test adjusts before a run.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.ActionRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionsTest {

	@TempDir
	Path dir;
	Path log;
	Map<String, Object> vars = new HashMap<>();
	String printed;

	@BeforeEach
	void makeInstallation() throws IOException {
		log = dir.resolve("ran.log");
		String xml = "<servers>";
		for (String inst : new String[] {"cfusion", "inst2"}) {
			Path root = dir.resolve(inst);
			xml += "<server><name>" + inst + "</name><directory>" + root + "</directory><servicename>CF " + inst
					+ "</servicename></server>";
			// Mimics a real start script: a RUNTIME_USER line, a root check and three commands run
			// through su. The update test expects the hotfix copy to lose both the su wrappers and
			// the root check.
			script(root.resolve("bin/coldfusion"), "RUNTIME_USER=\"cfuser\"\nif [ \"$1\" = \"\" ]; then\n\techo usage\n"
					+ "elif [ ! $ID -eq 0 ]; then\n\techo \"You must be root to start ColdFusion.\"\n\texit 1\nfi\n"
					+ "su $RUNTIME_USER -c \"bin/cf -start &\"\nsu $RUNTIME_USER -c \"bin/cf -stop\"\n"
					+ "su $RUNTIME_USER -c \"bin/cf -status\"\n");
			// Both instances get an empty hotfix script; tests that need the action to write one
			// delete it first.
			script(root.resolve("bin/coldfusion_hf"), "");
		}
		Files.writeString(dir.resolve("servers.xml"), xml + "</servers>");
		script(dir.resolve("cfusion/jetty/cfjetty"), "RUNTIME_USER=\"jettyuser\"\nsu -s /bin/sh $RUNTIME_USER -c \"$SOLR_JVM start 2>&1\"\nexit 1\n");
		vars.put("SERVER_INST_XML", dir.resolve("servers.xml").toString());
		vars.put("INSTANCE_LIST", "cfusion,inst2");
		vars.put("CF_INSTANCE_ROOT", dir.resolve("cfusion").toString());
		vars.put("INSTALLER_TYPE_1", "standalone");
		vars.put("J2EE_CONST", "j2ee");
		vars.put("IS_WINDOWS", "false");
	}

	/** A script that records its path and arguments in ran.log, followed by the given body. */
	private void script(Path file, String body) throws IOException {
		Files.createDirectories(file.getParent());
		// Every script first appends "$0 $1" to ran.log, so a run shows up as, for example,
		// <dir>/cfusion/bin/coldfusion start.
		Files.writeString(file, "#!/bin/sh\necho \"$0 $1\" >> " + log + "\n" + body);
		file.toFile().setExecutable(true);
	}

	@Test
	void updateStartScriptWritesHotfixScriptsAndRuntimeUsers() throws Exception {
		Files.delete(dir.resolve("inst2/bin/coldfusion_hf"));
		Map<String, Object> result = ActionRunner.run(UpdateCFStartScript.class.getName(), vars, false);
		File hf = dir.resolve("inst2/bin/coldfusion_hf").toFile();
		String text = Files.readString(hf.toPath());
		assertFalse(text.contains("su $RUNTIME_USER"));
		assertFalse(text.contains("root"));
		assertTrue(text.contains("bin/cf -start &\nbin/cf -stop\nbin/cf -status\n"));
		assertTrue(hf.canExecute());
		// Both users come from the RUNTIME_USER lines, one in cfusion's start script and one in
		// the jetty script.
		assertEquals("cfuser", result.get("SERVER_RUNTIME_USER"));
		assertEquals("jettyuser", result.get("JETTY_RUNTIME_USER"));
		File jettyHf = dir.resolve("cfusion/jetty/cfjetty_hf").toFile();
		// The returned value is a File naming the jetty hotfix copy, not the original script.
		assertEquals(jettyHf, result.get("JETTY_SCRIPT_PATH"));
		// The copy keeps the jetty command without su and comments out its exit.
		assertTrue(Files.readString(jettyHf.toPath()).endsWith("\n$SOLR_JVM start 2>&1\n#exit 1\n"));
	}

	@Test
	void updateStartScriptLeavesInstanceScriptsAloneForJ2ee() throws Exception {
		Files.delete(dir.resolve("inst2/bin/coldfusion_hf"));
		// Matching J2EE_CONST marks a j2ee install: instance scripts are left alone, but the jetty
		// copy is still made.
		vars.put("INSTALLER_TYPE_1", "j2ee");
		Map<String, Object> result = ActionRunner.run(UpdateCFStartScript.class.getName(), vars, false);
		assertFalse(dir.resolve("inst2/bin/coldfusion_hf").toFile().exists());
		assertFalse(result.containsKey("SERVER_RUNTIME_USER"));
		assertTrue(dir.resolve("cfusion/jetty/cfjetty_hf").toFile().exists());
	}

	@Test
	void startServersAsRootStartsEachInstanceThenJetty() throws Exception {
		vars.put("JETTY_SCRIPT_PATH", dir.resolve("cfusion/jetty/cfjetty").toString());
		vars.put("INSTALLER_UI", "SILENT");
		vars.put("COMMAND_INSTALL", "false");
		// As root (id prints 0), the plain scripts start in INSTANCE_LIST order and jetty starts
		// last; the extra argument uninstall goes after the action name.
		assertEquals(List.of(dir + "/cfusion/bin/coldfusion start", dir + "/inst2/bin/coldfusion start",
				dir + "/cfusion/jetty/cfjetty start"), runAs("0", StartServersAction.class, "uninstall"));
	}

	@Test
	void startServersSilentInstallNotAsRootUsesHotfixScripts() throws Exception {
		vars.put("INSTALLER_UI", "SILENT");
		vars.put("COMMAND_INSTALL", "false");
		// Not root, silent and not a command-line install: only the two hotfix scripts run.
		assertEquals(List.of(dir + "/cfusion/bin/coldfusion_hf start", dir + "/inst2/bin/coldfusion_hf start"),
				runAs("1000", StartServersAction.class));
		vars.put("COMMAND_INSTALL", "true");
		Files.delete(log);
		assertEquals(List.of(dir + "/cfusion/bin/coldfusion start", dir + "/inst2/bin/coldfusion start"),
				runAs("1000", StartServersAction.class));
	}

	@Test
	void startServersRunsApiManagerServicesOnLinux() throws Exception {
		Path apim = dir.resolve("apim");
		script(apim.resolve("database/analytics/bin/apimanalytics"), "");
		script(apim.resolve("database/datastore/apimdatastore"), "");
		script(apim.resolve("bin/apimanager"), "");
		// No instances, so only the API manager scripts get logged, in the order analytics,
		// datastore, manager.
		vars.put("INSTANCE_LIST", "");
		vars.put("HOTFIX_APIMANAGER", "true");
		vars.put("APIMANAGER_EXISTS", "true");
		vars.put("APIMANAGER_PATH", apim.toString());
		vars.put("APIMANAGER_INVM", "false");
		vars.put("ANALYTICS_EXISTS", "true");
		vars.put("DATASTORE_EXISTS", "true");
		assertEquals(List.of(apim + "/database/analytics/bin/apimanalytics start",
				apim + "/database/datastore/apimdatastore start", apim + "//bin/apimanager start"),
				runAs("0", StartServersAction.class));
	}

	@Test
	void serviceStopCheckChangesNothingOffWindows() throws Exception {
		// A snapshot, so the returned map can be compared with the variables as they were before
		// the run.
		Map<String, Object> before = new HashMap<>(vars);
		assertEquals(before, ActionRunner.run(ServiceStopCheck.class.getName(), vars, false));
		assertFalse(log.toFile().exists());
	}

	@Test
	void serviceStopCheckFallsBackToTheGroupsWhoamiPrints() throws Exception {
		vars.put("IS_WINDOWS", "true");
		// sh drops the backslashes of $WINDIR\system32\whoami.exe
		script(dir.resolve("winsystem32findstr.exe"), "grep \"$1\"\n");
		// findstr is faked by grep on its first argument. A whoami output listing the
		// Administrators group gives IS_ADMIN=true, and one without it gives false.
		script(dir.resolve("winsystem32whoami.exe"), "echo 'BUILTIN\\Administrators S-1-5-32-544'\necho 'Everyone S-1-1-0'\n");
		runAs("1000", ServiceStopCheck.class);
		assertTrue(printed.contains("IS_ADMIN=true"));
		script(dir.resolve("winsystem32whoami.exe"), "echo 'Everyone S-1-1-0'\n");
		runAs("1000", ServiceStopCheck.class);
		assertTrue(printed.contains("IS_ADMIN=false"));
	}

	/**
	 * Runs the action through the runner in a JVM of its own, without NTSystem, whose `id -u`
	 * prints the given user id; keeps what the runner printed and returns the lines the scripts
	 * recorded.
	 */
	private List<String> runAs(String uid, Class<?> action, String... more) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("fakebin"));
		Files.writeString(bin.resolve("id"), "#!/bin/sh\necho " + uid + "\n");
		bin.resolve("id").toFile().setExecutable(true);
		Properties props = new Properties();
		vars.forEach((k, v) -> props.setProperty(k, v.toString()));
		File file = dir.resolve("vars.properties").toFile();
		try (FileWriter w = new FileWriter(file)) {
			props.store(w, null);
		}
		// --limit-modules keeps the runner's JVM to java.base and java.xml, which leaves out the
		// module holding NTSystem, so the action cannot use it.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--limit-modules",
				"java.base,java.xml", "-cp",
				System.getProperty("java.class.path"), ActionRunner.class.getName(), file.toString(), action.getName()));
		cmd.addAll(List.of(more));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// The fake id comes first on PATH. WINDIR points into the test folder, where the Windows
		// tests put their whoami and findstr scripts.
		pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
		pb.environment().put("WINDIR", dir + "/win");
		Process p = pb.start();
		printed = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		Thread.sleep(500); // the scripts were started without waiting
		// No log means no script ran, which gives an empty list.
		return log.toFile().exists() ? Files.readAllLines(log) : List.of();
	}
}
