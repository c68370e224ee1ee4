/*
 * Holds settings as public fields; a key the loaded YAML omits keeps its default, and nickname
 * defaults to the operating-system user name.
 */
package melrobex.sbw2d.service;

public final class Settings {
	public String serverIP = "127.0.0.1";
	public int screenWidth = 800;
	public int screenHeight = 600;
	public boolean fullScreen = false;
	public String nickname = System.getProperty("user.name");
	public int serverPort = 39285;
	public String gameMode = "mode/default.yml";
}
