/*
 * Runs a real server on loopback and checks game rules end to end. The @BeforeClass starts
 * ServerMain on a daemon thread and joins alice through ClientEntity, whose static lists and
 * ClientMain fields show what alice's client sees. Raw Peer sockets on port 39285 stand in for the
 * other players. Tests read or set the server's view through ServerEntity and alice's view through
 * the client statics, and they poll with Peer.await, which allows each condition 300 ticks of 50
 * ms. All tests share one server and one alice, and no test closes the peers it opens.
 */
package melrobex.sbw2d;

import static melrobex.sbw2d.networking.NetworkProtocol.*;
import static org.junit.Assert.*;

import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.game.Weapon;
import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.ServerCommands;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.NetworkManager;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Utilities;

import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ServerMain on loopback with alice joined through ClientEntity, and raw peers as the other clients.
 */
public class GameTest {

	/**
	 * Has to equal serverPort in settings.yml: alice connects through that setting, while the raw
	 * peers use this constant.
	 */
	private static final int PORT = 39285;
	/**
	 * The server's own Player object for alice, so tests can read and set her money directly on
	 * the server side.
	 */
	private static Player alice;

	@BeforeClass
	public static void startServerAndJoinAlice() throws Exception {
		Peer.startServer();
		Peer.joinClient("alice");
		// The join runs on another thread, so the test waits until slot 0 of the server's list
		// holds alice before reading it.
		Peer.await(() -> !ServerEntity.playersList.isEmpty() && "alice".equals(ServerEntity.playersList.get(0).nickname));
		alice = ServerEntity.playersList.get(0);
	}

	/**
	 * Relies on alice's client list being indexed by the same ids the server hands out in
	 * ACCEPT_JOIN; returns null when the list is still too short or the slot is empty.
	 */
	private static Player seen(Peer peer) {
		return ClientEntity.playersList.size() > peer.id ? ClientEntity.playersList.get(peer.id) : null;
	}

	/**
	 * Returns only after alice's client shows the nickname, so later steps can reach the peer
	 * through its client slot.
	 */
	private static Peer joinAndWaitToBeSeen(String nickname) throws Exception {
		Peer peer = new Peer(PORT).join(nickname);
		Peer.await(() -> seen(peer) != null && nickname.equals(seen(peer).nickname));
		return peer;
	}

	@Test
	public void anotherPlayersMoveReachesTheClient() throws Exception {
		Peer bob = new Peer(PORT).join("bob");
		Player moved = new Player();
		moved.x = 200;
		moved.y = -40;
		// Bob reports a move to x 200, y -40; the wait below passes only once the server has
		// relayed it to alice's client.
		bob.send(ACKNOWLEDGE_UPDATE_PLAYER, s -> s.postDynamic(moved));
		Peer.await(() -> seen(bob) != null && seen(bob).x == 200 && seen(bob).y == -40);
	}

	@Test
	public void ownBulletsComeBackAssignedAndReportedHitsKill() throws Exception {
		// Firing only queues bullets on the client; the wait ends once the server has sent at
		// least one of them back as assigned.
		ClientMain.mainPlayer.holdingWeapon.fire(ClientMain.mainPlayer);
		Peer.await(() -> !ClientEntity.assignedBulletsList.isEmpty());

		Peer carol = joinAndWaitToBeSeen("carol");
		// Carol holds exactly 100 so the money rules show clearly: after a 1000-point hit, far
		// above her energy, the asserts expect her back at 100 energy, left with 50, and alice up
		// at least 50. The check uses >= because a pay tick may land in between.
		carol.onServer().money = 100;
		int aliceMoney = alice.money;
		synchronized (ClientEntity.uploadingDamagesList) {
			ClientEntity.uploadingDamagesList.add(new int[] {carol.id, 1000});
		}
		Peer.await(() -> ChatLogger.getMessages().contains("alice killed carol!"));
		assertEquals(100, carol.onServer().energy);
		assertEquals(50, carol.onServer().money);
		assertTrue(alice.money >= aliceMoney + 50);
		assertFalse(ClientEntity.bloodSplattsList.isEmpty());
	}

	@Test
	public void chatReachesAnotherClientAndCommandsAnswer() throws Exception {
		new Peer(PORT).join("dan").send(ACKNOWLEDGE_CHATMESSAGE, s -> s.postObject("hello"));
		Peer.await(() -> ChatLogger.getMessages().contains("dan: hello"));
		// The Java literal is one backslash followed by kills, which the client sends as a chat
		// command.
		ClientEntity.uploadingMessage = "\\kills";
		Peer.await(() -> ChatLogger.lastMessage().matches("You killed \\d+ people\\."));
	}

