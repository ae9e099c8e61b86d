/*
 * Builds the capability set for a test session from a target name passed to getCapabilities. The
 * values come from configuration keys read through DigyUtils.resolveAttribute and its boolean and
 * numeric variants. Each recognised target has its own if block that fills the capabilities field,
 * usually starting from a new object. Local browsers reuse OptionsManager's option objects, while
 * remote and device targets nest provider settings in a map under a prefixed key such as
 * bstack:options, sauce:options or pcloudy:options. Each returned set also carries the static
 * logging preferences, which ask for browser, driver and performance logs at every level.
 */
package com.pelralio.java.core;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds state between calls: the result lives in the capabilities field, so calls made from
 * several threads on one factory all write the same field.
 */
public class CapabilityFactory {
	
	/**
	 * Holds both the set being built and the set last returned. Each matching branch reassigns it.
	 * A target name that matches no branch leaves whatever the previous call put here, or null on
	 * a fresh instance.
	 */
	private MutableCapabilities capabilities;
	private static final Logger LOGGER = LoggerFactory.getLogger(CapabilityFactory.class);

	/**
	 * Created once when the class loads and attached to every returned set, so all factories hand
	 * out the same LoggingPreferences object.
	 */
	private static LoggingPreferences LOGGING_PREFS;

	static {
		// Level.ALL keeps every entry for the browser console, driver and performance logs. These
		// three are the only log types enabled in the preferences.
		LOGGING_PREFS = new LoggingPreferences();
		LOGGING_PREFS.enable(LogType.BROWSER, Level.ALL);
		LOGGING_PREFS.enable(LogType.DRIVER, Level.ALL);
		LOGGING_PREFS.enable(LogType.PERFORMANCE,Level.ALL);
	}

