/*
 * Starts ServerMain in-process and checks the join handshake: a ping answer, alice's join through
 * ClientEntity with the game mode's MOTD, refusals for another version or a full server, and a
 * client ending on CONNECTION_CLOSE. The last two tests build a ServerEntity or ClientEntity on
 * their own ServerSocket(0), so the shared server is not involved.
 */
package melrobex.sbw2d;

import static melrobex.sbw2d.networking.NetworkProtocol.*;
import static org.junit.Assert.*;

import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;
import melrobex.sbw2d.service.Settings;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class JoinTest {

	/**
	 * Must match serverPort in settings.yml, which joinClient uses.
	 */
	private static final int PORT = 39285;

	@BeforeClass
	public static void startServer() {
		Peer.startServer();
	}

	@Test
	public void serverLoadsTheModeAndAnswersAClient() throws Exception {
		Peer peer = new Peer(PORT);
		peer.send(REQUEST_ONLINE_CONFIRM, s -> { });
		peer.until(ACKNOWLEDGE_ONLINE_CONFIRM);
		assertNotNull(ServerMain.activeGameMode.mainMenu);
	}

	@Test
	public void joinSetsTheMainPlayerAndShowsTheMotd() throws Exception {
		Peer.joinClient("alice");
		Peer.await(() -> ChatLogger.getMessages().contains(ServerMain.activeGameMode.MOTD));
		assertEquals("alice", ClientMain.mainPlayer.nickname);
		assertTrue(ClientMain.moneyEnabled);
		assertTrue(ChatLogger.getMessages().contains("New player joined!"));
	}

	@Test
	public void anotherVersionOrAFullServerIsDenied() throws Exception {
		Peer old = new Peer(PORT);
		old.send(REQUEST_JOIN, s -> s.postObject("SandBox Wars 2D v0.98"));
		assertTrue(((String) old.until(DENY_JOIN)[0]).contains("not compatible"));

		GameMode full = new GameMode();
		full.maxPlayersNumber = 0;
		// Port 0 lets the system pick a free port. The Peer connects before accept is called, and
		// the listener's backlog holds the connection until then.
		try (ServerSocket listener = new ServerSocket(0)) {
			Peer late = new Peer(listener.getLocalPort());
			// A mode allowing 0 players makes any join be refused as full.
			new ServerEntity(listener.accept(), full);
			late.send(REQUEST_JOIN, s -> s.postObject(PROTOCOL_VERSION));
			assertEquals("server is full!", late.until(DENY_JOIN)[0]);
		}
	}

	@Test
	public void aConnectionCloseFromTheServerEndsTheClient() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			new ClientEntity(Peer.connect(listener.getLocalPort()), new Settings());
			DataStream server = new DataStream(listener.accept());
			server.postRequest(CONNECTION_CLOSE);
			server.endRequest();
			Peer.await(() -> ClientEntity.endGame);
			// endGame is static, so it is reset so it does not carry over into other tests.
			ClientEntity.endGame = false;
		}
	}
}
