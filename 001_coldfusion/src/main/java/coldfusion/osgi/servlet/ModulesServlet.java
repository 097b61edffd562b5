/*
 * Runs the package commands against the server home through FelixUtil, which holds the repository
 * index and the installed record in lib/installedBundles.txt. Install and uninstall take a comma
 * list of name[:version] entries in any case and collect one message per step into a
 * newline-joined string. A failed entry becomes a message, not an exception. The bulk commands
 * build such a list, pass it to handleInstallCommand or handleUninstallCommand, and turn the
 * messages into a status through report. Every step reads the installed record again, because
 * install stores it as it goes.
 */
package coldfusion.osgi.servlet;

import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntSupplier;

/**
 * The package commands of the server: install, uninstall, update, list and find packages of the
 * repository that FelixUtil reads. A package file goes to the server home's bundles folder, its
 * jar dependencies to its lib folder. Commands that return a status report their messages through
 * FelixUtil.report; with async true they run on a thread of their own and return 0 at once.
 */
public class ModulesServlet {

    /**
     * When true, listall hides the packages that cannot run serverless.
     */
    public static boolean lambdaMode = false;

    /**
     * Each entry is lower-cased and split at colons, so "PDF:1.0" becomes pdf at 1.0. A bare "pdf"
     * takes the default version of the update level. "a:b:c" has three parts, so it is read as
     * name a at the default version.
     */
    public static String handleInstallCommand(String bundles) {
        List<String> messages = new ArrayList<>();
        for (String entry : bundles.split(",")) {
            String[] split = entry.trim().toLowerCase().split(":");
            try {
                install(split[0], split.length == 2 ? split[1] : FelixUtil.getDefaultVersion(), messages);
            } catch (Exception e) {
                messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.failed", e.getMessage()));
            }
        }
        // Messages follow the order of the steps, so the messages of dependencies come before the
        // message of the package that needs them.
        return String.join("\n", messages);
    }

    /**
     * Installs the package's cfdependency packages that are not installed yet, then copies its
     * file and jars into the server home and records it.
     */
    private static void install(String name, String version, List<String> messages) throws IOException {
        // A name:version missing from the index stops here with a message, and no file changes.
        JsonObject entry = FelixUtil.getEntry(name, version);
        if (entry == null) {
            messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.failed",
                    RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", name + ":" + version)));
            return;
        }
        Map<String, String> installed = FelixUtil.getInstalledPackages();
        // Only the same version counts as already installed; if another version is installed, the
        // install goes ahead and replaces it.
        if (version.equals(installed.get(name))) {
            messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.alreadyinstalled", name, version));
            return;
        }
        // Dependencies are installed depth first. A cfdependency already installed at any version
        // is skipped, so its version stays as it is.
        for (JsonObject dep : FelixUtil.getDependencies(entry)) {
            if (dep.getString("type").equals("cfdependency") && !FelixUtil.getInstalledPackages().containsKey(dep.getString("name"))) {
                install(dep.getString("name"), dep.getString("version"), messages);
            }
        }
        // The record is read again because the recursive installs above stored their own entries;
        // writing back the older map would drop them.
        installed = FelixUtil.getInstalledPackages();
        // The old version is removed first so that its package file and the jars nothing else
        // needs do not stay beside the new ones.
        if (installed.containsKey(name)) {
            removeFiles(name, installed);
        }
        // The package file goes to bundles and its jars go to lib; each copy replaces a file of
        // the same name.
        FelixUtil.copyRepositoryFile(entry.getString("file"), bundlesFolder());
        for (String jar : FelixUtil.getJars(entry)) {
            FelixUtil.copyRepositoryFile(jar, new File(FelixUtil.libFolder));
        }
        // The package is recorded only after every copy has succeeded; an IOException before this
        // point leaves the files copied so far without any record.
        installed.put(name, version);
        FelixUtil.storeInstalledPackages(installed);
        messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.installed", name, version));
    }

    private static File bundlesFolder() {
        // The bundles folder is the sibling of lib: HOME/lib gives HOME/bundles.
        return new File(new File(FelixUtil.libFolder).getParentFile(), "bundles");
    }

    /**
     * Deletes an installed package's file and those of its jars that no other installed package
     * needs.
     */
    private static void removeFiles(String name, Map<String, String> installed) {
        // File names come from the index entry, so without an entry for the installed version
        // nothing is deleted.
        JsonObject entry = FelixUtil.getEntry(name, installed.get(name));
        if (entry == null) {
            return;
        }
        new File(bundlesFolder(), entry.getString("file")).delete();
        // Jars named by any other installed package are kept. If pdf and image both need
        // pdfbox-2.0.jar, uninstalling pdf leaves that jar in place.
        Set<String> kept = new HashSet<>();
        installed.forEach((other, version) -> {
            JsonObject otherEntry = FelixUtil.getEntry(other, version);
            if (!other.equals(name) && otherEntry != null) {
                kept.addAll(FelixUtil.getJars(otherEntry));
            }
        });
        for (String jar : FelixUtil.getJars(entry)) {
            if (!kept.contains(jar)) {
                new File(FelixUtil.libFolder, jar).delete();
            }
        }
    }

