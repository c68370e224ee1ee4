package melrobex.sbw2d.service;

import java.util.ArrayList;

/**
 * Keeps track of the DataStreams of the connected clients.
 */
public final class NetworkManager {

	public NetworkManager() {}
	
	/**
	 * Container of all the known clients DataStreams.
	 */
	private static ArrayList<DataStream> clientStreamsList = new ArrayList<DataStream>();
	
	/**
	 * Container of DataStreams to be redirected to clients. If a client is unregistered, its DataStream is removed from this list.
	 */
	private static ArrayList<DataStream> validClientStreamsList = new ArrayList<DataStream>();
	
	/**
	 * Register a new client giving him a new id, then return this id.
	 * 
	 * @param out DataStream object associated with the client.
	 * @return The new id to give to the client.
	 */
	public static synchronized int registerClient(DataStream out) {
		int firstEmpty = Utilities.firstEmpty(clientStreamsList);
		clientStreamsList.set(firstEmpty, out);
		validClientStreamsList.add(out);
		if (Utilities.debugLevel >= 4)
			System.out.println("Registred player" + Integer.toString(firstEmpty) + "!");
		return firstEmpty;
	}
	
	/**
	 * Unregister a client by removing references to its id.
	 * 
	 * @param registerId Id of the client to remove.
	 */
	public static synchronized void unregisterClient(int registerId) {
		validClientStreamsList.remove(clientStreamsList.get(registerId));
		clientStreamsList.set(registerId, null);
		if (Utilities.debugLevel >= 4)
			System.out.println("Unregistred player" + Integer.toString(registerId) + "!");
	}
	
	public static synchronized ArrayList<DataStream> getStreamsList() {
		return new ArrayList<DataStream>(validClientStreamsList);
	}
	
}
