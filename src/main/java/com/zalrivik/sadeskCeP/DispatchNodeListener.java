package com.zalrivik.sadeskCeP;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

/**
 * DispatchNodeListener receives the events put out by the dispatch rules
 * (those declared with a dispatch name) and logs them.
 *
 */

public class DispatchNodeListener implements UpdateListener
{
	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(DispatchNodeListener.class.getName());

	/**
	 * Standard update method for receiving events from the ESPER engine.
	 */
	public void update(EventBean[] newData, EventBean[] oldData)
	{
		if (newData == null)
			return;

		// log each dispatched event
		for (EventBean event : newData)
			log.info("Dispatch event received --> " + event.getUnderlying());
	}

}
