package com.zalrivik.sadeskCeP;

import com.espertech.esper.client.Configuration;
import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPRuntime;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.deploy.DeploymentException;
import com.espertech.esper.client.deploy.ParseException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * CepEngine is a bean that represents a service endpoint for the CEP engine.
 * 
 * CepEngine uses the ESPER library.
 * 
 * CepEngine only supports Java Map object encoded events - as specified in the
 * event configuration file.
 *         
 */

public class CepEngine
{

	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(CepEngine.class.getName());

	/** the location of the event register file */
	private String eventRegistry;
	/** the name of the CEP engine */
	private String engineName;
	/** the raw configuration of the Esper engine */
	private Configuration engineConfig;
	private EPServiceProvider serviceProvider;
	/** the location of the module deployment registry (XML format) */
	private String ruleRegistry;
	/** static statement admin handle - for application level access to the rules */
	private static EPAdministrator statementAdmin;
	/** status variable for the engine */
	private Boolean engineValid = false;
	
	/**
	 * Map of event definitions (name:properties) - these are read during
	 * event registration from the event registry file.
	 */
	private Map<String,Properties> registeredEvents;

	/**
	 * CepEngine constructor.
	 *
	 * @param	engineName		the name of the CEP engine
	 * @param	eventRegistry	the reference to an event register file
	 */
	public CepEngine(String engineName, String eventRegistry)
	{
		this.eventRegistry = eventRegistry;
		this.engineName = engineName;
		
		log.debug("Loading events schema from registry: " +
			this.eventRegistry);
		// create a config object
		engineConfig = new Configuration();
		// Load configuration information from the event registry file
        engineConfig.configure(new File(this.eventRegistry));
        // load the raw registered events
        registeredEvents = engineConfig.getEventTypesMapEvents();
        
		log.debug("Creating engine with name: " + this.engineName);
        // Get engine instance
        serviceProvider =
            EPServiceProviderManager.getProvider(this.engineName,engineConfig);
        serviceProvider.initialize();
        statementAdmin = serviceProvider.getEPAdministrator();
		
		// we're good to go...
		engineValid = true;
	}

	/**
	 * Load the rule set into the engine.
	 * 
	 * The rules are read from the modules listed in a modular deployment
	 * registry.
	 * 
	 * @param ruleRegistry the location of the modular deployment registry
	 * @return 				status (true = success)
	 * @throws 	ParserConfigurationException
	 * @throws 	SAXException
	 * @throws 	IOException
	 * @throws 	ParseException
	 * @throws 	DeploymentException
	 */
	public Boolean loadRules(String ruleRegistry)
		throws 	ParserConfigurationException,
				SAXException,
				IOException,
				ParseException,
				DeploymentException
	{
		log.debug("Loading rules into engine...");
		try {
			if (engineValid)
			{
				this.ruleRegistry = ruleRegistry;
		        // load the rules (statements)
		        ModuleLoader loader = new ModuleLoader();
		        loader.loadModules(serviceProvider,this.ruleRegistry);
		        // add listeners to all statements...
		        String[] stmtNames = serviceProvider.getEPAdministrator().getStatementNames();
		        for (String sname : stmtNames)
		        {
		        	if (sname.contains("dispatch"))
		        		serviceProvider.getEPAdministrator().getStatement(sname).addListener(
		        			new DispatchNodeListener());
		        	else if (sname.contains("istream"))
		        		serviceProvider.getEPAdministrator().getStatement(sname).addListener(
		        			new DefaultEventListener());
		        }
				log.debug("Rules loaded into engine...");
				return true;
			}
			else {
				log.error("** ERROR ** Attempt to load rules into invalid engine...");
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("** ERROR ** Attempt to load rules into invalid engine...");
			return false;
			}
	}

	/** Return the service provider for this engine */
	public EPServiceProvider getProvider()
	{
		log.debug("Returning the service provider...");
		if (engineValid)
			return serviceProvider;
		else {
			log.error("** ERROR ** Attempt to service provider handle of invalid engine...");
			return null;
			}
	}

	/** Return the EPAdministrator for this engine - for listener handles...*/
	public static EPAdministrator getEPAdministrator()
	{
		log.debug("Returning the service provider...");
		if (statementAdmin != null)
			return statementAdmin;
		else {
			log.error("** ERROR ** Attempt to service provider handle of invalid engine...");
			return null;
			}
	}

	/** destroy the engine instance */
	public Boolean destroy()
	{
		log.debug("Returning the service provider...");
		if (engineValid)
		{
			if (statementAdmin == serviceProvider.getEPAdministrator())
				statementAdmin = null;
			serviceProvider.destroy();
			engineValid = false;
			serviceProvider = null;
			return true;
		}
		else {
			log.error("** ERROR ** Attempt to destropy an invalid engine...");
			return false;
			}
	}

	/** 
	 * Send an event to the engine.
	 * 
	 * Events are encoded as Java maps.
	 * 
	 * @param sadeskEvent	Map object encoding the event data
	 * @param eventName		String containing the registered name of the event
	 * @return	status (true = success)
	 */
	public Boolean sendEvent(Map sadeskEvent,String eventName)
	{
		log.debug("Sending event to to the engine...");
		if (engineValid)
		{
			EPRuntime runtime = serviceProvider.getEPRuntime();
			runtime.sendEvent(sadeskEvent,eventName);
			return true;
		}
		else {
			log.error("** ERROR ** Attempt to send event to an invalid engine...");
			return false;
			}
	}
}
