/*
 * Runs a console package manager for server modules: with arguments it runs one command and ends,
 * and with none it reads commands from standard input after a "cfpm>" prompt until quit or end of
 * input. Both modes first need setLib, which derives the lib folder from CFUSION_HOME and stores
 * it in the shared FelixUtil.libFolder that later FelixUtil and ModulesServlet calls read. Each
 * command is checked here (word count, package names against FelixUtil.listModuleNamesVersions)
 * and then handed to a ModulesServlet or FelixUtil call. Results come back as strings, and
 * printResp audit-logs them and prints them red or green depending on whether they mention
 * "error".
 */
package com.adobe.coldfusion.osgi;

import coldfusion.osgi.servlet.ModulesServlet;
import coldfusion.server.felix.FelixConstants;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.log4j.PropertyConfigurator;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

/**
 * Holds only static members, so every field below is shared by both modes for the life of the
 * process.
 */
public class OSGICli
{

    /**
     * Appended with its length to the interactive "data" strings, so an empty value contributes
     * "STR:0:" to them.
     */
    private static String username = "";
    private static String pass = "";

    /**
     * Command words are compared against lowercased input, so these constants must stay lowercase
     * to be matched.
     */
    public static final String REPLICATE_REPOSITORY = "downloadrepo";
    public static final String UPDATE_REPOSITORY_PATH = "updaterepopath";

    /**
     * Sets up the console and the lib folder, then runs one of the two modes and restores the
     * console before the process ends.
     */
    public static void main(String[] args)
    {
        // Installs the ANSI-aware console so the colour escapes written by the print helpers
        // render on terminals that need it.
        AnsiConsole.systemInstall();
        String clName = OSGICli.class.getClassLoader().getClass().getCanonicalName();
        // Stops with exit code -1 when the class was loaded by the server's bootstrap class loader
        // instead of being started as a standalone tool.
        if (clName != null && clName.equalsIgnoreCase("coldfusion.bootstrap.BootstrapClassLoader")) {
            printError("Unexpected behavior. Please see documentation for correct usage.");
            System.exit(-1);
        }
        // Must run before either mode because commands and validation read FelixUtil.libFolder.
        setLib();

        // Any argument at all selects the one-shot mode, even "help".
        if (args != null && args.length > 0) {
            nonInteractiveMode(args);
        } else {
            interactiveMode();
        }
        AnsiConsole.systemUninstall();
    }

