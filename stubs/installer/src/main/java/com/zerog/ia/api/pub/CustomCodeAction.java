/*
 * Stand-in for the installer program's custom code API (not rebuilt here): the base class of a
 * custom code action, as far as the actions in 003_action use it.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

	/**
	 * Set by the installer (here ActionRunner) before an action is created, so that field
	 * initializers of an action can read it.
	 */
	protected static InstallerProxy installerProxy;

	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;
}
