/*
 * Stand-in for the licence library's LicenseKeyGenerator: the real library is
 * served nowhere. This machine holds no licence key in any registry, so
 * getValue() always answers "NA".
 */
package com.zalrivik.licensekeygenerator;

public class LicenseKeyGenerator
{
	/** Return the licence key read from the registry - "NA" when there is none */
	public String getValue()
	{
		return "NA";
	}
}
