/*
 * Checks the rules below the network without a server, against the mode loaded from
 * res/mode/default.yml. It covers collisions, movement, DataStream round trips through temporary
 * files, menu prices, link ids, firing, the chat log, the stream registry and resource transfer.
 * Several tests fill ClientEntity's static lists and clear them at the end, since later code reads
 * the same lists.
 */
package melrobex.sbw2d;

import static org.junit.Assert.*;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.MenuItem;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.game.Weapon;
import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.NetworkProtocol;
import melrobex.sbw2d.networking.ServerCommands;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.Collision;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.NetworkManager;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.lwjgl.input.Keyboard;

/** The rules the jobs rest on, without a server. */
public class RulesTest {

	/**
	 * Loading the mode also gives out the link ids that Linkable.getLinkable resolves in
	 * linkIdsFollowTheGameModesOrder.
	 */
	private static final GameMode MODE = new GameMode("res/mode/default.yml");

	/**
	 * The cases below treat collisionType 1 as a rectangle centred on x, y and 2 as a circle whose
	 * diameter is the width; 0 collides with nothing.
	 */
	private static Structure structure(int width, int height, int collisionType, int x, int y, int rot) {
		return new Structure(width, height, "", 100, x, y, rot, (byte) collisionType, false);
	}

	/** Writes with post and reads back with get, through a file DataStream; a null is read as a Player. */
	private static Streamable[] roundTrip(Streamable... objects) throws Exception {
		File file = File.createTempFile("stream", ".bin");
		DataStream out = new DataStream(file, true);
		// Every object is written and the stream closed before reading starts.
		for (Streamable object : objects) out.post(object);
		out.finalize();
		DataStream in = new DataStream(file, false);
		Streamable[] read = new Streamable[objects.length];
		// A null slot is read into a fresh Player, and streamablesSurviveARoundTrip expects null
		// to come back.
		for (int i = 0; i < objects.length; i++) read[i] = in.get(objects[i] == null ? new Player() : objects[i].newInstance());
		in.finalize();
		return read;
	}

	@Test
	public void structuresCollideByTheirCollisionTypes() {
		Structure rectangle = structure(64, 16, 1, 0, 0, 0);
		Structure circle = structure(32, 32, 2, 0, 0, 0);
		// Half widths 32 + 32 = 64 exceed the 60 between centres, so they overlap; at a vertical
		// distance of 20, half heights 8 + 8 = 16 fall short.
		assertTrue(Utilities.isColliding(rectangle, structure(64, 16, 1, 60, 0, 0)));
		assertFalse(Utilities.isColliding(rectangle, structure(64, 16, 1, 0, 20, 0)));
		// Half height 8 plus radius 16 is 24, so y 20 touches and y 30 does not.
		assertTrue(Utilities.isColliding(rectangle, structure(32, 32, 2, 0, 20, 0)));
		assertFalse(Utilities.isColliding(rectangle, structure(32, 32, 2, 0, 30, 0)));
		assertTrue(Utilities.isColliding(circle, structure(64, 16, 1, 0, 20, 0)));
		assertFalse(Utilities.isColliding(circle, structure(64, 16, 1, 0, 30, 0)));
		// Radii 16 + 16 = 32: centres 30 apart touch and 33 apart do not.
		assertTrue(Utilities.isColliding(circle, structure(32, 32, 2, 30, 0, 0)));
		assertFalse(Utilities.isColliding(circle, structure(32, 32, 2, 33, 0, 0)));
		assertFalse(Utilities.isColliding(structure(64, 64, 0, 0, 0, 0), rectangle));
		assertFalse(Utilities.isColliding(rectangle, structure(64, 64, 0, 0, 0, 0)));
	}

	@Test
	public void rotatedRectanglesAndSegmentsMeetOnlyWhereTheyCross() {
		// Two 100 × 4 bars on the same centre at +45° and -45° cross like an X.
		assertTrue(Utilities.isColliding(structure(100, 4, 1, 0, 0, 45), structure(100, 4, 1, 0, 0, -45)));
		assertFalse(Utilities.isColliding(structure(100, 4, 1, 0, 0, -45), structure(100, 4, 1, 45, -45, 45)));
		// These diagonals cross at (5, 5); the second pair lie far apart.
		assertTrue(Collision.testSegmentToSegment(0, 0, 10, 10, 0, 10, 10, 0));
		assertFalse(Collision.testSegmentToSegment(0, 0, 10, 10, 100, 0, 110, -20));
	}

