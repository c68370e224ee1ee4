/*
 * Runs the game client: it loads settings, opens one socket for ClientEntity and a second to the
 * same address for ResourceDownloader, then waits until mainPlayer is set before opening the
 * display. The main loop reads keyboard events into either the chat line or the local player, then
 * draws a full frame through render and its helpers. Drawing and input share static state with
 * ClientEntity: entity lists are locked while iterated, and requests such as chat text, damage and
 * placed buildings are handed over by writing its uploading fields. The loop ends when
 * ClientEntity.endGame is set or the window is closed.
 */
package melrobex.sbw2d;

import melrobex.sbw2d.game.BloodSplatt;
import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.ResourceDownloader;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.SettingsLoader;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.font.effects.ColorEffect;
import org.newdawn.slick.opengl.Texture;

public final class ClientMain {

	/**
	 * Looked up by position, for example index 32 for the background tile and 46 for the money
	 * icon, so loadTextures must keep its order.
	 */
	public static ArrayList<Texture> texture = new ArrayList<Texture>();
	public static Player mainPlayer;
	public static boolean moneyEnabled = false;
	public static boolean openChat = false;
	/**
	 * Structure being placed; while it is non-null, render follows the mouse with it instead of
	 * updating the local player.
	 */
	public static Structure building = null;
	public static int buildingId;
	public static String message = "";
	public static Menu openMenu = null;
	public static int plannedMenu = -1;
	public static int selectedMenuIndex = 0;
	/**
	 * Rotation saved when the right button first goes down, so dragging turns the building
	 * relative to where it started; 0 means no drag is active.
	 */
	public static int previousRotation = 0;
	private static Color red50 = new Color(1f, 0f, 0f, 0.5f);
	private static Color green50 = new Color(0f, 1f, 0f, 0.5f);

