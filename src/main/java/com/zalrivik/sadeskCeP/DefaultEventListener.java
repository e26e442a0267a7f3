package com.zalrivik.sadeskCeP;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

/**
 * DefaultEventListener is a stub event listener to allow us to log output from
 * default rules (those declared with an IStream name and without any registered
 * event listeners).
 *
 */

public class DefaultEventListener implements UpdateListener
{
	static int count = 1;
	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(DefaultEventListener.class.getName());
	
	/**
	 * Standard update method for receiving events from the ESPER engine.
	 */
	public void update(EventBean[] newData, EventBean[] oldData)
	{
		if (newData == null)
			return;
		
		// just log the event
		log.info("Event received --> " +  count++ + "-->" + newData[0].getUnderlying());
	}
	
}
