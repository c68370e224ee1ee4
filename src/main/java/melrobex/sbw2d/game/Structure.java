/*
 * Describes a placed map object with a size, texture name, collision type, energy, position,
 * rotation and cost. render loads the texture by name on first use and scales texture coordinates
 * to the object's size. Stream methods send the layout once through postStatic/getStatic, while
 * only energy changes through postDynamic/getDynamic.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import static org.lwjgl.opengl.GL11.*;

public final class Structure extends Linkable implements Streamable{
	public String resourceName = "";
	
	private int skin = -1;
	
	public int width;
	public int height;
	
	/** 0 when unsolid, 1 when solid, 2 when simple aimbot-ally
	 *  Third case is mainly for example fences
	 */
	public byte collisionType = 0;
	
	public int energy = 100;
	public int x = 0;
	public int y = 0;
	public int rot = 0;

	public int cost = 0;	

	public boolean bottomRender = false;
	
	public Structure(){
		
	}
	
	/**
	 * cost is not set here and stays 0.
	 */
	public Structure(int width, int height, String resourceName, int energy, int x, int y, int rot, byte collisionType, boolean bottomRender){
		this.width = width;
		this.height = height;
		this.resourceName = resourceName;
		this.energy = energy;
		this.collisionType = collisionType;
		this.bottomRender = bottomRender;

		this.x = x;
		this.y = y;
		this.rot = rot;
	}
	
	/**
	 * Copies every public setting but not skin or the texture scales, so the copy loads its own
	 * texture on its first render.
	 */
	public Structure(Structure origin){
		this.resourceName = origin.resourceName;
		
		this.width = origin.width;
		this.height = origin.height;
		this.collisionType = origin.collisionType;
		this.energy = origin.energy;
		
		this.x = origin.x;
		this.y = origin.y;
		this.rot = origin.rot;
		
		this.cost = origin.cost;
		
		this.bottomRender = origin.bottomRender;
	}
	
	/**
	 * Texture coordinate extent: size divided by the image size. For example, width 128 on a
	 * 64-pixel image gives 2.0.
	 */
	private double textureWidth;
	private double textureHeight;
	
	public void render(Player mainPlayer){
		glPushMatrix();
		if (skin != -1) ResourcesManager.getTexture(skin).bind();
		else{
			skin = ResourcesManager.getTexture(resourceName);
			// If the name does not resolve (-1), both scales stay 0 and loading is retried on the
			// next render.
			if (skin != -1){
				textureWidth = (double)width/ResourcesManager.getTexture(skin).getImageWidth();
				textureHeight = (double)height/ResourcesManager.getTexture(skin).getImageHeight();
			}
		}
		Utilities.globalTranslate(mainPlayer, x, y);
		glRotated(rot, 0, 0, 1);
		// The quad is centred on x,y, and integer halving makes odd sizes lose a unit: width 5
		// spans -2 to 2.
		Utilities.renderRect(-width/2,width/2,-height/2,height/2,0.0,textureWidth,0.0,textureHeight);
		glPopMatrix();
	}
	
	/**
	 * The order must match getStatic; cost is not sent.
	 */
	public void postStatic(DataStream stream) throws IOException{
		stream.postObject(resourceName);
		stream.writeInt(width);
		stream.writeInt(height);
		stream.writeByte(collisionType);
		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeInt(rot);
		stream.writeBoolean(bottomRender);
	}
	
	public void postDynamic(DataStream stream) throws IOException{
		stream.writeInt(energy);
	}
	
	public void getStatic(DataStream stream) throws IOException{
		resourceName = stream.getObject();
		width = stream.readInt();
		height = stream.readInt();
		collisionType = stream.readByte();
		x = stream.readInt();
		y = stream.readInt();
		rot = stream.readInt();
		bottomRender = stream.readBoolean();
	}
	
	public void getDynamic(DataStream stream) throws IOException{
		energy = stream.readInt();
	}
	
	public Streamable newInstance() {
		return new Structure();
	}
}