	/**
	 * Compares browser, ignoring case, against fourteen fixed names. A null browser throws
	 * NullPointerException at the first comparison. The blocks are separate ifs rather than an
	 * else-if chain, but no two names are equal ignoring case, so at most one block runs. An
	 * unknown name skips every block and reaches the logging step with the field unchanged. For
	 * example, "Chrome" matches the chrome block and returns OptionsManager's Chrome options with
	 * loggingPrefs added.
	 */
	public Capabilities getCapabilities(String browser) {

		// Local browsers take the option object straight from OptionsManager, so the loggingPrefs
		// entry added at the end of the method is written into that same object.
		if (browser.equalsIgnoreCase("firefox")) {
			capabilities = OptionsManager.getFirefoxOptions();
		}
		if (browser.equalsIgnoreCase("chrome")) {
			capabilities = OptionsManager.getChromeOptions();
		}
		
		if (browser.equalsIgnoreCase("MicrosoftEdge")) {
			capabilities = OptionsManager.getEdgeOptions();
		}
		// Builds a W3C-style desktop session. browserName and browserVersion sit at the top level,
		// while OS, naming and log settings go into the bstack:options map. That map is attached
		// only after it has been filled. projectName, buildId and suiteName become the project,
		// build and session names.
		if(browser.equalsIgnoreCase("browserstack")) {			
			capabilities=new MutableCapabilities();
			capabilities.setCapability("browserName",DigyUtils.resolveAttribute("pelralio.browserstack.browser"));			
			capabilities.setCapability("browserVersion",DigyUtils.resolveAttribute("pelralio.browserstack.browserVersion"));
			HashMap<String, Object> browserstackOptions = new HashMap<String, Object>();
			browserstackOptions.put("os",DigyUtils.resolveAttribute("pelralio.browserstack.os"));
			browserstackOptions.put("osVersion", DigyUtils.resolveAttribute("pelralio.browserstack.osVersion"));
			browserstackOptions.put("projectName", DigyUtils.resolveAttribute("pelralio.projectName"));
			browserstackOptions.put("buildName", DigyUtils.resolveAttribute("pelralio.buildId"));
			browserstackOptions.put("sessionName",DigyUtils.resolveAttribute("pelralio.suiteName"));					
			// local, consoleLogs and networkLogs are fixed values rather than configuration. local
			// and networkLogs are passed as the strings "false" and "true", not as booleans.
			browserstackOptions.put("local", "false");
			browserstackOptions.put("consoleLogs","info");
			browserstackOptions.put("networkLogs", "true");			
			browserstackOptions.put("seleniumVersion",DigyUtils.resolveAttribute("pelralio.browserstack.seleniumVersion"));
			capabilities.setCapability("bstack:options", browserstackOptions);		
	}
		
		// Uses flat, unprefixed keys with no nested options map. The idle timeout comes from the
		// shared native_apps key, which the browserstack.ios branch also reads. The three log
		// switches at the end are fixed and cannot be configured.
		if(browser.equalsIgnoreCase("browserstack.android")) {
			capabilities= new MutableCapabilities();
			capabilities.setCapability("device", DigyUtils.resolveAttribute("pelralio.browserstack.android.device"));
			capabilities.setCapability("os_version", DigyUtils.resolveAttribute("pelralio.browserstack.android.os_version"));
			capabilities.setCapability("browserstack.idleTimeout", DigyUtils.resolveAttribute("pelralio.browserstack.native_apps.idleTimeout"));			
			capabilities.setCapability("project", DigyUtils.resolveAttribute("pelralio.projectName"));
			capabilities.setCapability("build", DigyUtils.resolveAttribute("pelralio.buildId"));
			capabilities.setCapability("name", DigyUtils.resolveAttribute("pelralio.suiteName"));
			capabilities.setCapability("app",DigyUtils.resolveAttribute("pelralio.browserstack.android.app"));
			capabilities.setCapability("browserstack.networkLogs", true);
			capabilities.setCapability("browserstack.consoleLogs", "info");
			capabilities.setCapability("browserstack.seleniumLogs", true);
		}
		
		// Targets an Appium server using appium:-prefixed keys. platformName Android and
		// automation UiAutomator2 are fixed, and the device, version, app, package and activity
		// come from pelralio.appium.* keys. fullReset and autoGrantPermissions are true on every
		// run.
		if(browser.equalsIgnoreCase("appium.android")) {
			capabilities= new MutableCapabilities();
			capabilities.setCapability("platformName", "Android");
			capabilities.setCapability("appium:deviceName",DigyUtils.resolveAttribute("pelralio.appium.android.device"));
			capabilities.setCapability("appium:platformVersion", DigyUtils.resolveAttribute("pelralio.appium.android.os_version"));
			capabilities.setCapability("appium:automationName", "UiAutomator2");			
			capabilities.setCapability("appium:app", DigyUtils.resolveAttribute("pelralio.appium.android.app"));
			capabilities.setCapability("appium:autoGrantPermissions", true);
			capabilities.setCapability("appium:fullReset", true);
			capabilities.setCapability("appium:appPackage", DigyUtils.resolveAttribute("pelralio.appium.appPackage"));
			capabilities.setCapability("appium:appActivity", DigyUtils.resolveAttribute("pelralio.appium.appActivity"));
			// adbExecTimeout is the one key in this block without the appium: prefix, and it is
			// the number 60000 rather than a configured value.
			capabilities.setCapability("adbExecTimeout", 60000);
		}
		
		// Matches the appium.android block key for key. Only the platform, the XCUITest automation
		// and the ios device, version and app keys differ. appPackage, appActivity and
		// adbExecTimeout are the same entries as in the Android block.
		if(browser.equalsIgnoreCase("appium.ios")) {
			capabilities= new MutableCapabilities();
			capabilities.setCapability("platformName", "iOS");
			capabilities.setCapability("appium:deviceName",DigyUtils.resolveAttribute("pelralio.appium.ios.device"));
			capabilities.setCapability("appium:platformVersion", DigyUtils.resolveAttribute("pelralio.appium.ios.os_version"));
			capabilities.setCapability("appium:automationName", "XCUITest");			
			capabilities.setCapability("appium:app", DigyUtils.resolveAttribute("pelralio.appium.ios.app"));
			capabilities.setCapability("appium:autoGrantPermissions", true);
			capabilities.setCapability("appium:fullReset", true);
			capabilities.setCapability("appium:appPackage", DigyUtils.resolveAttribute("pelralio.appium.appPackage"));
			capabilities.setCapability("appium:appActivity", DigyUtils.resolveAttribute("pelralio.appium.appActivity"));
			capabilities.setCapability("adbExecTimeout", 60000);
		}
		
		// Builds an app session: top-level appium: keys describe the device and the app, while the
		// naming and debugging flags go into the sauce:options map.
		if(browser.equalsIgnoreCase("saucelabs.android")) {
			capabilities= new MutableCapabilities();
			capabilities.setCapability("platformName", "Android");
			capabilities.setCapability("appium:deviceName",DigyUtils.resolveAttribute("pelralio.saucelabs.android.device"));
			capabilities.setCapability("appium:platformVersion", DigyUtils.resolveAttribute("pelralio.saucelabs.android.os_version"));
			capabilities.setCapability("appium:automationName", "UiAutomator2");
			capabilities.setCapability("appium:app", DigyUtils.resolveAttribute("pelralio.saucelabs.android.app"));
			capabilities.setCapability("appium:autoGrantPermissions", true);
			capabilities.setCapability("appium:fullReset", true);
			// The literal is on the left, so a null mode returns false instead of throwing. Only a
			// mode equal to emulator, ignoring case, adds noReset false and the configured app
			// package and activity. Any other value, for example "real", leaves those three keys
			// unset.
			if("emulator".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.android.mode")))
			{
				capabilities.setCapability("appium:noReset", false);				
				capabilities.setCapability("appium:appPackage", DigyUtils.resolveAttribute("pelralio.saucelabs.android.appPackage"));
				capabilities.setCapability("appium:appActivity", DigyUtils.resolveAttribute("pelralio.saucelabs.android.appActivity"));
			}			
			// A new map is built on each call. autoGrantPermissions appears both here and as the
			// top-level appium:autoGrantPermissions.
			Map<String, Object> sauceOptions = new HashMap<>();
			sauceOptions.put("name", DigyUtils.resolveAttribute("pelralio.suiteName"));
			sauceOptions.put("build",DigyUtils.resolveAttribute("pelralio.buildId"));	
			sauceOptions.put("project", DigyUtils.resolveAttribute("pelralio.projectName"));
			sauceOptions.put("extendedDebugging",true);
			sauceOptions.put("capturePerformance",true);
			sauceOptions.put("autoGrantPermissions", true);            
            capabilities.setCapability("sauce:options", sauceOptions);
		}
		
		if(browser.equalsIgnoreCase("browserstack.ios")) {
			LOGGER.debug("browser stack======= "+DigyUtils.resolveAttribute("pelralio.browserstack.ios.app"));
			capabilities= new MutableCapabilities();
			capabilities.setCapability("device", DigyUtils.resolveAttribute("pelralio.browserstack.ios.device"));
			capabilities.setCapability("os_version", DigyUtils.resolveAttribute("pelralio.browserstack.ios.os_version"));			
			capabilities.setCapability("browserstack.idleTimeout", DigyUtils.resolveAttribute("pelralio.browserstack.native_apps.idleTimeout"));
			capabilities.setCapability("project", DigyUtils.resolveAttribute("pelralio.projectName"));
			capabilities.setCapability("build", DigyUtils.resolveAttribute("pelralio.buildId"));
			capabilities.setCapability("name", DigyUtils.resolveAttribute("pelralio.suiteName"));
			capabilities.setCapability("app",DigyUtils.resolveAttribute("pelralio.browserstack.ios.app"));
			capabilities.setCapability("browserstack.networkLogs", true);
			capabilities.setCapability("browserstack.consoleLogs", "info");			
			capabilities.setCapability("browserstack.seleniumLogs", true);
		}
		
		// Unlike saucelabs.android, this block sets no reset or permission flags and has no
		// emulator switch, and its sauce:options map has no autoGrantPermissions entry.
		if(browser.equalsIgnoreCase("saucelabs.ios")) {
			capabilities= new MutableCapabilities();
			capabilities.setCapability("platformName", "iOS");
			capabilities.setCapability("appium:deviceName",DigyUtils.resolveAttribute("pelralio.saucelabs.ios.device"));
			capabilities.setCapability("appium:platformVersion", DigyUtils.resolveAttribute("pelralio.saucelabs.ios.os_version"));
			capabilities.setCapability("appium:automationName", "XCUITest");
			capabilities.setCapability("appium:app", DigyUtils.resolveAttribute("pelralio.saucelabs.ios.app"));
			
			Map<String, Object> sauceOptions = new HashMap<>();
			sauceOptions.put("name", DigyUtils.resolveAttribute("pelralio.suiteName"));
			sauceOptions.put("build",DigyUtils.resolveAttribute("pelralio.buildId"));	
			sauceOptions.put("project", DigyUtils.resolveAttribute("pelralio.projectName"));
			sauceOptions.put("extendedDebugging",true);
			sauceOptions.put("capturePerformance",true);
			capabilities.setCapability("sauce:options", sauceOptions);
		}
		
		if(browser.equalsIgnoreCase("saucelabs")) {
			capabilities= new MutableCapabilities();
			// This starts from empty capabilities and swaps in the browser's full option set only
			// when pelralio.saucelabs.browser names firefox, chrome or MicrosoftEdge, ignoring case.
			// Any other value keeps the empty set. The platform and version set below come after
			// the swap, so they override whatever the options object held.
			if ("firefox".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.browser"))) {
				capabilities = OptionsManager.getFirefoxOptions();
			}
			if ("chrome".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.browser"))) {
				capabilities = OptionsManager.getChromeOptions();
			}
			
			if ("MicrosoftEdge".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.browser"))) {
				capabilities = OptionsManager.getEdgeOptions();
			}			
			// The platform and browser version go at the top level. The sauce:options map that
			// follows has the same five entries as the saucelabs.ios map.
			// pelralio.saucelabs.browser is resolved once for each of the three comparisons above.
			capabilities.setCapability("platformName", DigyUtils.resolveAttribute("pelralio.saucelabs.platform"));			
			capabilities.setCapability("browserVersion",DigyUtils.resolveAttribute("pelralio.saucelabs.browserVersion"));
			
			Map<String, Object> sauceOptions = new HashMap<>();
			sauceOptions.put("name", DigyUtils.resolveAttribute("pelralio.suiteName"));
			sauceOptions.put("build",DigyUtils.resolveAttribute("pelralio.buildId"));	
			sauceOptions.put("project", DigyUtils.resolveAttribute("pelralio.projectName"));
			sauceOptions.put("extendedDebugging",true);
			sauceOptions.put("capturePerformance",true);
			capabilities.setCapability("sauce:options", sauceOptions);
		}
		
		// The browser key is resolved once into a local variable. As in the saucelabs block, the
		// capabilities stay empty unless the key names firefox, chrome or MicrosoftEdge, ignoring
		// case. Here the account values go inside pcloudy:options: the email is used as both
		// userName and clientName, and apiKey is used as accessKey. browserVersion appears only in
		// that map, not at the top level.
		if(browser.equalsIgnoreCase("pcloudy")) {
			String pcloudyBrowserName=DigyUtils.resolveAttribute("pelralio.pcloudy.browser");
			capabilities= new MutableCapabilities();
			if ("firefox".equalsIgnoreCase(pcloudyBrowserName)) {
				capabilities = OptionsManager.getFirefoxOptions();
			}
			if ("chrome".equalsIgnoreCase(pcloudyBrowserName)) {
				capabilities = OptionsManager.getChromeOptions();
			}
			
			if ("MicrosoftEdge".equalsIgnoreCase(pcloudyBrowserName)) {
				capabilities = OptionsManager.getEdgeOptions();
			}
			HashMap<String, Object> pcloudyOptions = new HashMap<String, Object>();
			pcloudyOptions.put("userName",DigyUtils.resolveAttribute("pelralio.pcloudy.email"));
			pcloudyOptions.put("accessKey",DigyUtils.resolveAttribute("pelralio.pcloudy.apiKey"));
			pcloudyOptions.put("os",DigyUtils.resolveAttribute("pelralio.pcloudy.os"));
			pcloudyOptions.put("osVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));
			pcloudyOptions.put("browserVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.browserVersion"));
			pcloudyOptions.put("clientName",DigyUtils.resolveAttribute("pelralio.pcloudy.email"));					
			// seleniumVersion and local are fixed values, not read from configuration.
			pcloudyOptions.put("seleniumVersion", "3.141.59");
			pcloudyOptions.put("local", false);
			capabilities.setCapability("pcloudy:options", pcloudyOptions);
		}
		
		// The appium version string chooses the key layout. A value starting with "1" gives
		// unprefixed keys, with the provider settings at the top level. Any other value gives
		// appium:-prefixed keys, with the provider settings nested in pcloudy:options. For
		// example, "1.22.0" takes the first path and "2.11.3" the second, but "10.0" also starts
		// with "1" and takes the first. A null version throws NullPointerException at startsWith.
		if(browser.equalsIgnoreCase("pcloudy.ios")) {	           
	    String appiumVersion=DigyUtils.resolveAttribute("pelralio.pcloudy.appiumVersion");    
        capabilities= new MutableCapabilities();        
           if(appiumVersion.startsWith("1"))
        	{
        	  // Defaults apply only when the key is null or empty: newCommandTimeout 600 and
        	  // launchTimeout 90000. Any other value must be a plain integer, because
        	  // Integer.parseInt throws NumberFormatException on text such as "600s" or " 600".
        	  String commandTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.newCommandTimeout");
        	  if(commandTimeout!=null && !commandTimeout.isEmpty())
        		{
        		  capabilities.setCapability("newCommandTimeout", Integer.parseInt(commandTimeout)); 	
        		}
        	  else
        	   { capabilities.setCapability("newCommandTimeout", 600);}
          	 
        	  String launchTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.launchTimeout");
        	  if(launchTimeout!=null && !launchTimeout.isEmpty())
        		{
        		  capabilities.setCapability("launchTimeout", Integer.parseInt(launchTimeout)); 	
              	}
            else
        	  {  capabilities.setCapability("launchTimeout", 90000);  }
        	 
           	  // Both platformVersion and pCloudy_DeviceVersion below read pelralio.pcloudy.osVersion.
           	  capabilities.setCapability("platformVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));
           	  // The fallbacks ios and XCUITest are used only for a null or empty key. Any other
           	  // value is passed on exactly as configured.
           	  String platformName=DigyUtils.resolveAttribute("pelralio.pcloudy.platformName");
           	  if(platformName!=null && !platformName.isEmpty())
           		{ capabilities.setCapability("platformName",platformName);  }
           	  else
            	{capabilities.setCapability("platformName","ios");   }
           	
           	  String automationName=DigyUtils.resolveAttribute("pelralio.pcloudy.automationName");
           	  if(automationName!=null && !automationName.isEmpty())
           		{ capabilities.setCapability("automationName",automationName);  }
           	  else
            	{capabilities.setCapability("automationName","XCUITest");   }
           	
	          capabilities.setCapability("project",DigyUtils.resolveAttribute("pelralio.projectName"));
	          capabilities.setCapability("build", DigyUtils.resolveAttribute("pelralio.buildId"));
	          // The session name comes from pelralio.moduleName, while most other branches use
	          // pelralio.suiteName.
	          capabilities.setCapability("name",DigyUtils.resolveAttribute("pelralio.moduleName"));
	          // bundleId and tag are copied as resolved, even when null. Only the application name
	          // further down is skipped when it is empty.
	          capabilities.setCapability("bundleId",DigyUtils.resolveAttribute("pelralio.pcloudy.bundleId"));
	          capabilities.setCapability("tag",DigyUtils.resolveAttribute("pelralio.pcloudy.tag"));
	          capabilities.setCapability("acceptAlerts",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.acceptAlerts"));
	          
	          capabilities.setCapability("pCloudy_Username",DigyUtils.resolveAttribute("pelralio.pcloudy.email"));
	          capabilities.setCapability("pCloudy_ApiKey",DigyUtils.resolveAttribute("pelralio.pcloudy.apiKey"));
	          capabilities.setCapability("pCloudy_DurationInMinutes",DigyUtils.resolveNumericAttribute("pelralio.pcloudy.duration"));
	          capabilities.setCapability("pCloudy_DeviceManufacturer",DigyUtils.resolveAttribute("pelralio.pcloudy.deviceManufacturer"));
	          capabilities.setCapability("pCloudy_DeviceFullName",DigyUtils.resolveAttribute("pelralio.pcloudy.deviceFullName"));
	          capabilities.setCapability("pCloudy_DeviceVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));	     
	          // pCloudy_ApplicationName is added only when appName is non-empty. Otherwise the key
	          // is left out of the set rather than set to null or an empty string.
	          String app=DigyUtils.resolveAttribute("pelralio.pcloudy.appName");	          
	          if(app!=null && !app.isEmpty())
	        	  capabilities.setCapability("pCloudy_ApplicationName",app);
	          capabilities.setCapability("pCloudy_WildNet",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableWildNet"));
	          capabilities.setCapability("pCloudy_EnableVideo",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableVideo"));
	          capabilities.setCapability("pCloudy_EnablePerformanceData",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enablePerformanceData"));
	          capabilities.setCapability("pCloudy_EnableDeviceLogs",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableDeviceLogs"));	          
	          capabilities.setCapability("appActivity",DigyUtils.resolveAttribute("pelralio.pcloudy.appActivity"));	  
	          // Passes the configured version string on unchanged. It is the same value that chose
	          // this branch, so it always starts with "1" here.
	          capabilities.setCapability("appiumVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.appiumVersion"));	  
        	}
        else
        	{
        	// Same null-or-empty defaults, 600 and 90000, and the same integer parsing as the
        	// first path, but under appium:-prefixed names.
        	String commandTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.newCommandTimeout");
        	  if(commandTimeout!=null && !commandTimeout.isEmpty())
        		{
        		  capabilities.setCapability("appium:newCommandTimeout", Integer.parseInt(commandTimeout)); 	
        		}
        	  else
        	   { capabilities.setCapability("appium:newCommandTimeout", 600);}
          	 
        	  String launchTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.launchTimeout");
        	  if(launchTimeout!=null && !launchTimeout.isEmpty())
        		{
        		  capabilities.setCapability("appium:launchTimeout", Integer.parseInt(launchTimeout)); 	
              	}
            else
        	  {  capabilities.setCapability("appium:launchTimeout", 90000);  }
        	 
           	  capabilities.setCapability("appium:platformVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));
           	  String platformName=DigyUtils.resolveAttribute("pelralio.pcloudy.platformName");
           	  if(platformName!=null && !platformName.isEmpty())
           		{ capabilities.setCapability("appium:platformName",platformName);  }
           	  else
            	{capabilities.setCapability("appium:platformName","ios");   }
           	
           	  String automationName=DigyUtils.resolveAttribute("pelralio.pcloudy.automationName");
           	  if(automationName!=null && !automationName.isEmpty())
           		{ capabilities.setCapability("appium:automationName",automationName);  }
           	  else
            	{capabilities.setCapability("appium:automationName","XCUITest");   }
           	
        	  capabilities.setCapability("appium:acceptAlerts",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.acceptAlerts"));
	          capabilities.setCapability("appium:project",DigyUtils.resolveAttribute("pelralio.projectName"));
	          capabilities.setCapability("appium:build", DigyUtils.resolveAttribute("pelralio.buildId"));
	          capabilities.setCapability("appium:name",DigyUtils.resolveAttribute("pelralio.moduleName"));
	          capabilities.setCapability("appium:bundleId",DigyUtils.resolveAttribute("pelralio.pcloudy.bundleId"));
	          capabilities.setCapability("appium:tag",DigyUtils.resolveAttribute("pelralio.pcloudy.tag"));
	          // Unlike the first path, this map has no pCloudy_DeviceFullName entry. The map is
	          // attached as pcloudy:options only after every entry has been put.
	          HashMap<String, Object> pcloudyOptions = new HashMap<String, Object>();
		         pcloudyOptions.put("pCloudy_Username",DigyUtils.resolveAttribute("pelralio.pcloudy.email"));
		         pcloudyOptions.put("pCloudy_ApiKey",DigyUtils.resolveAttribute("pelralio.pcloudy.apiKey"));
		         pcloudyOptions.put("pCloudy_DurationInMinutes",DigyUtils.resolveNumericAttribute("pelralio.pcloudy.duration"));
		         pcloudyOptions.put("pCloudy_DeviceManufacturer",DigyUtils.resolveAttribute("pelralio.pcloudy.deviceManufacturer"));
		         pcloudyOptions.put("pCloudy_DeviceVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));	     
		         String app=DigyUtils.resolveAttribute("pelralio.pcloudy.appName");	          
		         if(app!=null && !app.isEmpty())
		        	  pcloudyOptions.put("pCloudy_ApplicationName",app);
		         pcloudyOptions.put("pCloudy_WildNet",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableWildNet"));
		         pcloudyOptions.put("pCloudy_EnableVideo",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableVideo"));
		         pcloudyOptions.put("pCloudy_EnablePerformanceData",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enablePerformanceData"));
		         pcloudyOptions.put("pCloudy_EnableDeviceLogs",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableDeviceLogs"));	          
		         // The else branch always sends "2.0.0" here, whatever pelralio.pcloudy.appiumVersion
		         // holds. The configured value only chooses this branch.
		         pcloudyOptions.put("appiumVersion","2.0.0");
	             capabilities.setCapability("pcloudy:options", pcloudyOptions);
        	}
		}
		
		// Uses the same version switch, timeout defaults and key layout as pcloudy.ios, with
		// Android and uiautomator2 as the fallbacks. It adds reset flags, and on the first path
		// appPackage, from configuration. Unlike the iOS block, pCloudy_ApplicationName is set on
		// both paths even when appName is null or empty.
		if(browser.equalsIgnoreCase("pcloudy.android")) {	           
		    String appiumVersion=DigyUtils.resolveAttribute("pelralio.pcloudy.appiumVersion");    
	        capabilities= new MutableCapabilities();        
	           // A null version throws NullPointerException here as well. "1.x" strings select the
	           // unprefixed layout and everything else selects the prefixed one.
	           if(appiumVersion.startsWith("1"))
	        	{
	        	  String commandTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.newCommandTimeout");
	        	  if(commandTimeout!=null && !commandTimeout.isEmpty())
	        		{
	        		  capabilities.setCapability("newCommandTimeout", Integer.parseInt(commandTimeout)); 	
	        		}
	        	  else
	        	   { capabilities.setCapability("newCommandTimeout", 600);}
	          	 
	        	  String launchTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.launchTimeout");
	        	  if(launchTimeout!=null && !launchTimeout.isEmpty())
	        		{
	        		  capabilities.setCapability("launchTimeout", Integer.parseInt(launchTimeout)); 	
	              	}
	            else
	        	  {  capabilities.setCapability("launchTimeout", 90000);  }
	        	 
	           	  capabilities.setCapability("platformVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));
	           	  String platformName=DigyUtils.resolveAttribute("pelralio.pcloudy.platformName");
	           	  if(platformName!=null && !platformName.isEmpty())
	           		{ capabilities.setCapability("platformName",platformName);  }
	           	  else
	            	{capabilities.setCapability("platformName","Android");   }
	           	
	           	  String automationName=DigyUtils.resolveAttribute("pelralio.pcloudy.automationName");
	           	  if(automationName!=null && !automationName.isEmpty())
	           		{ capabilities.setCapability("automationName",automationName);  }
	           	  else
	            	{capabilities.setCapability("automationName","uiautomator2");   }
	           	
		          capabilities.setCapability("project",DigyUtils.resolveAttribute("pelralio.projectName"));
		          capabilities.setCapability("build", DigyUtils.resolveAttribute("pelralio.buildId"));
		          capabilities.setCapability("name",DigyUtils.resolveAttribute("pelralio.moduleName"));
		          capabilities.setCapability("tag",DigyUtils.resolveAttribute("pelralio.pcloudy.tag"));
		          // noReset, fullReset and dontStopAppOnReset come from boolean configuration keys
		          // here, not from the fixed values used in the appium.* branches.
		          capabilities.setCapability("noReset",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.noReset"));
		          capabilities.setCapability("fullReset",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.fullReset"));
		          capabilities.setCapability("dontStopAppOnReset",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.dontStopAppOnReset"));
		          capabilities.setCapability("pCloudy_Username",DigyUtils.resolveAttribute("pelralio.pcloudy.email"));
		          capabilities.setCapability("pCloudy_ApiKey",DigyUtils.resolveAttribute("pelralio.pcloudy.apiKey"));
		          capabilities.setCapability("pCloudy_DurationInMinutes",DigyUtils.resolveNumericAttribute("pelralio.pcloudy.duration"));
		          capabilities.setCapability("pCloudy_DeviceManufacturer",DigyUtils.resolveAttribute("pelralio.pcloudy.deviceManufacturer"));
		          capabilities.setCapability("pCloudy_DeviceFullName",DigyUtils.resolveAttribute("pelralio.pcloudy.deviceFullName"));
		          capabilities.setCapability("appPackage",DigyUtils.resolveAttribute("pelralio.pcloudy.appPackage"));
		          capabilities.setCapability("appActivity",DigyUtils.resolveAttribute("pelralio.pcloudy.appActivity"));
		          capabilities.setCapability("pCloudy_DeviceVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));	     
		          capabilities.setCapability("pCloudy_ApplicationName",DigyUtils.resolveAttribute("pelralio.pcloudy.appName"));
		          capabilities.setCapability("pCloudy_WildNet",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableWildNet"));
		          capabilities.setCapability("pCloudy_EnableVideo",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableVideo"));
		          capabilities.setCapability("pCloudy_EnablePerformanceData",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enablePerformanceData"));
		          capabilities.setCapability("pCloudy_EnableDeviceLogs",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableDeviceLogs"));	          
		          capabilities.setCapability("appiumVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.appiumVersion"));	  
	        	
	        	}
	        else
	        	{
	        	// This is the prefixed counterpart. appPackage and appActivity are set neither at
	        	// the top level nor in the map, and the map again has no pCloudy_DeviceFullName
	        	// entry.
	        	String commandTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.newCommandTimeout");
	        	  if(commandTimeout!=null && !commandTimeout.isEmpty())
	        		{
	        		  capabilities.setCapability("appium:newCommandTimeout", Integer.parseInt(commandTimeout)); 	
	        		}
	        	  else
	        	   { capabilities.setCapability("appium:newCommandTimeout", 600);}
	          	 
	        	  String launchTimeout=DigyUtils.resolveAttribute("pelralio.pcloudy.launchTimeout");
	        	  if(launchTimeout!=null && !launchTimeout.isEmpty())
	        		{
	        		  capabilities.setCapability("appium:launchTimeout", Integer.parseInt(launchTimeout)); 	
	              	}
	            else
	        	  {  capabilities.setCapability("appium:launchTimeout", 90000);  }
	        	 
	           	  capabilities.setCapability("appium:platformVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));
	           	  String platformName=DigyUtils.resolveAttribute("pelralio.pcloudy.platformName");
	           	  if(platformName!=null && !platformName.isEmpty())
	           		{ capabilities.setCapability("appium:platformName",platformName);  }
	           	  else
	            	{capabilities.setCapability("appium:platformName","Android");   }
	           	
	           	  String automationName=DigyUtils.resolveAttribute("pelralio.pcloudy.automationName");
	           	  if(automationName!=null && !automationName.isEmpty())
	           		{ capabilities.setCapability("appium:automationName",automationName);  }
	           	  else
	            	{capabilities.setCapability("appium:automationName","uiautomator2");   }
	           	
	        	  // The three reset flags come from the same keys as on the first path, only under
	        	  // appium: names.
	        	  capabilities.setCapability("appium:noReset",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.noReset"));
	        	  capabilities.setCapability("appium:fullReset",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.fullReset"));
	        	  capabilities.setCapability("appium:dontStopAppOnReset",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.dontStopAppOnReset"));
	        	  capabilities.setCapability("appium:project",DigyUtils.resolveAttribute("pelralio.projectName"));
		          capabilities.setCapability("appium:build", DigyUtils.resolveAttribute("pelralio.buildId"));
		          capabilities.setCapability("appium:name",DigyUtils.resolveAttribute("pelralio.moduleName"));
		          capabilities.setCapability("appium:tag",DigyUtils.resolveAttribute("pelralio.pcloudy.tag"));
		          HashMap<String, Object> pcloudyOptions = new HashMap<String, Object>();
			         pcloudyOptions.put("pCloudy_Username",DigyUtils.resolveAttribute("pelralio.pcloudy.email"));
			         pcloudyOptions.put("pCloudy_ApiKey",DigyUtils.resolveAttribute("pelralio.pcloudy.apiKey"));
			         pcloudyOptions.put("pCloudy_DurationInMinutes",DigyUtils.resolveNumericAttribute("pelralio.pcloudy.duration"));
			         pcloudyOptions.put("pCloudy_DeviceManufacturer",DigyUtils.resolveAttribute("pelralio.pcloudy.deviceManufacturer"));
			         pcloudyOptions.put("pCloudy_DeviceVersion",DigyUtils.resolveAttribute("pelralio.pcloudy.osVersion"));	     
			         pcloudyOptions.put("pCloudy_ApplicationName",DigyUtils.resolveAttribute("pelralio.pcloudy.appName"));
			         pcloudyOptions.put("pCloudy_WildNet",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableWildNet"));
			         pcloudyOptions.put("pCloudy_EnableVideo",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableVideo"));
			         pcloudyOptions.put("pCloudy_EnablePerformanceData",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enablePerformanceData"));
			         pcloudyOptions.put("pCloudy_EnableDeviceLogs",DigyUtils.resolveBooleanAttribute("pelralio.pcloudy.enableDeviceLogs"));	          
			         // A fixed "2.0.0" is sent whatever version was configured, matching the iOS
			         // block's second path.
			         pcloudyOptions.put("appiumVersion","2.0.0");
			         capabilities.setCapability("pcloudy:options", pcloudyOptions);
	        	}
			}

		// Runs after whichever block matched, so every returned set carries the shared preferences
		// under loggingPrefs. When no block matched on a fresh factory, the field is still null
		// and this call throws NullPointerException.
		capabilities.setCapability("loggingPrefs", LOGGING_PREFS);
		return capabilities;
	}
	
	
	/**
	 * Holds four values: build, project and name are resolved from configuration each time an
	 * instance is constructed, and extendedDebugging starts as true. The getters and setters only
	 * read and replace those fields. As a non-static inner class, it can only be created through
	 * an enclosing CapabilityFactory.
	 */
	private class SauceOptions {
    	private boolean extendedDebugging=true;
    	private String build=DigyUtils.resolveAttribute("pelralio.buildId");
    	private String project=DigyUtils.resolveAttribute("pelralio.projectName");
    	private String name=DigyUtils.resolveAttribute("pelralio.suiteName");
    	
		public boolean isExtendedDebugging() {
			return extendedDebugging;
		}
		public void setExtendedDebugging(boolean extendedDebugging) {
			this.extendedDebugging = extendedDebugging;
		}
		public String getBuild() {
			return build;
		}
		public void setBuild(String build) {
			this.build = build;
		}
		public String getProject() {
			return project;
		}
		public void setProject(String project) {
			this.project = project;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		   
	   }

}
