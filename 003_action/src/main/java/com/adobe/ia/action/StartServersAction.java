/*
 * Starts the servers a hotfix run needs and is used for both install and uninstall. When
 * $HOTFIX_APIMANAGER$ and $APIMANAGER_EXISTS$ are both "true", it first starts the API Manager's
 * Analytics and Datastore parts and then the API Manager itself. On Windows these are sc services;
 * on Unix and Mac they are start scripts. Next it starts each ColdFusion instance in
 * $INSTANCE_LIST$, looking up each instance root, and on Windows each service name, in the server
 * instance XML through InstanceList. On Windows it then starts the ODBC, Jetty and .NET services
 * flagged for restart. Last, on any platform, it runs the hotfix Jetty script if one exists.
 * Non-root silent Unix runs use the *_hf script copies that UpdateCFStartScript writes.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class  StartServersAction extends CustomCodeAction{
	public String getInstallStatusMessage(){
		return null;
	}
	public String getUninstallStatusMessage(){
		return null;
	}
	
	public void install( InstallerProxy ip ) throws InstallException {
		startServers();
	}
	
	public void uninstall( UninstallerProxy uninstallerProxy ) throws InstallException {
		startServers();
	}
	
	public void startServers(){
		 String instList = installerProxy.substitute("$INSTANCE_LIST$");
		 installerProxy.substitute("$CF_DEF_INST_NAME$");
		 String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		 String isWindows = installerProxy.substitute("$IS_WINDOWS$");	
		 
		 String hotfix_apimanager = installerProxy.substitute("$HOTFIX_APIMANAGER$");
		 
		 // Everything up to the instance loop is skipped unless both $HOTFIX_APIMANAGER$ and
		 // $APIMANAGER_EXISTS$ are exactly "true".
		 if(hotfix_apimanager.equals("true")) {
			 
			 boolean ApimSrvc = false;
			 String apimExists = installerProxy.substitute("$APIMANAGER_EXISTS$");
			 if(apimExists.equals("true")) {
				 ApimSrvc = true;
			 }
			 
			 if(ApimSrvc) {
				 
				 String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
				 // These two base paths are used only on Windows, with ".exe" or ".bat" appended
				 // for existence checks.
				 String redisserverPath =  apiManagerRootPath + "/database/datastore/redis-server";
				 String analyticsserverPath = apiManagerRootPath + "/database/analytics/bin/elasticsearch"; 
				 
				 String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");	
				 String dsRunning = ""; String asRunning = "";
				 boolean dsUP = false; boolean asUP = false;
				 
				 String analyticsServiceName = installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$");
				 String redisServiceName = installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$");
				 
				 // The service name from $HOTFIX_APIMANAGER_SERVICENAME$ is inserted unquoted, so
				 // it is passed to sc exactly as stored.
				 String startAPIManagerServiceCommand = "sc start " + installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$");
				 	
				if(isWindows.equals("true")) { // Windows
									 
					// The description output is read only for the text "service does not exist". A
					// service reported that way is never started, and it counts as satisfied in
					// the loop's exit test.
					String analyticsserviceDescription = Executes.exec("sc qdescription " + analyticsServiceName,true,installerProxy);
					String redisserviceDescription = Executes.exec("sc qdescription " + redisServiceName,true, installerProxy);
					
					long startTime = System.currentTimeMillis();
					
					 // sc start is sent again on every pass with no pause. The loop ends when each
					 // service that exists reports "running", or after 15000 ms.
					 do{
						 
						 if(!analyticsserviceDescription.contains("service does not exist")) {
							 
							 String startAnalyticsServiceCommand = "sc start " + analyticsServiceName;
							 asRunning = Executes.exec(startAnalyticsServiceCommand,true, installerProxy);
						 }
						 
						 if(!redisserviceDescription.contains("service does not exist")) {
							 
							 String startDatastoreServiceCommand = "sc start " + redisServiceName;
							 dsRunning = Executes.exec(startDatastoreServiceCommand,true, installerProxy);
						 }
						 
					} while(!((asRunning.contains("running") || analyticsserviceDescription.contains("service does not exist")) && (dsRunning.contains("running") || redisserviceDescription.contains("service does not exist"))) && (System.currentTimeMillis() - startTime) < 15000);
					 
					 
					 if((new File(redisserverPath + ".exe")).exists()) {
						 if(dsRunning.toLowerCase().contains("running")) dsUP = true; 
					 }
					 
					 if((new File(analyticsserverPath + ".bat")).exists()) {
						 if(asRunning.toLowerCase().contains("running")) asUP = true; 
					 }
					 
					 // The match ignores letter case, and it uses only the output of the last sc
					 // start sent in the loop. A service that never reported running keeps its
					 // flag false, which blocks the API Manager start below.
					 if(dsRunning.toLowerCase().contains("running")) dsUP = true;
					 
					 if(asRunning.toLowerCase().contains("running")) asUP = true; 
					 
					//If Analytics/Datastore is in Upstate and APIManager-INVM value was set to false, hence starting APIManager.
					 
					 if(dsUP && asUP && apiManagerInvm.contains("false")) {
						 // This start runs only when both services came up and $APIMANAGER_INVM$
						 // contains "false".
						 Executes.exec(startAPIManagerServiceCommand,true,installerProxy);
					 }
					 
					// Start the APIManager service when the Datastore or Analytics service does not exist but apimanager.exe is present.
					 
					if((redisserviceDescription.contains("service does not exist") || analyticsserviceDescription.contains("service does not exist")) && (new File(apiManagerRootPath + File.separator + "bin\\apimanager.exe")).exists()) {
							// If either service does not exist, its output string stays empty, so
							// its flag is false and the start above cannot have run. The two API
							// Manager starts therefore never both happen in one pass.
							Executes.exec(startAPIManagerServiceCommand,true,installerProxy);
					}
				} else { // Linux or Mac
					// On Unix and Mac each part is started by running its script directly, not
					// through a service manager.
					String installerUI = installerProxy.substitute("$INSTALLER_UI$");
					
					String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
					
					String apimserverPath = apiManagerRootPath+"/bin/apimanager";
					String ASExists = installerProxy.substitute("$ANALYTICS_EXISTS$");
					String DSExists = installerProxy.substitute("$DATASTORE_EXISTS$");
					String DScmd =  apiManagerRootPath+File.separator+"database/datastore/apimdatastore start";	
					String DScmdhf =  apiManagerRootPath+File.separator+"database/datastore/apimdatastore_hf start";
					String AScmd = apiManagerRootPath+File.separator+"database/analytics/bin/apimanalytics start";	
					String AScmdhf =  apiManagerRootPath+File.separator+"database/analytics/bin/apimanalytics_hf start";
					//Analytics
					
					if(installerUI!=null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand !=null && !installFromCommand.equalsIgnoreCase("true") && !System.getProperty("os.name").contains("Mac")){
						// Silent Unix installs that are not from the command line and not on Mac
						// run the _hf analytics script even if $ANALYTICS_EXISTS$ is not true.
						// Otherwise the regular script runs only when that variable contains
						// "true".
						Executes.exec(AScmdhf,true, installerProxy);
					} else if(ASExists.contains("true")){
						Executes.exec(AScmd,true, installerProxy);
					}
				
					
					//Datastore
					
					if(installerUI!=null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand !=null && !installFromCommand.equalsIgnoreCase("true") && !System.getProperty("os.name").contains("Mac")){
						// The Datastore uses the same condition and order as Analytics, with
						// $DATASTORE_EXISTS$ gating the regular script.
						Executes.exec(DScmdhf,true, installerProxy);
					} else if(DSExists.contains("true")){
						Executes.exec(DScmd,true, installerProxy);
					}
					//API Manager	
					 if((new File(apimserverPath)).exists() && apiManagerInvm.contains("false") && System.getProperty("os.name").contains("Mac")){
						 // On Mac the API Manager runs as the user in
						 // $HOTFIX_APIMANAGER_MACRUNUSER$ through sudo -u, and only when
						 // bin/apimanager exists and $APIMANAGER_INVM$ contains "false".
						 String currentUser = installerProxy.substitute("$HOTFIX_APIMANAGER_MACRUNUSER$");
						 String cmd = "sudo -u " + currentUser;
						 Executes.exec(cmd+ " " + apiManagerRootPath + File.separator + "bin/apimanager start",true,installerProxy);
					} 
					
					// On non-Mac Unix, with bin/apimanager present and $APIMANAGER_INVM$
					// containing "false", the silent non-command case runs apimanager_hf and every
					// other case runs apimanager.
					if(installerUI!=null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand !=null && !installFromCommand.equalsIgnoreCase("true") && (new File(apimserverPath)).exists() && apiManagerInvm.contains("false") && !System.getProperty("os.name").contains("Mac")){
						Executes.exec(apiManagerRootPath + File.separator + "/bin/apimanager_hf start",true, installerProxy);
					} else if((new File(apimserverPath)).exists() && apiManagerInvm.contains("false") && !System.getProperty("os.name").contains("Mac")){
						Executes.exec(apiManagerRootPath + File.separator + "/bin/apimanager start",true, installerProxy);
					} 		
				
				}
			}
		}	
		
		// Maps each instance name to its instance root directory; the instance loop below reads
		// the start-script location from it.
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		boolean isProcessRunningAsRoot = false;		
		if(!isWindows.equals("true")){
			//Linux /Mac if condition
			// Check if hf process (script) is running under root 
			String executionResult = Executes.exec("id -u",true, installerProxy);
			if(executionResult != null){
				if(executionResult.trim().equals("0")){
					isProcessRunningAsRoot = true;
				} 
			}
		}		
		Map<String, String> instanceServiceMap = null;
		if(isWindows.equals("true")){
			// Instance service names are needed only on Windows; elsewhere the map stays null and
			// the loop never reads it.
			instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
		}        	
        
        // StringTokenizer skips empty entries, so "cfusion,,inst2" yields cfusion and then inst2.
        StringTokenizer tokens = new StringTokenizer(instList,",");
                
        while(tokens.hasMoreElements()){
            String inst = (String)tokens.nextElement();
            String instanceRoot = fullServerMaps.get(inst);
            String startCommand = "";        
            
            String installerUI = installerProxy.substitute("$INSTALLER_UI$");
            String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
			
            // Root runs use bin/coldfusion. Non-root silent installs on '/' file systems that are
            // not from the command line use bin/coldfusion_hf. Every other case, Windows included,
            // uses bin/coldfusion. On Windows that path runs only when the service route below is
            // not taken.
            if(isProcessRunningAsRoot && !isWindows.equals("true")) {
            	//If Process is running as root, use the regular start script
            	startCommand = instanceRoot + "/bin/coldfusion start";
            } else {
				if(installerUI!=null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand !=null && !installFromCommand.equalsIgnoreCase("true")){
					 startCommand = instanceRoot + "/bin/coldfusion_hf start";
				} else {
					 startCommand = instanceRoot + "/bin/coldfusion start";
				}
            }                         	
       
            if(isWindows.equals("true")){
            	String serviceName = instanceServiceMap.get(inst);
            	String serviceDescription = Executes.exec("sc qdescription " + serviceName,true,installerProxy);
            	// Reads a per-instance variable: for instance cfusion the key is
            	// $cfusionPRE_INST_TIME_SVC_RUNNING$. A value of "false" sends the instance to its
            	// start script instead of sc start.
            	String isSrvcExists = (String)installerProxy.getVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING"+"$");                		
        		if(serviceDescription.contains("service does not exist") || isSrvcExists.equals("false")){
        		  	Executes.exec(startCommand,false, installerProxy); 
				} else {
					// The service exists and was not marked as stopped before installation, so start it as a service.
					String startServiceCommand = "sc start " + serviceName;
					Executes.exec(startServiceCommand,false, installerProxy);
				} 
            }  else{
            	Executes.exec(startCommand,false, installerProxy);
            }
	
            
          try {
              // Waits 1.5 seconds after each instance start. An interrupt only cuts that one pause
              // short, and the loop goes on to the next instance.
              Thread.sleep(1500);
          }
          catch(InterruptedException e) {
           
          }
            
        }

        
        if(isWindows.equals("true")){
        	
			String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
			String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
			String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
        	/* ODBC */
	        if(restartOdbc != null && restartOdbc.equals("true")){ 
				// The names are quoted because they contain spaces. A version value of "ColdFusion
				// 2021" gives the service "ColdFusion 2021 ODBC Server".
				String odbcServiceSrvName = "\"" + cfVersion +" ODBC Server\""; 			
				String odbcServiceAgentName = "\"" + cfVersion +" ODBC Agent\""; 			
										
				Executes.exec("sc start " + odbcServiceSrvName,false, installerProxy);
				Executes.exec("sc start " + odbcServiceAgentName,false, installerProxy);
        	}

			/* Jetty */ 
	        if(restartJetty != null && restartJetty.equals("true")){
				String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");								
				// Unlike the ODBC and .NET names, the Jetty service name comes straight from
				// $JETTY_SERVICENAME$ and is not quoted here.
				Executes.exec("sc start " + addOnServiceName,false, installerProxy);            	
			}

			/* .NET Service */
            if(restartDotnet != null && restartDotnet.equals("true")){
				String dotnetServiceName = "\"" + cfVersion +" .NET Service\""; 							
				Executes.exec("sc start " + dotnetServiceName,false, installerProxy);            	
           }
    	}
	
		 /* Start updated HOTFIX jetty service*/
		String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
		 // This runs on every platform. It reads $JETTY_SCRIPT_PATH$, which UpdateCFStartScript
		 // sets to the rewritten cfjetty_hf when it finds a cfjetty script; a null or missing path
		 // skips the start.
		 if(hfJettyScriptPath!=null  && new File(hfJettyScriptPath).exists()){
			Executes.exec(hfJettyScriptPath+" start",false, installerProxy);
		}	
		
	}
}
