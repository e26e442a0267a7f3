package com.zalrivik.sadeskCeP;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * CepProperties holds the engine configuration parameters read from the
 * engine properties file (config/cepengine.properties).
 *
 */

public class CepProperties
{

	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(CepProperties.class.getName());
	/** the engine configuration parameters */
	private static Properties properties = new Properties();

	/**
	 * Load the engine configuration parameters from a properties file.
	 *
	 * @param	propFile	location of the properties file
	 * @throws IOException
	 */
	public static void configure(String propFile) throws IOException
	{
		log.debug("Loading engine properties from: " + propFile);
		try (InputStream in = new FileInputStream(propFile)) {
			properties.load(in);
		}
	}

	/**
	 * Return the value of an engine configuration parameter.
	 *
	 * @param	key		name of the parameter
	 * @return	the value of the parameter (null if it is not set)
	 */
	public static String getProperty(String key)
	{
		return properties.getProperty(key);
	}
}
