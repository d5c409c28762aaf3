/*
 * Mutable description of an HTTP request that NSURLConnection reads when it runs: URL, cache
 * policy, timeout in seconds, method, headers and an optional body. Defaults are GET, a 60-second
 * timeout, the protocol cache policy, no headers and no body; the initializers return this for
 * chaining.
 */
package com.dratefen.ios.foundation;

import java.util.HashMap;
import java.util.Map;

public class NSURLRequest
{
    private NSURL url = null;
    private CachePolicy cachePolicy = CachePolicy.NSURLRequestUseProtocolCachePolicy;
    private float timeoutS = 60;
    private String httpMethod = "GET";
    /**
     * Package-private so NSURLConnection can copy the entries directly onto the connection.
     */
    Map<String, String> headerFields = new HashMap<String, String>();
    private CharSequence body = null;

    public static NSURLRequest requestWithURL( NSURL url )
    {
        return new NSURLRequest().initWithURL( url );
    }

    public static NSURLRequest requestWithURLCachePolicyAndTimeoutInterval(
            NSURL url, CachePolicy cachePolicy, float timeoutInterval )
    {
        return new NSURLRequest().initWithURLCachePolicyAndTimeoutInterval( url, cachePolicy, timeoutInterval );
    }

    public NSURLRequest initWithURL( NSURL url )
    {
        this.url = url;
        return this;
    }

    public NSURLRequest initWithURLCachePolicyAndTimeoutInterval(
            NSURL url, CachePolicy cachePolicy, float timeoutS )
    {
        this.url = url;
        this.cachePolicy = cachePolicy;
        this.timeoutS = timeoutS;
        return this;
    }

    public NSURL getURL()
    {
        return url;
    }

    public void setURL( NSURL url )
    {
        this.url = url;
    }

    public CachePolicy getCachePolicy()
    {
        return cachePolicy;
    }

    public void setCachePolicy( CachePolicy cachePolicy )
    {
        this.cachePolicy = cachePolicy;
    }

    public float getTimeout()
    {
        return timeoutS;
    }

    public void setTimeout( float timeoutS )
    {
        this.timeoutS = timeoutS;
    }

    public String getHttpMethod()
    {
        return httpMethod;
    }

    public void setHTTPMethod( String method )
    {
        this.httpMethod = method;
    }

    /**
     * The value comes first, then the field name. Setting the same field again replaces its value,
     * and keys are case-sensitive, so "Accept" and "accept" are both sent.
     */
    public void setValueForHTTPHeaderField( String value, String headerField )
    {
        headerFields.put( headerField, value );
    }

    public CharSequence getBody()
    {
        return body;
    }

    /**
     * A non-null body makes NSURLConnection enable output and write it before reading the
     * response.
     */
    public void setHTTPBody( CharSequence body )
    {
        this.body = body;
    }

    /**
     * Only the first two constants disable caching in NSURLConnection; the other two leave caches
     * on.
     */
    public static enum CachePolicy
    {
        ReloadIgnoringLocalAndRemoteCacheData,
        ReloadIgnoringCacheData,
        NSURLRequestUseProtocolCachePolicy,
        NSURLRequestReturnCacheDataElseLoad, ;
    }
}
