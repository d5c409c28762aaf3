package com.dratefen.ios.foundation;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.commons.lang.NotImplementedException;

public class NSURL extends NSObject
{
    private final Uri uri;

    public static NSURL URLWithString( String url )
    {
        return new NSURL( url );
    }

    public static NSURL URLWithURI( URI url )
    {
        return new NSURL( url.toString() );
    }

    private NSURL( String url )
    {
        // Uri.parse does not validate, so an invalid string still builds an NSURL; problems show
        // up later, for instance as null from toURL.
        uri = Uri.parse( url );
    }

    public URL toURL()
    {
        URL ret = null;
        try
        {
            // java.net.URL rejects a string without a known protocol, such as "example.com/x";
            // that case returns null.
            ret = new URL( uri.toString() );
        }
        catch( MalformedURLException e )
        {
        }
        return ret;
    }

    @Override
    public String toString()
    {
        return uri.toString();
    }

    public String absoluteString()
    {
        return toString();
    }

    public static NSURL fileURLWithPath( String localFilePath )
    {
        throw new NotImplementedException();
    }

    public String fragment()
    {
        String fragment = uri.getEncodedFragment();
        if( fragment == null )
        {
            fragment = "";
        }
        return fragment;
    }

    public String host()
    {
        String host = uri.getHost();
        if( host == null )
        {
            host = "";
        }
        return host;
    }

    public String scheme()
    {
        String scheme = uri.getScheme();
        if( scheme == null )
        {
            scheme = "";
        }
        return scheme;
    }

    public Integer port()
    {
        Integer port = null;
        int uriPort = uri.getPort();
        if( uriPort != -1 )
        {
            port = uriPort;
        }
        return port;
    }

    public String path()
    {
        String path = uri.getEncodedPath();
        if( path == null )
        {
            path = "";
        }
        return path;
    }

    public String query()
    {
        String query = uri.getEncodedQuery();
        if( query == null )
        {
            query = "";
        }
        return query;
    }

    public String fullURL()
    {
        StringBuilder resourceSpecifier = new StringBuilder();
        resourceSpecifier.append( scheme() + "://" );
        resourceSpecifier.append( host() );
        Integer port = port();
        if( port != null )
        {
            resourceSpecifier.append( ":" + port.toString() );
        }

        String path = path();
        if( path.length() > 0 )
        {
            resourceSpecifier.append( path );
        }

        String query = query();
        if( query.length() > 0 )
        {
            resourceSpecifier.append( "?" + query );
        }

        String fragment = fragment();
        if( fragment.length() > 0 )
        {
            resourceSpecifier.append( "#" + fragment );
        }

        return resourceSpecifier.toString();
    }

    public String fullURLMinusFragment()
    {
        String updatedPrefixFullURL = fullURL();
        String fullURLMinusFragment = updatedPrefixFullURL;
        String fragment = fragment();
        if( fragment.length() > 0 )
        {
            // The fragment is appended last, so dropping its length plus one for "#" removes it;
            // "/a#top" loses 4 characters.
            fullURLMinusFragment = updatedPrefixFullURL.substring( 0, updatedPrefixFullURL.length() - fragment.length() -
                    1 );
        }
        return fullURLMinusFragment;
    }

    public String resourceSpecifier()
    {
        String resourceSpecifier = uri.getEncodedSchemeSpecificPart();
        if( uri.getFragment() != null )
        {
            resourceSpecifier += "#" + uri.getFragment();
        }
        if( resourceSpecifier == null )
        {
            resourceSpecifier = "";
        }
        return resourceSpecifier;
    }

    /**
     * Returns the wrapped Uri itself, not a copy.
     */
    public Uri toUri()
    {
        return uri;
    }
}
