/*
 * Serves one client connection on its own thread. It loops over incoming request codes and answers
 * each through the client's DataStream and the ServerCommands helpers. Joining claims a slot in
 * the static playersList, and that index becomes the player ID; the stream is also registered with
 * NetworkManager so that broadcasts from other connections reach it. When no request is waiting,
 * the loop sleeps 50 ms per tick and uses tick counters to ask for position updates, pay money,
 * ping and finally drop an idle client. On exit the slot is freed, the other clients are told to
 * remove the player, the socket is closed and, in persistent play, the player is saved to a file
 * named after the nickname.
 */
package melrobex.sbw2d.networking;

import melrobex.sbw2d.ServerMain;
import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.game.Weapon;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.NetworkManager;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Each instance owns one client socket, while the static lists below are shared by every instance
 * and so by every connection thread.
 */
public final class ServerEntity implements Runnable {
	private Socket connectionSocket;
	/**
	 * Counts kills credited to this connection, raised when a WEAPON_DAMAGE_PLAYER it sent leaves
	 * the target at zero energy or less.
	 */
	public int killsNumber = 0;
	
	/**
	 * Indexed by player ID. A slot is set to null when its player leaves, and a join fills the
	 * slot that Utilities.firstEmpty picks.
	 */
	public static ArrayList<Player> playersList = new ArrayList<Player>();
	/**
	 * Indexed by structure ID. A destroyed structure's slot is set to null, and new structures go
	 * where Utilities.firstEmpty points.
	 */
	public static ArrayList<Structure> structuresList = new ArrayList<Structure>();
	
	/**
	 * Created inside run, so it is null until the thread has started and opened it.
	 */
	public DataStream stream;
	private GameMode gameMode;
	/**
	 * Passed to ServerMain.processCommand with each backslash chat command, and nothing in this
	 * class sets it.
	 */
	public boolean administrator = false;
	/**
	 * Null until REQUEST_JOIN succeeds, yet handlers such as chat, damage and menus dereference
	 * it.
	 */
	public Player thisPlayer;
	/**
	 * Index into playersList, sent to the client in ACCEPT_JOIN and used as the ID in this
	 * player's broadcasts.
	 */
	public int playerId;
	/**
	 * Handle returned by NetworkManager.registerClient, needed to unregister this stream on exit.
	 */
	public int streamId;
	
	/**
	 * Counted in idle ticks of one 50 ms sleep each: 2 ticks asks for a position update about
	 * every 100 ms, and 100 ticks pays about every 5 s.
	 */
	private int updateTicksDelay = 2;
	private int payTicksDelay = 100;
	
	/**
	 * After 100 idle ticks (about 5 s) with no request a ping is sent, and at 200 (about 10 s) the
	 * client is dropped.
	 */
	private int pingTicksDelay = 100;
	private int kickTicksDelay = 200;
	
	/**
	 * The thread starts only after both fields are assigned, so run sees the socket and game mode.
	 */
	public ServerEntity(Socket _connectionSocket, GameMode _gameMode) {
		this.connectionSocket = _connectionSocket;
		this.gameMode = _gameMode;
		
		Thread newThread = new Thread(this);
		newThread.start();
	}

