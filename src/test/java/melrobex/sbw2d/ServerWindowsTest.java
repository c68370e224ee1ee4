/*
 * Opens the server's console and scores windows and drives them like a user. The stream redirect
 * comes before the server starts so the console window exists; helpers find windows by title
 * through Frame.getFrames and search their component trees. Typed lines act as administrator
 * commands, and the scores window ranks players by kills after a real kill through the protocol.
 */
package melrobex.sbw2d;

import static melrobex.sbw2d.networking.NetworkProtocol.*;
import static org.junit.Assert.*;

import melrobex.sbw2d.service.ScoresPrinter;
import melrobex.sbw2d.service.Utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server's console and scores windows, under Xvfb. */
public class ServerWindowsTest {

	/**
	 * Must match serverPort in settings.yml, which the in-process server reads.
	 */
	private static final int PORT = 39285;

	@BeforeClass
	public static void startServerWithItsConsole() {
		Utilities.redirectStreamsToGraphical();
		Peer.startServer();
	}

	/**
	 * Depth-first; returns the first match in component order, or null.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) return type.cast(component);
			T found = component instanceof Container ? find((Container) component, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** The text of every window with this title, oldest first. */
	private static String text(String title) {
		// Joins the text of every window with the title, so a second Scores List adds to the first
		// one's text.
		String text = "";
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().equals(title)) text += find(frame, JTextArea.class).getText();
		}
		return text;
	}

	private static void type(String line) throws Exception {
		for (Frame frame : Frame.getFrames()) {
			if (!frame.getTitle().equals("SandBox Wars 2D - Server Output")) continue;
			JTextField input = find(frame, JTextField.class);
			// Runs on the event thread and calls the field's key listeners directly with a
			// released Enter, the way the console reads a line.
			SwingUtilities.invokeAndWait(() -> {
				input.setText(line);
				KeyEvent enter = new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n');
				for (KeyListener listener : input.getKeyListeners()) listener.keyReleased(enter);
			});
		}
	}

	@Test
	public void aTypedLineRunsAsAnAdministratorCommand() throws Exception {
		Peer carol = new Peer(PORT).join("carol");
		Peer.await(() -> "carol".equals(carol.onServer().nickname));
		type("idlist");
		// (?s) lets the dots match across newlines in the whole console text.
		Peer.await(() -> text("SandBox Wars 2D - Server Output").matches("(?s).*Player carol with ID: \\d+ is not administrator\\..*"));
		type("dance");
		Peer.await(() -> text("SandBox Wars 2D - Server Output").contains("Invalid command!"));
	}

	@Test
	public void scoresRankPlayersByKills() throws Exception {
		// An empty list opens a window reading only "No connected Player!".
		new ScoresPrinter(new ArrayList<>());
		assertEquals("No connected Player!", text("SandBox Wars 2D - Scores List"));

		Peer first = new Peer(PORT).join("first");
		Peer second = new Peer(PORT).join("second");
		Peer.await(() -> "first".equals(first.onServer().nickname) && "second".equals(second.onServer().nickname));
		second.send(WEAPON_DAMAGE_PLAYER, s -> {
			s.writeInt(first.id);
			s.writeInt(1000);
		});
		// Reads chat until the kill is announced, so the kill has been counted before scores are
		// printed.
		while (!"second killed first!".equals(second.until(ACKNOWLEDGE_CHATMESSAGE)[0])) { }
		ServerMain.processCommand("scores", null, true);
		String scores = text("SandBox Wars 2D - Scores List");
		// The leader gets rank 1 and is listed ahead of the player with 0 kills.
		assertTrue(scores.contains("1. second with 1 kills!\n"));
		assertTrue(scores.indexOf("second with 1 kills!") < scores.indexOf("first with 0 kills!"));
	}
}
