/*
 * Holds a weapon's firing stats and the bullet template it shoots. The owning Player calls update
 * each frame to count down toNextShot and calls fire while the mouse button is held. A shot
 * applies recoil to the player and, for the local player only, queues bulletsDischarge new bullets
 * in ClientEntity.uploadingBulletsList. Stats travel through postStatic/getStatic, and ammo state
 * through postDynamic/getDynamic.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

/**
 * type | 0 when light | 1 when medium | 2 when heavy
 * | 3 when advanced | 4 when laser |
 * | 15 when melee | 
 * resourceName is the texture skin
 * 
 * shotsPerSecond: after a shot, toNextShot is set to 20 / shotsPerSecond update ticks
 */
public class Weapon extends Linkable implements Streamable{
	public int type = 0;
	
	public int maxBullets = 0;
	public int bulletsDischarge = 0;
	public int shotsPerSecond = 0;
	public int errorMargin = 0;
	public int recoil = 0;
	public int reloadTime = 0;
	public int cost = 0;

	public String resourceName = "";
	
	private int skin = -1;
	
	public String name = "Unnamed";
	
	public int bullets = 0;
	public int toNextShot = 0;
	public boolean reloading = false;
	
	public Bullet bullet = null;
	
	/**
	 * maxBullets is still 0 here, so bullets starts at 0; fix refills it once the stats are set.
	 */
	public Weapon(){
		bullets = maxBullets;
		toNextShot = 0;
		reloading = false;
	}
	
	protected void update(){
		if (toNextShot>0)toNextShot--;
	}

	public void fix(){
		bullets = maxBullets;
		toNextShot = 0;
		reloading = false;
	}
	public void render(Player mainPlayer){
		if (skin != -1){ ResourcesManager.getTexture(skin).bind();
		} else {
			skin = ResourcesManager.getTexture(resourceName);
		}
		// Types 0 and 1 draw 64 units wide and all others 128.
		if (type<2) Utilities.renderRect(-32,32,-32,32,0.0,1.0,0.0,1.0);
		else Utilities.renderRect(-64,64,-64,64,0.0,1.0,0.0,1.0);
	}
	
	public void fire(Player player){
		if (bullets > 0){
			if (toNextShot <= 0){
				try{
					// The push points opposite to where bullets spawn. With recoil 0, 0.9 times a
					// cosine is always under 1, so the cast gives no push.
					player.x += (int)((recoil + 0.9)*Math.cos((player.rot-90)/180f*Math.PI));
					player.y += (int)((recoil + 0.9)*Math.sin((player.rot-90)/180f*Math.PI));
					if (player.localPlayer){
						// The list's lock is held across the whole discharge, so all pellets of
						// one shot are added together.
						synchronized(ClientEntity.uploadingBulletsList){
							// Each pellet gets its own spread. With errorMargin 10,
							// (int)(random*10) is 0 to 9, giving angles from rot-4 to rot+5.
							for (int i=0; i<bulletsDischarge; i++){
								// Type 3 spawns its bullets from a point turned 10 degrees from
								// the aim line.
								if (type!=3){
									ClientEntity.uploadingBulletsList.add(bullet.newShoot
											(player.x-(int)(32*Math.cos((player.rot-90)/180f*Math.PI)),
											player.y-(int)(32*Math.sin((player.rot-90)/180f*Math.PI)),
										 	player.rot-(int)(Math.random()*errorMargin)+errorMargin/2,
										 	player.lastXSpeed,player.lastYSpeed));
								}else{
									ClientEntity.uploadingBulletsList.add(bullet.newShoot
											(player.x-(int)(32*Math.cos((player.rot-90-10)/180f*Math.PI)),
											player.y-(int)(32*Math.sin((player.rot-90-10)/180f*Math.PI)),
										 	player.rot-(int)(Math.random()*errorMargin)+errorMargin/2,
										 	player.lastXSpeed,player.lastYSpeed));
								}
							}
						}
					}
					// The cooldown is counted in update ticks: 5 shots per second gives 4 ticks,
					// and above 20 it is 0. A shotsPerSecond of 0 or a null bullet throws before
					// this line and is caught below, so the cooldown is then not set.
					toNextShot = 20/shotsPerSecond;
				
				} catch (Exception e){
					System.out.println("Error adding a new bullet for \""+name+"\" weapon!");
				}
			}
		}
	}
	
	/**
	 * The order must match getStatic; name and cost are not sent.
	 */
	public void postStatic(DataStream stream) throws IOException{
		stream.writeInt(type);
		stream.postObject(resourceName);
		stream.writeInt(maxBullets);
		stream.writeInt(bulletsDischarge);
		stream.writeInt(shotsPerSecond);
		stream.writeInt(errorMargin);
		stream.writeInt(recoil);
		stream.writeInt(reloadTime);
		stream.post(bullet);
	}
	public void postDynamic(DataStream stream) throws IOException{
		stream.writeInt(bullets);
		stream.writeBoolean(reloading);
	}
	
	public void getStatic(DataStream stream) throws IOException{
		type = stream.readInt();
		
		resourceName = stream.getObject();
		// Clearing skin makes the next render load the texture for the new resourceName.
		skin = -1;
		maxBullets = stream.readInt();
		bulletsDischarge = stream.readInt();
		shotsPerSecond = stream.readInt();
		errorMargin = stream.readInt();
		recoil = stream.readInt();
		reloadTime = stream.readInt();
		if (bullet==null) bullet = new Bullet();
		bullet = (Bullet)stream.get(bullet);
	}
	public void getDynamic(DataStream stream) throws IOException{
		bullets = stream.readInt();
		reloading = stream.readBoolean();
	}

	public Streamable newInstance(){
		return new Weapon();
	}
}
