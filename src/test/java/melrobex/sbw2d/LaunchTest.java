/*
 * Starts MainClass with -server -nogui under java.awt.headless on a daemon thread, and passes once
 * a server on port 39285 answers a ping.
 */
package melrobex.sbw2d;

import static melrobex.sbw2d.networking.NetworkProtocol.*;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void aNoGuiServerRunsWithoutADisplay() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread launcher = new Thread(() -> MainClass.main(new String[] {"-server", "-nogui"}));
		launcher.setDaemon(true);
		launcher.start();
		Peer peer = new Peer(39285);
		peer.send(REQUEST_ONLINE_CONFIRM, s -> { });
		peer.until(ACKNOWLEDGE_ONLINE_CONFIRM);
	}
}
