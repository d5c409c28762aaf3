/*
 * Builds a multipart POST request from a parameter dictionary and turns the backend's XML
 * property-list reply into a dictionary, which the status, reason and content accessors read.
 * After initWithConnectionAndPOSTDictionary, the reply is fetched in one of three ways:
 * synchronously, lazily on the first response() or jsonResponse() call, or asynchronously through
 * returnTargetActionAndUserData. The asynchronous path wraps the caller's selector in an
 * NSInvocation and hands the request to a DMOHTTPRequest. When that request completes,
 * _httpRequestDone parses the data, stores it as the response and invokes the caller's action with
 * this object and any user data. A static counter guarded by a shared lock tracks asynchronous
 * fetches in flight across all instances.
 */
package com.zalmevia.network;

import android.util.Log;

import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSHTTPURLResponse;
import com.dratefen.ios.foundation.NSInvocation;
import com.dratefen.ios.foundation.NSMethodSignature;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;

import java.nio.ByteBuffer;
import java.util.Map;

public class DMOBackendResponse extends NSObject {
	private static final String TAG = "TTR";

	/**
	 * The Content-Type header and the body's delimiters must use this same text; the body writes
	 * --boundary before each part and --boundary-- at the end.
	 */
	private static String multipartSeparator = "GOGO-87dae883c6039b244c0d341f45f8-SEP";

	/**
	 * Lock and count of asynchronous fetches in flight, shared by every instance;
	 * _asyncFetchResponse increments the count and _asyncResponseDone decrements it.
	 */
	private static String DMOBackendMutex = "mutex";
	private static int DMOBackendResponseCount = 0;

	public static String kDMOBackendConnectionFailureNotification = "BackendConnectionFailureNotification";

	NSURLRequest request;
	NSDictionary _params;
	NSDictionary _response;
	/**
	 * Starts empty, so jsonResponse() treats empty and null alike as not yet fetched.
	 */
	String _JSONresponse = "";
	DMOBackendConnection connection;
	DMOHTTPRequest httpRequest;
	/**
	 * Set by cancel() or clearReturnTarget(); once true, _asyncResponseDone still stores the reply
	 * but skips invoking the caller's action.
	 */
	boolean dontReturn;
	Object object;

	public DMOBackendConnection connection() {
		return connection;
	}

	public Object object() {
		return object;
	}

	public void setObject(Object inObject) {
		object = inObject;
	}

	public NSDictionary _params() {
		return _params;
	}

	public void set_params(NSDictionary _params) {
		this._params = _params;
	}

	public boolean ok() {
		// Success means the backend's own status code 1 inside the reply, not the HTTP status; a
		// missing status block gives -1 and so false.
		return statusCode() == 1;
	}

	/**
	 * If no reply is stored yet, this triggers a blocking fetch through response(). Returns -1
	 * when the reply lacks a status dictionary or a code inside it.
	 */
	public int statusCode() {
		NSDictionary status = response().dictionaryForKey("status");
		if (status != null) {
			Integer statusCode = status.integerForKey("code");
			if (statusCode != null)
				return statusCode;
		}
		return -1;
	}

	public String statusText() {
		NSDictionary status = response().dictionaryForKey("status");
		return (status != null) ? status.stringForKey("reason") : null;
	}

	/**
	 * An empty string is reported as null, so callers only need a null test; values of other types
	 * pass through unchanged.
	 */
	public Object content() {
		Object content = response().objectForKey("content");
		if (content != null
				&& (content instanceof String && ((String) content).length() == 0))
			content = null;
		return content;
	}

	// Several HTTP response handling methods
	public String jsonResponse() {
		// Refetches on each call while the cached text is null or empty, so a failed fetch is
		// retried next time; this request is sent separately from the one response() sends.
		if (_JSONresponse == null || _JSONresponse.length() == 0)
			_JSONresponse = this._fetchJSONResponseForRequest(request);
		return _JSONresponse;
	}

	public NSDictionary response() {
		if (_response == null)
			_response = this._fetchResponseForRequest(request);

		// Runs on every call, including ones that return the cached reply, so the connection sees
		// the standard fields each time the response is read.
		connection._processStandardResponseFields(_response);

		return _response;
	}

