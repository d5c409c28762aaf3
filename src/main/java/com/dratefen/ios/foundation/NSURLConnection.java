/*
 * Performs the HTTP request described by an NSURLRequest and reports progress to a delegate object
 * by invoking named callbacks: connectionDidReceiveResponse, connectionDidReceiveData for each
 * chunk, then connectionDidFinishLoading or connectionDidFailWithError. An asynchronous connection
 * runs on a shared pool thread and posts each callback to the Handler of the thread that called
 * start. The synchronous entry never calls start, so with no Handler it runs the transfer on the
 * calling thread and delivers callbacks inline to a private delegate that collects the bytes. The
 * volatile cancelled flag is shared by the read loop and callback delivery.
 */
package com.dratefen.ios.foundation;

import android.os.Handler;
import android.util.Log;

import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.TTRPreprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NSURLConnection implements Runnable
{
    /**
     * One pool of five threads serves every connection; further connections wait in its queue.
     */
    private static ExecutorService downloadService = Executors.newFixedThreadPool( 5 );
    Object delegate;
    /**
     * Stays null until start, and fire uses that to choose between posting and running inline.
     */
    private Handler handler;
    private NSURLRequest request;
    /**
     * Makes start idempotent: a second call neither resubmits the connection nor replaces the
     * Handler.
     */
    private boolean started = false;
    /**
     * Volatile because cancel may be called from a different thread than the pool thread executing
     * run.
     */
    private volatile boolean cancelled = false;

    public static NSData sendSynchronousRequestReturningResponseAndError(
            NSURLRequest request, Out<NSURLResponse> outResponse, Out<NSError> outError )
    {
        // Filled by connectionDidReceiveData and returned even on failure, so a failed request
        // yields whatever bytes arrived, possibly none.
        final NSMutableData returnData = new NSMutableData();

        Object delegate = new Object()
        {
            @SelectorTarget
            public void connectionDidReceiveResponse( NSURLConnection connection, NSURLResponse response )
            {
                outResponse.setValue( response );
            }

            @SelectorTarget
            public void connectionDidReceiveData( NSURLConnection connection, byte[] data )
            {
                returnData.appendDataByReference( data );
            }

            @SelectorTarget
            public void connectionDidFinishLoading( NSURLConnection connection )
            {

            }

            @SelectorTarget
            public void connectionDidFailWithError( NSURLConnection connection, NSError error )
            {
                if( !outResponse.hasValue() )
                {
                    outResponse.setValue( null );
                }
                // outError may be null, but outResponse is used unchecked and must be supplied.
                if( outError != null )
                {
                    outError.setValue( error );
                }
            }
        };

        // Create a connection, and run it synchronously
        NSURLConnection connection = new NSURLConnection().initWithRequestDelegateAndStartImmediately( request,
                delegate, false );
        // run executes on this thread and blocks; since start was never called, handler is null
        // and every callback runs inline, so returnData is complete when run returns.
        connection.run();
        return returnData;
    }

    public static NSURLConnection connectionWithRequestDelegate( final NSURLRequest request, final Object delegate )
    {
        return new NSURLConnection().initWithRequestDelegateAndStartImmediately( request, delegate, true );
    }

    public NSURLConnection initWithRequestDelegate( final NSURLRequest request, final Object delegate )
    {
        return initWithRequestDelegateAndStartImmediately( request, delegate, true );
    }

    /**
     * With startImmediately false, the caller must call start later or call run directly, as the
     * synchronous path does.
     */
    public NSURLConnection initWithRequestDelegateAndStartImmediately(
            final NSURLRequest request, final Object delegate, boolean startImmediately )
    {
        this.request = request;
        this.delegate = delegate;
        if( startImmediately )
        {
            start();
        }
        return this;
    }

    public void start()
    {
        if( !started )
        {
            started = true;
            // Handler() binds to the calling thread's Looper, so start must be called on a thread
            // that has one, such as the main thread; elsewhere the constructor throws.
            handler = new Handler();
            downloadService.submit( this );
        }
    }

    /**
     * The transfer stops and no further callback reaches the delegate.
     */
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public void run()
    {
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection;
        try
        {
            // A URL that toURL cannot parse comes back null, so openConnection throws
            // NullPointerException and the request ends in the generic failure branch.
            URL url = request.getURL().toURL();
            if( TTRPreprocessor.useProxy() )
            {
                connection = (HttpURLConnection)url.openConnection(
                        new Proxy( Proxy.Type.HTTP,
                                new InetSocketAddress( TTRPreprocessor.getProxyHost(), TTRPreprocessor.getProxyPort
                                        () ) ) );
            }
            else
            {
                connection = (HttpURLConnection)url.openConnection();
            }
            // Caching is turned off only for the two Reload policies; the other two allow it.
            connection.setUseCaches(
                    request.getCachePolicy() !=
                            NSURLRequest.CachePolicy.ReloadIgnoringLocalAndRemoteCacheData &&
                            request.getCachePolicy() !=
                                    NSURLRequest.CachePolicy.ReloadIgnoringCacheData );
            // Seconds become truncated milliseconds, so the 60 s default gives 60000. Only the
            // connect timeout is set, so reads use the connection's default.
            connection.setConnectTimeout( (int)( request.getTimeout() * 1000 ) );
            connection.setRequestMethod( request.getHttpMethod() );
            for( Map.Entry<String, String> header : request.headerFields.entrySet() )
            {
                connection.setRequestProperty( header.getKey(), header.getValue() );
            }
            if( request.getBody() != null )
            {
                connection.setDoOutput( true );
                OutputStreamWriter out = new OutputStreamWriter( connection.getOutputStream() );
                try
                {
                    out.append( request.getBody() );
                    out.flush();
                }
                finally
                {
                    out.close();
                }
            }

            // getResponseCode sends the request and reads the status, so the response callback
            // fires before any body is read; the content length is -1 when the server gives none.
            fire_connectionDidReceiveResponse(
                    new NSHTTPURLResponse(
                            connection.getContentEncoding(), connection.getContentType(), connection.getContentLength(),
                            connection.getResponseCode() ) );

            byte[] buf = new byte[ 1024 * 32 ];
            // For an error status such as 404, getInputStream throws, so the delegate receives the
            // response and then a failure.
            InputStream is = connection.getInputStream();
            try
            {
                // Stops at end of stream or once cancelled; connectionDidFinishLoading is still
                // fired afterwards, but fire drops it when cancelled.
                for( int nRead = is.read( buf ); nRead > 0 && !cancelled; nRead = is.read( buf ) )
                {
                    fire_connectionDidReceiveData( buf, nRead );
                }
            }
            finally
            {
                is.close();
            }
            fire_connectionDidFinishLoading();
        }
        catch( IllegalStateException ex )
        {
            fire_connectionDidFailWithError( NSError.errorWithException( ex ) );
        }
        catch( IOException ex )
        {
            fire_connectionDidFailWithError( NSError.errorWithException( ex ) );
        }
        catch( Throwable ex )
        {
            // Any other throwable, including that NullPointerException, is logged and reported as
            // a generic error in domain "NSURLConnection" with code 0 and no exception attached.
            Log.e( "TTR", request.getURL() + ": Connection failed", ex );

            fire_connectionDidFailWithError( NSError.errorWithDomainCodeAndUserInfo( "NSURLConnection", 0, null ) );
        }
        finally
        {
            long endTime = System.currentTimeMillis();
            Log.d( "NSURLConnection", request.getURL() + ": Connection took " + ( endTime - startTime ) + "ms" );
        }
    }

    private void fire_connectionDidReceiveResponse( final NSURLResponse response )
    {
        java.lang.Runnable runnable = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                // Each callback is looked up by name on the delegate and skipped if the delegate
                // does not respond to it.
                new Selector( "connectionDidReceiveResponse" ).invokeIfRespondsToSelector( delegate,
                        NSURLConnection.this,
                        response );
            }
        };
        fire( runnable );
    }

    private void fire_connectionDidReceiveData( final byte[] data, int length )
    {
        // buf is reused by the next read while this callback may still wait in the Handler queue,
        // so each chunk gets its own array of exactly length bytes.
        final byte[] dataCopy = new byte[ length ];
        System.arraycopy( data, 0, dataCopy, 0, length );

        java.lang.Runnable runnable = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                new Selector( "connectionDidReceiveData" ).invokeIfRespondsToSelector( delegate,
                        NSURLConnection.this,
                        dataCopy );
            }
        };
        fire( runnable );
    }

    private void fire_connectionDidFinishLoading()
    {
        java.lang.Runnable runnable = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                new Selector( "connectionDidFinishLoading" ).invokeIfRespondsToSelector( delegate,
                        NSURLConnection.this );
            }
        };
        fire( runnable );
    }

    private void fire_connectionDidFailWithError( final NSError error )
    {
        java.lang.Runnable runnable = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                new Selector( "connectionDidFailWithError" ).invokeIfRespondsToSelector( delegate,
                        NSURLConnection.this,
                        error );
            }
        };
        fire( runnable );
    }

    /**
     * Posts to the starting thread's Looper. With no Handler, as in the synchronous call, it runs
     * at once on the current thread. A callback of a cancelled connection is dropped.
     */
    private void fire( final java.lang.Runnable runnable )
    {
        java.lang.Runnable unlessCancelled = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                // cancelled is checked when the callback runs, not when it is queued, so
                // cancelling also suppresses callbacks already posted.
                if( !cancelled )
                {
                    runnable.run();
                }
            }
        };
        if( handler != null )
        {
            handler.post( unlessCancelled );
        }
        else
        {
            unlessCancelled.run();
        }
    }
}
