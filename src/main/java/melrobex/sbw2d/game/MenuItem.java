/*
 * One entry of a shop menu. The sending side holds a Linkable and writes its link ID, or -1 for
 * none, and the receiving side keeps that number in localLink. A description of "PRICE" is turned
 * into the linked weapon's or structure's cost when sent. Availability is sent as dynamic data and
 * is forced to false for a weapon whose cost is above requestMoney.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.Streamable;

import java.io.IOException;

public class MenuItem implements Streamable
{

  public String itemName = "Unknown Item";
  public String itemDescription = "";
  public Linkable link;
  /**
   * The link ID read by getStatic; -1 means no link.
   */
  public int localLink = -1;
  public String resourceName = "";
  /**
   * Stays -1 until Menu.render looks up the texture for resourceName.
   */
  protected int skin = -1;
  public int requestMoney = 0;
  public boolean available = true;

  public MenuItem ()
  {
  }

  public MenuItem (String itemName, String resourceName, String itemDescription, Linkable link, boolean available)
  {
    this.itemName = itemName;
    this.itemDescription = itemDescription;
    this.available = available;
    this.link = link;
    this.resourceName = resourceName;
  }

  @Override
  public void postStatic (DataStream stream) throws IOException
  {
    stream.postObject(itemName);
    // The replacement is stored back into itemDescription, so a cost of 250 becomes "250$" for
    // this and every later send. A link that is neither a Weapon nor a Structure keeps the text
    // "PRICE".
    if (itemDescription.equals("PRICE"))
    {
      if (link instanceof Weapon)
      {
        itemDescription = ((Weapon) link).cost + "$";
      }

      else
      {
        if (link instanceof Structure)
        {
          itemDescription = ((Structure) link).cost + "$";
        }
      }
    }
    stream.postObject(itemDescription);
    stream.postObject(resourceName);
    if (link != null)
    {
      stream.writeInt(link.getLinkId());
    }

    else
    {
      stream.writeInt(-1); //-1 means no link
    }

  }

  @Override
  public void postDynamic (DataStream stream) throws IOException
  {
    // For example, with requestMoney 100 and a weapon cost of 250, the item is sent as unavailable
    // even though its own flag stays true.
    if (available && link instanceof Weapon)
    {
      if (requestMoney < ((Weapon) link).cost)
      {
        stream.writeBoolean(false);
      }

      else
      {
        stream.writeBoolean(available);
      }
    }

    else
    {
      stream.writeBoolean(available);
    }
  }

  @Override
  public void getStatic (DataStream stream) throws IOException
  {
    itemName = stream.getObject();
    itemDescription = stream.getObject();
    resourceName = stream.getObject();
    // Resets the skin so that the renderer looks up the texture again for the newly read
    // resourceName.
    skin = -1;
    localLink = stream.readInt();
  }

  @Override
  public void getDynamic (DataStream stream) throws IOException
  {
    available = stream.readBoolean();
  }

  @Override
  public Streamable newInstance ()
  {
    return new MenuItem();
  }

}
