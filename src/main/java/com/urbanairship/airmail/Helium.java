/*
 * Speaks a framed protocol over one socket, where each frame is a 2-byte length followed by its
 * payload. readResponse treats a zero length as a keepalive; otherwise it base64-decodes and
 * decrypts the payload with UA.tut, parses an Rpc.Request and dispatches on its method id to
 * handleRegistration or handleNotification. register builds the outgoing Register message,
 * encrypts and base64-encodes it, and wraps it in an envelope sent through sendRequest. Seen
 * message ids live in a static map shared by every instance.
 */
package com.urbanairship.airmail;

import android.content.Context;
import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.urbanairship.Crypto;
import com.urbanairship.ExceptionHandler;
import com.urbanairship.Logger;
import com.urbanairship.push.proto.Messages;
import com.urbanairship.push.proto.Rpc;
import com.urbanairship.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Helium {

	public class HeliumException extends Exception {
		private static final long serialVersionUID = 1L;

		public HeliumException(String message) {
			super(message);
		}
	}

	/**
	 * Holds only the latest message id per package, so a repeat is caught only when no other
	 * message for that package came in between.
	 */
	public static HashMap<String, String> pushIDs = new HashMap<String, String>();
	CodedInputStream in;
	OutputStream out;
	UAShared mixin = UAShared.get();
	public Socket socket;
	public Context context;

	public Helium(Socket s, Context ctx) throws IOException {
		super();
		this.socket = s;
		this.context = ctx;
		this.in = CodedInputStream.newInstance(s.getInputStream());
		this.out = s.getOutputStream();
	}

	public boolean messageAlreadySent(String pkg, String messageId) {
		return Helium.pushIDs.containsKey(pkg)
				&& Helium.pushIDs.get(pkg).equals(messageId);
	}

	public void recordMessage(String pkg, String messageId) {
		Helium.pushIDs.put(pkg, messageId);
	}

	public void handleFailure(Rpc.Request request) {
		Logger.error("Got a bad request!");
	}

	public void readResponse() throws IOException, HeliumException,
			Crypto.NullUUID {

		// ByteBuffer reads big-endian by default, so bytes 0x01 0x2C give a size of 300.
		byte[] sizebytes = in.readRawBytes(2);
		ByteBuffer bb = ByteBuffer.wrap(sizebytes);
		short size = bb.getShort();

		if (size == 0) {
			Logger.debug("keepalive read");
			// Zero-length frames carry no body; only the keepalive time is updated.
			AirMailService.lastKeepAlive = new Date();
		} else if (UA.tut == null) {
			// the payload cannot be decrypted without the tut
			throw new HeliumException("tut unknown!");
		} else {
			// The frame body is base64 text of the encrypted Rpc.Request bytes, so decoding must
			// come before decryption.
			byte[] base64Message = in.readRawBytes(size);
			byte[] encryptedMessage = Base64.decode(base64Message);
			Crypto crypto = new Crypto(UA.tut);
			byte[] message = crypto.decrypt(encryptedMessage);
			Rpc.Request res = Rpc.Request.parseFrom(message);
			Logger.debug("response read");

			if (res.getMethodId() == Messages.AirshipMethod.REGISTER) {
				handleRegistration(Messages.RegistrationResponse.parseFrom(res
						.getBody()));
			} else if (res.getMethodId() == Messages.AirshipMethod.PUSH_NOTIFICATION) {
				handleNotification(Messages.PushNotification.parseFrom(res
						.getBody()));
			} else {
				handleFailure(res);
			}
		}
	}

	public void handleNotification(Messages.PushNotification push) {
		String pkg = push.getPackageName();
		String msgID = push.getMessageId();
		Logger.debug("Got appid: " + pkg);

		// This check runs before the duplicate check, so pushes dropped while disabled are never
		// recorded as sent.
		if (!mixin.pushEnabled()) {
			Logger.warn("Got push notification, but pushes are disabled on this device");
			return;
		}

		if (this.messageAlreadySent(pkg, msgID)) {
			Logger.info("Message " + msgID + " already sent. Discarding.");
			return;
		} else {
			Logger.info("Message " + msgID + " received.");
			// The id is recorded before the relier lookup, so a message for a missing or disabled
			// relier still counts as sent.
			this.recordMessage(pkg, msgID);
		}

		Relier relier = Relier.get(pkg, context);
		if (relier == null || !relier.enabled()) {
			Logger.warn(String.format(
					"Got push notification for disabled relier! (%s)",
					(relier == null ? "null" : relier.pkgName)));
			return;
		} else {
			relier.deliverPush(push);
		}
	}

	public void handleRegistration(Messages.RegistrationResponse reg) {
		Logger.debug("Registration response received!");
		List<Messages.Relier> good = reg.getValidReliersList();
		List<Messages.Relier> bad = reg.getInvalidReliersList();
		String goodApps = "";
		for (Messages.Relier r : good) {
			goodApps += r.getPackage() + " ";
		}
		String badApps = "";
		for (Messages.Relier r : bad) {
			badApps += r.getPackage() + " ";
		}
		Logger.debug("Valid: " + goodApps);
		Logger.debug("Invalid: " + badApps);

		Iterator<Messages.Relier> it;
		Relier tmpRelier;
		it = good.iterator();
		while (it.hasNext()) {
			// Each relier, valid or invalid, is rebuilt from its proto, set enabled or disabled,
			// and then sent its registration response.
			tmpRelier = Relier.fromProto(this.context, it.next());
			tmpRelier.enable();
			tmpRelier.sendRegistrationResponse();
		}

		it = bad.iterator();
		while (it.hasNext()) {
			tmpRelier = Relier.fromProto(this.context, it.next());
			tmpRelier.disable();
			tmpRelier.sendRegistrationResponse();
		}

		// Any registration response resets the failure count for the current server, even when
		// every relier is invalid.
		BoxOfficeClient.resetFailureCount(BoxOfficeClient.currentServer);
		mixin.setLastReg();
	}

	public void sendRequest(Messages.AirshipMethod method_id, ByteString body) {
		Rpc.Request m = Rpc.Request.newBuilder().setBody(body).setMethodId(method_id)
				.build();

		Short size;
		try {
			// The length is cast to a 2-byte short and written before the message so the peer can
			// frame it; example: 300 bytes gives prefix 0x01 0x2C. Exceptions are logged, not
			// thrown, so callers do not learn that a send failed.
			size = (short) m.getSerializedSize();
			Logger.debug("Size: " + size);

			byte[] sizebytes = ByteBuffer.allocate(2).putShort(size).array();
			out.write(sizebytes);
			m.writeTo(out);
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}
	}

	public void register() throws Crypto.NullUUID {
		// Create registration message

		byte[] reg = Messages.Register.newBuilder().setApid(mixin.pushId())
				.setOs(Messages.OS.ANDROID).setOsVersion(Build.VERSION.RELEASE)
				.setUaVersion("2.0.8")
				.setSecret(mixin.pushSecret())
				.addAllReliers(Relier.protoReliers(this.context)).build()
				.toByteArray();

		// Encrypt

		Crypto crypto = new Crypto(UA.tut);
		// Only the inner Register bytes are encrypted and base64-encoded; the enclosing
		// Rpc.Request itself is written in plain protobuf form.
		byte[] b64Reg = Base64.encodeBytesToBytes(crypto.encrypt(reg));

		// Envelope

		ByteString finalReg = ByteString.copyFrom(b64Reg);
		// The envelope carries the apid unencrypted next to the encrypted registration.
		Messages.RegistrationEnvelope regEnvelope = Messages.RegistrationEnvelope.newBuilder()
				.setApid(mixin.pushId()).setRegistration(finalReg).build();

		// Finally, send message

		sendRequest(Messages.AirshipMethod.REGISTER, regEnvelope.toByteString());
	}

}
