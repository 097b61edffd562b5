/*
 * Stand-in for the installer program's custom code API (not rebuilt here): what an action's
 * uninstall is handed; it shares the installer variables.
 */
package com.zerog.ia.api.pub;

import java.util.Map;

public class UninstallerProxy extends InstallerProxy {

	public UninstallerProxy(Map<String, Object> variables) {
		super(variables);
	}
}
