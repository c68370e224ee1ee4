package melrobex.sbw2d.service;

import melrobex.sbw2d.networking.NetworkProtocol;
import melrobex.sbw2d.networking.ResourceDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.newdawn.slick.opengl.Texture;

/**
 * Class to handle local resource files and textures.
 */
public final class ResourcesManager {
	
	private static ArrayList<Texture> texturesList = new ArrayList<Texture>();
	private static ArrayList<String> textureFilesList = new ArrayList<String>();
	
	/**
	 * Texture to be used when a requested texture is not avaliable or is still downloading.
	 */
	public static Texture invalidTexture = null;
	
	//REQUEST RESOURCES
	
	/**
	 * Request a resource file from the server.
	 * 
	 * @param stream DataStream to send request to.
	 * @param resourceName File path to the resource. (You should not put "res" directory on the begin of the path)
	 * @throws IOException If an I/O error occurs while handling the stream.
	 */
	public static void requestResource(DataStream stream, String resourceName) throws IOException {
		stream.postRequest(NetworkProtocol.RESOURCE_GET);
		stream.postObject(resourceName);
		stream.endRequest();
	}
	
	/**
	 * Upload a resource file to the client.
	 * 
	 * @param stream DataStream to send data to.
	 * @param resource File path to the resource. (You should not put "res" directory on the begin of the path)
	 * @throws IOException If an I/O error occurs while handling the stream.
	 */
	public static void uploadResource(DataStream stream, String resource) throws IOException {
		File resourceFile = new File("res/" + resource);
		// Reject paths that leave the "res" directory
		if (resourceFile.isAbsolute() || !resourceFile.getCanonicalPath().startsWith(new File("res").getCanonicalPath() + File.separator)) {
			System.err.println("Client attack detected and rejected!");
			return;
		}
		if (!resourceFile.isFile())
			return;
		long resourceSize = resourceFile.length();
		stream.postObject(resource);
		stream.writeLong(resourceSize);
		FileInputStream resourceStream = new FileInputStream(resourceFile);
		try {
			for (long i = 0; i < resourceSize; i += 1)
				stream.writeByte((byte) resourceStream.read());
		}
		finally {
			resourceStream.close();
		}
	}
	
	/**
	 * Download a resource file from the server.
	 * 
	 * @param stream DataStream to get data from.
	 * @throws IOException If an I/O error occurs while handling the stream.
	 */
	public static void downloadResource(DataStream stream) throws IOException {
		File dir = new File("res");
		if (!dir.isDirectory())
			dir.mkdir();
		String resourceName = stream.getObject();
		File resourceFile = new File("res/" + resourceName);
		long resourceSize = stream.readLong();
		// Reject paths that leave the "res" directory
		if (resourceFile.isAbsolute() || !resourceFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			System.err.println("Warning: server attack detected!\nThis server was trying to send you malicious data!\nYou have been disconnected, never trust this server anymore!");
			System.exit(0);
		}
		resourceFile.getParentFile().mkdirs();
		FileOutputStream resourceStream = new FileOutputStream(resourceFile);
		try {
			for (long i = 0; i < resourceSize; i += 1)
				resourceStream.write(stream.readByte());
		}
		finally {
			resourceStream.close();
		}
	}
	
	/**
	 * Check if a resource file is valid.
	 * 
	 * @param resource The file to check.
	 * @return True if the resource file is valid, false otherwise.
	 * @throws IOException If an I/O error occurs while checking the file.
	 */
	public static boolean isValidResource(String resource) throws IOException {
		File resourceFile = new File("res/" + resource);
		if (!resourceFile.isFile())
			return false;
		return true;
	}
	
	//UPDATE GRAPHICS
	
	/**
	 * Get a texture object by its ID.
	 * 
	 * @param textureId ID of the texture.
	 * @return The texture, or invalidTexture if there is none with that ID.
	 */
	public static Texture getTexture(int textureId) {
		try {
			return texturesList.get(textureId);
		}
		catch (Exception e) {
			return invalidTexture;
		}
	}
	
	/**
	 * Get a texture object and bind it to the OpenGL engine.
	 * 
	 * @param textureName Name of the texture to find.
	 * @return The ID of the texture.
	 */
	public static int getTexture(String textureName) {
		if (textureName.equals(ResourceDownloader.gettingResource)) {
			if (invalidTexture != null)
				invalidTexture.bind();
			return -1;
		}
		for (int i = 0; i < textureFilesList.size(); i++) {
			if (textureFilesList.get(i).equals(textureName)) {
				// A skipped texture holds invalidTexture, which is null when InvalidTexture.png did not load
				if (texturesList.get(i) == null)
					return -1;
				texturesList.get(i).bind();
				return i;
			}
		}
		String fileExtension = textureName.substring(textureName.lastIndexOf('.') + 1, textureName.length()).toUpperCase();
		String fileType;
		if (fileExtension.equals("PNG")) {
			fileType = "PNG";
		}
		else if (fileExtension.equals("JPEG") || fileExtension.equals("JPG")) {
			fileType = "JPG";
		}
		else {
			fileType = "";
		}
		Texture newTexture = Utilities.loadTexture(textureName, fileType);
		if (newTexture == null) {
			if (ResourceDownloader.gettingResource == null)
				ResourceDownloader.gettingResource = textureName;
			if (invalidTexture != null)
				invalidTexture.bind();
			return -1;
		}
		else {
			textureFilesList.add(textureName);
			texturesList.add(newTexture);
			return texturesList.size() - 1;
		}
	}
	
	/**
	 * Skip a texture, telling to ResourcesManager that it failed to download and should be rendered with invalidTexture.
	 * 
	 * @param resourceName Filename of the resource (textures only) failed to download.
	 */
	public static void skipTexture(String resourceName) {
		textureFilesList.add(resourceName);
		texturesList.add(invalidTexture);
	}
	
}
