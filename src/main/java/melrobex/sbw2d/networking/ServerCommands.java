/*
 * Static helpers the server uses to send protocol messages to client DataStreams. Every message is
 * framed the same way: postRequest with a command code, then the payload, then endRequest. The
 * list overloads broadcast to each stream and catch IOException per stream, so one failed client
 * does not stop delivery to the rest. killPlayer and damagePlayer also change the Player before
 * sending.
 */
package melrobex.sbw2d.networking;

import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;

import java.io.IOException;
import java.util.ArrayList;

public final class ServerCommands {
	
	/**
	 * The payload is the index first, then the static fields, matching ClientEntity, which reads
	 * the int before calling getStatic.
	 */
	public static void postStaticPlayer( DataStream clientStream, Player player, int i ) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER );
		clientStream.writeInt(i);
		clientStream.postStatic( player );
		clientStream.endRequest();
	}
	
	/**
	 * On failure, endRequest is still called so that stream's request is closed before moving on.
	 */
	public static void postStaticPlayer( ArrayList<DataStream> streamsList, Player player, int i ) throws IOException {
		for( DataStream clientStream : streamsList ) try { postStaticPlayer(clientStream, player, i); } catch( IOException e ) { clientStream.endRequest(); }
	}
	
	public static void postStaticStructure( DataStream clientStream, Structure structure, int i ) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_STATIC_STRUCTURE );
		clientStream.writeInt(i);
		clientStream.postStatic( structure );
		clientStream.endRequest();
	}
	
	public static void postStaticStructure( ArrayList<DataStream> streamsList, Structure structure, int i ) throws IOException {
		for( DataStream clientStream : streamsList ) try { postStaticStructure(clientStream, structure, i); } catch( IOException e ) { clientStream.endRequest(); }
	}
	
	/**
	 * Sends the count and then each player in list order, so the client can refill indices 0
	 * through size-1.
	 */
	public static void postPlayers( DataStream clientStream, ArrayList<Player> playersList ) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_PLAYERS );
		clientStream.writeInt( playersList.size() );
		for( Player player : playersList ) clientStream.post( player );
		clientStream.endRequest();
	}
	
	public static void postStructures( DataStream clientStream, ArrayList<Structure> structuresList ) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_STRUCTURES );
		clientStream.writeInt( structuresList.size() );
		for( Structure structure : structuresList ) clientStream.post( structure );
		clientStream.endRequest();
	}
	
	/**
	 * Sends only the dynamic part under ACKNOWLEDGE_UPDATE_PLAYER, the same code clients use to
	 * answer REQUEST_UPDATE_PLAYER.
	 */
	public static void postDynamicPlayer( DataStream clientStream, Player player, int i ) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER );
		clientStream.writeInt(i);
		clientStream.postDynamic( player );
		clientStream.endRequest();
	}
	
	public static void postDynamicPlayer( ArrayList<DataStream> streamsList, Player player, int i ) throws IOException {
		for( DataStream clientStream : streamsList ) try { postDynamicPlayer(clientStream, player, i); } catch( IOException e ) { clientStream.endRequest(); }
	}
	
	public static void postDynamicStructure( DataStream clientStream, Structure structure, int i ) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_UPDATE_STRUCTURE );
		clientStream.writeInt(i);
		clientStream.postDynamic( structure );
		clientStream.endRequest();
	}
	
	public static void postDynamicStructure( ArrayList<DataStream> streamsList, Structure structure, int i ) throws IOException {
		for( DataStream clientStream : streamsList ) try { postDynamicStructure(clientStream, structure, i); } catch( IOException e ) { clientStream.endRequest(); }
	}

	/**
	 * Resets the dead player, pays the killer, then broadcasts a hit, the dynamic state and the
	 * static state, in that order.
	 */
	public static void killPlayer(ArrayList<DataStream> streamsList, Player deadPlayer, int id, Player killerPlayer, GameMode gameMode) throws IOException {
		// Respawn coordinates fall in the range -250 to 250, with each cast truncating toward
		// zero.
		deadPlayer.x = (int) ((Math.random() * 500) - 250);
		deadPlayer.y = (int) ((Math.random() * 500) - 250);
		deadPlayer.energy = 100;
		// Integer division drops odd units: 7 becomes 3.
		deadPlayer.money = deadPlayer.money / 2;
		deadPlayer.holdingWeapon = gameMode.defaultWeapon;
		// The killer receives the amount already halved, for example 3 when the dead player had 7.
		if( killerPlayer!=null ) killerPlayer.money += deadPlayer.money;
		// An amount of 0 leaves energy unchanged and only broadcasts the hit message.
		ServerCommands.damagePlayer(streamsList, deadPlayer, id, 0);
		ServerCommands.postDynamicPlayer(streamsList, deadPlayer, id);
		ServerCommands.postStaticPlayer(streamsList, deadPlayer, id);
	}

	public static void damagePlayer(ArrayList<DataStream> streamsList, Player player, int i, int amount) throws IOException {
		// Scales the damage by a random factor from 0.8 up to 1.2; for example, 100 energy minus
		// 50 times 1.1 gives 45.
		player.energy = (int) (player.energy - (amount*(0.8 + (Math.random()*0.4))));
		// Only the player index is broadcast, not the amount; clients use it to place a blood
		// splatter.
		for( DataStream stream : streamsList  ) {
			try {
				stream.postRequest(NetworkProtocol.WEAPON_DAMAGE_PLAYER);
				stream.writeInt( i );
				stream.endRequest();
			} catch( IOException e ) { stream.endRequest(); }
		}
	}

	public static void postChatMessage(DataStream clientStream, String chatMessage) throws IOException {
		clientStream.postRequest( NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE );
		clientStream.postObject( chatMessage );
		clientStream.endRequest();
	}
	
	public static void postChatMessage(ArrayList<DataStream> streamsList, String chatMessage) throws IOException {
		for( DataStream clientStream : streamsList ) try { postChatMessage(clientStream, chatMessage); } catch( IOException e ) { clientStream.endRequest(); }
	}

}
