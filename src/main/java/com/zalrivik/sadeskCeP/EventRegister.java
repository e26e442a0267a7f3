package com.zalrivik.sadeskCeP;

import com.espertech.esper.client.Configuration;
import com.espertech.esper.util.JavaClassHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * EventRegister parses an event registry file to create the set of events to
 * be used by the CEP engine.
 * 
 * The file format used is XML, with each event type specified in an event tag
 * containing individual elements that make up the event payload. The tag
 * contains a 'name' attribute with the name of the event that is registered.
 * Within the tag, each payload property is given by its name followed by the
 * canonical Java name of the Java type that represents that property.
 *
 */

public class EventRegister
{

	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(EventRegister.class.getName());
	private static Configuration cepConfig;

	/** SAX handler for the event registry */
	private static class EventRegisterSAXHandler extends DefaultHandler
	{
		private static String evName;
		private static Boolean evFound = false;
		private static Stack evStack = new Stack();

		@Override
		public void startDocument() throws SAXException {
			log.debug("Parsing the event registry...");
		}

		@Override
		public void startElement
			(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

			log.debug("Start element: "+ qName);
			if (qName.equals("event"))
			{
				for (int att = 0; att < atts.getLength(); att++)
				{
					String attName = atts.getQName(att);
					String attVal = atts.getValue(attName);
					log.debug(" " + attName + ": " + attVal);
					if (attName.equals("name"))
					{
						evName = attVal;
						evFound = true;
					}
				}
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			Map<String,Object> evType = new HashMap<String,Object>();
			log.debug("End Element: " + qName);
			
			if (qName.equals("event"))
			{
				log.debug("Composing event: " + evName);
				while(!evStack.empty())
				{
	                try {
	                	// retrieve the type of the property from the stack
	                	String cType = evStack.pop().toString();
	                	// retrieve the name of the property from the stack
	                	String cName = evStack.pop().toString();
	                	log.debug("Type: " + cType);
	                	log.debug("Name: " + cName);
	                	evType.put(cName, JavaClassHelper.getClassForName(cType));
	                } catch (ClassNotFoundException e) {
	                	// properties with unknown types are skipped
	                	log.error("** ERROR ** Skipping property of unknown type: " + e.getMessage());
					}
				}
				cepConfig.addEventType(evName, evType);
				evFound = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String token = new String(ch, start, length);
			token = token.trim();
			if (!token.isEmpty())
			{
				log.debug(token);
				if (evFound)
				{
					// add the payload token to the stack
					evStack.push(token);
				}
			}
		}

		public void ignorableWhitespace() {
		}
	}

	/**
	 * Parse an event registry file to create a configuration object for the
	 * CEP engine.
	 * 
	 * @param	regFile		location of the event registry file
	 * @param	cepConfig	configuration object for the target CEP engine
	 * @return  new CEP engine configuration object with registered events
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Configuration registerEvents(String regFile,Configuration cepConfig)
		throws 	ParserConfigurationException,
				SAXException,
				IOException
	{
		EventRegister.cepConfig = cepConfig;
		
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
		EventRegisterSAXHandler saxHandler = new EventRegisterSAXHandler();
		xmlReader.setContentHandler(saxHandler);
		// start parsing!
		InputSource source = new InputSource(regFile);
		xmlReader.parse(source);

		return EventRegister.cepConfig;
	}
}
