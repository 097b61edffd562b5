/*
 * Stand-in for the installer program (not rebuilt here): does the installer's part for one custom
 * code action and no more.
 *
 * Usage: ActionRunner VARIABLES.properties ACTION_CLASS [uninstall]
 * Reads the installer variables, creates the action, calls install (or uninstall), then prints
 * the variables as they stand afterwards, one NAME=value a line.
 */
package com.zerog.ia.api.pub;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ActionRunner {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: ActionRunner VARIABLES.properties ACTION_CLASS [uninstall]");
			System.exit(2);
		}
		Properties props = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			props.load(reader);
		}
		InstallerProxy given = new InstallerProxy(new HashMap<>());
		props.forEach((k, v) -> given.setVariable(k.toString(), v));
		InstallerProxy result = new InstallerProxy(run(args[1], given.variables, args.length > 2 && args[2].equals("uninstall")));
		result.variables.keySet().forEach(k -> System.out.println(k + "=" + result.substitute("$" + k + "$")));
	}

	/**
	 * Runs one action on the given variables and returns them as the action left them.
	 */
	public static Map<String, Object> run(String actionClass, Map<String, Object> variables, boolean uninstall) throws Exception {
		InstallerProxy proxy = new InstallerProxy(variables);
		CustomCodeAction.installerProxy = proxy;
		CustomCodeAction action = (CustomCodeAction) Class.forName(actionClass).getDeclaredConstructor().newInstance();
		if (uninstall) {
			action.uninstall(new UninstallerProxy(variables));
		} else {
			action.install(proxy);
		}
		return proxy.getVariables();
	}
}
