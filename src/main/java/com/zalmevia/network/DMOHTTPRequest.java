/*
 * Wraps one NSURLConnection transfer, buffering the body and tracking a completion percentage. A
 * caller creates it with dataWithURL or dataWithRequest, sets a target with done and error
 * selectors and/or a delegate, then calls startRequest. The connection then calls the
 * connectionDid methods, which append data, update progress and, at the end, notify the target and
 * then the delegate before releasing the connection. An HTTP status of 400 or more, or a transport
 * error, also posts the backend connection-failure notification. The object set with setObject is
 * carried through for the caller.
 */
package com.zalmevia.network;

import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSHTTPURLResponse;
import com.dratefen.ios.foundation.NSMutableData;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;

public class DMOHTTPRequest extends NSObject {

	NSURL url;
	NSURLRequest request;
	NSURLConnection connection;
	NSMutableData data;
	/**
	 * Expected length comes from the response header, and determinateLength treats zero or less as
	 * unknown; received is the buffer's current length.
	 */
	long expectedContentLength;
	long receivedContentLength;
	int _lastResponseCode;
	/**
	 * Percentage of expected bytes received; it keeps its last value while the length is unknown.
	 */
	int completeProgress;
	boolean sentProgressOnce;
	Object object;
	Object target;

	/**
	 * Alternative to the target/selector pair; when both are set both are told, target first.
	 */
	interface DMOHTTPRequestDelegate {
	    void httpRequestDidFailWithError(DMOHTTPRequest sender, NSError error);
	    void httpRequestChangedCompleteProgress(DMOHTTPRequest sender,int completeProgress);
	    void httpRequestDidFinishLoading(DMOHTTPRequest sender);
	}

	Selector doneAction;
	Selector errorAction;
	DMOHTTPRequestDelegate delegate;

	public static DMOHTTPRequest dataWithURL(final NSURL url) {
		return new DMOHTTPRequest().initWithURL(url);
	}

	public static DMOHTTPRequest dataWithRequest(final NSURLRequest request) {

		return new DMOHTTPRequest().initWithRequest(request);
	}

	private DMOHTTPRequest initWithURL(final NSURL inURL) {
		url = inURL;
		data = new NSMutableData();

		_lastResponseCode = 0;
		return this;
	}

	private DMOHTTPRequest initWithRequest(final NSURLRequest inRequest) {
		request = inRequest;
		data = new NSMutableData();

		_lastResponseCode = 0;

		return this;
	}

	// Actions
	public void startRequest() {
		// A call while a connection exists does nothing. The buffer and response code are reset so
		// a restarted request drops bytes from a previous one.
		if (connection == null) {
			connection = new NSURLConnection()

					.initWithRequestDelegate(request(), this);

			data.setLength(0);

			_lastResponseCode = 0;
		}
	}

	/**
	 * Releases the connection without calling the done or error action or the delegate.
	 */
	public void cancelRequest() {
		_releaseConnection();
	}

	public void setTargetDoneActionAndErrorAction(final Object inTarget,
			final Selector inDone, final Selector inError) {
		target = inTarget;
		doneAction = inDone;
		errorAction = inError;
	}

	// Properties
	// -- Attach anything to it
	public Object object() {
		return object;
	}

	public void setObject(final Object inObject) {
		object = inObject;
	}

	public DMOHTTPRequestDelegate delegate() {
		return delegate;
	}

	public void setDelegate(final DMOHTTPRequestDelegate inDelegate) {
		delegate = inDelegate;
	}

	// Attributes
	public NSURLRequest request() {
		// Built lazily only for URL-based instances, with the protocol's cache policy and a
		// 60-second timeout.
		if (request == null) {
			request = NSURLRequest.requestWithURLCachePolicyAndTimeoutInterval(
					url, NSURLRequest.CachePolicy.NSURLRequestUseProtocolCachePolicy, 60.0f);
		}

		return request;
	}

	public NSURL url() {

		return url;
	}

	public NSMutableData data() {

		return data;
	}

	public int completeProgress() {

		return completeProgress;
	}

	public int lastResponseCode() {

		return _lastResponseCode;
	}

	/**
	 * True from startRequest until finishing, failing or cancelling releases the connection.
	 */
	public boolean loading() {
		return connection != null;
	}

	public boolean determinateLength() {
		return expectedContentLength > 0;
	}

	// Delegate: Connection changes
	@SelectorTarget
	public void connectionDidReceiveResponse(
			final NSURLConnection inConnection, final NSURLResponse inResponse) {
		long expectedLength = inResponse.expectedContentLength();

		int statusCode = ((NSHTTPURLResponse) inResponse).statusCode();

		if (statusCode >= 400) {
			NSNotificationCenter.defaultCenter()

					.postNotification(

							NSNotification.notificationWithNameAndObject(
									DMOBackendResponse.kDMOBackendConnectionFailureNotification,
									null));

		}

		_lastResponseCode = statusCode;

		// Clears the buffer on each response, so only the last response's body is kept.
		data.setLength(0);
		expectedContentLength = expectedLength;
		_computeCompleteProgress();
	}

	@SelectorTarget
	public void connectionDidReceiveData(final NSURLConnection inConnection,
			final byte[] inData) {
		data.appendDataByReference(inData);
		receivedContentLength = data.length();
		_computeCompleteProgress();
	}

	@SelectorTarget
	public void connectionDidFailWithError(final NSURLConnection inConnection,
			final NSError inError) {

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithNameAndObject(

				DMOBackendResponse.kDMOBackendConnectionFailureNotification,

				null

		));

		// Target and delegate run before the connection is released, so loading() is still true
		// inside their callbacks.
		if (target != null && errorAction != null) {

			NSObject.performSelectorWithObject(target, errorAction, this);
		}

		if (delegate != null) {
			delegate.httpRequestDidFailWithError(this, inError);
		}

		_releaseConnection();
	}

	@SelectorTarget
	public void connectionDidFinishLoading(final NSURLConnection inConnection) {

		if (target != null && doneAction != null) {
			NSObject.performSelectorWithObject(target, doneAction, this);
		}

		if (delegate != null) {
			delegate.httpRequestDidFinishLoading(this);
		}

		_releaseConnection();
	}

	private void _releaseConnection() {
		if (connection != null) {
			// Finish, failure and cancel all share this release, so it guards against a connection
			// already gone.
			connection.cancel();
			connection = null;
		}
	}

	private void _computeCompleteProgress() {
		int oldProgress = completeProgress;

		if (determinateLength()) {
			// Example: 500 of 2000 expected bytes gives (100*500)/2000 = 25; multiplying first
			// keeps integer division from truncating to 0.
			completeProgress = (int) ((100 * receivedContentLength) / expectedContentLength);
		}
		// Notifies only when the integer percentage changes, plus once at the first computation,
		// so the delegate gets an initial value even when the length is unknown.
		if (oldProgress != completeProgress || !sentProgressOnce) {
			sentProgressOnce = true;

			if (delegate != null) {
				delegate.httpRequestChangedCompleteProgress(this,
						completeProgress);
			}
		}
	}

}
