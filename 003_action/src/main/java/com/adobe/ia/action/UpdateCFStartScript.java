/*
 * Writes start scripts that need no root, so the hotfix start step can run servers as the invoking
 * user. For installs not of the J2EE type, on '/' file systems it reads each instance's
 * bin/coldfusion in $INSTANCE_LIST$. It stores the RUNTIME_USER value in $SERVER_RUNTIME_USER$,
 * strips the su wrappers and the root check, and writes an executable bin/coldfusion_hf. On any
 * install it copies the first cfjetty script found to cfjetty_hf and rewrites it the same way. It
 * then publishes that path as $JETTY_SCRIPT_PATH$. Any read or write error aborts the action with
 * InstallException.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class UpdateCFStartScript extends CustomCodeAction {
	/**
	 * This field initializer runs when the object is created, before install is called, so it
	 * reads the variable from the inherited proxy at that point.
	 */
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
	
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}
	
	public void install(InstallerProxy ip) throws InstallException {
		String line = "";
		Map instMap = null;
		String installerType = ip.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = ip.substitute("$J2EE_CONST$");
		ip.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = ip.substitute("$CF_INSTANCE_ROOT$");
		
		// Installs of the J2EE type skip the per-instance scripts and go straight to the Jetty
		// script.
		if(!j2eeConst.equals(installerType)){
			instMap = InstanceList.getInst(servInstXML);
			String instList = ip.substitute("$INSTANCE_LIST$");
			StringTokenizer instTokens = new StringTokenizer(instList, ",");
			while (instTokens.hasMoreTokens()) {
				String instanceName = instTokens.nextToken();
				String currentInstRoot = (String) instMap.get(instanceName);
				// cfInstRoot of default instance is passed as instanceRoot for rest of the instances
				String srcUnixServerStartScript = cfInstRoot + "/bin/coldfusion";
				String newUnixServerHFStartScript = cfInstRoot + "/bin/coldfusion_hf";
				// The path is built on cfInstRoot and then that root is swapped for this
				// instance's root. For example, /opt/cf/cfusion replaced by /opt/cf/inst2 gives
				// /opt/cf/inst2/bin/coldfusion.
				srcUnixServerStartScript = srcUnixServerStartScript.replace(cfInstRoot, currentInstRoot);
				newUnixServerHFStartScript = newUnixServerHFStartScript.replace(cfInstRoot, currentInstRoot);
				
				File unixServerHFStartScriptFile = new File(newUnixServerHFStartScript);
				
				// On Windows the loop still walks the instance names, but nothing is read or
				// written.
				if(File.separatorChar == '/'){
					FileReader confReader = null;
					BufferedReader confbuff = null;
					try {
						confReader = new FileReader(srcUnixServerStartScript);
						confbuff = new BufferedReader(confReader);
						StringBuffer confsb = new StringBuffer();
						while (true) {
							line = confbuff.readLine();
							// If more than one line contains RUNTIME_USER=, the last one wins. A
							// line RUNTIME_USER="cfuser" stores cfuser, with the prefix and all
							// double quotes removed.
							if(line !=null && line.contains("RUNTIME_USER=")){
								String runtimeUser = line;
								runtimeUser = runtimeUser.replace("RUNTIME_USER=","");
								runtimeUser = runtimeUser.replace("\"", "");
								ip.setVariable("$SERVER_RUNTIME_USER$",runtimeUser);
							}
							 
							// A null line marks end of file. The whole script, rebuilt with \n
							// line endings, is transformed and written once, and then the loop
							// ends.
							if(line == null){
							String configUpdated = confsb.toString();							
							// Removing the su prefix together with the matching closing quotes
							// turns each su -c "... -start &" call into a plain command run by the
							// current user.
							configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"", "");
							configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"", "");
							
							configUpdated = configUpdated.replace("-start &\"", "-start &");
							configUpdated = configUpdated.replace("-stop\"","-stop");
							configUpdated = configUpdated.replace("-status\"","-status");
							
							// This text is removed only when the script holds it exactly, with tab
							// indents and \n endings; any other layout keeps the root check.
							configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n"+"\techo \"You must be root to start ColdFusion.\"\n"+"\texit 1", "");
							
							FileUtils.writeStringToFile(unixServerHFStartScriptFile, configUpdated);
							// The second argument, false, sets execute permission for all users,
							// not only the owner.
							unixServerHFStartScriptFile.setExecutable(true, false);
							break;
							}
							confsb.append(line + "\n");
						}
					} catch (Exception e) {
						System.err.println("Error: " + e.getMessage());
						// Any failure aborts the action, including a missing bin/coldfusion for an
						// instance. The message is printed only to stderr.
						throw new InstallException();
					} finally {
						try {
							if (confReader != null) {
								confReader.close();
							}
							if (confbuff != null) {
								confbuff.close();
							}
						} catch (IOException e1) {
							System.err.println("Error: " + e1.getMessage());
						}
					}
				}					
			}
		}
		
		String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
		String jettyFolderNameUnix = "coldfusionaddonservices";
		String jeeOrStandaloneMacPath = ip.substitute("$PROGRAMS_DIR$") + "/" + jettyFolderNameWinMac;
		String jeeOrStandaloneWinPath = ip.substitute("$SYSTEM_DRIVE_ROOT$") + "/" + jettyFolderNameWinMac;
		String defaultLnxPath =  "/opt/" + jettyFolderNameUnix;
		
		String srcUnixServerStartScript = cfInstRoot + "/jetty/cfjetty";
		String newUnixServerHFStartScript = cfInstRoot + "/jetty/cfjetty_hf";		
		String jettyScriptPath = "";
		String newJettyScriptPath = "";
			
		// Only the first match is used, searched in order: the default instance's jetty folder,
		// then the $PROGRAMS_DIR$ folder, then /opt. If none exists, nothing is copied and both
		// paths stay empty.
		if(new File(srcUnixServerStartScript).exists()){
			CopyUtils.copyFile(srcUnixServerStartScript, newUnixServerHFStartScript,ip);
			jettyScriptPath = srcUnixServerStartScript;
			newJettyScriptPath = newUnixServerHFStartScript;
		} else if(new File(jeeOrStandaloneMacPath + "/cfjetty").exists()){
			CopyUtils.copyFile(jeeOrStandaloneMacPath + "/cfjetty", jeeOrStandaloneMacPath + "/cfjetty_hf",ip);
			jettyScriptPath = jeeOrStandaloneMacPath + "/cfjetty";
			newJettyScriptPath = jeeOrStandaloneMacPath + "/cfjetty_hf";		
		} else if(new File(defaultLnxPath + "/cfjetty").exists()){
			CopyUtils.copyFile(defaultLnxPath + "/cfjetty", defaultLnxPath + "/cfjetty_hf",ip);			
			jettyScriptPath = defaultLnxPath + "/cfjetty";
			newJettyScriptPath = defaultLnxPath + "/cfjetty_hf";
			
		}

		if(new File(jettyScriptPath).exists()){    
			FileReader confReader = null;
    		BufferedReader confbuff = null;
	    	try {
	    		confReader = new FileReader(jettyScriptPath);
				confbuff = new BufferedReader(confReader);
				StringBuffer confsb = new StringBuffer();
				while (true) {
					line = confbuff.readLine();
					if(line !=null && line.contains("RUNTIME_USER=")){
						String runtimeUser = line;
						runtimeUser = runtimeUser.replace("RUNTIME_USER=","");
						runtimeUser = runtimeUser.replace("\"", "");
						ip.setVariable("$JETTY_RUNTIME_USER$",runtimeUser);
					}

					if(line == null){
						String configUpdated = confsb.toString();
						// Strips the runuser and su wrappers and their closing quotes, so the
						// Jetty JVM launch runs as the current user.
						configUpdated = configUpdated.replace("/sbin/runuser -s /bin/sh $RUNTIME_USER -c \"", "");
						configUpdated = configUpdated.replace("su -s /bin/sh $RUNTIME_USER -c \"", "");

						configUpdated = configUpdated.replace("\"$SOLR_JVM", "$SOLR_JVM");
						configUpdated = configUpdated.replace("2>&1\"", "2>&1");

						// Every "exit 1" becomes "#exit 1". If the script already contains "#exit
						// 1", nothing is changed, so a second run does not produce "##exit 1".
						if(!configUpdated.contains("#exit 1")) {
							configUpdated = configUpdated.replace("exit 1", "#exit 1");
						}

						File newJettyScriptPathF = new File(newJettyScriptPath);
						// The copy made above must exist. The variable gets the File object, and
						// the rewritten text then overwrites the plain copy.
						if(newJettyScriptPathF.exists()) {
							ip.setVariable("$JETTY_SCRIPT_PATH$", newJettyScriptPathF);
							FileUtils.writeStringToFile(newJettyScriptPathF, configUpdated);
							newJettyScriptPathF.setExecutable(true, false);
						}
						break;
					}
					confsb.append(line + "\n");
				}
		   
	    	} catch (Exception e) {
		   		System.err.println("Error: " + e.getMessage());
		   		throw new InstallException();
	    	} finally{
	    		try{
	   				if (confReader != null) {
	   					confReader.close();
	   				}
	   				if (confbuff != null) {
	   					confbuff.close();
	   				}
		   		} catch(IOException e) {
	   				System.err.println("Error: "+ e.getMessage());
	   			}
	    	}
		}
        
	}

	 public void uninstall( UninstallerProxy uninstallerProxy ) throws InstallException {
	
	}
}