	@Override
	public void run() {
		// timeoutTicks is reset on every received request, while the other two counters reset only
		// when their own action fires.
		int timeoutTicks = 0, lastPlayerUpdateTick = 0, lastPayTick = 0;
		// safeDisconnect only chooses the final log message, while registred gates the cleanup
		// that touches playersList, NetworkManager and the save file.
		boolean safeDisconnect = false, registred = false;
		
		try {
			// From here on, any IOException or RuntimeException ends the loop through the catch at
			// the bottom and falls through to the cleanup.
			this.stream = new DataStream(this.connectionSocket);
			
			
 boolean keepAlive = true;
 while (keepAlive) {
  
  // One request is handled per iteration, and the sleep and tick counting happen only when none is
  // pending.
  if (this.stream.isPendingRequest()) {
   // Pending requests from the client.
   byte commandCode = this.stream.getRequest();
   timeoutTicks = 0;
   
   if (Utilities.debugLevel >= 5)
    System.out.println("Debug: received '" + commandCode + "' commandCode...");
   
   switch(commandCode) {
    case NetworkProtocol.CONNECTION_CLOSE:
     keepAlive = false;
     safeDisconnect = true;
     break;
    case NetworkProtocol.REQUEST_JOIN:
     String clientProtocolVersion = this.stream.getObject();
     
     if (clientProtocolVersion.equals(NetworkProtocol.PROTOCOL_VERSION)) {
      
      // Occupied slots are the list size minus the empty ones; e.g. 8 slots with 3 empty gives 5,
      // which is below a maximum of 6, so the join proceeds.
      if (playersList.size() - Utilities.emptySpaces(playersList) < this.gameMode.maxPlayersNumber) {
       // Enough space available
       this.thisPlayer = new Player();
       this.thisPlayer.holdingWeapon = this.gameMode.defaultWeapon;
       // Slot choice, stream registration and sending the player list share this lock, so two
       // joins that both lock here cannot pick the same slot.
       synchronized (playersList) {
        this.playerId = Utilities.firstEmpty(playersList);
        playersList.set(this.playerId, this.thisPlayer);
       
        // Register the player
        this.streamId = NetworkManager.registerClient(this.stream);
       
        // Send all the players
        ServerCommands.postPlayers(this.stream, playersList);
       }
       
       // Send request for allocated player ID.
       this.stream.postRequest(NetworkProtocol.ACCEPT_JOIN);
       // The client learns its ID and whether money is used before REQUEST_STATIC_PLAYER asks it
       // to push its static data.
       this.stream.writeInt(this.playerId);
       this.stream.writeBoolean(this.gameMode.moneyEnabled);
       this.stream.endRequest();
       
       // Tell the player it can play now!
       this.stream.postRequest(NetworkProtocol.REQUEST_STATIC_PLAYER);
       this.stream.endRequest();
       
       // Tell everyone a player joined!
       ServerCommands.postChatMessage(NetworkManager.getStreamsList(), "New player joined!");
      
       // Send the MOTD!
       if (this.gameMode.MOTD != null && !this.gameMode.MOTD.isEmpty()) {
        ServerCommands.postChatMessage(this.stream, this.gameMode.MOTD);
       }
       
       // Send all the structures!
       ServerCommands.postStructures(this.stream, ServerEntity.structuresList);

       // Registration complete, flag it up!
       registred = true;
       System.out.println("Player registred successfully!");
      } else {
       // Server full
       this.stream.postRequest(NetworkProtocol.DENY_JOIN);
       // The refusal is followed by CONNECTION_CLOSE, and the loop then ends with safeDisconnect
       // set.
       this.stream.postObject("server is full!");
       this.stream.endRequest();
       
       this.stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
       this.stream.endRequest();
       
       keepAlive = false;
       safeDisconnect = true;
      }
     } else {
      // Version mismatch!
      this.stream.postRequest(NetworkProtocol.DENY_JOIN);
      // The message quotes both the expected version string and the one the client sent.
      this.stream.postObject("you are using a game version that is not compatible with this server!\n" + "Please use \"" + NetworkProtocol.PROTOCOL_VERSION + "\" instead of \"" + clientProtocolVersion + "\"!");
      this.stream.endRequest();
      
      this.stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
      this.stream.endRequest();
      
      keepAlive = false;
      safeDisconnect = true;
     }
     break;
    case NetworkProtocol.REQUEST_PLAYERS:
     this.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYERS);
     // The count is written first, then a dynamic pass over every slot, then a static pass in the
     // same order.
     this.stream.writeInt(ServerEntity.playersList.size());
     for (Player p: ServerEntity.playersList)
      this.stream.postDynamic(p);
     for (Player p: ServerEntity.playersList)
      this.stream.postStatic(p);
     this.stream.endRequest();
     break;
    case NetworkProtocol.WEAPON_FIRE:
     // The bullet is relayed to every registered stream, the sender's included.
     Bullet firedBullet = (Bullet) this.stream.get(new Bullet());
     
     for (DataStream ds: NetworkManager.getStreamsList()) {
      // Failures are caught per stream, so one broken client does not stop the relay to the rest,
      // and endRequest still runs for the failed stream.
      try {
       ds.postRequest(NetworkProtocol.WEAPON_FIRE);
       ds.writeBoolean(ds.equals(this.stream)); // send a true as "ultimate" parameter if it's the sender client
       ds.post(firedBullet);
       ds.endRequest();
      } catch (IOException e) { ds.endRequest(); }
     }
     break;
    case NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER:
     // Only the dynamic part is read. The sender gets back just its energy, while every other
     // client gets the full dynamic state.
     this.thisPlayer = (Player) this.stream.getDynamic(this.thisPlayer);
     
     for (DataStream ds: NetworkManager.getStreamsList()) {
      try {
       if (ds.equals(this.stream)) {
        // Player is sender: server is authoritative!
        ds.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYER_ENERGY); // energy could be modified server-side!
        ds.writeInt(this.thisPlayer.energy);
        ds.endRequest();
       } else {
        // Synching to other clients...
        ServerCommands.postDynamicPlayer(ds, this.thisPlayer, this.playerId);
       }
      } catch (IOException e) { ds.endRequest(); }
     }
     
     break;
    case NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM:
     break;
    case NetworkProtocol.REQUEST_ONLINE_CONFIRM:
     // Respond with an acknowledgement...
     this.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
     this.stream.endRequest();
     break;
    case NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER:
     // A null nickname means no static push has arrived since the join, so this one is the first.
     boolean justRegistred = false;
     if (this.thisPlayer.nickname == null) {
      // If the nickname was not set, then this is the first ever push.
      // So, this is a new registration.
      justRegistred = true;
     }
     
     this.thisPlayer = (Player) this.stream.getStatic(this.thisPlayer);
     
     if (justRegistred) {
      // In persistent play the first push may be replaced by saved data. The file holds the
      // Player, then energy, then money, the same order written on disconnect.
      if (this.gameMode.persistentPlay) {
       // Load the player saved data
       File saveFile = saveFileFor(this.thisPlayer.nickname);
       
       if (!saveFile.exists())
        System.out.println(this.thisPlayer.nickname + " is a new Player!");
       
       // If reading fails, the catch below only logs, and the received Player stays in use.
       DataStream fileStream = new DataStream(saveFile, false);
       try {
        Player savedPlayer = (Player) fileStream.get(new Player());
        savedPlayer.energy = fileStream.readInt();
        savedPlayer.money = fileStream.readInt();
        this.thisPlayer = savedPlayer;
        // The slot must point at the loaded object, since other handlers read players from the
        // list.
        playersList.set(this.playerId, this.thisPlayer);
 
        System.out.println(this.thisPlayer.nickname + "'s data loaded correctly!");
       } catch (IOException e) {
        System.err.println("Error while loading " + this.thisPlayer.nickname + "'s data from file!");
       } finally {
        fileStream.finalize();
       }
      }
     }
     
     // The sender gets its money first, which may come from the save file, and then every client,
     // the sender included, gets the player's full state.
     this.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY);
     this.stream.writeInt(this.thisPlayer.money);
     this.stream.endRequest();
     
     ServerCommands.postDynamicPlayer(NetworkManager.getStreamsList(), this.thisPlayer, this.playerId);
     ServerCommands.postStaticPlayer(NetworkManager.getStreamsList(), this.thisPlayer, this.playerId);
     break;
    case NetworkProtocol.WEAPON_DAMAGE_PLAYER:
     int hittedPlayerId = this.stream.readInt();
     int damageValue = this.stream.readInt();
     
     // Synch to all players...
     Player hittedPlayer = hittedPlayerId >= 0 && hittedPlayerId < ServerEntity.playersList.size() ? ServerEntity.playersList.get(hittedPlayerId) : null;
     
     // The slot may be empty, as its player left
     if (hittedPlayer == null)
      break;
     ServerCommands.damagePlayer(NetworkManager.getStreamsList(), hittedPlayer, hittedPlayerId, damageValue);
     
     // Check if the player is dead, to send a kill feed message
     if (hittedPlayer.energy <= 0) {
      ServerCommands.killPlayer(NetworkManager.getStreamsList(), hittedPlayer, hittedPlayerId, this.thisPlayer, this.gameMode);
      
      ServerCommands.postChatMessage(NetworkManager.getStreamsList(), this.thisPlayer.nickname + " killed " + hittedPlayer.nickname + "!");
      
      this.killsNumber++;
      System.out.println(this.thisPlayer.nickname + " killed " + hittedPlayer.nickname + ", total kills: " + this.killsNumber + ".");
     }
     
     
     break;
    case NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE:
     String message = this.stream.getObject();
     System.out.println(this.thisPlayer.nickname + " said: " + message);
     
     // Empty messages will be ignored!
     if (message.length() <= 0)
      break;
     
     // Process as server command if needed
     if (message.charAt(0) == '\\') {
      // Everything after the backslash is the command, so "\abc" passes "abc", together with this
      // connection and its admin flag.
      String command = message.substring(1);
      
      ServerMain.processCommand(command, this, this.administrator);
      break;
     }
     
     // Process as standard chat message
     ServerCommands.postChatMessage(NetworkManager.getStreamsList(), this.thisPlayer.nickname + ": " + message);
     break;
    case NetworkProtocol.RESOURCE_GET:
     String resourceName = this.stream.getObject();
     
     // Only names that ResourcesManager accepts are uploaded, and any other name gets an empty
     // RESOURCE_NULL reply.
     if (ResourcesManager.isValidResource(resourceName)) {
      System.out.println("Uploading resource \"" + resourceName + "\"!");
      
      stream.postRequest(NetworkProtocol.RESOURCE_POST);
      ResourcesManager.uploadResource(stream, resourceName);
      stream.endRequest();
     } else {
      stream.postRequest(NetworkProtocol.RESOURCE_NULL);
      stream.endRequest();
      
      System.out.println("Client requested invalid resource \"" + resourceName + "\"!");
     }
     break;
    case NetworkProtocol.ACKNOWLEDGE_STATIC_STRUCTURE:
     // Carries a linkable template ID, then x, y and rotation, all read before any check so the
     // stream stays aligned.
     int structureId = this.stream.readInt();
     int x = this.stream.readInt();
     int y = this.stream.readInt();
     int rot = this.stream.readInt();
     
     // Money check: with 50 money and a cost of 80 the request is dropped without a reply, while
     // with 100 money, 20 remains.
     Structure originalStructure = (Structure) Linkable.getLinkable(structureId);
     
     // Avoid overshopping!
     if (this.thisPlayer.money < originalStructure.cost)
      break;
     
     // Buy the structure!
     this.thisPlayer.money -= originalStructure.cost;
     
     // Spawn the structure!
     Structure newStructure = new Structure(originalStructure);
     // structureId is reused for the new slot index, so the broadcast below carries the slot, not
     // the template ID.
     synchronized (structuresList) {
      structureId = Utilities.firstEmpty(structuresList);
      newStructure.x = x;
      newStructure.y = y;
      newStructure.rot = rot;
      structuresList.set(structureId, newStructure);
     }
     
     // Send it to clients
     ServerCommands.postStaticStructure(NetworkManager.getStreamsList(), newStructure, structureId);
     
     break;
    case NetworkProtocol.WEAPON_DAMAGE_STRUCTURE:
     int hittedStructureId = this.stream.readInt();
     // Reuses the variable declared in the player-damage case, since all cases share one scope.
     damageValue = this.stream.readInt();
     
     // Apply the damage!
     Structure hittedStructure = hittedStructureId >= 0 && hittedStructureId < ServerEntity.structuresList.size() ? ServerEntity.structuresList.get(hittedStructureId) : null;
     
     if (hittedStructure == null)
      break;
     
     // Damage is applied here directly; e.g. 30 energy and 40 damage leaves -10, which frees the
     // slot.
     hittedStructure.energy -= damageValue;
     
     // Should it be destroyed?
     if (hittedStructure.energy <= 0) {
      hittedStructure = null;
      structuresList.set(hittedStructureId, null);
      ServerCommands.postDynamicStructure(NetworkManager.getStreamsList(), hittedStructure, hittedStructureId);
     }
     
     break;
    case NetworkProtocol.REQUEST_MENU:
     int menuId = this.stream.readInt();
     // One linkable ID can name a menu, a weapon or a structure, and anything else gets no reply.
     Object requested = Linkable.getLinkable(menuId);
     Menu newMenu = null;
     boolean updatePlayer = false;
     
     // Handle menus, weapons and structures
     if (requested instanceof Menu) {
      // "Menu switch"
      newMenu = (Menu) requested;
     } else if (requested instanceof Weapon) {
      // A weapon is bought only if affordable; otherwise nothing is sent back.
      if (this.thisPlayer.money >= ((Weapon)requested).cost) {
       this.thisPlayer.money -= ((Weapon)requested).cost;
       this.thisPlayer.holdingWeapon = (Weapon) requested;
       
       updatePlayer = true;
      }
     } else if (requested instanceof Structure) {
      // Request confirmation!
      this.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_BUILD_STRUCTURE);
      this.stream.post((Structure) requested);
      // The template's linkable ID is echoed together with the structure.
      this.stream.writeInt(menuId);
      this.stream.endRequest();
     }
     
     if (newMenu != null) {
      // Send the menu along with the current money
      this.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_MENU);
      // The current balance travels inside the menu object.
      newMenu.requestMoney = this.thisPlayer.money;
      this.stream.post(newMenu);
      this.stream.endRequest();
     }
     
