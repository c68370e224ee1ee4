package melrobex.sbw2d.networking;

public class NetworkProtocol {
	
	//NetworkProtocol definition info:
	public static final String PROTOCOL_VERSION = "SandBox Wars 2D v0.99.2beta";
	
	//networking protocol constant values:
	public static final byte CONNECTION_CLOSE = 0, REQUEST_JOIN = 1,
		REQUEST_STATIC_PLAYER = 11, REQUEST_UPDATE_PLAYER = 3, REQUEST_PLAYERS = 4, REQUEST_ONLINE_CONFIRM = 7, REQUEST_REMOVE_PLAYER = 13, REQUEST_MENU = 17, REQUEST_STRUCTURES = 23,
		ACKNOWLEDGE_STATIC_PLAYER = 12, ACKNOWLEDGE_UPDATE_PLAYER = 5, ACKNOWLEDGE_PLAYERS = 6, ACKNOWLEDGE_ONLINE_CONFIRM = 8, ACKNOWLEDGE_PLAYER_ENERGY = 15, ACKNOWLEDGE_PLAYER_MONEY = 16, ACKNOWLEDGE_MENU = 18, ACKNOWLEDGE_CHATMESSAGE = 19, ACKNOWLEDGE_STRUCTURES = 24, ACKNOWLEDGE_UPDATE_STRUCTURE = 25, ACKNOWLEDGE_STATIC_STRUCTURE = 26, ACKNOWLEDGE_BUILD_STRUCTURE = 29,
		RESOURCE_GET = 20, RESOURCE_POST = 21, RESOURCE_NULL = 22,
		ACCEPT_JOIN = 9, DENY_JOIN = 10,
		WEAPON_FIRE = 2, WEAPON_DAMAGE_PLAYER = 14,
		WEAPON_DAMAGE_STRUCTURE = 27;
	@Deprecated
	public static final byte WEAPON_DAMAGE_VEHICLE = 28;

}

/*
 * Protocol organized this way:
 *	byte commandCode;
 *	commandPayload;
 *	
 *	commandCode is a unique number describing what the message is gonna contain.
 * 
 * 
 *		NetworkProtocol methods documentation:
 * 
 *	 0	commandCode: CONNECTION_CLOSE
 *			content nothing: close the socket and free the thread!
 *
 *	 1	commandCode: REQUEST_JOIN
 *			String: protocolVersion
 *		 acknowledged 	commandCode1: ACCEPT_JOIN
 *							int: playerId
 *							boolean: moneyEnabled
 *		or				commandCode2: DENY_JOIN
 *							String: errorMessage
 * 
 *	 2	commandCode: WEAPON_FIRE
 *			boolean: assignedBullet (only from server)
 *			object: Bullet
 *
 *	 3	commandCode: REQUEST_UPDATE_PLAYER
 *		 acknowledged	commandCode: ACKNOWLEDGE_UPDATE_PLAYER
 *							dynamic: Player
 *
 *	 4	commandCode: REQUEST_PLAYERS
 *		 acknowledged	commandCode: ACKNOWLEDGE_PLAYERS
 *							int: playerAmount
 *							array_of: Player[]
 *
 * 	 5	commandCode: ACKNOWLEDGE_UPDATE_PLAYER
 *							int: playerId
 *							dynamic: Player
 *
 *	 6	commandCode: ACKNOWLEDGE_PLAYERS
 *							int: playerAmount
 *							array_of: Player[]
 *
 *	 7	commandCode: REQUEST_ONLINE_CONFIRM
 *		 acknowledged	commandCode: ACKNOWLEDGE_ONLINE_CONFIRM
 *						progress: reset disconnect delay
 *
 *	 9	commandCode: ACCEPT_JOIN
 *				content playerId, moneyEnabled
 *
 * 	10	commandCode: DENY_JOIN
 *				content reasonString
 *
 * 	11	commandCode: REQUEST_STATIC_PLAYER
 *		 acknowledged	commandCode: ACKNOWLEDGE_STATIC_PLAYER
 *
 * 	12	commandCode: ACKNOWLEDGE_STATIC_PLAYER
 *				int: playerId
 *				static: Player
 *
 * 	13	commandCode: REQUEST_REMOVE_PLAYER
 *				int: playerId
 *
 * 	14	commandCode: WEAPON_DAMAGE_PLAYER
 *							int: playerId
 *							int: damage (only from client)
 *
 * 	15	commandCode: ACKNOWLEDGE_PLAYER_ENERGY
 *				int: energy
 * 
 * 	16  commandCode: ACKNOWLEDGE_PLAYER_MONEY
 * 			int: money
 * 
 * 	17	commandCode: REQUEST_MENU
 * 			int: menuId (-1 = null)
 * 
 * 	18	commandCode: ACKNOWLEDGE_MENU
 * 			object: Menu
 * 
 * 	19	commandCode: ACKNOWLEDGE_CHATMESSAGE
 * 			string: message
 * 
 * 	20	commandCode: RESOURCE_GET
 * 			string: hashName
 * 
 * 	21	commandCode: RESOURCE_POST
 * 			string: hashName
 * 			string: filePath
 * 			long: fileLength
 * 			bytes: rawFile
 * 
 * 	22	commandCode: RESOURCE_NULL
 * 			string: hashName
 * 
 * 	23	commandCode: REQUEST_STRUCTURES
 * 
 * 	24	commandCode: ACKNOWLEDGE_STRUCTURES
 * 			int: structureAmount
 * 			array_of: Structure[]
 * 
 * 	25	commandCode: ACKNOWLEDGE_UPDATE_STRUCTURE
 * 			int: structureId
 * 			dynamic: Structure
 * 		
 * 	26	commandCode: ACKNOWLEDGE_STATIC_STRUCTURE
 * 		from server:
 * 			int: structureId
 * 			static: Structure
 * 		from client:
 * 			int: buildingId
 * 			int: x
 * 			int: y
 * 			int: rotation
 * 
 * 	27	commandCode: WEAPON_DAMAGE_STRUCTURE
 * 			int: structureId
 * 			int: damage
 * 
 * 	28	* Deprecated * commandCode: WEAPON_DAMAGE_VEHICLE
 * 			int: vehicleId
 * 			int: damage
 * 
 * 	29	commandCode: ACKNOWLEDGE_BUILD_STRUCTURE
 * 			object: structure
 * 			int: structureId <- ArrayId
 * 
 */
