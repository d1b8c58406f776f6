package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a world: tile layers, the collision grid, the camera and the sprites drawn over the
 * map. Tiles are 16 px.
 *
 * Map file /res/map/<mapId>.map:
 *   short columns, short rows
 *   UTF tile image (under /res/map/; 16x16 cells numbered row by row from 0)
 *   UTF far image (under /res/map/, "" none; drawn behind the tiles, scrolled at half speed)
 *   int back colour (0xRRGGBB)
 *   3 tile layers, back, road and front, each rows x columns shorts row by row (0 empty, n cell
 *   n-1); the front layer is drawn over the sprites
 *   rows x columns bytes collision, row by row (0 open, else solid: stood on, blocks sideways)
 *   the map's scripts, as read by EventScriptRunner.readRoots
 *   byte n, n units: short profile id (kind 3), short unit id, short level, short AI id
 *     (CHGD.ai, -1 none), short x, short y, byte mode, byte facing (2 left, 3 right), short
 *     script id (-1 none), boolean own script (true: runs the script as its AI; false: the
 *     player talks to it by touching it and pressing fire)
 *   byte n, n gears: byte type (0 trap, 1 door), short id, short MapObjectDef id, short x,
 *     short y, byte stage, short timeout (ms), short damage, short speed x, short speed y,
 *     byte n, n x ints (buff rows {id, chance, turns, duration, amount})
 *   byte n, n chests: short MapObjectDef id, short x, short y, byte switch (1-based, 0 none),
 *     byte n, n x ints ({item id, count})
 *   byte n, n objects: short id, short MapObjectDef id, short x, short y, boolean visible
 *   byte n, n triggers: short x, short y, short w, short h, short script id (started when the
 *     player walks into the rectangle)
 * ints = DrawUtil.readInts: int byte length (0 = null), int count, count x int.
 */
public final class Renderer {
	public int columns, rows, pixelWidth, pixelHeight;
	public int viewX, viewY;
	public boolean loading, flashing;
	public int flashState;
	public boolean mapHidden, farHidden, nearHidden, roadHidden, blankMap;
	private GameWorld world;
	private Image tiles, farImage;
	private int mapColor, backColor;
	private short[][] layers;
	// Bit 0: solid tile; bit 1: solid region set by a door.
	private byte[] cells;
	private int shiftX, shiftY;
	private Vector sprites = new Vector();
	private Vector people = new Vector();
	private int[][] triggers = new int[0][];
	private boolean[] inside = new boolean[0];