     // A purchase rebroadcasts this player's static data to all clients.
     if (updatePlayer) {
      // Synch
      ServerCommands.postStaticPlayer(NetworkManager.getStreamsList(), this.thisPlayer, this.playerId);
     }
     break;
    default:
     // Unknown codes are only logged, and the connection stays open.
     System.out.println("Invalid data received! (" + commandCode + ")");
    }
   } else {
    // No pending request from the client
    
    try {
     Thread.sleep(50); // throttle from 100% cpu usage...
     
     timeoutTicks++;
     lastPlayerUpdateTick++;
     lastPayTick++;
     
     // Position updates are requested only after a successful join.
     if (registred && (this.thisPlayer != null) && (lastPlayerUpdateTick >= this.updateTicksDelay)) {
      // This player is registred though.
      
      lastPlayerUpdateTick = 0;
      // Notify that the player position should be sent to the server...
      this.stream.postRequest(NetworkProtocol.REQUEST_UPDATE_PLAYER);
      this.stream.endRequest();
     }
     
     // Adds payAmount to money and reports the new total; e.g. 100 money with a payAmount of 10
     // gives 110.
     if (registred && lastPayTick >= this.payTicksDelay) {
      lastPayTick = 0;

      // Add money
      this.thisPlayer.money += gameMode.payAmount;
      
      // Notify that money changed...
      this.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY);
      this.stream.writeInt(this.thisPlayer.money);
      this.stream.endRequest();
     }
     
     // The equality test sends one ping per idle stretch, and any reply resets timeoutTicks
     // through the request path.
     if (timeoutTicks == this.pingTicksDelay) {
      // About to kick for inactivity, send a confirm request to check the connection
      this.stream.postRequest(NetworkProtocol.REQUEST_ONLINE_CONFIRM);
      this.stream.endRequest();
      
      if (Utilities.debugLevel >= 6)
       System.out.println("Debug: REQUEST_ONLINE_CONFIRM sent...");
     } else if (timeoutTicks >= this.kickTicksDelay) {
      // No action performed?
      System.err.println("Warning: a player has been kicked for timeout!");
      keepAlive = false;
      // continue goes back to the loop test, which now ends the loop, and safeDisconnect stays
      // false.
      continue;
     }
    } catch (InterruptedException e) {
    }
   }
  }
  
  
  
 } catch (IOException | RuntimeException e) {
  // I/O failures and runtime errors end the connection the same way, and only runtime errors print
  // a stack trace.
  System.err.println("Warning: a player lost connection!");
  if (e instanceof RuntimeException) e.printStackTrace();
  // A write that failed on this player's own stream left its lock held, and other threads may still send to it
  if (this.stream != null) try { this.stream.endRequest(); } catch (IllegalMonitorStateException notHeld) {}
 } // catch
		
		// The user disconnected.
		if (registred) {
			// The slot is freed and the stream unregistered before the broadcast below, which goes
			// to NetworkManager's current streams.
			ServerEntity.playersList.set(this.playerId, null);
			NetworkManager.unregisterClient(this.streamId);
		}
		
		// Notify all clients that this player disconnected.
		if (registred) {
			for (DataStream ds: NetworkManager.getStreamsList()) {
				try {
					// Each client is told the freed player ID, with failures handled per stream as
					// in the relays above.
					ds.postRequest(NetworkProtocol.REQUEST_REMOVE_PLAYER);
					ds.writeInt(this.playerId);
					ds.endRequest();
				} catch (IOException e) {
					ds.endRequest();
				}
			}
		}
		
		try {
			// The socket is closed before saving, so the save runs only after the connection is
			// shut.
			this.connectionSocket.close();
			if (safeDisconnect) {
				// Registred
				if (registred) {
					System.out.println("Registred client " + this.thisPlayer.nickname + " disconnected successfully!");

				// Unregistred
				} else {
					System.out.println("Client disconnected successfully!");
				}
			// Unsafe
			} else {
				System.out.println("Socket force-closed!");
			}
		} catch (IOException e) {
			System.err.println("Error closing a socket!");
			e.printStackTrace();
		}
		
		// Save the player data
		if (this.thisPlayer != null && this.thisPlayer.nickname != null && registred && this.gameMode.persistentPlay) {
		 // If the nickname is null, the registration has not happened, and there is no meaning in saving!
		 try {
		  // Writes the Player, then energy, then money, the order read back on the first static
		  // push. Any other failure, such as a nickname rejected by saveFileFor, is caught and
		  // logged.
		  DataStream fileStream = new DataStream(saveFileFor(this.thisPlayer.nickname), true);
		  try {
		   fileStream.post(this.thisPlayer);
		   fileStream.writeInt(this.thisPlayer.energy);
		   fileStream.writeInt(this.thisPlayer.money);
		   
		   System.out.println(this.thisPlayer.nickname + "'s data saved correctly!");
		  } catch (IOException e) {
		   System.err.println("Error while saving " + this.thisPlayer.nickname + "'s data to file!");
		  } finally {
		   fileStream.finalize();
		  }
		 } catch (Exception e) {
		  System.err.println("Error while saving " + this.thisPlayer.nickname + "'s data to file!");
		 }
		}
	}
	
	/**
	 * Maps a nickname to save/<nickname>.plr under the working directory. It throws IOException if
	 * the canonical path does not lie under the canonical save directory, e.g. for a nickname
	 * containing "../" segments.
	 */
	private static File saveFileFor(String nickname) throws IOException {
		File saveDir = new File("save");
		File saveFile = new File("save/" + nickname + ".plr");
		// The trailing separator stops a sibling path such as save2/x.plr from passing the prefix
		// test.
		String basePath = saveDir.getCanonicalPath() + File.separator;
		if (!saveFile.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid save file name for nickname: " + nickname);
		return saveFile;
	}

}
