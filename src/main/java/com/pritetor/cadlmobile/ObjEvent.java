package com.pritetor.cadlmobile;

/**
 * Class containing details about a community event at a library.
 *
 */

public class ObjEvent {

	/**
	 * Plain public fields holding text for one event, filled by whatever code creates it.
	 */
	public String eventName;
	public String eventLibrary;
	public String eventLocation;
	public String eventDescription;
	public String eventDate;
	public String eventTime;
	public String eventType;
	public String eventLink;
	public int eventSignup;
}
