package melrobex.sbw2d;

import static melrobex.sbw2d.networking.NetworkProtocol.*;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.SettingsLoader;
import melrobex.sbw2d.service.Streamable;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A client for the tests beside ClientEntity, whose state is static: a raw DataStream peer on
 * loopback that sends what a test asks and reads every message the server sends.
 */
final class Peer {

	interface Payload {
		void write(DataStream stream) throws IOException;
	}

	final DataStream stream;
	int id = -1;

	Peer(int port) throws Exception {
		stream = new DataStream(connect(port));
	}

	/** Starts ServerMain in this JVM, as the launcher does. */
	static void startServer() {
		Thread server = new Thread(() -> ServerMain.main(new String[0]));
		server.setDaemon(true);
		server.start();
	}

	/** Joins the server of settings.yml with ClientEntity, as ClientMain does. */
	static void joinClient(String nickname) throws Exception {
		Settings settings = SettingsLoader.loadSettings("settings.yml");
		settings.nickname = nickname;
		new ClientEntity(connect(settings.serverPort), settings);
	}

	/** Connects on loopback once the port listens; a read waits 15 seconds at most. */
	static Socket connect(int port) throws Exception {
		for (int tick = 0; ; tick++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				socket.setSoTimeout(15000);
				return socket;
			} catch (IOException e) {
				if (tick == 300) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** This peer's player as the server holds it. */
	Player onServer() {
		return ServerEntity.playersList.get(id);
	}

	/** Joins, then sends the static part of the player the server gave, with this nickname, as ClientEntity does. */
	Peer join(String nickname) throws IOException {
		send(REQUEST_JOIN, s -> s.postObject(PROTOCOL_VERSION));
		Object[] players = until(ACKNOWLEDGE_PLAYERS);
		id = (Integer) until(ACCEPT_JOIN)[0];
		Player player = (Player) players[id];
		player.nickname = nickname;
		send(ACKNOWLEDGE_STATIC_PLAYER, s -> s.postStatic(player));
		return this;
	}

	void send(byte code, Payload payload) throws IOException {
		stream.postRequest(code);
		payload.write(stream);
		stream.endRequest();
	}

	/** Reads messages until one with this code, and returns what that one carries. */
	Object[] until(byte code) throws IOException {
		while (true) {
			byte read = stream.getRequest();
			Object[] payload = read(read);
			if (read == code) return payload;
		}
	}

	private Object[] read(byte code) throws IOException {
		DataStream s = stream;
		switch (code) {
			case WEAPON_FIRE: return new Object[] {s.readBoolean(), s.get(new Bullet())};
			case ACKNOWLEDGE_UPDATE_PLAYER: return new Object[] {s.readInt(), s.getDynamic(new Player())};
			case ACKNOWLEDGE_STATIC_PLAYER: return new Object[] {s.readInt(), s.getStatic(new Player())};
			case ACKNOWLEDGE_UPDATE_STRUCTURE: return new Object[] {s.readInt(), s.getDynamic(new Structure())};
			case ACKNOWLEDGE_STATIC_STRUCTURE: return new Object[] {s.readInt(), s.getStatic(new Structure())};
			case ACKNOWLEDGE_BUILD_STRUCTURE: return new Object[] {s.get(new Structure()), s.readInt()};
			case ACKNOWLEDGE_PLAYERS: return list(new Player());
			case ACKNOWLEDGE_STRUCTURES: return list(new Structure());
			case ACKNOWLEDGE_MENU: return new Object[] {s.get(new Menu())};
			case ACCEPT_JOIN: return new Object[] {s.readInt(), s.readBoolean()};
			case DENY_JOIN: case ACKNOWLEDGE_CHATMESSAGE: return new Object[] {s.getObject()};
			case REQUEST_REMOVE_PLAYER: case WEAPON_DAMAGE_PLAYER: case ACKNOWLEDGE_PLAYER_ENERGY: case ACKNOWLEDGE_PLAYER_MONEY:
				return new Object[] {s.readInt()};
			case RESOURCE_POST: {
				String name = s.getObject();
				byte[] bytes = new byte[(int) s.readLong()];
				for (int i = 0; i < bytes.length; i++) bytes[i] = s.readByte();
				return new Object[] {name, bytes};
			}
			default: return new Object[0];
		}
	}

	private Object[] list(Streamable kind) throws IOException {
		Object[] list = new Object[stream.readInt()];
		for (int i = 0; i < list.length; i++) list[i] = stream.get(kind.newInstance());
		return list;
	}

	/** Waits in the code's own 50 ms ticks, 300 at most, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int tick = 0; tick < 300 && !condition.getAsBoolean(); tick++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