	public DMOBackendResponse initWithConnectionAndPOSTDictionary(
			DMOBackendConnection inConnection, NSDictionary inParams) {

		connection = inConnection;
		_params = inParams;

		// Prepares request
		// -- Posts files, user info as multipart form data or regular post
		// data.
		request = new NSURLRequest();
		request.setCachePolicy(NSURLRequest.CachePolicy.ReloadIgnoringLocalAndRemoteCacheData);
		request.setURL(connection.URL());
		request.setHTTPMethod("POST");

		StringBuilder body = new StringBuilder();

		String contentType = "multipart/form-data; boundary="
				+ multipartSeparator;
		// Value comes first and header name second in this call.
		request.setValueForHTTPHeaderField(contentType, "Content-Type");

		// Parts appear in the dictionary's iteration order. ByteBuffer and NSData values become
		// file parts named uplodedPhoto with octet-stream type; other values become text fields
		// via toString(). Null values are logged and left out of the body.
		for (Map.Entry<String, Object> entry : inParams.entrySet()) {

			Object value = entry.getValue();

			if (value instanceof ByteBuffer) {
				String addstr = String
						.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"uplodedPhoto\"\r\nContent-Type: application/octet-stream\r\n\r\n",
								multipartSeparator, entry.getKey());
				body.append(addstr);
				body.append(((ByteBuffer) value).asCharBuffer());

				body.append("\r\n");
			} else if (value instanceof NSData) {
				String addstr = String
						.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"uplodedPhoto\"\r\nContent-Type: application/octet-stream\r\n\r\n",
								multipartSeparator, entry.getKey());
				body.append(addstr);
				body.append(value.toString());
				body.append("\r\n");
			} else if (value != null) {
				// Example: entry name="bo" appends --boundary, a Content-Disposition line naming
				// the field name, a blank line, bo and CRLF.
				String addstr = String
						.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
								multipartSeparator, entry.getKey(),
								value.toString());
				body.append(addstr);
			} else {
				Log.e(TAG, entry.getKey() + " has a null value - "
						+ inParams.toString());
			}
		}

		// Written even when no part was, in which case the body is just this closing line.
		body.append("--").append(multipartSeparator).append("--\r\n");
		request.setHTTPBody(body);

		// Clears any earlier reply so the next response() fetches for this new request.
		_response = null;
		return this;
	}

	// Fetches the response asynchronously and discards the result.
	public void ignoreReturn() {
		// The action is a no-op on this object, so the reply is still fetched, stored and passed
		// through response(), but no other code reacts.
		returnTargetAndAction(this, new Selector("_ignoreReturn"));
	}

	public void returnTargetAndAction(Object inTarget, Selector inAction) {
		returnTargetActionAndUserData(inTarget, inAction, null);
	}

	public void returnTargetActionAndUserData(Object inTarget,
			Selector inAction, final NSDictionary userData) {
		// We first provide an NSInvocation for the given action so that we can
		// tell
		// it information when the connection is done.
		NSMethodSignature sig = NSObject.methodSignatureForSelector(inTarget,
				inAction);
		// Built now but invoked only in _asyncResponseDone, after the reply has arrived.
		NSInvocation call = NSInvocation.invocationWithMethodSignature(sig);
		call.setTarget(inTarget);
		call.setSelector(inAction);
		// Let's set a return target and attach the invocation for later.
		final NSDictionary results = NSDictionary.dictionaryWithObjectsAndKeys(

		call, "return",

		request,
				"request",

				(userData != null) ? userData : null,
				(userData != null) ? "userData" : null,

				null);
		// userData and its key are both null when none was given. The details dictionary rides
		// along as the DMOHTTPRequest's attached object and comes back in _httpRequestDone.
		_asyncFetchResponse(results);

	}

	// Fetch response synchronously
	private NSDictionary fetchResponseSyncronously() {
		return _fetchResponseForRequest(request);
	}

	/**
	 * Requires an asynchronous fetch in flight, because only _asyncFetchResponse sets httpRequest
	 * and _httpRequestDone clears it.
	 */
	private void cancel() {
		httpRequest.cancelRequest();
		dontReturn = true;
	}

	private void clearReturnTarget() {
		dontReturn = true;
	}

	/**
	 * Sends the request again and blocks until it finishes; the response and error are collected
	 * but not examined, so only the body's text comes back.
	 */
	private String _fetchJSONResponseForRequest(NSURLRequest inRequest) {
		Out<NSURLResponse> response = new Out<NSURLResponse>();

		Out<NSError> error = new Out<NSError>();
		NSData data;
		data = NSURLConnection.sendSynchronousRequestReturningResponseAndError(
				inRequest, response, error);

		// No data when the request failed.
		return data == null ? null : data.toString();
	}

	private NSDictionary _fetchResponseForRequest(NSURLRequest inRequest) {
		Out<NSURLResponse> response = new Out<NSURLResponse>();
		Out<NSError> error = new Out<NSError>();

		NSData data;
		data = NSURLConnection.sendSynchronousRequestReturningResponseAndError(
				inRequest, response, error);

		int statusCode;
		if (response.hasValue() && response.getValue() != null) {
			statusCode = ((NSHTTPURLResponse) response.getValue())
					.statusCode();
		} else {
			// A missing response counts as 500, so a request with no HTTP reply is treated below
			// as a server failure.
			statusCode = 500;
		}

		// Any of these conditions posts the failure notification, but parsing still goes on; a 404
		// with a valid XML body still yields its dictionary.
		if (statusCode >= 400 || ((error.hasValue() && error.getValue() != null)) || data == null) {
			NSNotificationCenter.defaultCenter()
					.postNotificationNameAndObject(
							DMOBackendResponse.kDMOBackendConnectionFailureNotification,
							null);
		}

		// The response is parsed as an XML property list; anything
		// unparsable yields an empty dictionary.

		NSDictionary ret = (NSDictionary) NSPropertyListSerialization
				.propertyListWithDataOptionsFormatAndError(
						data,
						NSPropertyListSerialization.NSPropertyListReadOptions.Default,
						NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
						null);
		if (ret == null) {
			ret = NSDictionary.dictionary();
		}
		return ret;
	}

	private void _asyncFetchResponse(NSDictionary inDetails) {
		synchronized (DMOBackendMutex) {
			// The count rises before the transfer starts and falls in _asyncResponseDone, so it
			// equals the number of fetches whose done callback has not run yet.
			DMOBackendResponseCount++;
		}

		// Keep track of the request so that it can be cancelled.
		httpRequest = DMOHTTPRequest
				.dataWithRequest((NSURLRequest) inDetails.objectForKey("request"));
		// One selector handles both success and error, so a failed transfer also reaches
		// _httpRequestDone and the caller's action still runs with whatever data arrived.
		httpRequest.setTargetDoneActionAndErrorAction(this, new Selector("_httpRequestDone"), new Selector("_httpRequestDone"));

		// Attach the connection details to use later
		httpRequest.setObject(inDetails);
		// The details are attached before starting, so any callback finds them.
		httpRequest.startRequest();

	}

	@SelectorTarget
	public void _ignoreReturn(Object r) {

	}

	@SelectorTarget
	public void _httpRequestDone(DMOHTTPRequest inRequest) {

		Out<NSError> error = new Out<NSError>();

		// Reads the httpRequest field, the same object passed as inRequest. After an error
		// callback its data may be partial or empty, and anything unparsable becomes an empty
		// dictionary below.
		NSDictionary response = (NSDictionary) NSPropertyListSerialization.propertyListWithDataOptionsFormatAndError(
				httpRequest.data(),
				NSPropertyListSerialization.NSPropertyListReadOptions.Default,
				NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
				error);

		if (error.hasValue()) {
			Log.e(TAG, "NSPropertyListSerialization error: " + error.getValue());
		}

		if (response == null) {
			response = NSDictionary.dictionary();
		}

		NSDictionary details = (NSDictionary) httpRequest.object();
		// Read as a dictionary, matching what returnTargetActionAndUserData stored under this key.
		NSDictionary userDataDict = details.dictionaryForKey("userData");
		NSDictionary results = NSDictionary.dictionaryWithObjectsAndKeys(

		    response, "response",

		    details.objectForKey("return"), "return",

		    (userDataDict != null) ? userDataDict : null, (userDataDict != null) ? "userData" : null,

		    null);

		_asyncResponseDone(results);
		// Cleared only after the caller's action has run; a later fetch creates a fresh
		// DMOHTTPRequest.
		httpRequest = null;
	}

	private void _asyncResponseDone(NSDictionary results) {
		// Let's mark that we are done with the call -- no waits necessary
		synchronized (DMOBackendMutex) {
			DMOBackendResponseCount--;
			if (DMOBackendResponseCount == 0) {
			}
		}

		// Replaces any earlier reply, so response() below returns this one instead of fetching
		// synchronously.
		_response = (NSDictionary) results.objectForKey("response");

		// Allow the records to be parsed
		response();

		if (!dontReturn) {
			NSInvocation call = (NSInvocation) results.objectForKey("return");
			// Explicit arguments start at index 2, after two implicit slots: a one-argument action
			// receives this response, and a two-argument one can also receive the user data.
			if (call.methodSignature().numberOfArguments() > 2) {
				// argument index 2 is the sender of the
				// invocation
				call.setArgumentAtIndex(this, 2);
			}

			// User data goes into slot 3 only when it was supplied and the action takes a second
			// argument; otherwise that slot is left unset.
			if (((results.objectForKey("userData") != null))
					&& call.methodSignature().numberOfArguments() > 3) {
				NSDictionary userData = (NSDictionary) results
						.objectForKey("userData");
				call.setArgumentAtIndex(userData, 3);
			}

			call.invoke();
		}
	}

}
