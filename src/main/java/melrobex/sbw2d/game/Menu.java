/*
 * A shop menu that draws its title, one 64-pixel row per item and a cursor over the selected row.
 * Only the menu name travels as static data. The dynamic data is the item count followed by each
 * item, and the menu's requestMoney is copied into every item before it is sent, so items can
 * judge whether they are affordable.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.ClientMain;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;
import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;

public class Menu extends Linkable implements Streamable
{

  public String menuName = "Unnamed Menu";
  public ArrayList<MenuItem> items = null;
  public int requestMoney = 0;
  /**
   * One cursor texture index is shared by all menus; -1 means it has not been looked up yet.
   */
  private static int shopCursorSkin = -1;

  public void render (int selectedIndex)
  {
    GL11.glPushMatrix();

    ClientMain.uFont50.drawString(64, 64, menuName, Color.black);

    // selectedIndex must be a valid index into items; the cursor is tinted green when that item is
    // available and red when it is not.
    if (items.get(selectedIndex).available)
    {
      Color.green.bind();
    }
    else
    {
      Color.red.bind();
    }

    // The first call only looks up the texture index, and every later call binds it; item skins
    // below follow the same pattern.
    if (shopCursorSkin != -1)
    {
      ResourcesManager.getTexture(shopCursorSkin).bind();
    }

    else
    {
      shopCursorSkin = ResourcesManager.getTexture("GUI/ShopCursor.png");
    }

    // Row i spans the height from (i + 2) * 64 to (i + 3) * 64, so item 0 sits at 128–192, and the
    // cursor covers the same box as its row.
    Utilities.renderRect(64, 64 + 64, (selectedIndex + 2) * 64, (selectedIndex + 3) * 64, 0, 1, 0, 1);

    for (int i = 0; i < items.size(); i++)
    {

      Color.white.bind();
      if (items.get(i).skin != -1)
      {
        ResourcesManager.getTexture(items.get(i).skin).bind();
      }

      else
      {
        items.get(i).skin = ResourcesManager.getTexture(items.get(i).resourceName);
      }

      Utilities.renderRect(64, 64 + 64, (i + 2) * 64, (i + 3) * 64, 0, 1, 0, 1);
      // Text starts 76 pixels right of the icon's left edge: the name sits 5 pixels below the row
      // top and the description 27 pixels below it.
      ClientMain.uFont25.drawString(64.0f + 76, (i + 2) * 64 + 5.0f, items.get(i).itemName, Color.black);
      if (items.get(i).available)
      {
        ClientMain.uFont25.drawString(64.0f + 76, (i + 2) * 64 + 27.0f, items.get(i).itemDescription, Color.green);
      }

      else
      {
        ClientMain.uFont25.drawString(64.0f + 76, (i + 2) * 64 + 27.0f, items.get(i).itemDescription, Color.orange);
      }
    }
    Color.white.bind();

    GL11.glPopMatrix();
  }

  @Override
  public void postStatic (DataStream stream) throws IOException
  {
    stream.postObject(menuName);
  }

  @Override
  public void postDynamic (DataStream stream) throws IOException
  {
    if (items != null)
    {
      stream.writeInt(items.size());
      for (int i = 0; i < items.size(); i++)
      {
        // Each item gets the menu's money value so that its postDynamic can compare it with a
        // weapon's cost.
        items.get(i).requestMoney = requestMoney;
        stream.post(items.get(i));
      }
    }

    else
    {
      // A null item list is sent as a count of zero, so the receiver builds an empty list.
      stream.writeInt(0);
    }
  }

  @Override
  public void getStatic (DataStream stream) throws IOException
  {
    menuName = stream.getObject();
  }

  @Override
  public void getDynamic (DataStream stream) throws IOException
  {
    // Builds a fresh list each time, reading exactly as many items as the count says.
    int itemsNumber = stream.readInt();
    items = new ArrayList<>();
    for (int i = 0; i < itemsNumber; i++)
    {
      items.add((MenuItem) stream.get(new MenuItem()));
    }
  }

  @Override
  public Streamable newInstance ()
  {
    return new Menu();
  }
}
