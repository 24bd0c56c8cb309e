/*
 * Checkout entry adding due-soon and overdue flags to the shared account fields.
 */
package com.pritetor.cadlmobile;

public class ObjCheckoutItem extends ObjAccountItem {
	
	public boolean isDueSoon;
	public boolean isOverdue;

}
