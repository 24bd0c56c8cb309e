/*
 * Base for account entries: title, id and status, extended by checkout and hold items.
 */
package com.pritetor.cadlmobile;

public class ObjAccountItem {
	public String itemTitle;
	public String itemID;
	public String itemStatus;
}
