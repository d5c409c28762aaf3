/*
 * Three profile-loading stages, plus the notification name and userInfo key announcing changes.
 */
package com.zaldetia.coresocial.utilities;

public enum CSProfileLoadStatus
{
    Empty,
    FromCache,
    Complete;
    
    public static final String DidChangeNotification = "CSProfileLoadStatusDidChangeNotification";
    public static final String Key = "profileLoadStatus";
}
