package melrobex.sbw2d.service;

import java.util.ArrayList;

public class Linkable {

	/**
	 * Linkable objects are stored in a standard ArrayList, positioned on the basis of their linkId.
	 */
	private static ArrayList<Linkable> linkablesList = new ArrayList<Linkable>();
	
	/**
	 * Do not access this field directly, use provided getters and setters.
	 */
	private int linkId = -1;
	
	/**
	 * Get the linkId of this object.
	 * 
	 * @return linkId of this object.
	 */
	public int getLinkId() {
		return linkId;
	}
	
	/**
	 * Set linkId of this object.
	 * 
	 * @param linkId New linkId of this object.
	 */
	public void setLinkId(int linkId) {
		linkablesList.ensureCapacity(linkId);
		// Pad with empty slots so that the index exists
		while (linkablesList.size() <= linkId) {
			linkablesList.add(null);
		}
		linkablesList.set(linkId, this);
		this.linkId = linkId;
	}
	
	/**
	 * Skip a linkId (predict that the next linkId would be used by a client/gamemode/menu/structure).
	 */
	public static void skipLinkId() {
		linkablesList.add(null);
	}
	
	/**
	 * Generate a new linkId for this object. Do not use this method if calls from the server are enabled.
	 */
	public void newLinkId() {
		linkablesList.add(this);
		linkId = linkablesList.size() - 1;
	}
	
	/**
	 * Get the linkId of the specified linkable object.
	 * 
	 * @param linkable Linkable object to get the linkId.
	 * @return linkId of the linkable object.
	 */
	public static int getLinkable(Linkable linkable) {
		int i = 0;
		for (Linkable link : linkablesList) {
			if (linkable == link) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Get the linkable object associated with the provided linkId.
	 * 
	 * @param id Id of the linkable object.
	 * @return The linkable object with the associated id.
	 */
	public static Linkable getLinkable(int id) {
		return linkablesList.get(id);
	}
	
}
