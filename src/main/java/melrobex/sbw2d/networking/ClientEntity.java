/*
 * Runs the client side of a game connection on its own thread. It sends a join request with the
 * protocol version, then loops. Each pass first drains every pending server command into the
 * shared static lists and fields, and only when nothing is pending does it sleep, count idle ticks
 * and send whatever other threads have queued in the uploading fields. When the loop ends, the
 * socket is closed and endGame is raised so other threads stop as well.
 */
package melrobex.sbw2d.networking;

import melrobex.sbw2d.ClientMain;
import melrobex.sbw2d.game.BloodSplatt;
import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * ClientService threading system for communicating with server:<br>
 * Listens for incoming data on network from main host.
 */
public class ClientEntity implements Runnable {
	private Socket connectionSocket;
	private Settings settings;
	/**
	 * Static lists shared with other threads; the bullet, blood and upload lists are locked with
	 * synchronized before each add or drain here.
	 */
	public static ArrayList<Player> playersList = new ArrayList<Player>();
	public static ArrayList<Structure> structuresList = new ArrayList<Structure>();
	public static ArrayList<Bullet> bulletsList = new ArrayList<Bullet>();
	/**
	 * Bullets the server marks as assigned, kept apart from ordinary bulletsList entries.
	 */
	public static ArrayList<Bullet> assignedBulletsList = new ArrayList<Bullet>();
	public static ArrayList<BloodSplatt> bloodSplattsList = new ArrayList<BloodSplatt>();
	/**
	 * Outgoing queues filled elsewhere and emptied by the send phase; each damage entry holds two
	 * ints, written in order as an id followed by an amount.
	 */
	public static ArrayList<Bullet> uploadingBulletsList = new ArrayList<Bullet>();
	public static ArrayList<int[]> uploadingDamagesList = new ArrayList<int[]>(), uploadingStructureDamagesList = new ArrayList<int[]>();
	/**
	 * A non-null value is a chat message waiting to be sent; it is reset to null once posted.
	 */
	public static String uploadingMessage = null;
	/**
	 * A value of -1 means no build request is pending; otherwise the id is sent with the X, Y and
	 * rotation fields.
	 */
	public static int uploadingBuildingId = -1, uploadingBuildingX, uploadingBuildingY, uploadingBuildingRot;
	public Player thisPlayer;
	/**
	 * Set by other code to make this loop send CONNECTION_CLOSE and exit; also set here when the
	 * connection ends, which makes ResourceDownloader close too.
	 */
	public static boolean endGame = false;
	/**
	 * Counted in idle 50 ms sleeps: after 100 idle ticks (about 5 s) a ping is sent, and at 200
	 * (about 10 s) with no reply the server is treated as gone.
	 */
	private int pingTicksDelay = 100, disconnectTicksDelay = pingTicksDelay * 2;
	
	/**
	 * Constructor function, creates and starts new thread.
	 * @param connectionSocket The server's socket.
	 * @param settings The game settings.
	 */
	@SuppressWarnings("unused")
	public ClientEntity(Socket connectionSocket, Settings settings) {
		this.connectionSocket = connectionSocket;
		this.settings = settings;
		// All socket work happens on this new thread, so the constructor returns at once.
		Thread newThread = new Thread(this);
		newThread.start();
	}