	public static final void load(int mapId, GameWorld world) {
		Renderer r = new Renderer();
		r.world = world;
		r.loading = true;
		// world.renderer is set before reading, so it stays attached to a partly read map when
		// loading fails.
		world.renderer = r;
		try {
			DataInputStream dis = DrawUtil.openStream("/res/map/" + mapId + ".map");
			r.columns = dis.readShort();
			r.rows = dis.readShort();
			// Pixel size is 16 per cell: for example, 30 columns give 480 px.
			r.pixelWidth = r.columns * 16;
			r.pixelHeight = r.rows * 16;
			r.tiles = DrawUtil.loadImage("/res/map/" + dis.readUTF());
			String far = dis.readUTF();
			if (far.length() > 0) {
				r.farImage = DrawUtil.loadImage("/res/map/" + far);
			}
			// mapColor keeps the file colour so that setBackColor(-1) can restore it.
			r.mapColor = r.backColor = dis.readInt();
			int size = r.columns * r.rows;
			r.layers = new short[3][size];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < size; j++) {
					r.layers[i][j] = dis.readShort();
				}
			}
			r.cells = new byte[size];
			for (int j = 0; j < size; j++) {
				// The file's solid flag is stored as bit 0. Bit 1 is left for doors, set through
				// setRegion.
				r.cells[j] = (byte) (dis.readByte() != 0 ? 1 : 0);
			}
			// The sections below must be read in file order, since each one starts where the last
			// one ended.
			EventScriptRunner.readRoots(dis, world, world.uiController);
			r.readUnits(dis);
			r.readGears(dis);
			r.readChests(dis);
			r.readObjects(dis);
			int n = dis.readByte();
			// readByte is signed, so a count byte over 127 reads as negative and gives no
			// triggers. In the other sections such a count reads no entries.
			r.triggers = new int[n < 0 ? 0 : n][];
			for (int i = 0; i < r.triggers.length; i++) {
				r.triggers[i] = new int[] { dis.readShort(), dis.readShort(), dis.readShort(),
						dis.readShort(), dis.readShort() };
			}
			// inside starts false, so a player placed inside a trigger at load fires it on the
			// first update.
			r.inside = new boolean[r.triggers.length];
			dis.close();
		} catch (Exception e) {
			System.out.println("load map error id=" + mapId);
			e.printStackTrace();
		}
	}

	private final void readUnits(DataInputStream dis) throws IOException {
		int n = dis.readByte();
		for (int i = 0; i < n; i++) {
			int profileId = dis.readShort();
			int unitId = dis.readShort();
			int level = dis.readShort();
			int aiId = dis.readShort();
			int x = dis.readShort();
			int y = dis.readShort();
			int mode = dis.readByte();
			byte facing = dis.readByte();
			int scriptId = dis.readShort();
			boolean ownScript = dis.readBoolean();
			Creature c = new Creature(world.actorController, world, profileId, unitId);
			c.setLevel(level);
			c.setTarget(world.actorController.findDef(aiId));
			c.setMode(mode);
			c.setHome(x, y);
			c.moveTo(x, y, true);
			c.setFacing(facing);
			// Only a script that is found gets an owner. Units without their own script go to
			// people for touch talk.
			if (scriptId != -1) {
				c.dialogue = world.uiController.findRootById(scriptId);
				if (c.dialogue != null) {
					c.dialogue.ownerRole = c;
					c.ownScript = ownScript;
					if (!ownScript) {
						people.addElement(c);
					}
				}
			}
			world.addEnemy(c);
		}
	}

	// A looping body, placed before the gear is made, because a door marks its region at once.
	private final ActionObject createBody(int defId, int x, int y) {
		MapObjectDef def = (MapObjectDef) GameScreen.resourceLoader.findDef(defId, 4);
		ActionObject body = new ActionObject();
		body.playMode = 1;
		body.setSprite(def.getSprite(world), def.action);
		body.x = x;
		body.y = y;
		return body;
	}

	private final void readGears(DataInputStream dis) throws IOException {
		int n = dis.readByte();
		for (int i = 0; i < n; i++) {
			int type = dis.readByte();
			int id = dis.readShort();
			int defId = dis.readShort();
			int x = dis.readShort();
			int y = dis.readShort();
			ActionObject body = createBody(defId, x, y);
			// Type 0 makes a trap; every other type makes a door.
			Actor gear = type == 0 ? new TimedActor(body, world) : new ZoneActor(body, world);
			gear.moveTo(x, y, false);
			gear.id = id;
			gear.stage = dis.readByte();
			gear.timeout = dis.readShort();
			gear.damage = dis.readShort();
			// The file's speed x and speed y are stored in baseOffset and velocity.
			gear.baseOffset = dis.readShort();
			gear.velocity = dis.readShort();
			gear.parts = GameWorld.toBuffs(DrawUtil.readRows(dis));
			world.addGear(gear);
		}
	}

	private final void readChests(DataInputStream dis) throws IOException {
		int n = dis.readByte();
		for (int i = 0; i < n; i++) {
			int defId = dis.readShort();
			int x = dis.readShort();
			int y = dis.readShort();
			// The switch byte is read here, between y and the goods, to follow file order.
			DialogScreen chest = new DialogScreen(createBody(defId, x, y), world, dis.readByte());
			chest.moveTo(x, y, false);
			int[][] goods = DrawUtil.readRows(dis);
			// A null goods list leaves the chest's items unset.
			if (goods != null) {
				chest.items = Item.fromEntries(goods, world);
			}
			world.addEffect(chest);
		}
	}

	private final void readObjects(DataInputStream dis) throws IOException {
		int n = dis.readByte();
		for (int i = 0; i < n; i++) {
			int id = dis.readShort();
			int defId = dis.readShort();
			int x = dis.readShort();
			int y = dis.readShort();
			SpriteMover mover = new SpriteMover(createBody(defId, x, y), world);
			mover.moveTo(x, y, false);
			mover.id = id;
			mover.body.visible = dis.readBoolean();
			world.addAuxiliary(mover);
			// Map objects are also put in the draw list, in rank order.
			addSprite(mover);
		}
	}

	public final void release() {
		sprites.removeAllElements();
		people.removeAllElements();
		world = null;
		tiles = null;
		farImage = null;
		layers = null;
		cells = null;
	}

	/**
	 * True outside the map; callers test it before hasFloor.
	 */
	public final boolean isOutside(int row, int col) {
		return row < 0 || col < 0 || row >= rows || col >= columns;
	}

	public final boolean hasFloor(int row, int col) {
		// There is no bounds check here; callers test isOutside first. Any set bit, whether a
		// solid tile or a door region, counts as floor.
		return cells[row * columns + col] != 0;
	}

	/**
	 * Marks (solid true) or clears the cells from (c1, r1) to (c2, r2), both included.
	 */
	public final void setRegion(int c1, int r1, int c2, int r2, boolean solid) {
		// Both corners are clipped to the map, so only the part inside is marked. A reversed
		// corner pair marks nothing.
		for (int r = Math.max(r1, 0); r <= r2 && r < rows; r++) {
			for (int c = Math.max(c1, 0); c <= c2 && c < columns; c++) {
				if (solid) {
					// Bit 1 changes without touching bit 0, so clearing a door never clears a
					// solid tile.
					cells[r * columns + c] |= 2;
				} else {
					cells[r * columns + c] &= ~2;
				}
			}
		}
	}

	public final int getOffsetX() {
		// The drawn offset is the shake minus the view: for example, view 100 with shake 3 gives
		// -97.
		return shiftX - viewX;
	}

	public final int getOffsetY() {
		return shiftY - viewY;
	}

	/**
	 * The view follows m from now on: every move of a registered mover centres the view on it.
	 */
	public final void focus(TileMover m, boolean now) {
		m.registered = true;
		centerOn(m, now);
	}

	public final void centerOn(TileMover m, boolean now) {
		// Places m 120 px across and 200 px down the 240x320 screen, then clamps to the map.
		setWindow(m.getX() - 120, m.getY() - 200);
	}

	/**
	 * The shake offset added to the drawn view; shift(0, 0) clears it.
	 */
	public final void shift(int dx, int dy) {
		shiftX = dx;
		shiftY = dy;
	}

	/**
	 * Scrolls the view by dx, dy; with clamp it stays inside the map.
	 */
	public final void scrollBy(int dx, int dy, boolean clamp) {
		viewX += dx;
		viewY += dy;
		if (clamp) {
			setWindow(viewX, viewY);
		}
	}

	public final void setWindow(int x, int y) {
		// min runs before max, so a map smaller than the screen keeps the view at 0.
		viewX = Math.max(0, Math.min(x, pixelWidth - 240));
		viewY = Math.max(0, Math.min(y, pixelHeight - 320));
	}

	public final void setBackColor(int color) {
		// -1 restores the colour from the map file.
		backColor = color == -1 ? mapColor : color;
	}

	// Draw order: priority 2 behind the units, 0 and 1 the units, 3 and up in front.
	private static final int drawRank(TileMover m) {
		int p = m.body.priority;
		return p == 2 ? 0 : p < 2 ? 1 : 2;
	}

	public final void addSprite(TileMover m) {
		// A sprite already in the list is not added again.
		if (m == null || sprites.contains(m)) {
			return;
		}
		int rank = drawRank(m);
		int i = sprites.size();
		// The new sprite goes after every sprite of equal or lower rank, so sprites of the same
		// rank draw in the order they were added.
		while (i > 0 && drawRank((TileMover) sprites.elementAt(i - 1)) > rank) {
			i--;
		}
		sprites.insertElementAt(m, i);
	}

	public final void removeSprite(TileMover m) {
		sprites.removeElement(m);
	}

	private final TileMover[] spriteList() {
		// The loops run over a copy, so an update may add or remove sprites safely during the
		// loop.
		TileMover[] list = new TileMover[sprites.size()];
		sprites.copyInto(list);
		return list;
	}

	/**
	 * Moves every sprite, offers the talk of a touched person to the player and starts the script
	 * of a trigger the player walks into.
	 */
	public final void update() {
		TileMover[] list = spriteList();
		for (int i = 0; i < list.length; i++) {
			list[i].update();
		}
		PlayerActor player = world.player;
		if (player == null) {
			return;
		}
		Dialogue talk = null;
		if (world.canInteract()) {
			for (int i = 0; i < people.size(); i++) {
				Creature c = (Creature) people.elementAt(i);
				// When several people touch the player, the last one in the list wins. With none,
				// the player's dialogue is cleared.
				if (c.body.visible && TileMover.isOverlappingNow(player, c)) {
					talk = c.dialogue;
				}
			}
		}
		player.setDialogue(talk);
		for (int i = 0; i < triggers.length; i++) {
			int[] t = triggers[i];
			int x = player.getX();
			int y = player.getY();
			// The rectangle is half-open: x must be at least t[0] and below t[0]+t[2].
			if (x < t[0] || y < t[1] || x >= t[0] + t[2] || y >= t[1] + t[3]) {
				inside[i] = false;
			} else if (!inside[i] && world.canInteract()) {
				inside[i] = true;
				Dialogue root = world.uiController.findRootById(t[4]);
				if (root != null) {
					world.uiController.startRoot(root);
				}
			}
		}
	}

	/**
	 * The animation tick of every sprite; it runs also while the scene logic waits. The first
	 * call, on the first frame of play, ends the loading state (GameWorld shows a black screen
	 * until then).
	 */
	public final void tickSprites() {
		loading = false;
		TileMover[] list = spriteList();
		for (int i = 0; i < list.length; i++) {
			list[i].tickIfActive();
		}
	}

	public final void draw(Graphics g) {
		int ox = getOffsetX();
		int oy = getOffsetY();
		g.setColor(backColor);
		g.fillRect(0, 0, 240, 320);
		if (!blankMap) {
			if (!farHidden && farImage != null) {
				int w = farImage.getWidth();
				// The far image scrolls at half speed and repeats across the screen. For example,
				// viewX 300 with a 128 px image starts at -(150 % 128) = -22.
				for (int x = -((viewX / 2) % w); x < 240; x += w) {
					g.drawImage(farImage, x, 0, 0);
				}
			}
			if (!mapHidden) {
				drawLayer(g, 0, ox, oy);
			}
			if (!roadHidden) {
				drawLayer(g, 1, ox, oy);
			}
		}
		world.drawGears(g, ox, oy);
		world.drawEffects(g, ox, oy);
		world.drawItems(g, ox, oy);
		TileMover[] list = spriteList();
		for (int i = 0; i < list.length; i++) {
			// The on-screen test uses the unshaken view.
			list[i].updateOnScreen(viewX, viewY, 240, 320);
			list[i].paintIfVisible(g, ox, oy);
		}
		if (!blankMap && !nearHidden) {
			drawLayer(g, 2, ox, oy);
		}
		world.drawOverlays(g, ox, oy);
	}

	private final void drawLayer(Graphics g, int layer, int ox, int oy) {
		if (tiles == null) {
			return;
		}
		int sheetColumns = tiles.getWidth() / 16;
		// Only on-screen cells are drawn. For example, ox -100 gives columns 100/16 = 6 through
		// 340/16 = 21.
		int c0 = Math.max(0, -ox / 16);
		int c1 = Math.min(columns - 1, (240 - ox) / 16);
		int r0 = Math.max(0, -oy / 16);
		int r1 = Math.min(rows - 1, (320 - oy) / 16);
		short[] cellsOfLayer = layers[layer];
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				// Cell value n draws sheet cell n-1; 0 is empty.
				int t = cellsOfLayer[r * columns + c] - 1;
				if (t >= 0) {
					// Sheet cells are numbered row by row: cell t sits at column t % sheetColumns
					// and row t / sheetColumns.
					g.drawRegion(tiles, (t % sheetColumns) * 16, (t / sheetColumns) * 16, 16, 16, 0,
							c * 16 + ox, r * 16 + oy, 0);
				}
			}
		}
	}
}
