package com.dornelia.gbgs5;

import com.cinterion.io.ATCommandListener;

/**
 *  Class ControlURCListener provides events for unsolicited responses via AT interface
 */
 
public class ControlURCListener implements ATCommandListener
{
    /**
     * Used as a prefix on every printed line so that output from different listeners can be told
     * apart.
     */
    public String name = "?";

	//	... constructor ... ............................................
	public ControlURCListener(String name)
		{
		this.name = name;
		}
    
	// sends the AT response
	public void ATEvent(String event)
		{
		// All events are printed to stdout, which Control points at USB or USB1.
		System.out.println(this.name + ".ATEvent - " + event);
		}

	// indicate that the RING state changed
	public void RINGChanged(boolean state)
		{
		System.out.println(this.name + ".Ring changed to " + state);
		}

	// indicate that the Data Carier Detect state changed
	public void DCDChanged(boolean state)
		{
		System.out.println(this.name + ".DCD changed to " + state);
		}

	// indicate that the Data Set Ready state changed
	public void DSRChanged(boolean state)
		{
		System.out.println(this.name + ".DSR changed to " + state);
		}

	// indicate that the connection state changed
	public void CONNChanged(boolean state)
		{
		System.out.println(this.name + ".CONN changed to " + state);
		}


}
