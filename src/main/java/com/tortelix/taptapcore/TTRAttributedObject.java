/*
 * Serializable base that keeps attributes in a dictionary created on first write; subclasses set
 * and read values by key, setting null removes the key, and reads before any write return null.
 */
package com.tortelix.taptapcore;

import com.dratefen.ios.foundation.NSDictionary;

import java.io.Serializable;

public class TTRAttributedObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected NSDictionary attributes;

	public TTRAttributedObject init()
	{
		return this;
	}

	protected void setAttributeForKey(Object attrib, String key)
    {
    	if (attributes == null)
    		attributes = new NSDictionary();
    	if (attrib == null)
    		attributes.remove(key);
    	else
    		attributes.setObjectForKey(attrib, key);
    }
    
    protected Object attributeForKey(String key)
    {
        return attributes != null ? attributes.objectForKey(key) : null;
    }
}