	@Test
	public void cheatsNeedAnAdministrator() throws Exception {
		// Alice starts without administrator rights, so the cheat is refused first.
		ClientEntity.uploadingMessage = "\\money";
		Peer.await(() -> ChatLogger.lastMessage().equals("Invalid command!"));
		// Called in-process for id 0, which is alice's slot; the same command runs again at the
		// end to switch her back for the other tests.
		ServerMain.processCommand("adminswitch 0", null, true);
		int money = alice.money;
		ClientEntity.uploadingMessage = "\\money";
		Peer.await(() -> ChatLogger.lastMessage().equals("Money cheat enabled!"));
		assertTrue(alice.money >= money + 1000000);
		ServerMain.processCommand("adminswitch 0", null, true);
	}

	@Test
	public void mainMenuComesWithPrices() throws Exception {
		// Clearing openMenu lets the wait detect a fresh arrival; link id 0 names the main menu.
		ClientMain.openMenu = null;
		ClientMain.plannedMenu = 0;
		Peer.await(() -> ClientMain.openMenu != null);
		Menu menu = ClientMain.openMenu;
		assertEquals(ServerMain.activeGameMode.mainMenu.menuName, menu.menuName);
		// Item 0 carries its weapon's price as text, for example a cost of 300 gives "300$".
		assertEquals(ServerMain.activeGameMode.weapons.get(1).cost + "$", menu.items.get(0).itemDescription);
		assertEquals(ServerMain.activeGameMode.secondaryMenu.getLinkId(), menu.items.get(1).localLink);
	}

	@Test
	public void aWeaponIsSoldOnlyForItsCost() throws Exception {
		Weapon rifle = ServerMain.activeGameMode.weapons.get(1);
		// One short of the price, so the purchase must be refused.
		alice.money = rifle.cost - 1;
		ClientMain.plannedMenu = rifle.getLinkId();
		// The client sets plannedMenu back to -1 once it has sent the request.
		Peer.await(() -> ClientMain.plannedMenu == -1);
		// Asking for the main menu again and waiting for it gives the server time to handle the
		// refused purchase before the check.
		ClientMain.openMenu = null;
		ClientMain.plannedMenu = 0;
		Peer.await(() -> ClientMain.openMenu != null);
		assertNotSame(rifle, alice.holdingWeapon);

		alice.money = rifle.cost + 50;
		ClientMain.plannedMenu = rifle.getLinkId();
		Peer.await(() -> ClientMain.mainPlayer.holdingWeapon.type == rifle.type);
		// With cost + 50 in hand, at most 50 may remain, plus one pay that can arrive during the
		// wait.
		assertTrue(alice.money <= 50 + ServerMain.activeGameMode.payAmount);
	}

	/** The builder places the mode's first structure; returns its index once alice's client holds it. */
	private static int place(Peer builder, int x, int y) throws Exception {
		Structure wall = ServerMain.activeGameMode.structures.get(0);
		// The builder is given exactly the wall's price, so the assert at the end shows that the
		// price was charged.
		builder.onServer().money = wall.cost;
		builder.send(ACKNOWLEDGE_STATIC_STRUCTURE, s -> {
			s.writeInt(wall.getLinkId());
			s.writeInt(x);
			s.writeInt(y);
			s.writeInt(30);
		});
		// A one-element array, because the lambda can only capture an effectively final local; the
		// scan keeps the last slot that matches the coordinates and the 30° rotation.
		int[] index = {-1};
		Peer.await(() -> {
			for (int i = 0; i < ClientEntity.structuresList.size(); i++) {
				Structure structure = ClientEntity.structuresList.get(i);
				if (structure != null && structure.x == x && structure.y == y && structure.rot == 30) index[0] = i;
			}
			return index[0] != -1;
		});
		assertTrue(builder.onServer().money <= ServerMain.activeGameMode.payAmount);
		return index[0];
	}

	@Test
	public void aPlacedStructureReachesAnotherClient() throws Exception {
		place(new Peer(PORT).join("erin"), 300, 300);
	}