	@Test
	public void aPlayerWalkingAlongAWallSlidesBesideIt() {
		// The wall spans x 10..30 and y 5..25; moving down and right for three 100-unit updates,
		// the player ends at (8, 24), left of the wall, with y still advancing.
		ClientEntity.structuresList.add(structure(20, 20, 1, 20, 15, 0));
		Player player = new Player();
		player.localPlayer = true;
		player.parseInput(Keyboard.KEY_S, true);
		player.parseInput(Keyboard.KEY_D, true);
		player.localPlayer = false;
		// Runs after the input is set, with localPlayer off.
		for (int i = 0; i < 3; i++) player.update(100);
		ClientEntity.structuresList.clear();
		assertEquals(Arrays.asList(8, 24), Arrays.asList(player.x, player.y));
	}

	@Test
	public void slowBulletsAndPlayersMoveAlikeEitherWay() {
		Bullet away = new Bullet(), back = new Bullet();
		Player south = new Player(), north = new Player();
		for (Bullet bullet : new Bullet[] {away, back}) {
			bullet.x = bullet.y = 100;
			bullet.speed = 10;
		}
		back.rot = 180;
		for (Player player : new Player[] {south, north}) {
			player.y = 100;
			player.speed = 12;
			player.localPlayer = true;
			player.parseInput(player == south ? Keyboard.KEY_S : Keyboard.KEY_W, true);
			player.localPlayer = false;
		}
		for (int i = 0; i < 20; i++) {
			away.update(50);
			back.update(50);
			south.update(50);
			north.update(50);
		}
		// Twenty updates of 50 add up to speed per 1000 units: speed 10 from 100 gives 110, or 90
		// at 180°; speed 12 gives 112 and 88. The 0.5 per step of the bullets shows that fractions
		// are not lost.
		assertEquals(Arrays.asList(110, 90, 112, 88), Arrays.asList(away.y, back.y, south.y, north.y));
	}

	@Test
	public void pointsHitRoundStructuresWithinHalfTheirWidthAndRotatedRectangles() {
		ClientEntity.structuresList.add(structure(32, 32, 2, 0, 0, 0));
		ClientEntity.structuresList.add(structure(64, 16, 1, 1000, 0, 90));
		// The circle's radius is 16, so a point at x 15 hits it and one at 17 does not; the result
		// is the slot in ClientEntity.structuresList, or -1.
		assertEquals(0, Utilities.getStructureCollision(15, 0));
		assertEquals(-1, Utilities.getStructureCollision(17, 0));
		// Rotated 90°, the 64 × 16 wall runs along y, so 30 above its centre is inside and 30 to
		// the side is not.
		assertEquals(1, Utilities.getStructureCollision(1000, 30));
		assertEquals(-1, Utilities.getStructureCollision(1030, 0));
		ClientEntity.structuresList.clear();
	}

	@Test
	public void streamablesSurviveARoundTrip() throws Exception {
		Player player = new Player();
		player.nickname = "alice";
		player.x = -12;
		player.rot = 90;
		player.speed = 200;
		player.holdingWeapon = MODE.weapons.get(1);
		Structure wall = structure(64, 16, 1, 5, 6, 45);
		wall.energy = 33;
		Streamable[] read = roundTrip(player, wall, null, MODE.weapons.get(1).bullet);

		Player playerRead = (Player) read[0];
		assertEquals("alice", playerRead.nickname);
		assertEquals(-12, playerRead.x);
		assertEquals(90, playerRead.rot);
		assertEquals(200, playerRead.speed);
		assertEquals(Utilities.colorToNumber(player.hair), Utilities.colorToNumber(playerRead.hair));
		Weapon weaponRead = playerRead.holdingWeapon;
		assertEquals(1, weaponRead.type);
		assertEquals(MODE.weapons.get(1).bullets, weaponRead.bullets);
		assertEquals(MODE.weapons.get(1).bullet.damage, weaponRead.bullet.damage);
		assertEquals(MODE.weapons.get(1).bullet.life, weaponRead.bullet.life);
		Structure wallRead = (Structure) read[1];
		assertEquals(Arrays.asList(64, 16, 1, 5, 6, 45, 33),
				Arrays.asList(wallRead.width, wallRead.height, (int) wallRead.collisionType, wallRead.x, wallRead.y, wallRead.rot, wallRead.energy));
		// The null written as slot 2 reads back as null.
		assertNull(read[2]);
		assertEquals(MODE.bullets.get(0).speed, ((Bullet) read[3]).speed);
	}

