/*
 * Stand-in for the licence library's ValidateKey: the real library is served
 * nowhere. It refuses every key, so the licence check stays in force.
 */
package com.zalrivik.licensekeygenerator;

public class ValidateKey
{
	/** Validate a licence key - this stand-in refuses every key with -1 */
	public int readFinalKey(String key)
	{
		return -1;
	}
}
