/*
 * Immutable holder for the encoding, content type and length reported by a response, with the MIME
 * type derived from the content type when asked for.
 */
package com.dratefen.ios.foundation;

public class NSURLResponse
{
    private final String encodingName;
    private final String contentType;
    private final long contentLength;

    public NSURLResponse( String encodingName, String contentType, long contentLength )
    {
        this.encodingName = encodingName;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public String getEncodingName()
    {
        return encodingName;
    }

    public String getMIMEType()
    {
        String result;
        if( contentType == null )
        {
            result = null;
        }
        else
        {
            // Need to strip the stuff after ";", iff it exists
            // Example:
            //   "application/json; charset=utf-8"
            int semiIx = contentType.indexOf( ";" );
            // A value without ";" is returned whole; spaces before the semicolon stay, so
            // "text/html ;x" gives "text/html ".
            result = semiIx == -1 ? contentType : contentType.substring( 0, semiIx );
        }
        return result;
    }

    public long expectedContentLength()
    {
        return contentLength;
    }
}
