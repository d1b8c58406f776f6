/*
 * A level record (kind 1) read from a stream: short id, UTF name, key, sprite file and image file,
 * then two byte-counted lists of int rows for buffs and goods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelDef extends BaseRecord {
	public String spriteFile, imageFile;
	public int[][] buffs, goods;
	
  public LevelDef(){
  	kind=1;
  }
	public final void readFrom(DataInputStream dis) {
		try {
      id = dis.readShort();
      this.name = dis.readUTF();
			this.key = dis.readUTF();
			this.spriteFile = dis.readUTF();
			this.imageFile = dis.readUTF();
			// The count byte is signed; 0 or a negative value leaves the array null.
			byte len = dis.readByte();
			if (len > 0) {
				buffs = new int[len][];
				for (int i = 0; i < len; i++) {
					buffs[i] = DrawUtil.readInts(dis);
				}
			}
			len = dis.readByte();
			if (len > 0) {
				goods = new int[len][];
				for (int i = 0; i < len; i++) {
					goods[i] = DrawUtil.readInts(dis);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
