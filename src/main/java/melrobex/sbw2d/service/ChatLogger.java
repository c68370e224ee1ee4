package melrobex.sbw2d.service;

public final class ChatLogger {
	
	private static String[] lastMessages = new String[10];
	
	private static String messagesList = null;

	/**
	 * Get a display-ready list of the last ten posted messages.
	 * 
	 * @return The content of the chat.
	 */
	public static String getMessages() {
		if (messagesList == null) {
			messagesList = "";
			for (int i = 0; i < lastMessages.length; i++) {
				if (lastMessages[i] != null)
					messagesList += lastMessages[i] + "\n";
			}
		}
		return messagesList;
	}
	
	/**
	 * Get the last posted message (an empty string if none was posted yet).
	 * 
	 * @return The last posted message.
	 */
	public static String lastMessage() {
		if (lastMessages[0] == null)
			lastMessages[0] = "";
		return lastMessages[0];
	}
		
	/**
	 * Post a message to the chat log, then update the chat.
	 * 
	 * @param message Message to post.
	 */
	public static void postMessage(String message) {
		for (int i = lastMessages.length - 1; i > 0; i--) {
			lastMessages[i] = lastMessages[i - 1];
		}
		lastMessages[0] = message;
		messagesList = null;
	}
	
}
