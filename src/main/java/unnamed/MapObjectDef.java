/*
 * A map object record (kind 4) read from a stream, whose sprite sheet is loaded through GameWorld
 * on the first getSprite and then cached.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObjectDef extends BaseRecord {
	public int action;
  public boolean hidden;
  public String spriteFile;
  public String imageFile;
  public SpriteSheet cachedSprite;
  
  /**
   * The game argument is used only on the first call; later calls return the cached sheet.
   */
  public final SpriteSheet getSprite(GameWorld game) {
		if (this.cachedSprite == null) {
			this.cachedSprite = game.loadSprite(this.spriteFile,
					this.imageFile, true);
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
			this.spriteFile = dis.readUTF();
			this.imageFile = dis.readUTF();
			this.action = dis.readByte();
			// One boolean is read and dropped to stay in step with the stream.
			dis.readBoolean();
			hidden=dis.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
