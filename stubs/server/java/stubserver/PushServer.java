/*
 * Stand-in for the push service's servers. Its box office (GET /boxoffice?apid=... on the
 * game server, host airmail.push.invalid) answers a device with this server's address and a new
 * session key; this server takes the device's connection on port 5228, where frames are a 2-byte
 * length and an Rpc.Request. A REGISTER call's envelope holds the device's Register, encrypted
 * with its session key: each app in it is valid when its app key is one of keys.plist, and the
 * answer (encrypted, then Base64, as the server's frames are) lists the valid and invalid apps.
 * push() sends a device a notification for its registered app.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.urbanairship.Crypto;
import com.urbanairship.push.proto.Messages;
import com.urbanairship.push.proto.Rpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class PushServer {
	public static final int PORT = 5228;

	private final Set<String> appKeys;
	private final Map<String, String> sessionKeys = new TreeMap<String, String>();
	private final Map<String, DataOutputStream> devices = new TreeMap<String, DataOutputStream>();
	private final Map<String, String> apps = new TreeMap<String, String>();
	private ServerSocket server;
	private int messages;

	PushServer(Set<String> appKeys) {
		this.appKeys = appKeys;
	}

	PushServer start() throws IOException {
		server = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket device = server.accept();
					Thread reader = new Thread(() -> serve(device), "push connection");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "push server");
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	void stop() throws IOException {
		server.close();
	}

	/** The box office's answer to a device: this server, and the session key of its connection. */
	synchronized String assign(String apid) {
		String key = UUID.randomUUID().toString();
		sessionKeys.put(apid, key);
		return "airmail.push.invalid " + PORT + " " + key;
	}

	private void serve(Socket device) {
		try (Socket socket = device) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				Rpc.Request request = Rpc.Request.parseFrom(frame);
				if (request.getMethodId() == Messages.AirshipMethod.REGISTER)
					register(Messages.RegistrationEnvelope.parseFrom(request.getBody()), out);
			}
		} catch (Exception e) {
			return;
		}
	}

	private synchronized void register(Messages.RegistrationEnvelope envelope, DataOutputStream out) throws Exception {
		String key = sessionKeys.get(envelope.getApid());
		Messages.Register register = Messages.Register.parseFrom(new Crypto(key).decrypt(Base64.getDecoder().decode(envelope.getRegistration().toByteArray())));
		Messages.RegistrationResponse.Builder answer = Messages.RegistrationResponse.newBuilder();
		for (Messages.Relier app : register.getReliersList()) {
			if (appKeys.contains(app.getAppKey())) {
				answer.addValidReliers(app);
				apps.put(register.getApid(), app.getPackage());
			} else {
				answer.addInvalidReliers(app);
			}
		}
		devices.put(register.getApid(), out);
		send(register.getApid(), Messages.AirshipMethod.REGISTER, answer.build().toByteString());
	}

	/** Sends the device with this push id a notification for its app; false if it is not connected. */
	public synchronized boolean push(String apid, String message, String payload) throws Exception {
		if (!devices.containsKey(apid) || !apps.containsKey(apid))
			return false;
		send(apid, Messages.AirshipMethod.PUSH_NOTIFICATION, Messages.PushNotification.newBuilder().setPackageName(apps.get(apid))
				.setMessageId("message-" + ++messages).setMessage(message).setPayload(payload).build().toByteString());
		return true;
	}

	private void send(String apid, Messages.AirshipMethod method, ByteString body) throws Exception {
		byte[] request = Rpc.Request.newBuilder().setMethodId(method).setBody(body).build().toByteArray();
		byte[] frame = Base64.getEncoder().encode(new Crypto(sessionKeys.get(apid)).encrypt(request));
		DataOutputStream out = devices.get(apid);
		out.writeShort(frame.length);
		out.write(frame);
		out.flush();
	}
}
