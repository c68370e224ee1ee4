/*
 * Holds one player's movement, appearance and held weapon. parseInput turns key events into
 * walking flags and client menu or chat state, but only for the local player. update, called each
 * frame with a weight, turns those flags into per-axis speeds and moves x and y. It also advances
 * the walk cycle and, for the local player, aims at the mouse and fires. render draws legs, torso,
 * head and weapon relative to mainPlayer, and each post/get method pair must write and read the
 * same fields in the same order.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.ClientMain;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import static org.lwjgl.opengl.GL11.*;
import org.newdawn.slick.Color;

public final class Player implements Streamable {
	/**
	 * Animation counter; render maps it to a leg and torso frame and wraps it to 0 once it passes
	 * 9.
	 */
	private int walkCycle = 0;
	private int walkingRotation = 0;
	
	/** If this player is being writed directly from keyHooks */
	public boolean localPlayer = false;
	
	/**
	 * Static, so the head texture index loaded on the first render is shared by every Player.
	 */
	public static int headSkin = -1;
	
	public int energy = 100;
	public int money = 0;
	public int speed = 100;
	
	private boolean walkingNorth;
	private boolean walkingEast;
	private boolean walkingSouth;
	private boolean walkingWest;

	/**
	 * Per-axis speed chosen in the last update, and zero while idle; Weapon.fire passes these on
	 * to each new bullet.
	 */
	public int lastXSpeed;
	public int lastYSpeed;
	
	public int x = 0;
	public int y = 0;
	/** The part of a unit that x and y have walked and not yet taken, kept from frame to frame */
	private double xShift = 0, yShift = 0;
	
	public int rot = 0;
	
	public Weapon holdingWeapon = null;
	
	public String nickname;
	
	public Color legs = Color.white;
	public Color torso = Color.white;
	public Color hair = Color.white;
	
	/**
	 * Movement keys set their flag on both press and release, so holding two keys gives a
	 * diagonal; menu and chat keys act only on release.
	 */
	public void parseInput(int key, boolean isPressed){
		if (!localPlayer) return;
		switch (key){
		case Keyboard.KEY_ESCAPE:
			if (!isPressed){
				ClientMain.openMenu = null;
				ClientMain.building = null;
			}
			break;
		case Keyboard.KEY_W:
			walkingNorth = isPressed;
			break;
		case Keyboard.KEY_D:
			walkingEast = isPressed;
			break;
		case Keyboard.KEY_S:
			walkingSouth = isPressed;
			break;
		case Keyboard.KEY_A:
			walkingWest = isPressed;
			break;
		case Keyboard.KEY_B:
			if (!isPressed)
			if (ClientMain.plannedMenu == -1){
				ClientMain.plannedMenu = 0;
			}
			break;
		case Keyboard.KEY_N:
			if (!isPressed)
			if (ClientMain.plannedMenu == -1){
				ClientMain.plannedMenu = 1;
			}
			break;
		case Keyboard.KEY_RETURN:
			if (!isPressed)
			if (ClientMain.openMenu == null){
				ClientMain.openChat = true;
			}
			break;
		case Keyboard.KEY_SPACE:
			if (!isPressed)
			if (ClientMain.openMenu != null) {
				if (!ClientMain.openChat) {
					// Confirming a menu schedules the selected item's localLink as the next
					// planned menu; this is skipped while chat is open.
					ClientMain.plannedMenu = ClientMain.openMenu.items.get(ClientMain.selectedMenuIndex).localLink;
					ClientMain.openMenu = null;
				}
			}
			break;
		default:
			break;
		}
	}
	public void update(double weight){
		// Speed is applied per 1000 units of weight. For example, speed 100 and weight 16 give a
		// step of 1.6: x takes 1, and 0.6 waits in xShift for the next frames.
		weight /= 1000;
		if (holdingWeapon != null){
			holdingWeapon.update();
		}
		if ((walkingNorth || walkingEast || walkingSouth || walkingWest)){
			// Diagonals are checked before single directions and use 0.8 of speed on each axis, so
			// speed 100 gives 80 and 80. With north and south both held, north wins because it is
			// tested first.
			if (walkingNorth && walkingEast){
				// Leg heading targets are 180 for north, 270 for east, 0 for south and 90 for
				// west, with diagonals halfway between.
				walkingRotation = Utilities.approxTo(walkingRotation, 180+45,10,true);
				lastXSpeed = (int)(speed*.8);
				lastYSpeed = (int)(-speed*.8);
			}else
			if (walkingSouth && walkingEast){
				walkingRotation = Utilities.approxTo(walkingRotation, 270+45,10,true);
				lastXSpeed = (int)(speed*.8);
				lastYSpeed = (int)(speed*.8);
			}else
			if (walkingNorth && walkingWest){
				walkingRotation = Utilities.approxTo(walkingRotation, 90+45,10,true);
				lastXSpeed = (int)(-speed*.8);
				lastYSpeed = (int)(-speed*.8);
			}else
			if (walkingSouth && walkingWest){
				walkingRotation = Utilities.approxTo(walkingRotation, 45,10,true);
				lastXSpeed = (int)(-speed*.8);
				lastYSpeed = (int)(speed*.8);
			}else
			if (walkingNorth){
				walkingRotation = Utilities.approxTo(walkingRotation, 180,10,true);
				lastXSpeed = 0;
				lastYSpeed = -speed;
			}else
			if (walkingEast){
				walkingRotation = Utilities.approxTo(walkingRotation, 270,10,true);
				lastXSpeed = speed;
				lastYSpeed = 0;
			}else
			if (walkingSouth){
				walkingRotation = Utilities.approxTo(walkingRotation, 0,10,true);
				lastXSpeed = 0;
				lastYSpeed = speed;
			}else
			if (walkingWest){
				walkingRotation = Utilities.approxTo(walkingRotation, 90,10,true);
				lastXSpeed = -speed;
				lastYSpeed = 0;
			}
			xShift += lastXSpeed*weight;
			yShift += lastYSpeed*weight;
			// x is tried first and y is then tried from the new x, so a wall blocking one axis
			// still lets the player slide along the other.
			if (!Utilities.isColliding(x + (int) xShift, y)) x += (int) xShift;
			if (!Utilities.isColliding(x, y + (int) yShift)) y += (int) yShift;
			// The whole part is dropped even when the move was blocked. Casting truncates toward
			// zero, so a step of -1.6 moves -1 and keeps -0.6.
			xShift -= (int) xShift;
			yShift -= (int) yShift;
			walkCycle++;
		}else
		{
			lastXSpeed = 0;
			lastYSpeed = 0;
			// When standing still, walkCycle eases to the nearest rest value, 2 in the first half
			// of the cycle and 7 in the second.
			if (walkCycle!=2 && walkCycle !=7){
				if (walkCycle < 5)
					walkCycle = Utilities.approxTo(walkCycle, 2, 1, false);
				else walkCycle = Utilities.approxTo(walkCycle, 7, 1, false);
			}
		}
		if (localPlayer){
			// Aim angle in degrees comes from the mouse offset from screen centre, with atan2
			// taking the x offset first. A mouse straight left of centre gives 90.
			rot = (int) (Math.atan2(- Mouse.getX() + Utilities.screenWidth /2 , - Mouse.getY() + Utilities.screenHeight /2) *180/Math.PI);
			// This runs every frame while the button is held; the weapon's toNextShot limits the
			// real fire rate.
			if (Mouse.isButtonDown(0)) if (holdingWeapon != null) holdingWeapon.fire(this);
		}
	}
	
	public void render(Player mainPlayer){
		int walkFrame;
		// Cycle values 6 to 9 map to 10 - walkCycle, frames 4 down to 1, so the walk plays forward
		// and then back. For example, 7 gives frame 3.
		if (walkCycle < 6)
			walkFrame = walkCycle;
		else
		walkFrame = 8-(walkCycle-6)-4;
		if (walkCycle > 9 || walkCycle < 1) walkCycle = 0;

		glPushMatrix();
		Utilities.globalTranslate(mainPlayer, x, y);
		legs.bind();
		// The legs get their own matrix so walkingRotation does not turn the torso, head or
		// weapon, which all follow rot instead.
		glPushMatrix();
		glRotated(walkingRotation, 0, 0, 1);
		ClientMain.texture.get(walkFrame+20).bind();
		Utilities.renderRect(-32,32,-32,32,0.0,1.0,0.0,1.0);
		glPopMatrix();
		torso.bind();
		glRotated(rot, 0, 0, 1);
		// Unarmed torsos animate with walkFrame; armed ones use one fixed texture per weapon type.
		if (holdingWeapon == null)
			ClientMain.texture.get(walkFrame+26).bind();
		else
			if (holdingWeapon.type==0) //LIGHT ARMS
				ClientMain.texture.get(1).bind();
			else if (holdingWeapon.type==1) //MEDIUM ARMS
				ClientMain.texture.get(8).bind();
			else if (holdingWeapon.type==2) //HEAVY ARMS
				ClientMain.texture.get(19).bind();
			else
				ClientMain.texture.get(48).bind();
		Utilities.renderRect(-32,32,-32,32,0.0,1.0,0.0,1.0);
		hair.bind();
		// The head texture is loaded on the first render and its index is kept for later calls.
		if (headSkin != -1) ResourcesManager.getTexture(headSkin).bind();
		else
		headSkin = ResourcesManager.getTexture("Head.png");
		Utilities.renderRect(-32,32,-32,32,0.0,1.0,0.0,1.0);
		Color.white.bind();
		if (holdingWeapon != null)
			holdingWeapon.render(mainPlayer);
		glPopMatrix();
	}
	
	/**
	 * The field order here must match getStatic exactly.
	 */
	public void postStatic(DataStream stream) throws IOException{
		stream.writeInt(Utilities.colorToNumber(hair));
		stream.writeInt(Utilities.colorToNumber(legs));
		stream.writeInt(Utilities.colorToNumber(torso));
		stream.writeInt(speed);
		stream.postObject(nickname);
		stream.post(holdingWeapon);
	}
	
	/**
	 * Sending the walking flags lets the receiver's update keep moving the player between packets.
	 */
	public void postDynamic(DataStream stream) throws IOException{
		stream.writeBoolean(walkingNorth);
		stream.writeBoolean(walkingEast);
		stream.writeBoolean(walkingSouth);
		stream.writeBoolean(walkingWest);
		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeInt(rot);
	}

	public void getStatic(DataStream stream) throws IOException{
		hair = new Color(stream.readInt());
		legs = new Color(stream.readInt());
		torso = new Color(stream.readInt());
		speed = stream.readInt();
		nickname = stream.getObject();
		// An instance is made first so stream.get has a Weapon to fill, and its result replaces
		// the field.
		if (holdingWeapon==null) holdingWeapon = new Weapon();
		holdingWeapon = (Weapon)stream.get(holdingWeapon);
	}
	
	public void getDynamic(DataStream stream) throws IOException{
		walkingNorth = stream.readBoolean();
		walkingEast = stream.readBoolean();
		walkingSouth = stream.readBoolean();
		walkingWest = stream.readBoolean();
		x = stream.readInt();
		y = stream.readInt();
		rot = stream.readInt();
	}

	public Streamable newInstance() {
		return new Player();
	}
}
