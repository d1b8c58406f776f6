package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObjectDef extends BaseRecord {
	public int tier;
  public boolean hidden;
  public String imageName;
  public String imageFolder;
  public SpriteSheet cachedSprite;
  
  /**
   * The sprite is loaded on first use and cached, so later calls ignore the game that is passed
   * in.
   */
  public final SpriteSheet getSprite(GameWorld game) {
		if (this.cachedSprite == null) {
			this.cachedSprite = game.loadSprite(this.imageName,
					this.imageFolder, true);
		}
		return this.cachedSprite;
	}
  
  public MapObjectDef(){
  	kind=4;
  }
	public final void readFrom(DataInputStream dis) {
		try {
      id = dis.readShort();
      this.name = dis.readUTF();
			this.key = dis.readUTF();
			this.imageName = dis.readUTF();
			this.imageFolder = dis.readUTF();
			this.tier = dis.readByte();
			// This flag is read only to keep the stream aligned; its value is dropped.
			dis.readBoolean();
			hidden=dis.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
