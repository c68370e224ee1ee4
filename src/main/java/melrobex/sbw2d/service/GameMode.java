/*
 * Loads a game mode from a YAML file: SnakeYAML builds a separate GameMode, whose fields are
 * copied into this one, and then link ids are handed out in a fixed order. The main and secondary
 * menus come first, then menus without an id, then weapons and structures. Bullets get no id. If
 * an IOException occurs, the fields not yet copied keep their defaults.
 */
package melrobex.sbw2d.service;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.game.Weapon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class GameMode {

	public ArrayList<Weapon> weapons;
	
	public ArrayList<Bullet> bullets;
	
	public ArrayList<Structure> structures;
	
	public ArrayList<Menu> menus;
	
	public Menu mainMenu;
	
	public Menu secondaryMenu;
	
	public Weapon defaultWeapon;
	
	public int maxPlayersNumber = 16;
	
	public boolean moneyEnabled = true;
	
	public int payAmount = 25;
	
	public boolean persistentPlay = false;
	
	public String gameMap;
	
	public String MOTD;
	
	public GameMode() {}
	
	/**
	 * Import a gamemode from a yml file into this {@link GameMode} object.
	 * 
	 * @param filename Path to the file to be loaded.
	 */
	public GameMode(String filename) {
		try {
			File gameFile = new File(filename);
			FileInputStream gameStream = new FileInputStream(gameFile);
			byte[] buffer = new byte[(int) gameFile.length()];

			gameStream.read(buffer);
			gameStream.close();
			
			Yaml yaml = new Yaml(new Constructor(GameMode.class));
			// The parsed object comes from the no-argument constructor, since a constructor cannot
			// replace this object itself.
			GameMode obj = yaml.load(new String(buffer));
			weapons = obj.weapons;
			bullets = obj.bullets;
			structures = obj.structures;
			menus = obj.menus;
			mainMenu = obj.mainMenu;
			secondaryMenu = obj.secondaryMenu;
			defaultWeapon = obj.defaultWeapon;
			maxPlayersNumber = obj.maxPlayersNumber;
			moneyEnabled = obj.moneyEnabled;
			payAmount = obj.payAmount;
			persistentPlay = obj.persistentPlay;
			gameMap = obj.gameMap;
			MOTD = obj.MOTD;
			// skipLinkId keeps the slot taken even when a menu is absent, so the secondary menu
			// always lands one slot after the main menu's position.
			if (mainMenu != null)
				mainMenu.newLinkId();
			else
				Linkable.skipLinkId();
			if (secondaryMenu != null)
				secondaryMenu.newLinkId();
			else
				Linkable.skipLinkId();
			if (menus != null) {
				for (Menu menu : menus) {
					// A menu that already has an id (not -1) is left alone rather than given a
					// second slot.
					if (menu.getLinkId() == -1)
						menu.newLinkId();
				}
			}
			if (weapons != null) {
				for (Weapon weapon : weapons) {
					weapon.fix();
					weapon.newLinkId();
				}
			}
			if (structures != null) {
				for (Structure structure : structures)
					structure.newLinkId();
			}
			if (bullets != null) {
				for (Bullet bullet : bullets)
					bullet.fix();
			}
		}
		catch (IOException e) {
			// The error is printed, not thrown, so callers get a partly filled object.
			System.err.println("Error loading \"" + filename + "\" gamemode!");
			e.printStackTrace();
		}
	}
	
}
