/*
 * On Windows, stops the ColdFusion 2021 Application Server service with sc and then publishes
 * whether the running user is an administrator as the installer variable $IS_ADMIN$. The admin
 * check first asks the JDK's NTSystem class, through reflection, for the user's group SIDs. Only
 * if that yields no list does it pipe whoami /groups through findstr and look for the same SID in
 * the output. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Stops the ColdFusion application server service on Windows and records whether the current user is an administrator.
public class  ServiceStopCheck extends CustomCodeAction {
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy ip) throws InstallException {
		 String command =  "sc stop \"ColdFusion 2021 Application Server\"";
		 // Only the exact string "true" counts as Windows; any other value skips both the stop and
		 // the admin check, so $IS_ADMIN$ is not set by this action.
		 String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		if(isWindows.equals("true")){
			Executes.exec(command, true, installerProxy);
			boolean isAdmin = isCurrentUserAdmin(installerProxy); 
			installerProxy.setVariable("$IS_ADMIN$", String.valueOf(isAdmin));
		}		
	}

	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

	}
	
	private boolean isCurrentUserAdmin(InstallerProxy installerProx){
		// using com.sun.security.auth.module.NTSystem
		String[] groups = null;
	    try {
	        // Reflection keeps the code free of a compile-time link to the JDK-internal NTSystem
	        // class; any failure in this block leaves groups null and sends control to the whoami
	        // fallback.
	        Class cls =  Class.forName("com.sun.security.auth.module.NTSystem");
	        Object obj = cls.newInstance();
	        Method method = 
	          cls.getDeclaredMethod("getGroupIDs");
	        groups = (String[])method.invoke(obj,(Object[])null);
	    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | 
				NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
	        e.printStackTrace();
	    }
	    
	    if (groups != null) {
	        for (String group : groups) {
	            // S-1-5-32-544 is the well-known SID of the built-in Administrators group; an
	            // exact match anywhere in the list is enough.
	            if (group.equals("S-1-5-32-544"))
	                return true;
	        }
	        // A group list that was obtained but holds no match is final, and the whoami fallback
	        // is not tried.
	        return false;
	    } else {
	    	String whoami = (System.getenv("WINDIR") + "\\system32\\" + "whoami.exe");
	    	String findStr = (System.getenv("WINDIR") + "\\system32\\" + "findstr.exe");
	    	String command =  whoami + " /groups | " + findStr + " \"S-1-5-32-544\"";
	    	// The exec result is what findstr printed: a line with the SID only for an admin.
	    	String groupsOutput = Executes.exec(command, true, installerProxy);
	    	if(groupsOutput.contains("S-1-5-32-544")) return true; // yes admin
	    }
		return false;
	}
	
}
