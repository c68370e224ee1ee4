/*
 * A blood splat decal with a fixed position, a random rotation and a random skin texture, drawn
 * more faded as its life value falls. Position, rotation and skin go over the stream once as
 * static data, and life alone is sent as dynamic data.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.ClientMain;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;

public final class BloodSplatt implements Streamable
{

  public int x;
  public int y;
  public int rot;
  public int life;
  public int skin = -1;

  public BloodSplatt()
  {
  }

  public BloodSplatt(int x, int y)
  {
    this.x = x;
    this.y = y;
    rot = (int) (Math.random() * 360);
    life = 30000;
    // Picks the texture index from the range 34 to 42 that Utilities.randomInt returns.
    skin = Utilities.randomInt(34, 42); // random blood splatt skin
  }

  public void render(Player mainPlayer)
  {
    GL11.glPushMatrix();
    // Red is life/12000 and alpha is life/15000; at a life of 6000, for example, red is 0.5 and
    // alpha is 0.4.
    new Color(life / 12000.0f, 1, 1, life / 15000.0f).bind();
    Utilities.globalTranslate(mainPlayer, x, y);
    GL11.glRotated(rot, 0.0, 0.0, 1.0);
    ClientMain.texture.get(skin).bind();
    Utilities.renderRect(-32, +32, -32, +32, 0, 1, 0, 1);
    // Resets the tint so later draws are not coloured by this splat.
    Color.white.bind();
    GL11.glPopMatrix();
  }

  @Override
  public void postStatic(DataStream stream) throws IOException
  {
    stream.writeInt(x);
    stream.writeInt(y);
    stream.writeInt(rot);
    stream.writeInt(skin);
  }

  @Override
  public void postDynamic(DataStream stream) throws IOException
  {
    stream.writeInt(life);
  }

  /**
   * Fields are read in the same order that postStatic writes them.
   */
  @Override
  public void getStatic(DataStream stream) throws IOException
  {
    x = stream.readInt();
    y = stream.readInt();
    rot = stream.readInt();
    skin = stream.readInt();
  }

  @Override
  public void getDynamic(DataStream stream) throws IOException
  {
    life = stream.readInt();
  }

  @Override
  public Streamable newInstance()
  {
    return new BloodSplatt();
  }
}