    /**
     * The record is read again for each entry, so each removal starts from what the previous entry
     * stored. A version after the colon is ignored.
     */
    public static String handleUninstallCommand(String bundles) {
        List<String> messages = new ArrayList<>();
        for (String entry : bundles.split(",")) {
            String name = entry.trim().toLowerCase().split(":")[0];
            Map<String, String> installed = FelixUtil.getInstalledPackages();
            if (!installed.containsKey(name)) {
                messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.notinstalled", name));
                continue;
            }
            // Files are deleted before the record changes; if the store then fails, the files are
            // gone while the record still lists the package.
            removeFiles(name, installed);
            installed.remove(name);
            try {
                FelixUtil.storeInstalledPackages(installed);
                messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.uninstalled", name));
            } catch (IOException e) {
                messages.add(RB.getString(ModulesServlet.class, "ModulesServlet.failed", e.getMessage()));
            }
        }
        return String.join("\n", messages);
    }

    /**
     * async is a Boolean here, and Boolean.TRUE.equals treats null as false. With nothing
     * installed, the status is 0 and nothing is reported.
     */
    public static int handleUninstallallCommand(Boolean async) {
        return run(Boolean.TRUE.equals(async), () -> {
            Set<String> installed = FelixUtil.getInstalledPackages().keySet();
            return installed.isEmpty() ? 0 : report(handleUninstallCommand(String.join(",", installed)));
        });
    }

    public static int handleInstallAllCommand(boolean async) {
        // Installs every package in the index as one comma list at the default version, so a
        // failing package does not stop the others.
        return run(async, () -> report(handleInstallCommand(String.join(",", FelixUtil.getPackageNames()))));
    }

    public static int handleInstallBaseAllCommand(boolean async) {
        // Base packages are the names listed under base in the index.
        return run(async, () -> report(handleInstallCommand(String.join(",", FelixUtil.getBasePackages()))));
    }

    /**
     * Moves the server to the newest update level of the repository, then updates the packages.
     */
    public static int handleUpdateAllCommand(boolean async) {
        return run(async, () -> {
            // The level is stored before the update runs, because handleUpdateCommand gets its
            // target version from the stored level through getDefaultVersion.
            String level = FelixUtil.getNewestUpdateLevel();
            try {
                Properties props = FelixUtil.getInstalledBundlesFile();
                props.setProperty("server_hotfix_updatelevel", level);
                FelixUtil.storeInstalledBundlesFile(props);
            } catch (IOException e) {
                return report(RB.getString(ModulesServlet.class, "ModulesServlet.failed", e.getMessage()));
            }
            FelixUtil.report(RB.getString(ModulesServlet.class, "ModulesServlet.updatelevel", level));
            // This runs synchronously inside the outer work, so the stored level is already in
            // effect, and its status becomes the result.
            return handleUpdateCommand(false);
        });
    }

    /**
     * Installs the version of the server's update level of each installed package that has
     * another version.
     */
    public static int handleUpdateCommand(boolean async) {
        return run(async, () -> {
            // The target is the default version of the current update level.
            String version = FelixUtil.getDefaultVersion();
            List<String> outdated = new ArrayList<>();
            FelixUtil.getInstalledPackages().forEach((name, installed) -> {
                // A package is listed only if the index has the target version. For example,
                // installed pdf:1.0 with target 1.1 and an index entry for pdf 1.1 gives pdf:1.1;
                // without that entry pdf stays at 1.0.
                if (!installed.equals(version) && FelixUtil.getEntry(name, version) != null) {
                    outdated.add(name + ":" + version);
                }
            });
            // With nothing outdated, only the uptodate message is reported, with status 0 unless
            // its text contains error.
            return report(outdated.isEmpty() ? RB.getString(ModulesServlet.class, "ModulesServlet.uptodate")
                    : handleInstallCommand(String.join(",", outdated)));
        });
    }

    /**
     * The thread is started and never joined, and its status is thrown away, so the caller gets 0
     * whatever the work returns.
     */
    private static int run(boolean async, IntSupplier work) {
        if (async) {
            new Thread(work::getAsInt).start();
            return 0;
        }
        return work.getAsInt();
    }

    /**
     * Reports the messages; the status is 1 when one of them is an error.
     */
    private static int report(String messages) {
        FelixUtil.report(messages);
        // The status depends on the text alone: a case-insensitive search for error across all the
        // joined messages.
        return messages.toLowerCase().contains("error") ? 1 : 0;
    }

