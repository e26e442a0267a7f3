package com.zalrivik.sadeskCeP;

import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.deploy.DeploymentException;
import com.espertech.esper.client.deploy.DeploymentOptions;
import com.espertech.esper.client.deploy.DeploymentOrder;
import com.espertech.esper.client.deploy.DeploymentOrderOptions;
import com.espertech.esper.client.deploy.EPDeploymentAdmin;
import com.espertech.esper.client.deploy.Module;
import com.espertech.esper.client.deploy.ParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ModuleLoader loads and deploys a set of modules from a modular deployment
 * registry. It is used to compose the rules (statements) used to process events
 * in the sadesk CEP system.
 * 
 * The deployment registry is an XML file that contains a list of module file
 * names, one per module that should be loaded.
 * 
 * Modules are deployed in the order given by their dependencies.
 * 
 */

public class ModuleLoader
{

	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(ModuleLoader.class.getName());

	/**
	 * SAX handler for loading a deployment module registry
	 */
	private static class ModuleLoaderSAXHandler extends DefaultHandler
	{
		private List<String> modList = new ArrayList<String>();
		private static StringBuffer modNameBuffer;
		private static Boolean modBegin = false;
		private static Boolean parseDone = false;

		@Override
		public void startDocument() throws SAXException {
			log.debug("Parsing the module list registry...");
			parseDone = false;
		}

		@Override
		public void endDocument() throws SAXException {
			log.debug("Completed parsing the module list registry...");
		}

		@Override
		public void startElement
			(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

			log.debug("Start Element: "+ qName);
			if (qName.equals("module"))
			{
				// We expect each listed module to have its own element - otherwise we have nested modules...
				if (modBegin)
				{
					log.error("** ERROR ** Nested module definitions not supported in module registry");
				}
				else
				{
					modNameBuffer = new StringBuffer();
					modBegin = true;
				}
			}
			else if (qName.equals("config"))
			{
				parseDone = false;
			}
			else {
				log.error("** ERROR ** Expecting only <module> element in module registry - found " +
					qName + " instead!");
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			log.debug("End Element: " + qName);
			
			if (qName.equals("module"))
			{
				// Add the decoded filename to the list of modules for deployment
				if (modBegin)
				{
					modList.add(modNameBuffer.toString());
					modBegin = false;
				}
				else {
					log.error("** ERROR ** Format error in module registry - found ");
				}
			}
			else if (qName.equals("config"))
			{
				parseDone = true;
			}
			else {
				log.error("** ERROR ** Expecting only <module> element in module registry - found " +
					qName + " instead!");
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (modBegin)
			{
				String token = new String(ch, start, length);
				token = token.trim();
				if (!token.isEmpty())
				{
					log.debug(token);
					modNameBuffer.append(token);
				}
			}
		}

		public void ignorableWhitespace() {
		}
		
		public List<String> getModuleList()
		{
			if (parseDone)
				return modList;
			else {
				log.error("** ERROR ** Attempting to retrieve module list before parsing registry...");
				return null;
			}
		}
	}

	/**
	 * Parse and load the deployment registry and then deploy the rule sets into
	 * the CEP engine
	 * 
	 * @param 	hCepProv	service provider for the CEP engine
	 * @param 	configFile  location of the deployment registry
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParseException
	 * @throws DeploymentException
	 */
	public void loadModules(
		EPServiceProvider hCepProv,
		String configFile
		)
		throws 	ParserConfigurationException,
				SAXException,
				IOException,
				ParseException,
				DeploymentException
	{
		List<String> modList = loadConfig(configFile);
		loadAndDeployModules(hCepProv,modList);
	}
	
	/**
	 * Load the deployment module registry
	 * 
	 * @param cfgFile location of the module registry configuration file
	 * @return list of filenames for each rule set module file
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private List<String> loadConfig(String cfgFile)
		throws 	ParserConfigurationException,
				SAXException,
				IOException
	{
		// Get the XMLReader of the SAXParser we created
		XMLReader xmlReader = null;
		SAXParserFactory spfactory = SAXParserFactory.newInstance();
		spfactory.setValidating(false);
		// do not resolve external entities
		spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spfactory.newSAXParser();
		xmlReader = saxParser.getXMLReader();

		// Create a new ContentHandler and apply it to the XML-Reader
		ModuleLoaderSAXHandler saxHandler = new ModuleLoaderSAXHandler();
		xmlReader.setContentHandler(saxHandler);
		// start parsing!
		InputSource source = new InputSource(cfgFile);
		xmlReader.parse(source);

		return saxHandler.getModuleList();
	}
	
	/**
	 * Load each rule set module file and deploy it to the CEP engine
	 * 
	 * @param hCepProv	service provider for the CEP engine
	 * @param modList	list of rule set module filenames
	 * @throws IOException
	 * @throws ParseException
	 * @throws DeploymentException
	 */
	private void loadAndDeployModules(EPServiceProvider hCepProv, List<String> modList)
		throws IOException, ParseException, DeploymentException
	{
		EPAdministrator hCepAdm = hCepProv.getEPAdministrator();
		EPDeploymentAdmin deployAdmin = hCepAdm.getDeploymentAdmin();
		
		// Read and parse modules.  Parsing validates the module and
		// raises error if the module text does not parse.
		// The returned objects are used to determine dependencies
		// before deploying.
		List<Module> readModList = new ArrayList<Module>();
		for (String moduleName : modList)
		{
			readModList.add(deployAdmin.read(new File(moduleName)));
		}
		
		// Get deployment order - the returned object 
		// includes the modules in the order they should be deployed.
		DeploymentOrder order = deployAdmin.getDeploymentOrder(readModList, new DeploymentOrderOptions());
		for (Module modItem : order.getOrdered())
		{
			deployAdmin.deploy(modItem, new DeploymentOptions());
		}
	}
}
