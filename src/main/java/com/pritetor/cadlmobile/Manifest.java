/*
 * Custom permission name MainActivity requires from message broadcast senders.
 */
package com.pritetor.cadlmobile;

public final class Manifest
{
    
 public static final class permission {
 public static final java.lang.String C2D_MESSAGE = "com.pritetor.cadlmobile.permission.C2D_MESSAGE";
} 
}
