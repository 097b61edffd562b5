package coldfusion.server.felix;

import coldfusion.util.RB;
import com.adobe.coldfusion.osgi.OSGICli;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The package manager's view of the server home (libFolder is its lib folder) and of the
 * repository: one JSON index and the package files beside it.
 * <pre>
 * {"updatelevels": {"0": "1.0", "1": "1.1"}, "base": ["image"],
 *  "packages": {"pdf": {"1.0": {"description": "...", "category": "...", "awsserverless": true,
 *     "file": "pdf-1.0.jar", "dependencies": [{"name": "image", "version": "1.0", "type": "cfdependency"},
 *                                             {"name": "pdfbox", "version": "2.0", "type": "jar"}]}}}}
 * </pre>
 * A jar dependency is the file NAME-VERSION.jar beside the index. lib/installedBundles.txt holds
 * the installed packages (packages=name:version,...) and the update level
 * (server_hotfix_updatelevel); lib/cfpm.properties the settings repositorypath and serverurl.
 */
public class FelixUtil {

    public static String libFolder;
    public static boolean invokedFromClient;

    private static final Logger audit = Logger.getLogger("cfpm.audit");
    private static JsonObject index;

    static {
        // cfpmlog4j.properties names the audit log under ${CFUSION_HOME}, which log4j reads from
        // the system properties.
        String home = System.getenv().get("CFUSION_HOME");
        if (home != null && System.getProperty("CFUSION_HOME") == null) {
            System.setProperty("CFUSION_HOME", home);
        }
    }

    /**
     * Reads the repository index again when reload is true or when it was not read yet. The
     * client passes verbose false; nothing here depends on it.
     */
    public static void loadBundlesDependency(String lib, boolean verbose, boolean reload) throws Exception {
        if (reload || index == null) {
            index = readIndex(getRepositoryLocation());
        }
    }

    private static JsonObject readIndex(String location) throws IOException {
        try (InputStream in = toUrl(location).openStream()) {
            return new JsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(RB.getString(FelixUtil.class, "FelixUtil.repositoryerror", location, e.getMessage()), e);
        }
    }

    public static JsonObject getIndex() {
        try {
            loadBundlesDependency(libFolder, false, false);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return index;
    }

    /**
     * The repository setting, else the repository that the server home carries.
     */
    public static String getRepositoryLocation() {
        String path = getSettings().getProperty("repositorypath");
        return path != null ? path : new File(new File(libFolder).getParentFile(), "repository" + File.separator + "bundles.json").getPath();
    }

    private static URL toUrl(String location) throws MalformedURLException {
        try {
            return new URL(location);
        } catch (MalformedURLException e) {
            return new File(location).toURI().toURL();
        }
    }

    /**
     * Opens a file named in the index, which lies beside it.
     */
    public static InputStream openRepositoryFile(String name) throws IOException {
        return new URL(toUrl(getRepositoryLocation()), name).openStream();
    }

    /**
     * Versions of a package, newest first.
     */
    public static List<String> getVersions(String name) {
        JsonObject versions = getIndex().getJsonObject("packages").optJsonObject(name);
        TreeSet<String> sorted = new TreeSet<>(VERSION_ORDER.reversed());
        if (versions != null) {
            versions.keys().forEachRemaining(sorted::add);
        }
        return new ArrayList<>(sorted);
    }

    /** Compares versions part by part, numerically where both parts are numbers. */
    public static final Comparator<String> VERSION_ORDER = (a, b) -> {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+") ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    };

    public static List<String> getPackageNames() {
        List<String> names = new ArrayList<>();
        getIndex().getJsonObject("packages").keys().forEachRemaining(names::add);
        names.sort(null);
        return names;
    }

    /**
     * The index entry of a package at a version, or null.
     */
    public static JsonObject getEntry(String name, String version) {
        JsonObject versions = getIndex().getJsonObject("packages").optJsonObject(name);
        return versions == null ? null : versions.optJsonObject(version);
    }

    /**
     * The dependencies of an index entry.
     */
    public static List<JsonObject> getDependencies(JsonObject entry) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray deps = entry.optJsonArray("dependencies");
        for (int i = 0; deps != null && i < deps.length(); i++) {
            list.add(deps.getJsonObject(i));
        }
        return list;
    }

    /**
     * The jar files of an index entry: NAME-VERSION.jar of each dependency that is not a
     * cfdependency.
     */
    public static List<String> getJars(JsonObject entry) {
        List<String> jars = new ArrayList<>();
        for (JsonObject dep : getDependencies(entry)) {
            if (!dep.getString("type").equals("cfdependency")) {
                jars.add(dep.getString("name") + "-" + dep.getString("version") + ".jar");
            }
        }
        return jars;
    }

    /**
     * name-version for every version of every package in the index.
     */
    public static List<String> listModuleNamesVersions() {
        List<String> list = new ArrayList<>();
        for (String name : getPackageNames()) {
            for (String version : getVersions(name)) {
                list.add(name + "-" + version);
            }
        }
        return list;
    }

    /**
     * The version that goes with the server's update level; for a level the index does not name,
     * the version of its newest level.
     */
    public static String getDefaultVersion() {
        JsonObject levels = getIndex().getJsonObject("updatelevels");
        String level = getInstalledBundlesFile().getProperty("server_hotfix_updatelevel", "0");
        return levels.has(level) ? levels.getString(level) : levels.getString(getNewestUpdateLevel());
    }

    public static String getNewestUpdateLevel() {
        List<String> levels = new ArrayList<>();
        getIndex().getJsonObject("updatelevels").keys().forEachRemaining(levels::add);
        levels.sort(VERSION_ORDER);
        return levels.get(levels.size() - 1);
    }

    public static List<String> getBasePackages() {
        List<String> base = new ArrayList<>();
        JsonArray array = getIndex().optJsonArray("base");
        for (int i = 0; array != null && i < array.length(); i++) {
            base.add(array.getString(i));
        }
        return base;
    }

    public static Properties getInstalledBundlesFile() {
        return readProperties(new File(libFolder, "installedBundles.txt"));
    }

    public static void storeInstalledBundlesFile(Properties props) throws IOException {
        storeProperties(props, new File(libFolder, "installedBundles.txt"));
    }

    /**
     * Installed package name to its version, in the order of the record.
     */
    public static Map<String, String> getInstalledPackages() {
        Map<String, String> installed = new LinkedHashMap<>();
        for (String entry : getInstalledBundlesFile().getProperty("packages", "").split(",")) {
            String[] split = entry.trim().split(":");
            if (split.length == 2) {
                installed.put(split[0], split[1]);
            }
        }
        return installed;
    }

    public static void storeInstalledPackages(Map<String, String> installed) throws IOException {
        List<String> entries = new ArrayList<>();
        installed.forEach((name, version) -> entries.add(name + ":" + version));
        Properties props = getInstalledBundlesFile();
        props.setProperty("packages", String.join(",", entries));
        storeInstalledBundlesFile(props);
    }

    public static Properties getSettings() {
        return readProperties(new File(libFolder, "cfpm.properties"));
    }

    private static Properties readProperties(File file) {
        Properties props = new Properties();
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return props;
    }

    private static void storeProperties(Properties props, File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            props.store(writer, "");
        }
    }

