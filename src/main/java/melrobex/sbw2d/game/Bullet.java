package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import org.lwjgl.opengl.GL11;

/**
 * This Class represents one bullet in the game world, it contains every data needed for rendering it and calculating its physics.
 */
public class Bullet implements Streamable
{

  /**
   * Speed of its bullet, it's a measure of how fast it moves
   */
  public int speed = 0;
  public int maxLife = 0;
  public int damage = 0;
  public int svDamage = 0;
  public String name = "Unnamed";
  public String resourceName = "";
  /**
   * -1 means the texture is not resolved yet. render looks it up once by resourceName and caches
   * the index here.
   */
  private int skin = -1;
  /**
   * Horizontal movement vector
   */
  public int xInertia = 0;
  /**
   * Vertical movement vector
   */
  public int yInertia = 0;
  /**
   * X coordinate
   */
  public int x = 0;
  /**
   * Y coordinate
   */
  public int y = 0;
  /**
   * Rotation of its bullet, measured in degrees
   */
  public int rot = 0;
  /**
   * How much time the Bullet has left to live before it's despawn
   */
  public int life = 0;
  /**
   * The part of a unit that x and y have moved and not yet taken, kept from frame to frame
   */
  private double xShift = 0, yShift = 0;

  /**
   * Renders the current bullet
   *
   * @param mainPlayer observer of this Bullet instance
   */
  public void render(Player mainPlayer)
  {
    GL11.glPushMatrix();
    Utilities.globalTranslate(mainPlayer, x, y);
    GL11.glRotated(rot, 0, 0, 1);
    if (skin != -1)
    {
      ResourcesManager.getTexture(skin).bind();
    }

    else
    {
      skin = ResourcesManager.getTexture(resourceName);
    }

    // This draws a 64x64 quad centred on the bullet, after the rotation is applied.
    Utilities.renderRect(-64 / 2, +64 / 2, -64 / 2, +64 / 2, 0, 1, 0, 1);
    GL11.glPopMatrix();
  }

  /**
   * Updates the object physics of Bullet and its life value
   *
   * @param weight elapsed time
   */
  public void update(double weight)
  {
    weight = weight / 1000; // Converting milliseconds to seconds

    // life is an int, so the compound assignment casts the result back to int, truncating
    // toward zero. With life 5 and a 16 ms frame, 5 - 0.016 = 4.984 becomes 4.
    life -= weight;

    // rot 0 moves toward +y and rot 90 toward -x. For example, rot 90 with speed 100 and a 500 ms
    // frame lowers x by 50, plus xInertia * 0.5. x and y take the whole units, and the fraction
    // waits in xShift and yShift for the next frames.
    xShift -= ((Math.sin(((float) rot / 180) * Math.PI) * speed) - xInertia) * weight; // Moves along the rotation angle, plus the inertia
    yShift += ((Math.cos(((float) rot / 180) * Math.PI) * speed) + yInertia) * weight;
    x += (int) xShift;
    y += (int) yShift;
    xShift -= (int) xShift;
    yShift -= (int) yShift;
  }

  /**
   * Fully regenerates the life of the Bullet, resetting it
   */
  public void fix()
  {
    life = maxLife;
  }

  /**
   * Creates new shoot from the parameter of actual Bullet
   *
   * @param x x coordinate
   * @param y y coordinate
   * @param rot rotation
   * @param inertiaX Inertia x component
   * @param inertiaY Inertia y component
   * @return Shoot made from existing shoot
   */
  public Bullet newShoot(int x, int y, int rot, int inertiaX, int inertiaY)
  {
    // The copy keeps this template's stats, life, skin and resourceName. Position, rotation and
    // inertia come from the arguments.
    Bullet newShoot = new Bullet();
    newShoot.x = x;
    newShoot.y = y;
    newShoot.skin = skin;
    newShoot.damage = damage;
    newShoot.svDamage = svDamage;
    newShoot.maxLife = maxLife;
    newShoot.speed = speed;
    newShoot.rot = rot;
    newShoot.life = life;
    newShoot.xInertia = inertiaX;
    newShoot.yInertia = inertiaY;
    newShoot.resourceName = resourceName;
    return newShoot;
  }

  /**
   * Creates new Bullet with specified physics information
   */
  public Bullet(int x, int y, int rot, int inertiaX, int inertiaY)
  {
    this.x = x;
    this.y = y;
    this.rot = rot;
    this.xInertia = inertiaX;
    this.yInertia = inertiaY;
  }

  /**
   * Creates new empty Bullet
   */
  public Bullet()
  {
  }

  @Override
  public void postStatic(DataStream stream) throws IOException
  {
    // The order is resourceName, speed, maxLife, damage, svDamage, xInertia, yInertia, and
    // getStatic must read it the same way. name and skin are not sent.
    stream.postObject(resourceName);
    stream.writeInt(speed);
    stream.writeInt(maxLife);
    stream.writeInt(damage);
    stream.writeInt(svDamage);
    stream.writeInt(xInertia);
    stream.writeInt(yInertia);
  }

  @Override
  public void postDynamic(DataStream stream) throws IOException
  {
    // Position, rotation and life are what change during flight, so they travel as dynamic data.
    stream.writeInt(x);
    stream.writeInt(y);
    stream.writeInt(rot);
    stream.writeInt(life);
  }

  @Override
  public void getStatic(DataStream stream) throws IOException
  {
    resourceName = stream.getObject();
    // The skin is reset so render resolves the texture from the received resourceName.
    skin = -1;
    speed = stream.readInt();
    maxLife = stream.readInt();
    damage = stream.readInt();
    svDamage = stream.readInt();
    xInertia = stream.readInt();
    yInertia = stream.readInt();
  }

  @Override
  public void getDynamic(DataStream stream) throws IOException
  {
    x = stream.readInt();
    y = stream.readInt();
    rot = stream.readInt();
    life = stream.readInt();
  }

  @Override
  public Streamable newInstance()
  {
    return new Bullet();
  }
}