	@Test
	public void enoughDamageDestroysAStructureOnEveryClient() throws Exception {
		int index = place(new Peer(PORT).join("finn"), -300, 300);
		Structure onServer = ServerEntity.structuresList.get(index);
		int energy = onServer.energy;
		synchronized (ClientEntity.uploadingStructureDamagesList) {
			// Damage of energy - 1 leaves exactly 1, so the structure must still be there on
			// alice's client.
			ClientEntity.uploadingStructureDamagesList.add(new int[] {index, energy - 1});
		}
		Peer.await(() -> onServer.energy == 1);
		assertNotNull(ClientEntity.structuresList.get(index));
		synchronized (ClientEntity.uploadingStructureDamagesList) {
			ClientEntity.uploadingStructureDamagesList.add(new int[] {index, 1});
		}
		// The final point destroys it; the slot becomes null on both sides instead of being
		// removed, so the index stays valid.
		Peer.await(() -> ClientEntity.structuresList.get(index) == null);
		assertNull(ServerEntity.structuresList.get(index));
	}

	@Test
	public void everyPlayerIsPaidEveryHundredTicks() throws Exception {
		int money = alice.money;
		// Passes when alice's client shows exactly one pay above the server's value at the start.
		Peer.await(() -> ClientMain.mainPlayer.money == money + ServerMain.activeGameMode.payAmount);
	}

	@Test
	public void resourcesAreServedFromResOrRefused() throws Exception {
		// This peer never joins, so resources are served before any join.
		Peer downloader = new Peer(PORT);
		ResourcesManager.requestResource(downloader.stream, "Head.png");
		Object[] post = downloader.until(RESOURCE_POST);
		assertEquals("Head.png", post[0]);
		assertArrayEquals(Files.readAllBytes(Paths.get("res/Head.png")), (byte[]) post[1]);
		ResourcesManager.requestResource(downloader.stream, "Missing.png");
		// Read with getRequest, not until, because the refusal has to be the very next message.
		assertEquals(RESOURCE_NULL, downloader.stream.getRequest());
	}

	@Test
	public void aClosedClientLeavesEveryOtherClient() throws Exception {
		Peer gus = joinAndWaitToBeSeen("gus");
		gus.send(CONNECTION_CLOSE, s -> { });
		Peer.await(() -> seen(gus) == null);
		assertNull(gus.onServer());
	}

	@Test(timeout = 20000)
	public void aDroppedClientsStreamIsReleasedForThoseStillSendingToIt() throws Exception {
		Peer hal = new Peer(PORT).join("hal");
		ArrayList<DataStream> streams = NetworkManager.getStreamsList();
		// Closes hal's socket from his side without a CONNECTION_CLOSE, so the server has to
		// notice the drop by itself.
		hal.stream.finalize();
		Peer.await(() -> hal.onServer() == null);
		// The list was taken while hal was still connected; the broadcast must get past his stream
		// and still reach alice, and the 20 s timeout bounds the test if it blocks.
		ServerCommands.postChatMessage(streams, "still here");
		Peer.await(() -> ChatLogger.getMessages().contains("still here"));
	}

	@Test
	public void aHitOnAnEmptySlotIsIgnoredAndARequestTheServerFailsClosesOnlyItsSender() throws Exception {
		Peer ivy = new Peer(PORT).join("ivy");
		int empty;
		synchronized (ServerEntity.playersList) {
			// Read under the list's lock, the way the test expects server code to touch it.
			empty = Utilities.firstEmpty(ServerEntity.playersList);
		}
		ivy.send(WEAPON_DAMAGE_PLAYER, s -> {
			s.writeInt(empty);
			s.writeInt(10);
		});
		// A ping answered after the hit shows that ivy's connection survived the hit on an empty
		// slot.
		ivy.send(REQUEST_ONLINE_CONFIRM, s -> { });
		ivy.until(ACKNOWLEDGE_ONLINE_CONFIRM);

		Peer jay = new Peer(PORT).join("jay");
		jay.send(ACKNOWLEDGE_STATIC_STRUCTURE, s -> {
			// A link id that names the default weapon, not a structure; the test expects the
			// server to drop only jay for it.
			s.writeInt(ServerMain.activeGameMode.defaultWeapon.getLinkId());
			s.writeInt(0);
			s.writeInt(0);
			s.writeInt(0);
		});
		Peer.await(() -> jay.onServer() == null);
		ivy.send(REQUEST_ONLINE_CONFIRM, s -> { });
		ivy.until(ACKNOWLEDGE_ONLINE_CONFIRM);
	}

	@Test(expected = EOFException.class)
	public void aSilentConnectionIsPingedThenClosed() throws Exception {
		Peer silent = new Peer(PORT);
		// The first read gets the server's ping to a silent connection. The second read must end
		// in EOF from the server closing the socket; a SocketTimeoutException after Peer's 15 s
		// read limit would fail the test instead.
		silent.until(REQUEST_ONLINE_CONFIRM);
		silent.until(REQUEST_ONLINE_CONFIRM);
	}
}
