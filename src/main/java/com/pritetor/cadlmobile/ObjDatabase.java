/*
 * Plain record of a database's name, description, link and subjects, all strings.
 */
package com.pritetor.cadlmobile;

public class ObjDatabase {

	public String name;
	public String description;
	public String link;
	public String subjects;

}