    /**
     * Walks the arguments, letting each command consume one to three tokens. Because
     * checkCommandLength rejects any argument count above the command's own token count, a known
     * command always ends the loop. Only unknown words let it go on, each producing its own error:
     * "foo bar" prints two errors.
     */
    private static void nonInteractiveMode(String[] args)
    {
        int length = args.length;

        String resp = null;
        int i = 0;
        while (i < length) {

            // Only the command word is lowercased, and arguments keep their case, so "install ALL"
            // does not match the "all" branch and is sent on as a package list.
            String arg = args[i].toLowerCase();

            if (arg.equals("install")) {
                // Passing the needed token count, not the index, rejects chaining: "install pdf
                // list" has 3 arguments, 3 > 2, so an error is printed and nothing runs.
                if (checkCommandLength(length, 2)) {
                    return;
                }
                // Reached when the command word is the only argument, e.g. "install" alone gives
                // length 1 and i + 1 = 1.
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }

                if (args[i + 1].equals("all")) {
                    handleInstallAllCommand(false);
                } else if (args[i + 1].equals("all-base")) {
                    handleInstallBaseAllCommand(false);
                } else {
                    printResp(handleInstallCommand(args[i + 1]));
                }

                // Skips the command word and its argument, which with length at most 2 ends the
                // loop.
                i += 2;

            } else if (arg.equals("update")) {
                if (checkCommandLength(length, 2)) {
                    return;
                }
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }
                if (args[i + 1].equals("all")) {
                    handleUpdateAllCommand(false);
                } else if (args[i + 1].equals("packages")) {
                    handleUpdateCommand(false);
                } else {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", arg));
                    printUsage();
                    break;
                }

                i += 2;

            } else if (arg.equals("export")) {
                if (checkCommandLength(length, 2)) {
                    return;
                }
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }
                // Export output is not routed through printResp, so it is neither audit-logged nor
                // coloured here.
                FelixUtil.handleExportCommand(args[i + 1]);
                i += 2;
            } else if (arg.equals("import")) {
                if (checkCommandLength(length, 2)) {
                    return;
                }
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }
                printResp(handleImportCommand(args[i + 1]));
                i += 2;

            } else if (arg.equals("uninstall")) {
                if (checkCommandLength(length, 2)) {
                    return;
                }
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }

                if (args[i + 1].equals("all")) {
                    handleUninstallallCommand();
                } else {
                    printResp(handleUninstallCommand(args[i + 1]));
                }

                i += 2;
            } else if (arg.equals("scan") || arg.equals("scanandinstall")) {
                // Scan commands need exactly a path and a server, so three tokens in total.
                if (checkCommandLength(length, 3)) {
                    return;
                }
                if (i + 2 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidscancmd", arg));
                    break;
                }

                // Rebuilds the [command, path, server] layout that the interactive split produces,
                // because handleScanCommand reads positions 1 and 2 and requires length 3.
                String[] params = new String[3];
                params[0] = arg;
                params[1] = args[i + 1];
                params[2] = args[i + 2];
                resp = handleScanCommand(arg, params);
                printResp(resp);
                i += 3;
            } else if (arg.equals("list")) {
                if (checkCommandLength(length, 1)) {
                    return;
                }
                resp = handleListCommand();
                i++;
                printResp(resp);
            } else if (arg.equals("listall")) {
                if (checkCommandLength(length, 1)) {
                    return;
                }
                resp = handleListallCommand();
                i++;
                printResp(resp);
            } else if (arg.equals("info")) {
                if (checkCommandLength(length, 2)) {
                    return;
                }
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }
                resp = handleInfoCommand(args[i + 1]);
                i += 2;
                printResp(resp);
            } else if (arg.equals(FelixConstants.PURGECACHE_COMMAND)) {
                if (checkCommandLength(length, 1)) {
                    return;
                }
                handlePurgeCache();
                i++;
            } else if (arg.equals("help")) {
                if (checkCommandLength(length, 1)) {
                    return;
                }
                printUsage();
                i++;
            } else if (arg.equals(REPLICATE_REPOSITORY) || arg.equals(UPDATE_REPOSITORY_PATH)) {
                if (checkCommandLength(length, 2)) {
                    return;
                }
                if (i + 1 >= length) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
                    break;
                }
                if (arg.equals(REPLICATE_REPOSITORY)) {
                    try {
                        replicateRepository(args[i + 1]);
                    } catch (Exception e) {
                        printError(e.getMessage());
                    }
                } else if (arg.equals(UPDATE_REPOSITORY_PATH)) {
                    // Rejects values that are neither a parseable URL nor a ".json" path before
                    // anything is stored.
                    if (!isValidUrlFile(args[i + 1])) {
                        printError(RB.getString(OSGICli.class, "OSGICli.repopathvalidation", arg));
                        return;
                    }
                    try {
                        setRepositoryPath(args[i + 1]);
                    } catch (Exception e) {
                        printError(e.getMessage());
                    }
                    // The restart notice is printed when the server reports it is running, and
                    // also when that check throws.
                    try {
                        if (ModulesServlet.isServerRunning()) {
                            printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver", arg));
                        }
                    } catch (Exception e) {
                        printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver", arg));
                    }
                }
                i += 2;
            } else {
                // Unknown words advance by one, so the loop keeps checking the remaining tokens.
                printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd2", arg));
                i++;
            }
        }
    }

    /**
     * Returns true, after printing the chaining error, when the total argument count exceeds the
     * tokens the command needs. For example, length 3 with i = 2 is true, and length 2 with i = 2
     * is false. The second parameter is a count, not the loop index.
     */
    private static boolean checkCommandLength(int length, int i)
    {
        if (length > i) {
            printError(RB.getString(OSGICli.class, "OSGICli.noninteractivechaining"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Imports a properties file that must contain a "packages" key. It first copies its
     * server_hotfix_updatelevel (default "0") into lib/installedBundles.txt, then validates and
     * installs the listed packages. The level is written before validation, so it is stored even
     * when the package list is then rejected. Returns the install result, or null when nothing is
     * installed.
     */
    private static String handleImportCommand(String importPath)
    {

        // A missing file is reported with plain System.out, and the null result makes printResp
        // print nothing more.
        if (!new File(importPath).exists()) {
            System.out.println(RB.getString(OSGICli.class, "OSGICli.invalidfile", importPath));
            return null;
        }

        FileReader fr = null;
        FileWriter fw = null;

        try {
            fr = new FileReader(importPath);
            Properties propsImport = new Properties();
            propsImport.load(fr);

            // The message argument shows the expected line format, a comma-separated list under
            // "packages".
            if (!propsImport.containsKey("packages")) {
                printError(
                        RB.getString(ModulesServlet.class, "ModulesServlet.invalidcontent", "packages=pdf,htmltopdf"));
                return null;
            }

            String bundlesImport = propsImport.getProperty("packages", "");
            String serverHotfixUpdateLevelImport = propsImport.getProperty("server_hotfix_updatelevel", "0");

            String currentServerBundlesFilePath =
                    FelixUtil.libFolder + File.separatorChar + "installedBundles.txt";

            Properties propsServer = new Properties();
            // The reader is closed by try-with-resources before the FileWriter below opens the
            // same file. FileWriter truncates on open, so loading must finish first or the
            // existing entries would be lost.
            try (FileReader serverfr = new FileReader(currentServerBundlesFilePath)) {
                propsServer.load(serverfr);
            }

            // Only this key changes, and every other entry loaded from the server file is written
            // back unchanged.
            propsServer.setProperty("server_hotfix_updatelevel", serverHotfixUpdateLevelImport);

            fw = new FileWriter(currentServerBundlesFilePath);
            // Properties.store rewrites the whole file, adding a comment line and a timestamp line
            // at the top.
            propsServer.store(fw, "");

            boolean val = validateBundles(bundlesImport);
            if (!val) {
                return null;
            }

            return ModulesServlet.handleInstallCommand(bundlesImport);

        } catch (IOException e) {
            System.out.println(e.getMessage());
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * Validates the comma-separated list first, so ModulesServlet only receives names that exist
     * in the module catalogue.
     */
    private static String handleInstallCommand(String bundles)
    {

        boolean val = validateBundles(bundles);
        if (!val) {
            return null;
        }

        return ModulesServlet.handleInstallCommand(bundles);
    }

    /**
     * Checks a comma-separated list of "name" or "name:version" entries and returns false at the
     * first problem: an empty entry, a repeat, or an unknown name-version pair. A missing version
     * falls back to FelixUtil.getDefaultVersion. For example, "PDF:2" becomes "pdf:2" and is
     * looked up as "pdf-2". String.split drops trailing empty strings, so "pdf," passes while
     * ",pdf" fails as empty. Entries are trimmed only for the emptiness test, and the duplicate
     * check and lookup use them as written.
     */
    private static boolean validateBundles(String bundles)
    {

        bundles = bundles.toLowerCase();
        List<String> cfbundleNamesVersions = FelixUtil.listModuleNamesVersions();
        List<String> list = new ArrayList<String>();
        for (String bun : bundles.split(",")) {
            if (bun.trim().equals("")) {
                printError(RB.getString(OSGICli.class, "OSGICli.emptybundle"));
                return false;
            }

            // Duplicates are exact string matches after lowercasing, so "pdf" and "pdf:2" count as
            // different entries.
            if (list.contains(bun)) {
                printError(RB.getString(OSGICli.class, "OSGICli.multibundle", bun));
                return false;
            } else {
                list.add(bun);
            }

            String[] split = bun.split(":");
            String name = split[0];

            String cversion = FelixUtil.getDefaultVersion();
            // Only exactly one colon overrides the version. With "a:b:c" the name is "a" and the
            // default version is kept.
            if (split.length == 2) {
                cversion = split[1];
            }

            String bunNameVersion = name + "-" + cversion;

            // "felixclassloader" is accepted without a catalogue lookup.
            if (!name.equals("felixclassloader") && !cfbundleNamesVersions.contains(bunNameVersion)) {
                printError(RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", bun));
                return false;
            }
        }

        return true;
    }

    /**
     * A null response means the output was already printed or the input was rejected, so nothing
     * is logged. Any other value, including "", is audit-logged and shown red if it contains
     * "error" in any case, otherwise green.
     */
    private static void printResp(String resp)
    {
        if (null != resp) {
            FelixUtil.auditLog(resp);
            if (resp.toLowerCase().contains("error")) {
                printError(resp);
            } else {
                printInfo(resp);
            }
        }

    }

    /**
     * Any exception escaping the command loop prints its stack trace and ends the session,
     * returning to main.
     */
    private static void interactiveMode()
    {

        Scanner scan = new Scanner(System.in);

        try {
            takeCommands(scan);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Prompt text printed before each interactive command.
     */
    private static String CF_MODULES = "cfpm>";

    private static void printCfModule()
    {
        // Printed without a newline so the user types on the same line as the prompt.
        System.out.print(Ansi.ansi(20).fgBrightCyan().bold().a(CF_MODULES).reset());
    }

    public static void printError(String err)
    {
        // Each print helper ends with reset() so its colour does not carry over into later console
        // output.
        System.out.print(Ansi.ansi().fgBrightRed().bold().a(err).newline().reset());
    }

    private static void printWarning(String err)
    {
        System.out.print(Ansi.ansi().fgBrightYellow().bold().a(err).newline().reset());
    }

    public static void printInfo(String info)
    {
        System.out.print(Ansi.ansi(10).fgBrightGreen().a(info).newline().reset());
    }

    private static void printExit(String info)
    {
        System.out.print(Ansi.ansi(10).fgDefault().a(info).newline().reset());
    }

    private static void printHelpHeading(String info)
    {
        System.out.print(Ansi.ansi(40).fgBrightYellow().a(info).newline().reset());
    }

    private static void printWhite(String info)
    {
        System.out.print(Ansi.ansi(20).fg(Ansi.Color.WHITE).a(info).newline().reset());
    }

    /**
     * Reads one line per iteration until quit or end of input. Before parsing, it reloads bundle
     * dependencies from the lib folder, and a failure there skips the line. The line is trimmed
     * and split on single spaces, so inner double spaces yield empty tokens: "info  pdf" has three
     * tokens and is rejected.
     */
    private static void takeCommands(Scanner scan)
    {
        while (true) {

            printCfModule();
            String command = null;
            if (scan.hasNextLine()) {
                command = scan.nextLine();
            }
            // Null means standard input has no more lines, which is treated like quit.
            if (command == null) {
                sayBye();
                return;
            }

            try {
                FelixUtil.loadBundlesDependency(FelixUtil.libFolder, false, true);
            } catch (Exception e) {
                printError(e.getMessage());
                continue;
            }

            command = command.trim();

            if (command.length() == 0) {
                continue;
            }
            String[] splits = command.split(" ");

            String cmd = splits[0].toLowerCase();
            String data = "";
            String bun = "";
            String resp = "";

            // Single-word commands: quit, help and clear are handled at once, and list, listall
            // and the purge command build their data and fall through to dispatch. Any other lone
            // word, such as "install" or "export" without an argument, gets the generic
            // invalid-command error.
            if (splits.length == 1) { //commands without arguments

                if (cmd.equals("quit") ||
                        cmd.equals("q")) {
                    sayBye();
                    return;
                }
                if (cmd.equals("help")) {
                    printUsage();
                    continue;
                } else if (cmd.equals("cls") ||
                        cmd.equals("clear")) {
                    clearScreen();
                    continue;
                } else if (cmd.equals(REPLICATE_REPOSITORY) && splits.length != 2) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
                    printWhite(RB.getString(OSGICli.class, "OSGICli.usage") + "\t" + REPLICATE_REPOSITORY
                            + " DOWNLOAD_PATH \t");
                    continue;
                } else if (cmd.equals("list") || cmd.equals("listall") ||
                        cmd.equals(FelixConstants.PURGECACHE_COMMAND)) {
                    // Builds a field count followed by "STR:length:value" entries. With cmd "list"
                    // and empty credentials the result is "3:STR:4:listSTR:0:STR:0:".
                    data = "3:STR:" + cmd.length() + ":" + cmd;

                    data += "STR:" + username.length() + ":" + username;

                    data += "STR:" + pass.length() + ":" + pass;
                } else {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", cmd));
                    printUsage();
                    continue;
                }
                //commands with 1 argument eg: info
            } else if (cmd.equals("info")) {
                if (splits.length != 2) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidinfocmd"));
                    continue;
                }

                bun = splits[1];
                // Same length-prefixed layout with four fields, the package name coming second.
                data = "4:STR:" + cmd.length() + ":" + cmd;
                data += "STR:" + bun.length() + ":" + bun;
                data += "STR:" + username.length() + ":" + username;
                data += "STR:" + pass.length() + ":" + pass;
            } else if ((cmd.equals("list") || cmd.equals("listall")) && splits.length > 1) {
                printError(RB.getString(OSGICli.class, "OSGICli.invalidlistcmd", cmd));
                continue;
            }

            // Re-derives the lib folder, repeats the write probe and reloads the logging
            // configuration before every dispatched command.
            setLib();
            if (cmd.equals("list")) {
                resp = handleListCommand();
            } else if (cmd.equals("listall")) {
                resp = handleListallCommand();
            } else if (cmd.equals("info")) {
                resp = handleInfoCommand(splits[1]);
            } else if (cmd.equals("scan") || cmd.equals("scanandinstall")) {
                resp = handleScanCommand(cmd, splits);
                // Null means the argument count was wrong and the error is already printed, so
                // printResp is skipped.
                if (null == resp) {
                    continue;
                }
            } else if (cmd.equals(REPLICATE_REPOSITORY)) {
                if (splits.length != 2) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
                    printWhite(RB.getString(OSGICli.class, "OSGICli.usage") + "\t" + REPLICATE_REPOSITORY
                            + " DOWNLOAD_PATH \t");
                    continue;
                }
                try {
                    replicateRepository(splits[1]);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                continue;
            } else if (cmd.equals(UPDATE_REPOSITORY_PATH)) {
                if (splits.length != 2) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
                    printWhite(RB.getString(OSGICli.class, "OSGICli.usage") + "\t" + UPDATE_REPOSITORY_PATH
                            + " REPO_PATH/URL \t");
                    continue;
                }
                if (!isValidUrlFile(splits[1])) {
                    printError(RB.getString(OSGICli.class, "OSGICli.repopathvalidation"));
                    continue;
                }
                try {
                    setRepositoryPath(splits[1]);
                } catch (Exception e) {
                    printError(e.getMessage());
                }
                try {
                    if (ModulesServlet.isServerRunning()) {
                        printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver"));
                    }
                } catch (Exception e) {
                    printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver"));
                }
                continue;
            } else if (cmd.equals("export")) {
                if (splits.length != 2) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
                    printWhite(RB.getString(OSGICli.class, "OSGICli.usage") + "\t" + "export" + " EXPORT_FILEPATH \t");
                    continue;
                }
                try {
                    FelixUtil.handleExportCommand(splits[1]);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                continue;
            } else if (cmd.equals("import")) {
                if (splits.length != 2) {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
                    printWhite(RB.getString(OSGICli.class, "OSGICli.usage") + "\t" + "import" + " IMPORT_FILEPATH \t");
                    continue;
                }
                try {
                    printResp(handleImportCommand(splits[1]));
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                continue;
            } else if (cmd.equals("install")) {
                // getBundleNames joins the tokens after the command without a separator, so
                // "install pdf, htmltopdf" becomes "pdf,htmltopdf". Unlike the one-shot mode, the
                // value is lowercased before it is compared or sent.
                String buns = getBundleNames(splits).toLowerCase();
                if (buns.equals("all")) {
                    handleInstallAllCommand(false);
                } else if (buns.equals("all-base")) {
                    handleInstallBaseAllCommand(false);
                } else {
                    resp = handleInstallCommand(getBundleNames(splits).toLowerCase());
                }
            } else if (cmd.equals("update")) {
                // Only "all" and "packages" are accepted after update, and anything else prints
                // the error and usage.
                String buns = getBundleNames(splits).toLowerCase();
                if (buns.equals("all")) {
                    handleUpdateAllCommand(false);
                } else if (buns.equals("packages")) {
                    handleUpdateCommand(false);
                } else {
                    printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", cmd));
                    printUsage();
                    continue;
                }
            } else if (cmd.equals("uninstall")) {
                // Uninstall follows the install pattern: "all" removes everything, and any other
                // text is validated as a package list.
                String buns = getBundleNames(splits).toLowerCase();
                if (buns.equals("all")) {
                    handleUninstallallCommand();
                } else {
                    resp = handleUninstallCommand(getBundleNames(splits).toLowerCase());
                }
            } else if (cmd.equals(FelixConstants.PURGECACHE_COMMAND)) {
                handlePurgeCache();
            } else {
                printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", cmd));
                printUsage();
                continue;
            }

            // Commands that leave resp as "" (install all, update, uninstall all, purge) still
            // reach printResp, which logs an empty entry and prints a blank line.
            printResp(resp);
        }

    }

    /**
     * Deletes the bin/felix-cache folder under CFUSION_HOME, but refuses while the server reports
     * it is running. If that check throws, only the stack trace is printed and deletion goes
     * ahead. The success message is printed after deleteFolder returns, including when it reported
     * the folder as missing.
     */
    private static void handlePurgeCache()
    {
        try {
            if(ModulesServlet.isServerRunning()){
                printError(RB.getString(OSGICli.class, "OSGICli.serverrunningpurge"));
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The environment variable wins over the system property of the same name. If both are
        // null, concatenation yields "null/bin/felix-cache", which then does not exist.
        String home = System.getenv().get("CFUSION_HOME");
        if(null == home){
            home = System.getProperty("CFUSION_HOME");
        }
        String cache = home+ File.separator +"bin"+ File.separator +"felix-cache";

        deleteFolder(new File(cache));
        printInfo(RB.getString(OSGICli.class, "OSGICli.purgesuccess"));
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete does not remove a
     * non-empty directory. Results of delete are not checked, so files that cannot be removed are
     * skipped without notice.
     */
    static void deleteFolder(File file)
    {

        if (!file.exists()) {
            printError("File" + file.getAbsolutePath() + " does not exist");
            return;
        }

        for (File subFile : file.listFiles()) {
            if (subFile.isDirectory()) {
                deleteFolder(subFile);
            } else {
                subFile.delete();
            }
        }
        file.delete();

    }

    /**
     * A lookup exception is turned into an "Error:" string, which getCommandResponse passes back
     * unchanged and printResp shows in red.
     */
    private static String handleInfoCommand(String bun)
    {
        String resp = "";
        try {
            resp = ModulesServlet.findBundle(bun);

        } catch (Exception e) {
            resp = "Error:" + e.getMessage();
        }
        resp = getCommandResponse(resp, "info");
        return resp;
    }


    private static String handleListCommand()
    {
        // Passes null because the list output is built from ModulesServlet.listBundles inside
        // printListCommandResponse.
        return getCommandResponse(null, "list");
    }

    private static String handleListallCommand()
    {
        // The response is a JSON array of packages with their available versions, parsed when
        // printing.
        String resp = ModulesServlet.listAllBundlesByName();
        return getCommandResponse(resp, "listall");
    }

    private static void handleUninstallallCommand()
    {
        // Delegates with a null argument, and nothing is returned to print.
        ModulesServlet.handleUninstallallCommand(null);
    }

    /**
     * Returns ModulesServlet's int result unchanged. The callers in this class pass false and
     * ignore the result.
     */
    public static int handleInstallAllCommand(boolean async)
    {
        return ModulesServlet.handleInstallAllCommand(async);
    }

    public static int handleInstallBaseAllCommand(boolean async)
    {
        return ModulesServlet.handleInstallBaseAllCommand(async);
    }

    public static int handleUpdateAllCommand(boolean async)
    {
        return ModulesServlet.handleUpdateAllCommand(async);
    }

    public static int handleUpdateCommand(boolean async)
    {
        return ModulesServlet.handleUpdateCommand(async);
    }

    /**
     * Skips the first token, the command, and concatenates the rest with no separator. For
     * example, ["install", "pdf,", "htmltopdf"] gives "pdf,htmltopdf", and a one-token array gives
     * "".
     */
    private static String getBundleNames(String[] splits)
    {

        String buns = "";
        int c = 0;
        for (String b : splits) {
            if (c++ == 0) {
                continue;
            }
            buns += b;
        }
        return buns;
    }

    /**
     * Uses the same validation as install, so a "name:version" form is accepted and must exist in
     * the catalogue.
     */
    private static String handleUninstallCommand(String bun)
    {

        boolean val = validateBundles(bun);
        if (!val) {
            return null;
        }

        return ModulesServlet.handleUninstallCommand(bun);
    }

    /**
     * Expects [command, path, server] and returns null after printing an error for any other
     * length.
     */
    private static String handleScanCommand(String cmd, String[] splits)
    {

        if (splits.length != 3) {
            printError(RB.getString(OSGICli.class, "OSGICli.invalidscancmd", cmd));
            return null;
        }

        String path = splits[1];
        // Backslashes become forward slashes before the path is sent, so "C:\code\app" is passed
        // as "C:/code/app".
        path = path.replace("\\", "/");
        String server = splits[2];

        return ModulesServlet.handleScanCommand(cmd, path, server);
    }

    /**
     * Points FelixUtil at CFUSION_HOME/lib and marks calls as coming from this client. It then
     * checks that the folder is writable and loads logging settings from lib/cfpmlog4j.properties.
     * A failed write probe prints an error and returns early, skipping the logging setup, and a
     * failed logging setup is ignored.
     */
    private static void setLib()
    {
        String home = System.getenv().get("CFUSION_HOME");
        if(null == home){
            home = System.getProperty("CFUSION_HOME");
        }
        String lib = home + File.separator +"lib";
        FelixUtil.libFolder = lib;
        FelixUtil.invokedFromClient = true;
        try {
            checkWriteStatus();
        } catch(Throwable e) {
            printError(RB.getString(OSGICli.class, "OSGICli.writeerror"));
            return;
        }
        try {
            PropertyConfigurator.configure(lib + "/cfpmlog4j.properties");
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Proves write access by creating lib/dummy.txt and storing an empty Properties into it. Any
     * failure propagates to setLib. The finally block deletes the probe file whether or not the
     * write succeeded.
     */
    private static void checkWriteStatus() throws Throwable
    {
        String file = FelixUtil.libFolder + File.separator +"dummy.txt";
        Properties prop = new Properties();

        File f = new File(file);
        if (!f.exists()) {
            f.createNewFile();
        }
        try (FileOutputStream fos = new FileOutputStream(f)) {
            prop.store(fos, "");
        } finally {
            f.delete();
        }
    }

    /**
     * Pauses one second after the goodbye message before returning, and so before the session
     * ends.
     */
    private static void sayBye()
    {
        printExit(RB.getString(OSGICli.class, "OSGICli.bye"));
        try {
            Thread.sleep(1000l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * For list and listall the output is printed here and null is returned, or the throwable's
     * message is returned if printing fails. For info, a response containing "error" is returned
     * unchanged, and anything else is formatted, printed and replaced by null. Other commands get
     * resp back as given.
     */
    private static String getCommandResponse(String resp, String cmd)
    {
        if (cmd.equals("list") || cmd.equals("listall")) {
            try {
                printListCommandResponse(resp, cmd);
                resp = null;
            } catch (Throwable t) {
                resp = t.getMessage();
                return resp;
            }
        } else if (cmd.equals("info")) {
            if (resp.toLowerCase().contains("error")) {
                return resp;
            }
            printInfoCommandResponse(resp);
            resp = null;
        }

        return resp;
    }

    /**
     * First builds a name-to-version map of installed packages from ModulesServlet.listBundles,
     * whose objects carry "installed", "name" and "version". For list it prints those installed
     * entries. For listall it parses resp, printing installed packages green with their installed
     * version first and the other versions yellow. Packages that are not installed are printed
     * yellow with every version except "UNINSTALLED".
     */
    private static void printListCommandResponse(String resp, String cmd)
    {

        JsonArray bundlesinstalled = new JsonArray();
        JsonArray alluniquebundles = new JsonArray();
        Map<String, String> installedBundles = new HashMap<>();

        JsonArray allBundlesObj = new JsonArray(ModulesServlet.listBundles());
        for (int i = 0; i < allBundlesObj.length(); i++) {
            JsonObject j = allBundlesObj.getJsonObject(i);
            if (j.getBoolean("installed")) {
                bundlesinstalled.put(j);
                installedBundles.put(j.getString("name"), j.getString("version"));
            }
        }

        if (cmd.equals("list")) {
            if (bundlesinstalled.length() == 0) {
                printInfo("No package installed.");
            }

            for (int i = 0; i < bundlesinstalled.length(); i++) {
                JsonObject jobj = bundlesinstalled.getJsonObject(i);
                String output = jobj.getString("name") + ", version : " + jobj.getString("version");
                printInfo(output);
            }
        } else if (cmd.equals("listall")) {
            // Replaces the empty array created above with the parsed listall response, so resp
            // must be a JSON array here.
            alluniquebundles = new JsonArray(resp);
            if (alluniquebundles.length() == 0) {
                printInfo("No package installed.");
            }
            for (int i = 0; i < alluniquebundles.length(); i++) {
                JsonObject jobj = alluniquebundles.getJsonObject(i);
                // In lambda mode, entries flagged awsserverless false are hidden. Entries without
                // that key are still shown.
                if (ModulesServlet.lambdaMode && jobj.has("awsserverless") && !jobj.getBoolean("awsserverless")) {
                    continue;
                }
                String bundleName = jobj.getString("name");
                JsonArray versions = jobj.getJsonArray("versions");

                // With installed version "2" and versions ["1","2","3"], versionsStr grows from
                // "," to ",1,3," and is trimmed to ",1,3". The line reads "pdf, versions : [2" in
                // green, ",1,3" in yellow and "]" in green. If "2" is the only version,
                // versionsStr trims to "" and the line is "[2]".
                if (installedBundles.containsKey(bundleName)) { // print installed version in colour
                    String installedVersion = installedBundles.get(bundleName);
                    String bundleInstalledStr = bundleName + ", versions : [" + installedVersion;
                    String versionsStr = ",";
                    for (int y = 0; y < versions.length(); y++) {
                        String ver = versions.getString(y);
                        if (ver.equals(installedVersion)) {
                            continue;
                        }
                        versionsStr += ver + ",";
                    }
                    versionsStr = trimComma(versionsStr);

                    System.out.println(Ansi.ansi(10)
                            .fgBrightGreen().a(bundleInstalledStr).fgBrightYellow().bold().a(versionsStr)
                            .fgBrightGreen().a("]").reset());
                } else { // bundle not in installed list
                    String versionsStr = "";
                    for (int y = 0; y < versions.length(); y++) {
                        String ver = versions.getString(y);
                        if (ver.contentEquals("UNINSTALLED")) {
                            continue;
                        }
                        versionsStr += ver + ",";
                    }
                    versionsStr = trimComma(versionsStr);
                    String output = jobj.getString("name") + ", versions : [" + versionsStr + "]";
                    printWarning(output);
                }
            }
        }
    }

    //removing a trailing ','
    private static String trimComma(String str)
    {
        // Null passes through, and only one trailing comma is removed, so "a,," becomes "a,".
        if (str != null && str.endsWith(",")) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Formats a package JSON object as text. The installed version appears only when "installed"
     * is true, and description and category only when present. Dependencies of type "cfdependency"
     * are listed as packages and every other type as jars, each as name-version. For example,
     * {pdf, 1, cfdependency} and {x, 2, jar} print "Required ColdFusion Package(s): pdf-1" and
     * "Required Jar(s): x-2". The block is green for installed packages and yellow otherwise.
     */
    private static void printInfoCommandResponse(String resp)
    {
        JsonObject obj = new JsonObject(resp);
        String output = "";

        output += "Package name :  " + obj.getString("name") + "\n";
        boolean isInstalled = obj.getBoolean("installed");
        if (isInstalled) {
            output += "Installed version:  " + obj.getString("version") + "\n";
        }
        if(obj.has("description")){
            output += "Description:  " + obj.getString("description") + "\n";
        }
        if(obj.has("category")){
            output += "Category:  " + obj.getString("category") + "\n";
        }
        

        JsonArray dependencies = obj.getJsonArray("dependencies");
        String jars = "";
        String cf = "";
        for (int i = 0; i < dependencies.length(); i++) {
            JsonObject jobj = dependencies.getJsonObject(i);
            String str = jobj.getString("name") + "-" + jobj.getString("version");

            String type = jobj.getString("type");
            if (type.equals("cfdependency")) {
                cf += str + ",";
            } else {
                jars += str + ",";
            }
        }

        cf = trimComma(cf);
        jars = trimComma(jars);

        // An empty list after trimming means no line is added for that dependency kind.
        if (cf.length() > 0) {
            output += "Required ColdFusion Package(s): " + cf + "\n";
        }
        if (jars.length() > 0) {
            output += "Required Jar(s): " + jars + "\n";
        }

        output += RB.getString(OSGICli.class, "OSGICli.info1");

        if (isInstalled) {
            printInfo(output);
        } else {
            printWarning(output);
        }
    }

    /**
     * Prints each command form as a yellow heading followed by its description, which is taken
     * from the resource bundle.
     */
    private static void printUsage()
    {
        printHelpHeading("\ninstall PACKAGENAME[:VERSION]");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage1"));
        printHelpHeading("\ninstall all");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage10"));
        printHelpHeading("\nupdate all");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usageupdateall"));
        printHelpHeading("\nupdate packages");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usageupdatepackages"));
        printHelpHeading("\nuninstall all");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage12"));
        printHelpHeading("\nuninstall PACKAGENAME");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage2"));
        printHelpHeading("\nlist ");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage3"));
        printHelpHeading("\nlistall ");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage4"));
        printHelpHeading("\ninfo PACKAGENAME");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage5"));
        printHelpHeading("\nhelp ");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage6"));
        printHelpHeading("\nscan CODEBASEPATH CFSERVERURL ");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage7"));
        printHelpHeading("\nscanandinstall CODEBASEPATH CFSERVERURL ");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage8"));
        printHelpHeading("\ndownloadrepo DOWNLOAD_PATH \t");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage9"));
        printHelpHeading("\nupdaterepopath REPOSITORY_PATH/URL \t");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage18"));
        printHelpHeading("\nq or quit\t");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage13"));
        printHelpHeading("\ncls or clear\t");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage14"));
        printHelpHeading("\n" + FelixConstants.PURGECACHE_COMMAND +"\t");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage15"));
        printHelpHeading("\nexport EXPORT_FILEPATH");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage16"));
        printHelpHeading("\nimport IMPORT_FILEPATH");
        printWhite(RB.getString(OSGICli.class, "OSGICli.usage17"));
    }

    private static void replicateRepository(String downloadPath) throws Exception
    {
        // Exceptions propagate, and both callers print only their message.
        FelixUtil.replicateRepository(downloadPath);
    }

    private static void setRepositoryPath(String repositoryPath) throws Exception
    {
        FelixUtil.setRepositoryPath(repositoryPath);
    }

    /**
     * Accepts the value when it parses as a URL and converts to a URI. Otherwise it accepts any
     * string that Paths.get accepts and that ends with ".json". For example, "C:\repo\index.json"
     * fails as a URL because "c" is not a known protocol, but passes as a path. "repo.txt" fails
     * both tests. File existence is not checked.
     */
    public static boolean isValidUrlFile(String urlOrFile)
    {
        boolean isValidUrl = false;
        boolean isValidFile = false;
        try {
            URL url = new URL(urlOrFile);
            // toURI adds the stricter URI syntax check, since new URL accepts some strings that
            // are not valid URIs.
            url.toURI();
            isValidUrl = true;
        } catch (URISyntaxException exception) {
            isValidUrl = false;
        } catch (MalformedURLException exception) {
            isValidUrl = false;
        }

        if (!isValidUrl) {
            try {
                Paths.get(urlOrFile);
                if(urlOrFile.endsWith(".json")){
                    isValidFile = true;
                }
            } catch (InvalidPathException ex) {
                isValidFile = false;
            }

        }
        return isValidUrl || isValidFile;
    }

    private static void clearScreen()
    {
        try {
            // Branches on the JVM's os.name property, matched case-sensitively against "Windows".
            String os = System.getProperty("os.name");

            if (os.contains("Windows")) {
                // cls is a cmd built-in, so it runs through cmd /c. inheritIO lets it act on this
                // console, and waitFor keeps the next prompt from printing before it finishes.
                new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
            } else {
                // The escape sequence moves the cursor home and clears the screen, and flush makes
                // it take effect before the next prompt is printed.
                System.out.print("\u001b[H\u001b[2J");
                System.out.flush();
                Runtime.getRuntime().exec("clear");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