	@Test
	public void menusCarryPricesAndWhatTheMoneyAffords() throws Exception {
		Menu shop = MODE.mainMenu;
		Weapon rifle = (Weapon) shop.items.get(0).link;
		// requestMoney decides availability when the menu is posted: cost - 1 marks the rifle
		// unavailable, and exactly cost makes it available.
		shop.requestMoney = rifle.cost - 1;
		Menu poor = (Menu) roundTrip(shop)[0];
		shop.requestMoney = rifle.cost;
		Menu rich = (Menu) roundTrip(shop)[0];
		MenuItem item = poor.items.get(0);
		assertEquals(rifle.cost + "$", item.itemDescription);
		assertEquals(rifle.getLinkId(), item.localLink);
		assertFalse(item.available);
		assertTrue(rich.items.get(0).available);
		// Item 1 is not priced, so its description passes unchanged and it stays available even to
		// the poorer buyer.
		assertEquals(shop.items.get(1).itemDescription, poor.items.get(1).itemDescription);
		assertTrue(poor.items.get(1).available);
		Menu buildings = (Menu) roundTrip(MODE.secondaryMenu)[0];
		assertEquals(MODE.structures.get(0).cost + "$", buildings.items.get(0).itemDescription);
	}

	@Test
	public void linkIdsFollowTheGameModesOrder() {
		// Ids follow the mode: the two menus are 0 and 1, weapons 2 and 3, structures 4 and 5.
		assertEquals(0, MODE.mainMenu.getLinkId());
		assertEquals(1, MODE.secondaryMenu.getLinkId());
		assertSame(MODE.weapons.get(0), Linkable.getLinkable(2));
		assertSame(MODE.weapons.get(1), Linkable.getLinkable(3));
		assertSame(MODE.structures.get(0), Linkable.getLinkable(4));
		assertSame(MODE.structures.get(1), Linkable.getLinkable(5));
		// The default weapon is the same object as weapons 0, and it starts with a full magazine
		// and a bullet of full life.
		assertSame(MODE.weapons.get(0), MODE.defaultWeapon);
		assertEquals(MODE.defaultWeapon.maxBullets, MODE.defaultWeapon.bullets);
		assertEquals(MODE.bullets.get(0).maxLife, MODE.defaultWeapon.bullet.life);
	}

	@Test
	public void aWeaponFiresItsDischargeThenWaits() {
		Player player = new Player();
		player.localPlayer = true;
		Weapon rifle = MODE.weapons.get(1);
		player.holdingWeapon = rifle;
		rifle.fire(player);
		assertEquals(rifle.bulletsDischarge, ClientEntity.uploadingBulletsList.size());
		// The cooldown is 20 / shotsPerSecond in integer steps, for example 4 shots a second gives
		// 5.
		assertEquals(20 / rifle.shotsPerSecond, rifle.toNextShot);
		// A second shot during the cooldown adds no bullets.
		rifle.fire(player);
		assertEquals(rifle.bulletsDischarge, ClientEntity.uploadingBulletsList.size());
		Weapon empty = new Weapon();
		empty.bulletsDischarge = 1;
		// A new weapon with no bullets adds nothing even with a discharge of 1.
		empty.fire(player);
		assertEquals(rifle.bulletsDischarge, ClientEntity.uploadingBulletsList.size());
		// The upload list is static, so it is emptied for the other tests.
		ClientEntity.uploadingBulletsList.clear();
	}

