/*
 * Hold entry adding pickup location, a freeze id, and readiness, cancel and freeze flags to the
 * account fields.
 */
package com.pritetor.cadlmobile;

public class ObjHoldItem extends ObjAccountItem {
	
	public String itemPickupLocation;
	public boolean isReady;
	public boolean isCancellable;
	public boolean isFrozen;
	public boolean isFreezable;
	public String itemFreezeId;

}
