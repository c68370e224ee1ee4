/*
 * Reads a whole file and parses it as YAML into a Settings object. On an IOException it prints the
 * error and returns null, so callers must check for null.
 */
package melrobex.sbw2d.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class SettingsLoader {

	public static Settings loadSettings(String filename) {
		try {
			File gameFile = new File(filename);
			FileInputStream gameStream = new FileInputStream(gameFile);
			// The buffer is sized from the file length, and the bytes are decoded with the
			// platform default charset.
			byte[] buffer = new byte[(int) gameFile.length()];
			gameStream.read(buffer);
			gameStream.close();
			Yaml yaml = new Yaml(new Constructor(Settings.class));
			return yaml.load(new String(buffer));
		} catch (IOException e) {
			System.err.println("Error loading \"" + filename + "\" settings!");
			e.printStackTrace();
			return null;
		}
	}
}
