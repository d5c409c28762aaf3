/*
 * The program's start under its host: starts the stand-in server, launches the program from its
 * launcher intent and prints each screen the user reaches. Run by the README's start command.
 */
package stubhost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartProgram {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer(new File("stubs/server/data")).start();
		try {
			Host host = new Host();
			host.launch();
			String shown = "";
			for (int t = 0; t < 15000; t += 250) {
				host.run(250);
				String screen = host.screen();
				if (!screen.equals(shown))
					System.out.println("[" + t + " ms]\n" + screen);
				shown = screen;
			}
			System.out.println("Requests the server answered:");
			for (GameServer.Request request : server.requests)
				System.out.println("  " + request);
		} finally {
			server.stop();
		}
	}
}
