/*
 * Static helpers that give plain Java strings the operations of a Foundation-style string API:
 * hashing, placeholder formatting, lenient number and boolean parsing, URL encoding, file reading,
 * JSON parsing and splitting. Most methods take the string they work on as their first argument in
 * place of a receiver, so callers write NSString.intValue(s). The parsing helpers fall back to 0,
 * 0.0, false or an empty dictionary instead of throwing, while dataUsingEncoding throws
 * IllegalStateException for input it cannot handle.
 */
package com.dratefen.ios.foundation;

import android.util.Log;

import com.dratefen.android.Application;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.java.strings.HexUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class NSString
{
    /**
     * Caps the chunk size used by stringWithContentsOfFileEncodingAndError; it is public and
     * mutable, so a change affects every later read.
     */
    public static int gMaxReadBuffer = 255;

    public static String MD5Hash( String _this )
    {
        return HexUtility.toHexString( MD5HashBytes( _this ) );
    }

    public static byte[] MD5HashBytes( String _this )
    {
        // Stays null when MD5 or UTF-8 is unavailable; the failure is only logged, so callers get
        // null instead of an exception, otherwise the 16-byte MD5 digest of the UTF-8 bytes.
        byte[] digest = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            digest = md.digest( _this.getBytes( "UTF-8" ) );
        }
        catch( NoSuchAlgorithmException e )
        {
            Log.w( "NSString", "MD5 is not available", e );
        }
        catch( UnsupportedEncodingException e )
        {
            Log.w( "NSString", "Unsupported encoding UTF-8", e );
        }

        return digest;
    }

    public static String stringWithFormat( String format, Object... args )
    {
        String myFormat = format;
        // Each non-null argument replaces the leftmost remaining %@ with its toString(), so ("%@
        // of %@", "1", "2") gives "1 of 2"; quoteReplacement keeps $ and \ in a value literal
        // instead of reading them as group references. A null argument is skipped, so its %@ is
        // filled by the next argument, and other specifiers such as %d are left as they are.
        for( Object arg : args )
        {
            if( arg != null )
            {
                myFormat = myFormat.replaceFirst( "%@", Matcher.quoteReplacement( arg.toString() ) );
            }
        }
        return myFormat;
    }

    public static int intValue( String _this )
    {
        int nResult = 0;
        // Empty, non-numeric, padded or out-of-range input gives 0: "12a", " 5" and "3000000000"
        // all return 0.
        if( _this != null && _this.length() > 0 )
        {
            try
            {
                nResult = Integer.parseInt( _this );
            }
            catch( NumberFormatException e )
            {
            }
        }
        return nResult;
    }

    public static double doubleValue( String _this )
    {
        double nResult = 0.0;
        if( _this != null && _this.length() > 0 )
        {
            try
            {
                // Same fallback as intValue, but parseDouble trims surrounding whitespace, so "
                // 2.5" gives 2.5.
                nResult = Double.parseDouble( _this );
            }
            catch( NumberFormatException e )
            {
            }
        }
        return nResult;
    }

    public static boolean boolValue( String _this )
    {
        // True if the first character is one of YyTt or a digit 1-9, else false
        boolean bResult = false;
        if( _this != null && _this.length() > 0 )
        {
            char cFirstChar = _this.charAt( 0 );
            // Only the first character counts: "Yes", "true" and "10" are true, while "0", "No",
            // "-1" and " true" are false.
            if( cFirstChar == 'Y' || cFirstChar == 'y' ||
                    cFirstChar == 'T' || cFirstChar == 't' ||
                    ( cFirstChar >= '1' && cFirstChar <= '9' ) )
            {
                bResult = true;
            }
        }
        return bResult;
    }

    public static String encodedURLString( String _this )
    {
        // The single-argument URLEncoder.encode uses the platform default charset and form
        // encoding, so a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode( _this );
    }

    public static String encodedURLParameterString( String _this )
    {
        // Gives the same result as encodedURLString.
        return URLEncoder.encode( _this );
    }

    public static String stringByReplacingOccurrencesOfStringWithString( final String _this, final String search,
                                                                         final String replace )
    {
        return _this.replace( search, replace );
    }

    public static NSData dataUsingEncoding( String _this, NSStringEncoding encoding )
    {
        try
        {
            // Only UTF8 is handled; any other constant throws IllegalStateException, and an
            // encoding failure is rethrown as IllegalStateException without its cause.
            switch( encoding )
            {
                case UTF8:
                    // getBytes returns a fresh array, so handing it over without a copy leaves no
                    // other reference to it.
                    return NSData.dataWithBytesNoCopy( _this.getBytes( "UTF-8" ) );
                default:
                    throw new IllegalStateException( encoding + " is not supported." );
            }
        }
        catch( UnsupportedEncodingException e )
        {
            throw new IllegalStateException( encoding + " was not convertible to." );
        }
    }

    /**
     * Reads the whole file opened through the application as a string.
     *
     * @param filePath path of the file to open
     */
    public static String stringWithContentsOfFileEncodingAndError( final String filePath, final NSStringEncoding utf8,
                                                                   Out<NSError> error )
    {
        InputStream f = null;
        try
        {
            f = Application.instance().openFile( filePath );
            int nRead = 0;
            int nAvailable = f.available();
            // The buffer is sized to what the stream reports as available, capped at
            // gMaxReadBuffer: 1000 available gives 255, 40 gives 40, and 0 falls back to 255. The
            // loop reads until -1 regardless, so the size only sets the chunk length.
            int nToRead = nAvailable > 0 ? Math.min( nAvailable, gMaxReadBuffer ) : gMaxReadBuffer;
            byte[] buf = new byte[ nToRead ];
            ByteArrayOutputStream o = new ByteArrayOutputStream( nToRead );

            int nBytesRead = f.read( buf );
            while( nBytesRead != -1 )
            {
                o.write( buf, 0, nBytesRead );
                nRead += nBytesRead;
                nBytesRead = f.read( buf );
            }
            // The bytes are decoded with the platform default charset; the encoding parameter is
            // not consulted.
            return new String( o.toByteArray() );
        }
        catch( IOException e )
        {
            // On an IOException the error goes into the Out holder, which must therefore be
            // non-null, and null is returned.
            error.setValue( NSError.errorWithException( e ) );
            return null;
        }
        finally
        {
            if( f != null )
            {
                try
                {
                    f.close();
                }
                catch( IOException e )
                {
                    // Just try to close, so ignore
                }
            }
        }
    }

    public static NSDictionary JSONValue( final String json )
    {
        NSDictionary retDictionary;
        try
        {
            JSONObject jsonObject = new JSONObject( json );
            retDictionary = NSDictionary.dictionaryFromJSON( jsonObject );
        }
        catch( JSONException ex )
        {
            Log.w( "TTR", "NSString.JSONValue", ex );
            // Malformed JSON is logged and yields an empty dictionary instead of an exception.
            retDictionary = NSDictionary.dictionary();
        }
        return retDictionary;
    }

    public static NSArray<String> componentsSeparatedByString( String _this, String s )
    {
        // split treats s as a regular expression and drops trailing empty strings: "a,b,," with
        // "," gives [a, b], and "a.b" with "." gives an empty array because every character
        // matches.
        String[] results = _this.split( s );
        return NSArray.arrayWithArray( results );
    }

    public static NSArray<String> pathComponents( String path )
    {
        // Runs of slashes count as one separator and trailing empties are dropped: "/a//b/" gives
        // [/, a, b], "a/b" gives [a, b], and "" gives [/].
        String[] components = path.split( "/+" );
        // Make the leading slash count as its own independent component
        if( components.length >= 1 && components[ 0 ].length() == 0 )
        {
            components[ 0 ] = "/";
        }
        return NSArray.arrayWithArray( components );
    }

    public static String commaSeparatedValue( String _this )
    {
        // Non-numeric input reaches the formatter as 0 through intValue.
        return NSNumberFormatter.commaFormatter().stringFromNumber( NSString.intValue( _this ) );
    }

    public static String stringByReplacingPercentEscapes( String _this )
    {
        // URLDecoder.decode uses the platform default charset and also turns "+" into a space.
        return URLDecoder.decode( _this );
    }
}