    /**
     * Writes the installed packages and the update level to a file that import reads back.
     */
    public static void handleExportCommand(String path) {
        Properties installed = getInstalledBundlesFile();
        Properties export = new Properties();
        export.setProperty("packages", installed.getProperty("packages", ""));
        export.setProperty("server_hotfix_updatelevel", installed.getProperty("server_hotfix_updatelevel", "0"));
        try {
            storeProperties(export, new File(path));
            report(RB.getString(FelixUtil.class, "FelixUtil.exported", path));
        } catch (IOException e) {
            report("Error: " + e.getMessage());
        }
    }

    /**
     * Copies the index and every file it names into the folder.
     */
    public static void replicateRepository(String path) throws Exception {
        File folder = new File(path);
        folder.mkdirs();
        String location = getRepositoryLocation();
        String indexName = toUrl(location).getPath();
        copy(toUrl(location).openStream(), new File(folder, indexName.substring(indexName.lastIndexOf('/') + 1)));
        for (String name : getPackageNames()) {
            for (String version : getVersions(name)) {
                JsonObject entry = getEntry(name, version);
                copyRepositoryFile(entry.getString("file"), folder);
                for (String jar : getJars(entry)) {
                    copyRepositoryFile(jar, folder);
                }
            }
        }
        report(RB.getString(FelixUtil.class, "FelixUtil.downloaded", folder.getPath()));
    }

    /**
     * Copies a file named in the index into the folder.
     */
    public static void copyRepositoryFile(String name, File folder) throws IOException {
        folder.mkdirs();
        copy(openRepositoryFile(name), new File(folder, name));
    }

    private static void copy(InputStream in, File to) throws IOException {
        try (in) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Keeps the repository setting once its index can be read; a local path is kept as an absolute
     * path.
     */
    public static void setRepositoryPath(String pathOrUrl) throws Exception {
        try {
            new URL(pathOrUrl);
        } catch (MalformedURLException e) {
            pathOrUrl = new File(pathOrUrl).getAbsolutePath();
        }
        JsonObject newIndex = readIndex(pathOrUrl);
        Properties settings = getSettings();
        settings.setProperty("repositorypath", pathOrUrl);
        storeProperties(settings, new File(libFolder, "cfpm.properties"));
        index = newIndex;
        report(RB.getString(FelixUtil.class, "FelixUtil.repositoryset", pathOrUrl));
    }

    public static void auditLog(String message) {
        audit.info(message);
    }

    /**
     * Writes a message to the audit log and, for the command line client, to the console (in red
     * when it reports an error).
     */
    public static void report(String message) {
        auditLog(message);
        if (invokedFromClient) {
            if (message.toLowerCase().contains("error")) {
                OSGICli.printError(message);
            } else {
                OSGICli.printInfo(message);
            }
        }
    }
}
