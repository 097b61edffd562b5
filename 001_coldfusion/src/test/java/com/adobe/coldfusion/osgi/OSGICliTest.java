/*
 * Runs the cfpm package manager as a separate JVM on a fresh copy of ../stubs/cfhome per test,
 * with CFUSION_HOME set to the copy. Each test passes either command-line arguments for a single
 * command or lines on standard input for the interactive cfpm> prompt. It then checks the printed
 * text, the files under bundles, lib and bin, and the record in lib/installedBundles.txt. A
 * StandInServer started once on a free port answers where the home's cfpm.properties points
 * serverurl at it; port 1 is used where nothing should answer.
 */
package com.adobe.coldfusion.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StandInServer;

/**
 * Runs the package manager as a user does, in a JVM of its own, on fresh copies of the sample home.
 */
class OSGICliTest {

    static int serverPort;

    @TempDir
    Path dir;
    Path home;
    /** The folder the program runs in; null for the build's folder. */
    File workDir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed again so that
        // StandInServer can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            serverPort = socket.getLocalPort();
        }
        StandInServer.main(new String[] {String.valueOf(serverPort)});
    }

    @BeforeEach
    void freshHome() throws Exception {
        // A copy per test keeps installs from one test out of the next.
        home = copyHome("home");
    }

    private Path copyHome(String name) throws Exception {
        Path source = Paths.get("../stubs/cfhome");
        Path target = dir.resolve(name);
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk gives each folder before its contents, so Files.copy creates every
            // folder, the root included, before copying files into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, target.resolve(source.relativize(p).toString()));
            }
        }
        return target;
    }

    /** Runs the program on the home with these arguments and this standard input; gives what it printed. */
    private String cli(Path home, String input, String... args) throws Exception {
        // The child uses the same java binary and class path as the test JVM.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), OSGICli.class.getName()));
        cmd.addAll(List.of(args));
        // A null workDir makes the child inherit the folder; standard error is merged so that
        // error messages appear in the returned text.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
        // Set in the child's environment because the child is a separate process and does not see
        // this JVM's system properties.
        pb.environment().put("CFUSION_HOME", home.toString());
        Process p = pb.start();
        // Closing standard input ends the interactive session, as the test ending in cfpm>Bye.
        // shows.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        // All output is read before waitFor so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    private String run(Path home, String... args) throws Exception {
        return cli(home, "", args);
    }

    private Properties record(Path home) throws Exception {
        Properties props = new Properties();
        // The record is a properties file holding packages and server_hotfix_updatelevel.
        try (var r = Files.newBufferedReader(home.resolve("lib/installedBundles.txt"))) {
            props.load(r);
        }
        return props;
    }

    private void useServer(Path home, int port) throws Exception {
        // Replaces the whole file with the single serverurl line.
        Files.writeString(home.resolve("lib/cfpm.properties"), "serverurl=http://localhost:" + port + "\n");
    }

    @Test
    void installsWithDependenciesInBothModes() throws Exception {
        // Dependencies are installed first, with package jars under bundles and library jars under
        // lib.
        assertTrue(run(home, "install", "pdf").contains("Installed image 1.0.\nInstalled pdf 1.0."));
        assertTrue(Files.exists(home.resolve("bundles/pdf-1.0.jar")));
        assertTrue(Files.exists(home.resolve("lib/pdfbox-2.0.jar")));
        assertTrue(Files.exists(home.resolve("lib/imagecore-1.0.jar")));
        // No arguments start the prompt, which takes comma lists and name:version.
        String out = cli(home, "install spreadsheet:1.1,feed\ninstall all-base\ninstall all\n");
        assertTrue(out.contains("Installed spreadsheet 1.1.\nInstalled feed 1.0."));
        assertTrue(out.contains("image 1.0 is already installed."));
        assertTrue(out.contains("Installed mail 1.0."));
        assertEquals("image:1.0,pdf:1.0,spreadsheet:1.0,feed:1.0,mail:1.0", record(home).getProperty("packages"));
        assertTrue(Files.readString(home.resolve("logs/cfpm-audit.log")).contains("Installed pdf 1.0."));
    }

    @Test
    void uninstallsOneAndAll() throws Exception {
        String out = cli(home, "install pdf,mail\nuninstall pdf\nlist\n");
        assertTrue(out.contains("Uninstalled pdf."));
        assertTrue(out.contains("image, version : 1.0\nmail, version : 1.0\ncfpm>"));
        // Uninstalling pdf removes its own jars, but the imagecore jar stays because image is
        // still installed.
        assertFalse(Files.exists(home.resolve("bundles/pdf-1.0.jar")) || Files.exists(home.resolve("lib/pdfbox-2.0.jar")));
        assertTrue(Files.exists(home.resolve("lib/imagecore-1.0.jar")));
        run(home, "uninstall", "all");
        assertTrue(run(home, "list").contains("No package installed."));
        assertFalse(Files.exists(home.resolve("lib/javamail-1.6.jar")));
    }

    @Test
    void listsAllAndShowsInfo() throws Exception {
        assertTrue(run(home, "listall").contains("feed, versions : [1.1,1.0]\nimage, versions : [1.1,1.0]\n"));
        run(home, "install", "pdf");
        assertTrue(cli(home, "listall\n").contains("pdf, versions : [1.0,1.1]"));
        String info = run(home, "info", "pdf");
        assertTrue(info.contains("Package name :  pdf\nInstalled version:  1.0\nDescription:  Creates and edits PDF documents.\n"
                + "Category:  Document\n"));
        assertTrue(info.contains("Package(s): image-1.0\nRequired Jar(s): pdfbox-2.0\n"));
        assertTrue(cli(home, "info nothing\ninfo\n").contains("Error:The package nothing is not in the repository."));
    }

    @Test
    void updatesPackagesAndUpdateLevel() throws Exception {
        run(home, "install", "pdf:1.1,mail");
        assertTrue(run(home, "update", "packages").contains("Installed pdf 1.0."));
        String out = run(home, "update", "all");
        assertTrue(out.contains("The server update level is now 1.\nInstalled image 1.1.\nInstalled pdf 1.1.\nInstalled mail 1.1."));
        assertEquals("1", record(home).getProperty("server_hotfix_updatelevel"));
        assertTrue(Files.exists(home.resolve("lib/pdfbox-2.1.jar")));
        assertFalse(Files.exists(home.resolve("lib/pdfbox-2.0.jar")));
        assertTrue(cli(home, "update packages\n").contains("The installed packages are up to date."));
    }

    @Test
    void exportsAndImportsIntoAnotherHome() throws Exception {
        run(home, "update", "all");
        run(home, "install", "spreadsheet:1.0,feed");
        String file = dir.resolve("export.txt").toString();
        run(home, "export", file);
        Path other = copyHome("other");
        // Import installs the exported packages into the other home and carries over the update
        // level.
        assertTrue(cli(other, "import " + file + "\n").contains("Installed spreadsheet 1.0.\nInstalled feed 1.1."));
        assertEquals(record(home).getProperty("packages"), record(other).getProperty("packages"));
        assertEquals("1", record(other).getProperty("server_hotfix_updatelevel"));
    }

    @Test
    void helpQuitEndOfInputAndClear() throws Exception {
        // After quit the remaining install line is never run.
        String out = cli(home, "help\ncls\nquit\ninstall pdf\n");
        assertTrue(out.contains("install PACKAGENAME[:VERSION]\nInstalls a package"));
        assertTrue(out.endsWith("Bye.\n"));
        assertFalse(out.contains("Installed"));
        assertTrue(cli(home, "list\n").endsWith("cfpm>Bye.\n"));
    }

    @Test
    void takesPackageNamesInAnyCaseAndRelativeRepositoryPaths() throws Exception {
        assertTrue(run(home, "install", "PDF").contains("Installed pdf 1.0."));
        assertTrue(run(home, "uninstall", "PDF").contains("Uninstalled pdf."));
        // With the working folder at home, the relative path resolves there; moving it to dir
        // afterwards shows the stored repository path no longer depends on it.
        workDir = home.toFile();
        run(home, "updaterepopath", "repository/bundles.json");
        workDir = dir.toFile();
        assertTrue(cli(home, "install feed\n").contains("Installed feed 1.0."));
    }

    @Test
    void reportsMistakes() throws Exception {
        Path noPackages = dir.resolve("bad.txt");
        Files.writeString(noPackages, "server_hotfix_updatelevel=1\n");
        // One session runs several bad commands; each prints its error and the prompt goes on.
        String out = cli(home, "install ,pdf\ninstall pdf,pdf\ninstall pdf:9.9\nbogus\nimport "
                + dir.resolve("missing.txt") + "\nimport " + noPackages + "\n");
        for (String message : new String[] {"a package name in the list is empty", "the package pdf is named more than once",
                "The package pdf:9.9 is not in the repository", "bogus is not a valid command", "missing.txt does not exist",
                "the file has no packages entry"}) {
            assertTrue(out.contains(message), message);
        }
        assertTrue(run(home, "install", "pdf", "mail").contains("give only one command and its arguments at a time"));
        assertTrue(run(home, "frobnicate").contains("frobnicate is not a valid command"));
        // None of the failed commands recorded a package, so the entry is empty.
        assertEquals("", record(home).getProperty("packages"));
    }

    @Test
    void downloadsRepositoryAndInstallsFromTheCopy() throws Exception {
        Path copy = dir.resolve("copy");
        assertTrue(run(home, "downloadrepo", copy.toString()).contains("The repository was copied to"));
        try (Stream<Path> files = Files.list(home.resolve("repository"))) {
            // Each of the 17 entries of the home repository must have a counterpart in the
            // downloaded copy.
            assertEquals(17, files.filter(f -> Files.exists(copy.resolve(f.getFileName()))).count());
        }
        useServer(home, 1);
        assertTrue(cli(home, "updaterepopath " + copy.resolve("bundles.json") + "\n").contains("The repository is now"));
        // Moving the original repository away shows the install reads from the copy.
        Files.move(home.resolve("repository"), dir.resolve("moved"));
        assertTrue(run(home, "install", "pdf").contains("Installed pdf 1.0."));
    }

    @Test
    void updatesRepositoryPathFromUrlOrJsonPath() throws Exception {
        useServer(home, serverPort);
        String url = home.resolve("repository/bundles.json").toUri().toString();
        String out = run(home, "updaterepopath", url);
        assertTrue(out.contains("The repository is now " + url + ".\nRestart the server"));
        assertTrue(run(home, "updaterepopath", dir.resolve("repo.txt").toString()).contains("must be a URL or a path ending in .json"));
        assertTrue(cli(home, "updaterepopath " + dir.resolve("none.json") + "\n").contains("cannot be read"));
        // Properties files escape a colon as \:, so the URL is compared in that form.
        assertTrue(Files.readString(home.resolve("lib/cfpm.properties")).contains("repositorypath=" + url.replace(":", "\\:")));
    }

    @Test
    void scansCodeAndInstallsWhatItNeeds() throws Exception {
        Path code = Files.createDirectories(dir.resolve("code/sub"));
        // Written in ISO-8859-1, so the é is a byte that is not valid UTF-8 and the scan has to
        // cope with it.
        Files.write(code.resolve("a.cfm"), "<cfdocument format=\"pdf\">caf\u00e9</cfdocument>".getBytes("ISO-8859-1"));
        Files.writeString(code.resolve("B.cfc"), "component { function f() { return spreadsheetNew(); } }");
        String server = "http://localhost:" + serverPort;
        assertTrue(run(home, "scan", dir.resolve("code").toString(), server).contains("needs: pdf, spreadsheet"));
        // scan only reports; nothing is installed.
        assertTrue(record(home).getProperty("packages").isEmpty());
        String out = cli(home, "scanandinstall " + dir.resolve("code") + " " + server + "\n");
        assertTrue(out.contains("Installed image 1.0.\nInstalled pdf 1.0.\nInstalled spreadsheet 1.0."));
        assertTrue(cli(home, "scan " + dir.resolve("code") + "\n").contains("scan needs a code folder and a server URL"));
    }

    @Test
    void purgesCacheOnlyWhileServerIsStopped() throws Exception {
        useServer(home, serverPort);
        assertTrue(cli(home, "purgecache\n").contains("stop the server before removing the package cache"));
        assertTrue(Files.exists(home.resolve("bin/felix-cache")));
        useServer(home, 1);
        assertTrue(run(home, "purgecache").contains("The package cache was removed."));
        assertFalse(Files.exists(home.resolve("bin/felix-cache")));
    }
}
