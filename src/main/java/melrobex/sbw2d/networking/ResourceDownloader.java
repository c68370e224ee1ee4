package melrobex.sbw2d.networking;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;

import java.io.IOException;
import java.net.Socket;

/**
 * Connection downloading requested resources thread from server:<br>
 * Asks the server for the resources it needs and then downloads the files.<br>
 * <b>What it does:</b>
 * - Gets all the resources it needs
 */
public final class ResourceDownloader implements Runnable {
	private Socket connectionSocket;
	public static String gettingResource = null;
	public static int requestSentTimeout = -1;
	
	/**
	 * Constructor function, creates and starts new thread.
	 */
	public ResourceDownloader(Socket connectionSocket) {
		this.connectionSocket = connectionSocket;
		Thread newThread = new Thread(this);
		newThread.start();
	}
	
	/**
	 * Service function of the thread.
	 */
	@Override
	public void run() {
		DataStream stream = null;
		System.out.println( "Resource downloader ready!" );
		try {
			stream = new DataStream(connectionSocket);
			boolean keepAlive = true;
			while( keepAlive ) {
				//while there's data to handle...
				if( stream.isPendingRequest() ) {
					//handle data...
					byte commandCode = stream.getRequest();
					switch( commandCode ) {
					case NetworkProtocol.CONNECTION_CLOSE:
						keepAlive = false;
						return;
					case NetworkProtocol.RESOURCE_POST:
						System.out.println( "Downloading resource..." );
						ResourcesManager.downloadResource(stream);
						System.out.println( "...resource downloaded!" );
						gettingResource = null;
						requestSentTimeout = -1;
						break;
					case NetworkProtocol.RESOURCE_NULL:
						System.out.println( "Server doesn't have requested resource!" );
						ResourcesManager.skipTexture( gettingResource );
						gettingResource = null;
						requestSentTimeout = -1;
						break;
					case NetworkProtocol.REQUEST_ONLINE_CONFIRM:
						stream.postRequest(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
						stream.endRequest();
						break;
					}
					//keep handling pending data before waiting
					continue;
				}
				try {
					Thread.sleep( 50 );
					if( ClientEntity.endGame ) {
						stream.postRequest( NetworkProtocol.CONNECTION_CLOSE );
						stream.endRequest();
						break;
					}
					if( gettingResource != null ) {
						if( requestSentTimeout == -1 ) {
							requestSentTimeout = 20;
							ResourcesManager.requestResource(stream, gettingResource);
						} else if( requestSentTimeout == 0 ) { 
							System.out.println( "Server didn't send requested resource!" );
							requestSentTimeout = -1;
							ResourcesManager.skipTexture( gettingResource );
							gettingResource = null;
						} else requestSentTimeout--;
					}
				} catch( InterruptedException e) {}
			}
		} catch (IOException e) { System.err.println("Error: resource downloader lost connection!"); e.printStackTrace(); }
		System.out.println( "Resource downloader closed!" );
	}
}