	public static void main(String[] args) {
		boolean guiEnabled = true;
		for (int i = 0; i < args.length; i++) {
			String lowerCasedArg = args[i].toLowerCase();
			if (lowerCasedArg.equals("-nogui")) guiEnabled = false;
		}
		if (guiEnabled) Utilities.redirectErrorStreamToGraphical();

		// Server address, screen size and fullscreen choice used below all come from this file.
		Settings clientSettings = SettingsLoader.loadSettings("settings.yml");

		try {
			Socket connectionSocket = new Socket(clientSettings.serverIP, clientSettings.serverPort);
			@SuppressWarnings("unused")
			ClientEntity clientEntity = new ClientEntity(connectionSocket, clientSettings);
			@SuppressWarnings("unused")
			ResourceDownloader resourceDownloader = new ResourceDownloader(new Socket(clientSettings.serverIP,clientSettings.serverPort));
			System.out.println("Connected to "+clientSettings.serverIP+":"+clientSettings.serverPort+"!");
		} catch (UnknownHostException e) {
			System.err.println("Cannot find "+clientSettings.serverIP+":"+clientSettings.serverPort+" server!");
			return;
		} catch (IOException e) {
			System.err.println("Unable to connect to "+clientSettings.serverIP+":"+clientSettings.serverPort+"!\nIs the server ready?");
			return;
		}
		// Wait until the server has assigned the local player
		while (mainPlayer == null) {
			if (ClientEntity.endGame) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		Utilities.initDisplay(clientSettings.screenWidth,clientSettings.screenHeight,"SandBox Wars 2D - Sam Rivers");
		ResourcesManager.invalidTexture = Utilities.loadTexture("InvalidTexture.png", "PNG");
		loadTextures();
		loadFonts();
		if (clientSettings.fullScreen) {
			if (Utilities.fullScreenCapable)
			{
				try {
					Display.setFullscreen(true);
				} catch (LWJGLException e) {
					System.err.println("Error entering fullscreen mode!");
				}
			} else {
				System.err.println("Unable to enter fullscreen with "+clientSettings.screenWidth+"x"+clientSettings.screenHeight+" resolution!");
			}
		}
		// Frame time drives simulation: 20 fps gives 50 ms per frame and 5 fps gives 200 ms, and
		// those values are passed to render as the weight.
		while (!ClientEntity.endGame) {
			Display.update();

			if (Display.isCloseRequested())
				break;
			else if (Display.isActive()) {
				while (Keyboard.next())
				{
					if (openChat)
					{
						// Enter and Escape act on key release, so their press event falls through
						// to the else branch, where it adds no character.
						if (!Keyboard.getEventKeyState() && Keyboard.getEventKey() == Keyboard.KEY_RETURN)
						{
							ClientEntity.uploadingMessage = message;
							openChat = false;
							message = "";
						}
						else if (!Keyboard.getEventKeyState() && Keyboard.getEventKey() == Keyboard.KEY_ESCAPE)
						{
							openChat  = false;
						}
						else
						{
							char selectedChar = Keyboard.getEventCharacter();
							// Only printable ASCII from 32 to 126 is appended; 8 is backspace.
							if (selectedChar >= 32 && selectedChar <= 126)
							{
								message+=Keyboard.getEventCharacter();
							}
							else if (selectedChar == 8)
							{
								try {
									// On an empty message this throws and is swallowed, so
									// backspace then does nothing.
									message=(String)message.subSequence(0, message.length()-1);
								} catch (Exception e) {}
							}
						}
					}
					else mainPlayer.parseInput(Keyboard.getEventKey(),Keyboard.getEventKeyState());
				}	
				updateMenu();
				render(50);
				Display.sync(20);
			} else {
				render(200);
				Display.sync(5);
			}
		}
		// Setting endGame on a window close tells whatever else polls this flag to stop; when the
		// server ended the game it is already set.
		if (!ClientEntity.endGame) {
			System.out.println("Disconnecting...");
			ClientEntity.endGame = true;
		}
	}

	/**
	 * Keeps selectedMenuIndex inside the open menu and wraps it; a wheel delta of 240 moves two
	 * items, so with three items index 0 becomes -2 and then 1.
	 */
	private static void updateMenu() {
		if (openMenu == null) {
			selectedMenuIndex = 0;
			return;
		}
		selectedMenuIndex-=Mouse.getDWheel()/120;
		while (selectedMenuIndex < 0) selectedMenuIndex+=openMenu.items.size();
		while (selectedMenuIndex >= openMenu.items.size()) selectedMenuIndex-=openMenu.items.size();
	}

	private static int energySkin = -1, arrowCursorSkin = -1;
	/**
	 * Draws one frame in back-to-front order: background, blood, low structures, bullets, players,
	 * high structures, the building preview, then the edge arrow, GUI and chat. weight is the
	 * elapsed milliseconds; it ages blood and bullets and moves players.
	 */
	private static void render(int weight)
	{
		renderBackground();
		int i = 0, remove = -1;
		synchronized (ClientEntity.bloodSplattsList) {
			for (BloodSplatt blood : ClientEntity.bloodSplattsList) {
				blood.render(mainPlayer);
				blood.life-=weight;
				// Only the last expired index is kept, so at most one splat leaves this list per
				// frame.
				if (blood.life <= 0) remove = i;
				i++;
			}
		}
		if (remove != -1) ClientEntity.bloodSplattsList.remove(remove);
		remove = -1;
		synchronized (ClientEntity.structuresList) {
			for (Structure structure : ClientEntity.structuresList) {
				if (structure==null) continue;
				if (structure.bottomRender) structure.render(mainPlayer);
			}
		}
		i = 0;
		synchronized (ClientEntity.assignedBulletsList) {
			for (Bullet bullet : ClientEntity.assignedBulletsList) {
				if (bullet!=null)
				{
					if (bullet.life<=0)
					{
						remove = i;
						i++;
						continue;
					}
					// Local bullets report hits: damage is queued as {index, damage} for
					// ClientEntity to send, and setting life to 0 lets a later frame remove the
					// bullet.
					int j = Utilities.getPlayerCollision(bullet.x,bullet.y);
					if (j != -1)
					{
						synchronized (ClientEntity.uploadingDamagesList) {
							ClientEntity.uploadingDamagesList.add(new int[] {j,bullet.damage});
						}
						bullet.life = 0;
						i++;
						continue;
					}
					j = Utilities.getStructureCollision(bullet.x,bullet.y);
					if (j != -1)
					{
						synchronized (ClientEntity.uploadingStructureDamagesList) {
							ClientEntity.uploadingStructureDamagesList.add(new int[] {j,bullet.damage});
						}
						bullet.life = 0;
						i++;
						continue;
					}
					bullet.render(mainPlayer);
					bullet.update(weight);
				}
				i++;
			}
		}
		if (remove!=-1) ClientEntity.assignedBulletsList.remove(remove);
		remove = -1;i=0;
		synchronized (ClientEntity.bulletsList) {
			for (Bullet bullet : ClientEntity.bulletsList) {
				if (bullet!=null)
				{
					// Bullets from other players only disappear on a hit; damage for them is never
					// queued here.
					if (bullet.life<=0 || Utilities.isColliding(bullet.x, bullet.y))
					{
						remove = i;
						i++;
						continue;
					}
					bullet.update(weight);
					bullet.render(mainPlayer);
				}
				i++;
			}
		}
		if (remove!=-1) ClientEntity.bulletsList.remove(remove);
		synchronized (ClientEntity.playersList) {
			for (Player player : ClientEntity.playersList) {
				if (player == null) continue;
				player.render(mainPlayer);
				// The local player is updated further down, and only when no building is being
				// placed, which freezes it during placement.
				if (!player.equals(mainPlayer)) player.update(weight);
			}
		}
		synchronized (ClientEntity.structuresList) {
			for (Structure structure : ClientEntity.structuresList) {
				if (structure==null) continue;
				if (!structure.bottomRender) structure.render(mainPlayer);
			}
		}
		if (building == null) mainPlayer.update(weight);
		else
		{
			if (Mouse.isButtonDown(1))
			{
				if (previousRotation == 0) previousRotation = building.rot;
				// Dragging left raises the rotation by the pixel distance moved; the result is
				// taken modulo 360.
				building.rot = (previousRotation+building.x-Mouse.getX()+Utilities.screenWidth/2-mainPlayer.x)%360;
			}
			else
			{
				previousRotation=0;
				building.x=Mouse.getX()-Utilities.screenWidth/2+mainPlayer.x;
				building.y=-Mouse.getY()+Utilities.screenHeight/2+mainPlayer.y;
			}
			boolean allowed = true;
			// Placement needs the building within 100 units of the player (squared distance at
			// most 10000) and no overlap with another structure; the tint shows green when
			// allowed, red otherwise.
			if ((mainPlayer.x-building.x)*(mainPlayer.x-building.x)+(mainPlayer.y-building.y)*(mainPlayer.y-building.y)<=10000 && Utilities.getStructureCollision(building)==-1)
			{
				green50.bind();
			}
			else {
				allowed = false;
				red50.bind();
			}
			building.render(mainPlayer);
			if (allowed && Mouse.isButtonDown(0))
			{
				// Hands the placement to ClientEntity and leaves placement mode, so the request is
				// set once per click.
				ClientEntity.uploadingBuildingId = buildingId;
				ClientEntity.uploadingBuildingX = building.x;
				ClientEntity.uploadingBuildingY = building.y;
				ClientEntity.uploadingBuildingRot = building.rot;
				previousRotation=0;
				building = null;
			}
			Color.white.bind();
		}
		

		renderMapCenterCursor();

		renderGUI();

		renderChat();
	}

	private static void renderBackground()
	{
		GL11.glPushMatrix(); 
		// Shifting by the position modulo 512 scrolls the tiled ground with the player while the
		// loop draws the same fixed grid.
		GL11.glTranslatef(-mainPlayer.x % 512, -mainPlayer.y % 512, 0);
		texture.get(32).bind();
		// Starting at -1 and stopping at size/512+2 covers tiles cut at both edges; an 800 wide
		// screen draws columns -1 to 2.
		for (int x = -1; x < (Utilities.screenWidth/512+2); x++)
		{
			for (int y = -1; y < (Utilities.screenHeight/512+2); y++)
			{
				Utilities.renderRect(512*x, 512*(x+1), 512*y, 512*(y+1), 0, 1, 0, 1);
			}
		}
		GL11.glPopMatrix();
	}

	private static void renderGUI()
	{
		GL11.glPushMatrix();
		uFont50.drawString(64, 0, mainPlayer.energy+"HP",Color.black);
		if (moneyEnabled) uFont50.drawString(Utilities.screenWidth-uFont50.getWidth(""+mainPlayer.money)-64, 0, ""+mainPlayer.money,Color.black);
		Color.white.bind();
		// The first call only looks up and caches the texture id; binding starts on the next
		// frame.
		if (energySkin!=-1) ResourcesManager.getTexture(energySkin).bind();
		else energySkin = ResourcesManager.getTexture("GUI/GUIEnergy.png");
		Utilities.renderRect(0, 64, 0, 64, 0, 1, 0, 1);

		if (moneyEnabled)
		{
			texture.get(46).bind();
			Utilities.renderRect(Utilities.screenWidth-64, Utilities.screenWidth, 0, 64, 0, 1, 0, 1);
		}
		if (openMenu != null) openMenu.render(selectedMenuIndex);
		GL11.glPopMatrix();
	}

	/**
	 * When the world origin is off screen, draws an arrow at the clamped screen edge pointing
	 * toward it. With an 800 wide screen and the player at x 1000, the origin sits at -600 and the
	 * arrow is pinned at x 0.
	 */
	private static void renderMapCenterCursor()
	{
		GL11.glPushMatrix();
		int x = -mainPlayer.x+Utilities.screenWidth/2;
		int y = -mainPlayer.y+Utilities.screenHeight/2;
		boolean doRender = false;
		if (x>Utilities.screenWidth) {x=Utilities.screenWidth;doRender=true;}
		else if (x<0) {x=0;doRender=true;}

		if (y>Utilities.screenHeight) {y=Utilities.screenHeight;doRender=true;}
		else if (y<0) {y=0;doRender=true;}

		if (doRender) { 
			GL11.glTranslated(x, y, 0);
			GL11.glRotated((-Math.atan2(-x+Utilities.screenWidth/2, -y+Utilities.screenHeight/2)+45)*180/Math.PI,0,0,1);
			// The torso colour tints the arrow texture bound just after it.
			mainPlayer.torso.bind();
			if (arrowCursorSkin != -1) ResourcesManager.getTexture(arrowCursorSkin).bind();
			else arrowCursorSkin = ResourcesManager.getTexture("GUI/ArrowCursor.png");
			Utilities.renderRect(0, 32, 0, 32, 0, 1, 0, 1);
		}
		Color.white.bind();
		GL11.glPopMatrix();
	}

	private static void renderChat()
	{
		GL11.glPushMatrix();
		if (openChat)
		{
			uFont25.drawString(64, 64, ChatLogger.getMessages(),Color.black);
			uFont25.drawString(64, Utilities.screenHeight-64, "MESSAGE: "+message,Color.black);
		}
		else if (openMenu == null) uFont25.drawString(64, 64, ChatLogger.lastMessage(),Color.black);
		Color.white.bind();
		GL11.glPopMatrix();
	}

	private static void loadTextures()
	{
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Knife0005.png","PNG"));
		texture.add(Utilities.loadTexture("Knife0006.png","PNG"));
		texture.add(Utilities.loadTexture("Knife0007.png","PNG"));
		texture.add(Utilities.loadTexture("Knife0008.png","PNG"));
		texture.add(Utilities.loadTexture("Knife0009.png","PNG"));
		texture.add(Utilities.loadTexture("Knife0010.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("TorsoSmallIdle.png","PNG"));
		texture.add(Utilities.loadTexture("PistolExtract0031.png","PNG"));
		texture.add(Utilities.loadTexture("PistolExtract0032.png","PNG"));
		texture.add(Utilities.loadTexture("PistolExtract0033.png","PNG"));
		texture.add(Utilities.loadTexture("PistolExtract0034.png","PNG"));
		texture.add(Utilities.loadTexture("PistolExtract0035.png","PNG"));
		texture.add(Utilities.loadTexture("SniperExtract0035.png","PNG"));
		texture.add(Utilities.loadTexture("SniperExtract0036.png","PNG"));
		texture.add(Utilities.loadTexture("SniperExtract0037.png","PNG"));
		texture.add(Utilities.loadTexture("SniperExtract0038.png","PNG"));
		texture.add(Utilities.loadTexture("SniperExtract0039.png","PNG"));
		texture.add(Utilities.loadTexture("SniperExtract0040.png","PNG"));
		texture.add(Utilities.loadTexture("LegsRun0.png","PNG"));
		texture.add(Utilities.loadTexture("LegsRun1.png","PNG"));
		texture.add(Utilities.loadTexture("LegsRun2.png","PNG"));
		texture.add(Utilities.loadTexture("LegsRun3.png","PNG"));
		texture.add(Utilities.loadTexture("LegsRun4.png","PNG"));
		texture.add(Utilities.loadTexture("LegsRun5.png","PNG"));
		texture.add(Utilities.loadTexture("WalkTorso0020.png","PNG"));
		texture.add(Utilities.loadTexture("WalkTorso0021.png","PNG"));
		texture.add(Utilities.loadTexture("WalkTorso0022.png","PNG"));
		texture.add(Utilities.loadTexture("WalkTorso0023.png","PNG"));
		texture.add(Utilities.loadTexture("WalkTorso0024.png","PNG"));
		texture.add(Utilities.loadTexture("WalkTorso0025.png","PNG"));
		texture.add(Utilities.loadTexture("Sand.jpeg","JPG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b0.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b1.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b2.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b3.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b4.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b5.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b6.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b7.png","PNG"));
		texture.add(Utilities.loadTexture("blood/b8.png","PNG"));
		texture.add(Utilities.loadTexture("GUI/GUIBullets.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("GUI/GUIFuel.png","PNG"));
		texture.add(Utilities.loadTexture("GUI/GUIMoney.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("TorsoShoulderIdle.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
		texture.add(Utilities.loadTexture("Head.png","PNG"));
	}

	//Fonts
	@SuppressWarnings("unchecked") public static UnicodeFont uFont50, uFont25;
	/**
	 * Both sizes take ASCII glyphs plus the 400 to 600 range; a load failure is only reported,
	 * leaving the fonts unusable.
	 */
	public static void loadFonts() {
		try {
			uFont50 = new UnicodeFont("res/font/astonish.ttf", 50, false, false);
			uFont50.addAsciiGlyphs(); 
			uFont50.addGlyphs(400, 600);
			uFont50.getEffects().add(new ColorEffect(java.awt.Color.WHITE));
			uFont50.loadGlyphs();
			uFont25 = new UnicodeFont("res/font/astonish.ttf", 25, false, false);
			uFont25.addAsciiGlyphs();
			uFont25.addGlyphs(400, 600);
			uFont25.getEffects().add(new ColorEffect(java.awt.Color.WHITE));
			uFont25.loadGlyphs();
		} 
		catch (SlickException e) {
			System.err.println("Unable to load fonts!");
		}
	}

	/**
	 * Each channel is a multiple of 85, so colours fall on a coarse palette; hair always has a red
	 * channel of at least 170.
	 */
	public static void setPlayerData(Player player) {
		player.hair = new Color(Utilities.randomInt(2,3)*85, Utilities.randomInt(0,2)*85, Utilities.randomInt(0,2)*85);
		player.torso = new Color(Utilities.randomInt(1,3)*85, Utilities.randomInt(1,3)*85, Utilities.randomInt(1,3)*85);
		player.legs = new Color(Utilities.randomInt(1,3)*85, Utilities.randomInt(1,3)*85, Utilities.randomInt(1,3)*85);
	}
}
