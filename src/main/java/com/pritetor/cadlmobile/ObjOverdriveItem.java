/*
 * Row data for OverdriveAdapter: title, media type, copies text, availability flag, cover URL,
 * link and type.
 */
package com.pritetor.cadlmobile;

public class ObjOverdriveItem {
	public String title;
	public String mediaType;
	public boolean isAvailable;
	public String coverImage;
	public String copiesAvailable;
	public String link;
	public String type;

}
