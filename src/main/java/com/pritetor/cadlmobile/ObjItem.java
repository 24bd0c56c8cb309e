/*
 * The new and on-order tasks fill only title, coverImage, uid, details and the two flags; Gson
 * serializes fields by name, so renaming one changes the JSON passed to the details screen.
 */
package com.pritetor.cadlmobile;

public class ObjItem {
	public String title;
	public String author;
	public String publisher;
	public String isbn;
	public String summary;
	public String libraries;
	public String material;
	public String picked;
	public String link;
	public String uid;
	public String coverImage;
	
	public boolean isDigital;
	public boolean isRequestable;
	
	// Extended properties
	public String details;
	public String review;
	public String callnumber;
	public String type;
	public String leader;
	
}
