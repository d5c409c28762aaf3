/*
 * An NSURLResponse that also holds the HTTP status code, set once in the constructor and read
 * through statusCode.
 */
package com.dratefen.ios.foundation;

public class NSHTTPURLResponse extends NSURLResponse
{
    private final int statusCode;

    public NSHTTPURLResponse( String encodingName, String contentType, long contentLength, int statusCode )
    {
        super( encodingName, contentType, contentLength );
        this.statusCode = statusCode;
    }

    public int statusCode()
    {
        return statusCode;
    }
}
