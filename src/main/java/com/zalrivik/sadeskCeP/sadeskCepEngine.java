package com.zalrivik.sadeskCeP;

import com.espertech.esper.client.deploy.DeploymentException;
import com.espertech.esper.client.deploy.ParseException;
import com.espertech.esperio.socket.EsperIOSocketAdapter;
import com.espertech.esperio.socket.config.ConfigurationSocketAdapter;
import com.espertech.esperio.socket.config.DataType;
import com.espertech.esperio.socket.config.SocketConfig;
import com.zalrivik.licensekeygenerator.LicenseKeyGenerator;
import com.zalrivik.licensekeygenerator.ValidateKey;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

/**
 * <p>
 * sadeskCepEngine is the main CEP engine for the SADEsk system. It uses the
 * ESPER library as the CEP engine.
 * 
 * <p>
 * When started, the engine:
 * <ul>
 * <li>creates and initialises a CepEngine instance - this step includes loading
 * and parsing the rule sets (statements written in Esper's EPL language)</li>
 * <li>creates and initialises a EsperIOSocketAdapter for listening for Esper
 * events. This adapter is configured by reading the configuration directives
 * in the config/cepengine.properties file</li>
 * <li>waits for incoming events
 * </ul>
 * 
 *
 */
public class sadeskCepEngine {
	
	final private static org.apache.log4j.Logger log =
			org.apache.log4j.Logger.getLogger(sadeskCepEngine.class.getName());

	/**
	 * Main CEP Engine method.
	 *
	 * @param args
	 *            No arguments are currently supported.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParseException
	 * @throws DeploymentException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException,
	ParseException, DeploymentException, ClassNotFoundException, InterruptedException {
		int licenceflag  = validateLicence(); //To validate licence
		PropertyConfigurator.configure("config/logger.properties");
		if (licenceflag >= 0){
		startEngine();
		}else { 
		   	   log.error("******************Licence Key Validation Failed********************");
		       log.error("******************Engine is Going to Stop ********************");
		       System.exit(1);}
	}
	
	/**
	 * Start the engine behind the licence check: create the CepEngine, load the
	 * rules, start the socket adapter and wait for events.
	 */
	static void startEngine() throws ParserConfigurationException, SAXException, IOException,
	ParseException, DeploymentException, ClassNotFoundException, InterruptedException {
		log.info("\n------------------------------------------------------------\n" + "\n" +
			"------------- SADesk CEP Engine restarting -----------------\n\n" +
			"------------------------------------------------------------\n");
		
		// Load the 'properties' file to get engine configuration parameter values
        CepProperties.configure("config/cepengine.properties");
        
		// Create the engine itself
        log.debug("Creating engine...");
        String cepEngineName = CepProperties.getProperty("cepEngineName");
        String evSchema = CepProperties.getProperty("cepEventSchema");
        CepEngine cepEngine = new CepEngine(cepEngineName,evSchema);
        
        // Load the rules (statements)
        log.info("Loading rules into engine...");
        String cepModules = CepProperties.getProperty("cepModules");
        cepEngine.loadRules(cepModules);
        
        // Create a configuration object for the socket adapter for
        // receiving events
        log.debug("Creating the configuration for the socket adapter for events...");
        ConfigurationSocketAdapter adapterConfig = new ConfigurationSocketAdapter();
        SocketConfig socket = new SocketConfig();
        String evDataType = CepProperties.getProperty("cepEventDataType");
        if (evDataType.equals("CSV"))
        	socket.setDataType(DataType.CSV);
        else if (evDataType.equals("object"))
        	socket.setDataType(DataType.OBJECT);
        else {
			log.fatal("*** FATAL ERROR *** - unknown data type for CEP events. " +
					"Check 'cepEventDataType' value in properties file - must be 'CSV' or 'object'");
			throw new IllegalArgumentException("unknown cepEventDataType: " + evDataType);
		}
        // Create socket configuration object
        String evPort = CepProperties.getProperty("cepEventDataPort");
        String socketName = CepProperties.getProperty("cepEventSocketName");
		socket.setPort(Integer.parseInt(evPort));
		// By default, CSV events are delimited with a comma (','), and each event
		// is encoded on a single line - so configuration of a CSV socket adapter
		// requires only a port address
		adapterConfig.getSockets().put(socketName,socket);
		
		// Start the socket adapter
		log.debug("Creating the socket adapter to listen for events...");
		EsperIOSocketAdapter socketAdapter = new EsperIOSocketAdapter(adapterConfig,cepEngineName);
		socketAdapter.initialize();
		
		// The engine is running - nothing further to do...
		log.info("CEP Engine waiting for events...........");
		socketAdapter.start();
		
		// just wait around and do nothing
		boolean runFlag = true;
		while (runFlag)
		{
			Thread.sleep(1000*60*60*24);
		}

		log.debug("Destroying engine...");
		cepEngine.destroy();
		socketAdapter.destroy();
	}
	
	/**
	 *  Read key from registry and call validation method of ValidateKey class to validate the key
	 */
	public static int validateLicence(){
		int keyfromreg  = -1;
		LicenseKeyGenerator wr = new LicenseKeyGenerator() ;
		String keyFromReg = wr.getValue();
		System.out.println("Key from Registry read");   
		if (!"NA".equals(keyFromReg)){ 
		      ValidateKey vk= new ValidateKey();
			keyfromreg = vk.readFinalKey(keyFromReg); 
		          return keyfromreg;
		}else {
			return keyfromreg;
		}

	}
}