    /**
     * One {name, version, installed} a package; version is the installed one, else the default.
     */
    public static String listBundles() {
        // The installed record is read once for the whole list. Names come sorted from the index,
        // so an installed package the index no longer names is not listed.
        Map<String, String> installed = FelixUtil.getInstalledPackages();
        JsonArray list = new JsonArray();
        for (String name : FelixUtil.getPackageNames()) {
            JsonObject bundle = new JsonObject();
            bundle.put("name", name);
            // For a package that is not installed, this shows the default version, so only the
            // installed flag tells the two cases apart.
            bundle.put("version", installed.getOrDefault(name, FelixUtil.getDefaultVersion()));
            bundle.put("installed", installed.containsKey(name));
            list.put(bundle);
        }
        return list.toString();
    }

    /**
     * One {name, versions (newest first), awsserverless} a package.
     */
    public static String listAllBundlesByName() {
        JsonArray list = new JsonArray();
        for (String name : FelixUtil.getPackageNames()) {
            List<String> versions = FelixUtil.getVersions(name);
            JsonObject bundle = new JsonObject();
            bundle.put("name", name);
            bundle.put("versions", new JsonArray(versions));
            // versions.get(0) is the newest version because getVersions sorts newest first;
            // awsserverless is true when the entry lacks it.
            bundle.put("awsserverless", FelixUtil.getEntry(name, versions.get(0)).optBoolean("awsserverless", true));
            list.put(bundle);
        }
        return list.toString();
    }

    /**
     * {name, installed, version, description, category, dependencies[{name, version, type}]} of
     * the installed version, else of the default one.
     */
    public static String findBundle(String name) throws Exception {
        // Names are matched in lower case, as install and uninstall match them.
        name = name.toLowerCase();
        String installedVersion = FelixUtil.getInstalledPackages().get(name);
        String version = installedVersion != null ? installedVersion : FelixUtil.getDefaultVersion();
        JsonObject entry = FelixUtil.getEntry(name, version);
        // Falls back to the newest version when the chosen version is missing. With nothing
        // installed, a default of 1.1 and only 1.0 in the index, the result is 1.0 with installed
        // false.
        if (entry == null && !FelixUtil.getVersions(name).isEmpty()) {
            version = FelixUtil.getVersions(name).get(0);
            entry = FelixUtil.getEntry(name, version);
        }
        if (entry == null) {
            // A name with no versions at all raises an exception instead of returning an empty
            // result.
            throw new Exception(RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", name));
        }
        JsonObject bundle = new JsonObject();
        bundle.put("name", name);
        bundle.put("installed", installedVersion != null);
        bundle.put("version", version);
        bundle.put("description", entry.optString("description", ""));
        bundle.put("category", entry.optString("category", ""));
        // Dependencies are passed on as the index lists them, cfdependency and jar entries alike.
        bundle.put("dependencies", entry.optJsonArray("dependencies") == null ? new JsonArray() : entry.getJsonArray("dependencies"));
        return bundle.toString();
    }

    /**
     * Asks the server at the serverurl setting of lib/cfpm.properties; no answer means it is not
     * running.
     */
    public static boolean isServerRunning() {
        try {
            // Only the connect wait is limited, to 2000 ms; the read wait keeps the
            // HttpURLConnection default. Any status other than 200 counts as not running.
            HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + "/status").openConnection();
            connection.setConnectTimeout(2000);
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static String getServerUrl() {
        // This default is used when cfpm.properties is missing or has no serverurl.
        return FelixUtil.getSettings().getProperty("serverurl", "http://localhost:8585");
    }

    /**
     * Asks the server at the URL which packages the code under the path needs; scanandinstall
     * installs those not installed yet.
     */
    public static String handleScanCommand(String cmd, String path, String server) {
        JsonArray needed;
        // The path is URL-encoded as UTF-8 so that spaces and separators survive the query. The
        // answer must be a JSON array of package names.
        try (InputStream in = new URL(server + "/scan?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)).openStream()) {
            needed = new JsonArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure in the request or the parse comes back as the servererror message, and
            // nothing is installed.
            return RB.getString(ModulesServlet.class, "ModulesServlet.servererror", server, e.getMessage());
        }
        List<String> names = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        Map<String, String> installed = FelixUtil.getInstalledPackages();
        for (int i = 0; i < needed.length(); i++) {
            names.add(needed.getString(i));
            // Only the name is checked, so a package installed at a different version still counts
            // as present.
            if (!installed.containsKey(needed.getString(i))) {
                missing.add(needed.getString(i));
            }
        }
        String resp = RB.getString(ModulesServlet.class, "ModulesServlet.scanresult", path, String.join(", ", names));
        // Any other cmd only lists the names; scanandinstall adds the install messages after the
        // list.
        if (cmd.equals("scanandinstall") && !missing.isEmpty()) {
            resp += "\n" + handleInstallCommand(String.join(",", missing));
        }
        return resp;
    }
}