	@Test
	public void chatKeepsTheTenNewestMessagesNewestFirst() {
		// Eleven posts: m0 falls out, and the log lists the remaining ten newest first, one per
		// line.
		for (int i = 0; i < 11; i++) ChatLogger.postMessage("m" + i);
		assertEquals("m10", ChatLogger.lastMessage());
		assertEquals("m10\nm9\nm8\nm7\nm6\nm5\nm4\nm3\nm2\nm1\n", ChatLogger.getMessages());
	}

	@Test
	public void clientsJoinAndLeaveWhileTheStreamsAreWalked() throws Exception {
		DataStream stream = new DataStream(File.createTempFile("client", ".bin"), true);
		// Assumes an empty registry with consecutive ids from first. Registering once inside the
		// first loop makes two entries, and the second loop unregisters first and first + 1.
		int first = NetworkManager.registerClient(stream);
		// Registering while walking the list must neither throw nor loop endlessly.
		for (DataStream ds : NetworkManager.getStreamsList()) NetworkManager.registerClient(stream);
		for (DataStream ds : NetworkManager.getStreamsList()) NetworkManager.unregisterClient(first++);
		assertTrue(NetworkManager.getStreamsList().isEmpty());
	}

	@Test(timeout = 10000)
	public void aBroadcastSkipsAClosedStreamAndReleasesIt() throws Exception {
		// The closed stream comes first, so a broadcast must get past it to reach the open one.
		DataStream closed = new DataStream(File.createTempFile("closed", ".bin"), true);
		closed.finalize();
		File file = File.createTempFile("open", ".bin");
		DataStream open = new DataStream(file, true);
		final ArrayList<DataStream> streams = new ArrayList<DataStream>(Arrays.asList(closed, open));
		ServerCommands.postChatMessage(streams, "one");
		// The second broadcast runs on another thread and must finish; the 10 s timeout bounds it.
		Thread other = new Thread() {
			public void run() {
				try { ServerCommands.postChatMessage(streams, "two"); } catch (Exception e) {}
			}
		};
		other.start();
		other.join();
		open.finalize();
		DataStream in = new DataStream(file, false);
		for (String message : new String[] {"one", "two"}) {
			assertEquals(NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE, in.getRequest());
			assertEquals(message, in.getObject());
		}
	}

	@Test
	public void utfStringsReadBack() throws Exception {
		File file = File.createTempFile("utf", ".bin");
		DataStream out = new DataStream(file, true);
		// A non-ASCII character checks the encoding in both directions.
		out.writeUTF("caf\u00e9");
		out.finalize();
		assertEquals("caf\u00e9", new DataStream(file, false).readUTF());
	}

	@Test
	public void aDownloadMakesItsFoldersAndASkippedTextureBindsNothing() throws Exception {
		File file = File.createTempFile("download", ".bin");
		DataStream out = new DataStream(file, true);
		// A hand-built payload: a name under nested folders, a length of 1, then one byte.
		out.postObject("downloaded/GUI/Head.png");
		out.writeLong(1);
		out.writeByte((byte) 7);
		out.finalize();
		ResourcesManager.downloadResource(new DataStream(file, false));
		File downloaded = new File("res/downloaded/GUI/Head.png");
		assertEquals(1, downloaded.length());
		// The file and both new folders are deleted, child first, so res/ is left as before.
		assertTrue(downloaded.delete() && downloaded.getParentFile().delete() && downloaded.getParentFile().getParentFile().delete());

		ResourcesManager.skipTexture("Skipped.png");
		// A skipped texture resolves to -1.
		assertEquals(-1, ResourcesManager.getTexture("Skipped.png"));
	}

	@Test
	public void onlyFilesUnderResAreUploaded() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		DataStream out = new DataStream(file, true);
		// A path leading out of res/ must write nothing at all.
		ResourcesManager.uploadResource(out, "../pom.xml");
		out.finalize();
		assertEquals(0, file.length());
		out = new DataStream(file, true);
		ResourcesManager.uploadResource(out, "Head.png");
		out.finalize();
		// The name takes 2 × 8 + 2 = 18 bytes as the stream writes it and the length takes 8, so a
		// Head.png of N bytes gives 26 + N.
		assertEquals(2 * "Head.png".length() + 2 + 8 + new File("res/Head.png").length(), file.length());
	}
}
