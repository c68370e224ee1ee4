/*
 * Static helpers. initDisplay opens the LWJGL window with a top-left, pixel-sized orthographic
 * projection, which renderRect and globalTranslate draw into, and it stores the real size. The
 * collision queries scan ClientEntity's player and structure lists and return the index of the
 * first hit, or -1. Other helpers redirect console streams into Swing windows and manage
 * null-padded lists. They also write such lists to a DataStream as a count followed by the
 * elements, and read them back the same way.
 */
package melrobex.sbw2d.service;

import melrobex.sbw2d.ClientMain;
import melrobex.sbw2d.ServerMain;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.networking.ClientEntity;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;
import org.newdawn.slick.util.ResourceLoader;

public final class Utilities {
	// Degrees to radians factor
	private static final double DTR = 0.017453292519943295;

	public static int debugLevel = 0;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Set by initDisplay: true only when the hardware lists a mode with exactly the requested
	 * size.
	 */
	public static boolean fullScreenCapable;

	public static void initDisplay(int width, int height, String title) {
		fullScreenCapable = false;

		try {
			// Every matching mode is applied in turn, so the last match in the list is the one
			// kept.
			for (DisplayMode displayMode: Display.getAvailableDisplayModes()) {
				if (displayMode.getWidth() == width && displayMode.getHeight() == height) {
					Display.setDisplayMode(displayMode);
					fullScreenCapable = true;
				}
			}

			if (!fullScreenCapable) {
				Display.setDisplayMode(new DisplayMode(width, height));
			}

			Display.setTitle(title);
			Display.setVSyncEnabled(true);
			Display.create();
		} catch (Exception e) {
			// Any failure in choosing a mode or creating the display is rethrown unchecked with a
			// fixed message.
			throw new RuntimeException("Unable to create a display!");
		}

		screenWidth = Display.getDisplayMode().getWidth();
		screenHeight = Display.getDisplayMode().getHeight();

		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// Bottom and top are swapped so that y grows downward from a top-left origin, at one unit
		// per pixel.
		GL11.glOrtho(0, Display.getDisplayMode().getWidth(), Display.getDisplayMode().getHeight(), 0, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glViewport(0, 0, screenWidth, screenHeight);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
	}

	public static void redirectErrorStreamToGraphical() {
		// Single-byte writes are dropped; each array write becomes one error dialog.
		OutputStream out = new OutputStream() {

			@Override
			public void write(int b) throws IOException {
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The base method checks the range and then calls the empty write(int) for each
				// byte, so it adds only the bounds check.
				super.write(b, off, len);

				String error = new String(b, off, len);
				// A line ending written as its own chunk would otherwise open a blank dialog.
				if (!error.equals("\r\n")) {
					JOptionPane.showMessageDialog(null, error, "SandBox Wars 2D - Alex Doe", JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		System.setErr(new PrintStream(out, true));
	}

	public static void redirectStreamsToGraphical() {
		JFrame outputFrame = new JFrame("SandBox Wars 2D - Server Output");
		outputFrame.setLocationByPlatform(true);
		outputFrame.setSize(640, 300);
		outputFrame.setResizable(true);
		outputFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JTextScroll outputList = new JTextScroll(22, 31);
		outputList.setEditable(false);
		outputList.setLineWrap(true);
		JTextField inputField = new JTextField();
		inputField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					try {
						// The entered text runs as a server command and the field is then cleared.
						// A failure is printed, which appears in this same window once the streams
						// are redirected.
						ServerMain.processCommand(((JTextField) ke.getSource()).getText(), null, true);
						((JTextField) ke.getSource()).setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		OutputStream out = new OutputStream() {

			@Override
			public void write(int b) throws IOException {
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);

				String output = new String(b, off, len);
				outputList.append(output);
				// Moving the caret to the end keeps the area scrolled to the newest output.
				outputList.setCaretPosition(outputList.getText().length());
			}
		};

		outputFrame.add(outputList.getScrollPane(), BorderLayout.CENTER);
		outputFrame.add(inputField, BorderLayout.SOUTH);

		outputFrame.setVisible(true);

		// Both streams share one auto-flushing sink, so output and errors interleave in write
		// order.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
	}

	public static Texture loadTexture(String filename, String type) {
		try {
			// Any load failure yields null, so callers must handle a missing texture.
			return TextureLoader.getTexture(type, ResourceLoader.getResourceAsStream("res/" + filename));
		} catch (Exception e) {
			return null;
		}
	}

	public static int getPlayerCollision(int x, int y) {
		// The index counts every slot, null ones included, so it matches positions in
		// ClientEntity.playersList; the main player is never reported.
		int index = 0;
		for (Player player: ClientEntity.playersList) {
			if (player != null && player != ClientMain.mainPlayer) {
				// A hit needs both axis distances under 20; a player at (100, 100) is hit for x
				// from 81 to 119.
				if (Math.abs(player.x - x) < 20 && Math.abs(player.y - y) < 20) {
					return index;
				}
			}
			index++;
		}
		return -1;
	}

	public static int getStructureCollision(int x, int y) {
		int index = 0;
		for (Structure structure: ClientEntity.structuresList) {
			if (structure != null) {
				// Type 1 is a rotated rectangle and type 2 a circle whose radius is half the
				// width; any other type never matches a point.
				switch (structure.collisionType) {
					case 1:
						// Rotation is stored in degrees, converted to radians and negated before
						// the test.
						if (Collision.testRectangleToPoint(structure.width, structure.height, -DTR*structure.rot,
									structure.x, structure.y, x, y)) {
							return index;
						}
					break;
					case 2:
						if (Collision.testCircleToPoint(structure.x, structure.y, structure.width/2, x, y)) {
							return index;
						}
					break;
				}
			}
			index++;
		}
		return -1;
	}

	public static boolean isColliding(int x, int y) {
		if (getPlayerCollision(x, y) != -1) {
			return true;

		} else if (getStructureCollision(x, y) != -1) {
			return true;
		}

		return false;
	}

	public static boolean isColliding(Structure structure1, Structure structure2) {
		if (structure1 != null && structure2 != null) {
			// Type 0 on either side never collides, and any type other than 1 or 2 falls through
			// to false.
			switch (structure1.collisionType) {
				case 0:
					return false;
				case 1:
					switch (structure2.collisionType) {
						case 0:
							return false;
						case 1:
							if (Collision.testRectangleToRectangle(structure1.width, structure1.height, DTR*structure1.rot,
										structure1.x, structure1.y, structure2.width, structure2.height,
										DTR*structure2.rot, structure2.x, structure2.y)) {
								return true;
							}
						break;
						case 2:
							if (Collision.testRectangleToCircle(structure1.width, structure1.height, -DTR*structure1.rot,
										structure1.x, structure1.y, structure2.x, structure2.y, structure2.width/2)) {
								return true;
							}
						break;
					}
				break;
				case 2:
					switch (structure2.collisionType) {
						case 0:
							return false;
						case 1:
							if (Collision.testCircleToRectangle(structure1.x, structure1.y, structure1.width/2, structure2.width,
										structure2.height, -DTR*structure2.rot, structure2.x, structure2.y)) {
								return true;
							}
						break;
						case 2:
							if (Collision.testCircleToCircle(structure1.x, structure1.y, structure1.width/2,
										structure2.x, structure2.y, structure2.width/2)) {
								return true;
							}
						break;
					}
				break;
			}
		}

		return false;
	}

	/**
	 * Returns the index of the first entry in ClientEntity.structuresList that overlaps the given
	 * structure, or -1; null entries still advance the index.
	 */
	public static int getStructureCollision(Structure thisStructure) {
		int index = 0;
		for (Structure structure: ClientEntity.structuresList) {
			if (isColliding(thisStructure, structure)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Draws one textured quad, pairing each corner with its texture coordinate. It opens and
	 * closes its own glBegin block, so it must not be called inside another one.
	 */
	public static void renderRect(int startX, int endX, int startY, int endY, double tStartX, double tEndX, double tStartY, double tEndY) {
		GL11.glBegin(GL11.GL_QUADS);
			GL11.glTexCoord2d(tStartX, tStartY);
			GL11.glVertex2i(startX, startY);

			GL11.glTexCoord2d(tEndX, tStartY);
			GL11.glVertex2i(endX, startY);

			GL11.glTexCoord2d(tEndX, tEndY);
			GL11.glVertex2i(endX, endY);

			GL11.glTexCoord2d(tStartX, tEndY);
			GL11.glVertex2i(startX, endY);
		GL11.glEnd();
	}

	/**
	 * Steps value toward destination by interval and snaps to it once within one interval. With
	 * degrees set, value first shifts by 360 when that brings it closer: 350 toward 10 by 5
	 * becomes -10, then -5. Without degrees, 8 toward 10 by 5 gives 13, which is within 5, so the
	 * result is 10.
	 */
	public static int approxTo(int value, int destination, int interval, boolean degrees) {
		if (degrees) {
			if (Math.abs(value - destination) > Math.abs((value + 360) - destination)) {
				value += 360;
			} else if (Math.abs(value - destination) > Math.abs((value - 360) - destination)) {
				value -= 360;
			}
		}

		if (value < destination) {
			value += interval;
		} else {
			value -= interval;
		}

		if (Math.abs(value - destination) <= interval) value = destination;

		return value;
	}

	// Packs the color as ARGB, one byte per channel
	public static int colorToNumber(Color color) {
		// Opaque red (alpha 255, red 255) gives 0xFFFF0000, which is negative as an int because
		// alpha fills the sign bit.
		int result = 0;

		result += color.getAlpha();
		result <<= 8;

		result += color.getRed();
		result <<= 8;

		result += color.getGreen();
		result <<= 8;

		result += color.getBlue();

		return result;
	}

	public static int randomInt(int min, int max) {
		// The result runs from min to max-1 when max exceeds min; randomInt(5, 10) yields 5
		// through 9.
		return min + (int) (Math.random()*(max - min));
	}

	public static void globalTranslate(Player mainPlayer, int x, int y) {
		// Keeps the main player at screen centre. With the player at (1000, 500) on an 800 by 600
		// screen, a point at (1000, 500) is translated by (400, 300).
		GL11.glTranslated(x - mainPlayer.x + screenWidth/2, y - mainPlayer.y + screenHeight/2, 0.0);
	}

	public static int emptySpaces(ArrayList<?> list) {
		int spaces = 0;

		for (Object space: list) {
			if (space == null) {
				spaces++;
			}
		}

		return spaces;
	}

	/**
	 * Returns the first null slot. If there is none, it appends a null and returns that index, so
	 * [a, b] grows to three entries and returns 2.
	 */
	public static int firstEmpty(ArrayList<?> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				return i;
			}
		}

		list.add(null);

		return list.size() - 1;
	}

	public static void ensureValid(ArrayList<?> list, int size) {
		// Pads with nulls until the list holds at least size entries, and never shrinks it; a list
		// of 2 padded to 5 gains three nulls.
		while (list.size() - size < 0) {
			list.add(null);
		}
	}

	public static void postArrayList(ArrayList<?> arrayList, DataStream stream) throws IOException {
		// A null list is written as count 0, which getArrayList reads back as an empty list.
		if (arrayList == null) {
			stream.writeInt(0);
			return;
		}

		// Every element is checked before any count is written. On a failure a zero count goes out
		// first, so a reader of that count sees an empty list.
		for (Object streamable: arrayList) {
			if (streamable != null && !(streamable instanceof Streamable)) {
				stream.writeInt(0);
				throw new RuntimeException("Cannot stream an unstreamable object!");
			}
		}

		// The count comes first, then the elements in list order, which is the order getArrayList
		// reads them back.
		stream.writeInt(arrayList.size());

		for (Object streamable: arrayList) {
			stream.post((Streamable) streamable);
		}
	}

	public static ArrayList<?> getArrayList(DataStream stream, Streamable source) throws IOException {
		ArrayList<Streamable> arrayList = new ArrayList<Streamable>();

		int size = stream.readInt();

		for (int i = 0; i < size; i++) {
			// Each element is read into a fresh object from the prototype's newInstance, so source
			// itself is never filled.
			arrayList.add(stream.get(source.newInstance()));
		}

		return arrayList;
	}
}