	/**
	 * Service function of the thread.
	 */
	@Override
	public void run() {
		int timeoutTicks = 0;
		DataStream stream = null;
		try {
			stream = new DataStream(connectionSocket);
			// The join handshake goes out first, before any server command is read; the server
			// replies with ACCEPT_JOIN or DENY_JOIN.
			stream.postRequest(NetworkProtocol.REQUEST_JOIN);
			stream.postObject(NetworkProtocol.PROTOCOL_VERSION);
			boolean keepAlive = true;
			while( keepAlive ) {
				//while there's data to handle...
				if( stream.isPendingRequest() ) {
					//handle data...
					byte commandCode = stream.getRequest();
					// Any received command counts as a sign of life, so the idle counter restarts
					// here and not only on ACKNOWLEDGE_ONLINE_CONFIRM.
					timeoutTicks = 0;
					if( Utilities.debugLevel >= 5 ) System.out.println( "Debug: received '" + commandCode + "' commandCode..." );
					switch( commandCode ) {
						case NetworkProtocol.CONNECTION_CLOSE:
							keepAlive = false;
						break;
						case NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER: {
							int i = stream.readInt();
							// Passed i+1, the entry count index i needs, so the get and set below
							// can reach that index.
							Utilities.ensureValid(playersList, i+1);
							if( playersList.get(i)==null ) playersList.set( i, new Player() );
							playersList.set(i, (Player) stream.getDynamic( playersList.get(i) ) );
						} break;
						case NetworkProtocol.ACKNOWLEDGE_PLAYERS: {
							int size = stream.readInt();
							Utilities.ensureValid(playersList, size);
							// Each player is read into a fresh Player, replacing the first size
							// entries.
							for( int i=0; i<size; i++ ) playersList.set(i, (Player) stream.get(new Player()) );
						} break;
						case NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM:
							//timeout already reset above
						break;
						case NetworkProtocol.REQUEST_ONLINE_CONFIRM:
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
							stream.endRequest();
						break;
						case NetworkProtocol.REQUEST_UPDATE_PLAYER: {
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER);
							stream.postDynamic(thisPlayer);
							stream.endRequest();
						} break;
						case NetworkProtocol.WEAPON_FIRE: {
							// The flag is read before the Bullet object because the wire order is
							// the flag first, then the bullet.
							boolean assignedBullet = stream.readBoolean();
							Bullet incomingBullet = (Bullet) stream.get(new Bullet());
							if( assignedBullet )
								synchronized( assignedBulletsList ) { assignedBulletsList.add(incomingBullet); }
							else
								synchronized( bulletsList ) { bulletsList.add(incomingBullet); }
						} break;
						case NetworkProtocol.ACCEPT_JOIN: {
							int playerId = stream.readInt();
							// Relies on the player list already holding this id, which earlier
							// player messages fill in.
							thisPlayer = playersList.get( playerId );
							thisPlayer.localPlayer = true;
							ClientMain.setPlayerData( thisPlayer );
							thisPlayer.nickname = settings.nickname;
							ClientMain.mainPlayer = thisPlayer;
							ClientMain.moneyEnabled = stream.readBoolean();
							System.out.println( "Player registred with number " + playerId + "." );
							System.out.println( "Connection estabilished!" );
						} break;
						case NetworkProtocol.DENY_JOIN: {
							String error = stream.getObject();
							System.err.println( "Connection denied: " + error );
							keepAlive = false;
						} break;
						case NetworkProtocol.ACKNOWLEDGE_MENU: {
							ClientMain.openMenu = (Menu) stream.get(new Menu());
						} break;
						case NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER: {
							int i = stream.readInt();
							Utilities.ensureValid(playersList, i+1);
							if( playersList.get(i)==null ) playersList.set( i, new Player() );
							playersList.set(i, (Player) stream.getStatic( playersList.get( i )) );
						} break;
						case NetworkProtocol.REQUEST_STATIC_PLAYER: {
							stream.postRequest( NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER );
							stream.postStatic( thisPlayer );
							stream.endRequest();
						} break;
						case NetworkProtocol.REQUEST_REMOVE_PLAYER: {
							// An id outside the list raises an exception that is only logged, so
							// removing an unknown player does not end the loop.
							try { playersList.set( stream.readInt(), null ); }
							catch( Exception e ) {  System.out.println( "Warning: server requested to remove a ghost!" ); }
						} break;
						case NetworkProtocol.WEAPON_DAMAGE_PLAYER: {
							Player player = playersList.get( stream.readInt() );
							synchronized ( bloodSplattsList ) {
								BloodSplatt newBloodSplatt = new BloodSplatt( player.x, player.y );
								bloodSplattsList.add( newBloodSplatt );
							}
						} break;
						case NetworkProtocol.ACKNOWLEDGE_PLAYER_ENERGY: {
							thisPlayer.energy = stream.readInt();
						} break;
						case NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY: {
							thisPlayer.money = stream.readInt();
						} break;
						case NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE: {
							ChatLogger.postMessage( stream.getObject() );
						} break;
						case NetworkProtocol.ACKNOWLEDGE_STRUCTURES: {
							int size = stream.readInt();
							Utilities.ensureValid(structuresList, size);
							for( int i=0; i<size; i++ ) structuresList.set(i, (Structure) stream.get(new Structure()) );
						} break;
						case NetworkProtocol.ACKNOWLEDGE_UPDATE_STRUCTURE: {
							int i = stream.readInt();
							Utilities.ensureValid(structuresList, i);
							structuresList.set(i, (Structure) stream.getDynamic( structuresList.get(i)) );
						} break;
						case NetworkProtocol.ACKNOWLEDGE_STATIC_STRUCTURE: {
							int i = stream.readInt();
							// As in the player case, a null slot gets a new object so getStatic
							// has an instance to fill.
							Utilities.ensureValid(structuresList, i+1);
							if( structuresList.get(i)==null ) structuresList.set(i, new Structure() );
							structuresList.set(i, (Structure) stream.getStatic( structuresList.get(i)) );
						} break;
						case NetworkProtocol.ACKNOWLEDGE_BUILD_STRUCTURE: {
							ClientMain.building = (Structure) stream.get(new Structure());
							ClientMain.buildingId = stream.readInt();
						} break;
						default:
							System.out.println( "Invalid data received! (" + commandCode + ")" );
						break;
					}
					//keep handling pending data before waiting and sending
					continue;
				}
				// Reached only when no command is pending; sleeping here paces the send phase and
				// advances the idle counter.
				try {
					Thread.sleep(50);
					timeoutTicks++;
					if( endGame ) {
						stream.postRequest( NetworkProtocol.CONNECTION_CLOSE );
						stream.endRequest();
						break;
					}
					//send data...
					if( ClientMain.plannedMenu != -1 ) {
						stream.postRequest( NetworkProtocol.REQUEST_MENU );
						stream.writeInt(ClientMain.plannedMenu);
						stream.endRequest();
						// Resetting to -1 stops the same menu request from being sent on every
						// tick.
						ClientMain.plannedMenu = -1;
					}
					// The ping is sent only on the exact tick 100; ticks 101 to 199 wait for a
					// reply, and tick 200 ends the loop.
					if( timeoutTicks == pingTicksDelay ) {
						stream.postRequest( NetworkProtocol.REQUEST_ONLINE_CONFIRM );
						stream.endRequest();
						if( Utilities.debugLevel >= 6 ) System.out.println("Debug: REQUEST_ONLINE_CONFIRM sent...");
					}
					else if( timeoutTicks >= disconnectTicksDelay ) {
						System.err.println( "Server not responding!" );
						break;
					}
					// Each queued item is sent as its own request under the list's lock, then the
					// list is cleared so nothing is sent twice.
					synchronized( uploadingBulletsList ) {
						for( Bullet bullet : uploadingBulletsList ) {
							stream.postRequest(NetworkProtocol.WEAPON_FIRE);
							stream.post( bullet );
							stream.endRequest();
						}
						uploadingBulletsList.clear();
					}
					if( uploadingMessage != null ) {
						stream.postRequest( NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE );
						stream.postObject( uploadingMessage );
						stream.endRequest();
						uploadingMessage = null;
					}
					synchronized ( uploadingDamagesList ) {
						for( int[] collision : uploadingDamagesList ) {
							stream.postRequest( NetworkProtocol.WEAPON_DAMAGE_PLAYER );
							stream.writeInt( collision[0] );
							stream.writeInt( collision[1] );
							stream.endRequest();
						}
						uploadingDamagesList.clear();
					}
					synchronized ( uploadingStructureDamagesList ) {
						for( int[] collision : uploadingStructureDamagesList ) {
							stream.postRequest( NetworkProtocol.WEAPON_DAMAGE_STRUCTURE );
							stream.writeInt( collision[0] );
							stream.writeInt( collision[1] );
							stream.endRequest();
						}
						uploadingStructureDamagesList.clear();
					}
					if( uploadingBuildingId != -1 ) {
						stream.postRequest( NetworkProtocol.ACKNOWLEDGE_STATIC_STRUCTURE );
						stream.writeInt( uploadingBuildingId );
						stream.writeInt( uploadingBuildingX );
						stream.writeInt( uploadingBuildingY );
						stream.writeInt( uploadingBuildingRot );
						stream.endRequest();
						uploadingBuildingId = -1;
					}
				} catch( InterruptedException issue ) { }
			}
		} catch (IOException e) { System.err.println("Error: connection lost!"); e.printStackTrace(); }
		// Pauses briefly before closing, so a final CONNECTION_CLOSE written above is not cut off
		// by the socket closing.
		try { Thread.sleep( 300 ); }
		catch( InterruptedException e ) {  }
		try { connectionSocket.close(); System.out.println("Disconnected succesfully!"); }
		catch (IOException e) { System.err.println( "Error closing connection socket!" ); e.printStackTrace(); }
		// Set on every exit path, including a lost connection, so other threads polling endGame
		// shut down too.
		endGame = true;
	}
}
