/*
 * Runs ServerMain twice as a child process in its own temporary folder, with a persistent game
 * mode. In the first run dave moves, buys the rifle and places a wall, then disconnects so his
 * player is saved. In the second run the test expects the wall, his position and his rifle back,
 * while a new player still gets the pistol.
 */
package melrobex.sbw2d;

import static melrobex.sbw2d.networking.NetworkProtocol.*;
import static org.junit.Assert.*;

import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Persistent play across two runs of a server process in a folder of its own. */
public class PersistenceTest {

	/**
	 * Differs from the other classes' 39285, so the child process never clashes with a server
	 * running inside the test JVM.
	 */
	private static final int PORT = 39286;

	private static Process startServer(Path folder) throws Exception {
		// Same java binary and classpath as the tests. The working directory is the temporary
		// folder, so settings.yml, res/ and save/ resolve there.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"melrobex.sbw2d.ServerMain").directory(folder.toFile()).inheritIO().start();
	}

	@Test
	public void playersAndStructuresAreSavedAndLoadedAgainWithoutTouchingTheDefaultWeapon() throws Exception {
		Path folder = Files.createTempDirectory("sbw2d");
		Files.write(folder.resolve("settings.yml"), ("serverPort: " + PORT + "\ngameMode: persistent.yml\n").getBytes());
		Files.createDirectories(folder.resolve("res"));
		Files.write(folder.resolve("res/persistent.yml"), ("persistentPlay: true\ndefaultWeapon: &pistol {type: 0, resourceName: Pistol.png}\n"
				+ "weapons: [*pistol, {type: 1, resourceName: Rifle.png, cost: 0}]\nstructures:\n"
				+ "  - {resourceName: Wall.png, width: 64, height: 16, collisionType: 1, cost: 0}\n").getBytes());

		Process server = startServer(folder);
		try {
			Peer dave = new Peer(PORT).join("dave");
			Player moved = new Player();
			moved.x = 321;
			dave.send(ACKNOWLEDGE_UPDATE_PLAYER, s -> s.postDynamic(moved));
			dave.until(ACKNOWLEDGE_PLAYER_ENERGY);
			// Link ids 3 and 4 are taken here as the rifle and the wall; both cost 0, so no money
			// is needed.
			dave.send(REQUEST_MENU, s -> s.writeInt(3));
			dave.send(ACKNOWLEDGE_STATIC_STRUCTURE, s -> {
				s.writeInt(4);
				s.writeInt(40);
				s.writeInt(50);
				s.writeInt(0);
			});
			dave.until(ACKNOWLEDGE_STATIC_STRUCTURE);
			dave.send(CONNECTION_CLOSE, s -> { });
			File saved = folder.resolve("save/dave.plr").toFile();
			// The player file is written once the connection closes; the server is stopped only
			// after it is non-empty.
			Peer.await(() -> saved.length() > 0);
		} finally {
			server.destroy();
			server.waitFor();
		}
		assertTrue(folder.resolve("save/gamemap.map").toFile().length() > 0);

		server = startServer(folder);
		try {
			Peer again = new Peer(PORT).join("dave");
			Structure wall = (Structure) again.until(ACKNOWLEDGE_STRUCTURES)[0];
			assertEquals(40, wall.x);
			assertEquals(50, wall.y);
			Object[] update;
			// Updates for other slots are skipped until one for dave's own id arrives.
			do update = again.until(ACKNOWLEDGE_UPDATE_PLAYER); while ((Integer) update[0] != again.id);
			assertEquals(321, ((Player) update[1]).x);
			do update = again.until(ACKNOWLEDGE_STATIC_PLAYER); while ((Integer) update[0] != again.id);
			assertEquals(1, ((Player) update[1]).holdingWeapon.type);

			Peer frank = new Peer(PORT);
			frank.send(REQUEST_JOIN, s -> s.postObject(PROTOCOL_VERSION));
			Object[] players = frank.until(ACKNOWLEDGE_PLAYERS);
			// Frank's fresh player must still hold type 0, so buying the rifle did not change the
			// shared default weapon.
			assertEquals(0, ((Player) players[(Integer) frank.until(ACCEPT_JOIN)[0]]).holdingWeapon.type);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
