import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every binary resource the game loads (record tables, AI table, maps with their scripts,
 * .sprite files, placeholder PNGs, silent MIDI files) from the readable values below.
 * Run from the repository root: java data/DataGen.java src/main/resources
 * Layouts: DataOutputStream (big-endian). Field letters used by the tables:
 * s short, b byte, z boolean, i int, U UTF, I int[] (int byteLength 4+4n, int n, n ints; 0 = null),
 * R int[][] (byte n, then n x I; 0 = null).
 */
public class DataGen {
	static File root;

	public static void main(String[] args) throws Exception {
		// Output goes under the first argument, or under src/main/resources when none is given.
		root = new File(args.length > 0 ? args[0] : "src/main/resources");
		// This runs before anything is written, so an item name with a missing glyph stops the run
		// with no files touched.
		checkNames();
		// Each format string must have exactly one letter per column of its rows. record throws on
		// a length mismatch, and the cast throws on a wrong value type.
		table("res/data/4.dat", "sUUUUbzz", OBJECTS);
		table("res/data/2.dat", "sUUssbz", BUFFS);
		table("res/data/0.dat", "sUUzRsbsbbsszbsssbzR", SKILLS);
		table("res/data/1.dat", "sUUUURR", LEVELDEFS);
		table("res/data/3.dat", "sUUUUbsIIR", PROFILES);
		table("res/data/items.dat", "sUUbsiizzziiR", ITEMS);
		table("res/data/markers.dat", "sUUssss", MARKERS);
		table("res/data/CHGD.ai", "sssszsbbRR", AI);
		// Maps come after the tables, but nothing here reads the tables back, so the order only
		// matters for which file a failure stops at.
		maps();
		sprites();
		pngs();
		for (String m : new String[] { "menu", "game", "home" }) {
			write("res/music/" + m + ".mid", silentMidi());
		}
		System.out.println("done: " + root);
	}

	/* ================= record tables (one row per record, fields in file order) ================= */

	// 4.dat MapObjectDef: id, name, key, .sprite, .png (under /res/map/), tier (action), ignored, hidden
	static final Object[][] OBJECTS = {
		{ 1, "飞弹", "弓手的飞弹", "shot.sprite", "shot.png", 0, false, false },
		{ 2, "毒液", "毒蛙的毒液", "shot.sprite", "shot_poison.png", 0, false, false },
		{ 3, "火焰", "火焰冲击", "blast.sprite", "blast.png", 0, false, false },
		{ 4, "落石", "落石机关", "rock.sprite", "rock.png", 0, false, false },
		{ 5, "石门", "石门", "door.sprite", "door.png", 0, false, false },
		{ 6, "宝箱", "宝箱", "chest.sprite", "chest.png", 0, false, false },
		{ 7, "祭坛", "精灵祭坛", "altar.sprite", "altar.png", 0, false, false },
		{ 8, "中毒", "中毒效果", "buffeff.sprite", "poison_fx.png", 0, false, false },
		{ 9, "光效", "剧情光效", "fx.sprite", "fx.png", 0, false, false },
		{ 10, "冰霜", "冰霜冲击", "blast.sprite", "blast_ice.png", 0, false, false },
	};

	// 2.dat Buff templates: id, name, key, effect (4.dat id, -1 none), anchor flags, icon cell, drawn in front
	static final Object[][] BUFFS = {
		{ 2, "加攻", "攻击力提升", -1, 0, 9, false },
		{ 8, "无敌", "无敌状态", -1, 0, 12, false },
		{ 17, "眩晕", "移动变慢", -1, 0, 11, false },
		{ 19, "中毒", "每秒损失生命", 8, 0, 8, true },
	};

	// 0.dat SprayEmitter (skills, all non-simple): id, name, key, isSimple, buff rows {id,chance,ms,value,%},
	// icon cell, -, delay, count (MP cost), shape flags (0 aimed shots, 1 three blasts ahead), -, shot (4.dat id),
	// looping, anchor, -, range px, damage %, -, followTarget, burst specs {distance/tick, angle (0 = aimed), count}
	static final Object[][] SKILLS = {
		{ 1, "飞弹", "向主角射出飞弹", false, null, -1, 0, 0, 0, 0, 0, 1, false, 0, 0, 160, 300, 0, true, new int[][] { { 6, 0, 1 } } },
		{ 2, "毒液", "喷出毒液，使主角中毒", false, new int[][] { { 31, 100, 5000, 3, 0 } }, -1, 0, 0, 0, 0, 0, 2, false, 0, 0, 128, 200, 0, true, new int[][] { { 5, 0, 1 } } },
		{ 10, "火焰冲击", "在前方连续引发三次爆炸", false, null, 10, 0, 0, 20, 1, 0, 3, false, 0, 0, 0, 1200, 0, false, null },
		{ 11, "冰霜冲击", "在前方引发冰爆，使敌人变慢", false, new int[][] { { 23, 100, 3000, 4, 4 } }, 13, 0, 0, 20, 1, 0, 10, false, 0, 0, 0, 1000, 0, false, null },
	};

	// 1.dat LevelDef: id, name, key, .sprite, .png, buff rows on pick-up, goods {itemId (items.dat), count}
	// ids 1-8 are pick-ups (drops, chest contents); 9, 11, 14, 15 are the darlings (DarlingScreen.darlingTable)
	static final Object[][] LEVELDEFS = {
		{ 1, "金币", "50金币", "item.sprite", "coin.png", null, new int[][] { { 3, 50 } } },
		{ 2, "生命药水", "生命药水", "item.sprite", "hp.png", null, new int[][] { { 1, 1 } } },
		{ 3, "魔法药水", "魔法药水", "item.sprite", "mp.png", null, new int[][] { { 2, 1 } } },
		{ 4, "红宝石", "红宝石", "item.sprite", "gem_red.png", null, new int[][] { { 11, 1 } } },
		{ 5, "蓝宝石", "蓝宝石", "item.sprite", "gem_blue.png", null, new int[][] { { 13, 1 } } },
		{ 6, "红色药水", "红色药水", "item.sprite", "redpot.png", null, new int[][] { { 4, 1 } } },
		{ 7, "绿宝石", "绿宝石", "item.sprite", "gem_green.png", null, new int[][] { { 9, 1 } } },
		{ 8, "紫宝石", "紫宝石", "item.sprite", "gem_purple.png", null, new int[][] { { 16, 1 } } },
		{ 9, "火灵", "火之精灵，技能：火焰冲击", "darling.sprite", "darling9.png", null, null },
		{ 11, "水灵", "水之精灵，技能：冰霜冲击", "darling.sprite", "darling11.png", null, null },
		{ 14, "木灵", "木之精灵，技能：火焰冲击", "darling.sprite", "darling14.png", null, null },
		{ 15, "风灵", "风之精灵，技能：冰霜冲击", "darling.sprite", "darling15.png", null, null },
	};

	// 3.dat PropertyRecord: id, name, key, .sprite, .png, camp (0 player 1 monster 2 boss 3 darling 4 person),
	// enemyhead.png frame (-1: name), attack box left, right (null: from sprite actions 12/13),
	// skill rows {skill id (0.dat), left cast action, right cast action}
	static final Object[][] PROFILES = {
		{ 21, "勇者", "主角", "player.sprite", "player.png", 0, -1, null, null, null },
		{ 30, "史莱姆", "地面巡逻的怪物", "slime.sprite", "slime.png", 1, 0, null, null, null },
		{ 31, "蝙蝠", "会飞的怪物", "bat.sprite", "bat.png", 1, 1, null, null, null },
		{ 32, "弓手", "会射飞弹的怪物", "enemy.sprite", "archer.png", 1, 2, null, null, new int[][] { { 1, 12, 13 } } },
		{ 33, "毒蛙", "会喷毒液的怪物", "enemy.sprite", "frog.png", 2, 3, null, null, new int[][] { { 2, 12, 13 } } },
		{ 34, "石怪", "第二关的怪物", "slime.sprite", "stone.png", 1, 4, null, null, null },
		{ 40, "村长", "村长", "npc.sprite", "npc.png", 4, -1, null, null, null },
		{ 41, "向导", "向导", "npc.sprite", "guide.png", 4, -1, null, null, null },
		{ 43, "商人", "商人", "npc.sprite", "merchant.png", 4, -1, null, null, null },
		{ 9, "火灵", "火之精灵", "darling.sprite", "darling9.png", 3, -1, null, null, new int[][] { { 10, 12, 13 } } },
		{ 11, "水灵", "水之精灵", "darling.sprite", "darling11.png", 3, -1, null, null, new int[][] { { 11, 12, 13 } } },
		{ 14, "木灵", "木之精灵", "darling.sprite", "darling14.png", 3, -1, null, null, new int[][] { { 10, 12, 13 } } },
		{ 15, "风灵", "风之精灵", "darling.sprite", "darling15.png", 3, -1, null, null, new int[][] { { 11, 12, 13 } } },
	};

	// items.dat EntityData (table order = save order): id, name (words.png glyphs only), description,
	// type (0 money, 2 gem, 3 HP potion, 4 MP potion, 5 usable from bag), icon cell, buy price, sell price,
	// sellable, in shop, usable, value, percent, buff rows on use
	static final Object[][] ITEMS = {
		{ 1, "生命药水", "恢复50点生命和20%生命上限", 3, 0, 50, 20, true, true, true, 50, 20, null },
		{ 2, "魔法药水", "恢复30点魔法和20%魔法上限", 4, 1, 50, 20, true, true, true, 30, 20, null },
		{ 3, "金币", "金币", 0, 2, 0, 0, false, false, false, 0, 0, null },
		{ 4, "红色药水", "恢复100点生命值", 5, 3, 100, 40, true, true, true, 0, 0, new int[][] { { 20, 100, 0, 100, 0 } } },
		{ 9, "绿宝石", "用于召唤和升级木灵", 2, 6, 100, 50, false, true, false, 0, 0, null },
		{ 11, "红宝石", "用于召唤和升级火灵", 2, 4, 100, 50, false, true, false, 0, 0, null },
		{ 13, "蓝宝石", "用于召唤和升级水灵", 2, 5, 100, 50, false, true, false, 0, 0, null },
		{ 16, "紫宝石", "用于召唤和升级风灵", 2, 7, 100, 50, false, true, false, 0, 0, null },
	};
	/**
	 * checkNames compares every character of every item name against this string. Adding an item
	 * whose name uses a new character needs the glyph here and in words.png.
	 */
	static final String GLYPHS = "大小瓶生命魔法药水红橙黄绿青蓝紫色宝石金币秒返回小屋经验值不足已满";

	// markers.dat, world map points 0..7: id, label while locked, description, map id, spawn x, y (px), mode flag
	static final Object[][] MARKERS = {
		{ 0, "休息小屋尚未开启", "休息小屋：存档、祭坛召唤精灵、买卖物品。", 100, 110, 310, 1 },
		{ 1, "第一关尚未开启", "第一关：精灵森林。石门后有会射飞弹和喷毒液的怪物。", 1, 120, 280, 1 },
		{ 2, "第二关尚未开启", "第二关：石之谷。激活正式版游戏后开启。", 2, 64, 280, 1 },
		{ 3, "此地尚未开放", "此地尚未开放。", 1, 120, 280, 1 },
		{ 4, "此地尚未开放", "此地尚未开放。", 1, 120, 280, 1 },
		{ 5, "此地尚未开放", "此地尚未开放。", 1, 120, 280, 1 },
		{ 6, "此地尚未开放", "此地尚未开放。", 1, 120, 280, 1 },
		{ 7, "此地尚未开放", "此地尚未开放。", 1, 120, 280, 1 },
	};

	// CHGD.ai LevelData: id, sight half-size px, ms between skills, melee cooldown ms (0 never), chases,
	// leash px (0 stays), % jump at wall, % jump at ledge, skill rows {skill id, %}, drops {1.dat id, %, count}
	static final Object[][] AI = {
		{ 1, 96, 0, 1500, true, 64, 0, 0, null, new int[][] { { 1, 100, 1 }, { 2, 50, 1 } } },
		{ 2, 112, 0, 1500, true, 96, 0, 0, null, new int[][] { { 4, 100, 1 } } },
		{ 3, 160, 2500, 0, false, 0, 0, 0, new int[][] { { 1, 100 } }, new int[][] { { 3, 100, 1 }, { 1, 100, 1 } } },
		{ 4, 128, 4000, 1500, true, 48, 0, 0, new int[][] { { 2, 60 } }, new int[][] { { 5, 100, 1 }, { 6, 50, 1 } } },
		{ 5, 96, 0, 1500, true, 64, 0, 0, null, new int[][] { { 7, 100, 1 }, { 1, 100, 2 } } },
	};

	/* ================= maps (tiles 16 px; a unit standing on solid row R has y = (R-1)*16+8) ================= */

	static void maps() throws IOException {
		// Map 1, the start stage: 60 x 20, floor rows 18-19, wall, platform, door column, three areas.
		map(1, 60, 20, "tile1.png", "far1.png", 0x102040,
			new int[][] { { 0, 18, 59, 19 }, { 14, 16, 14, 17 }, { 16, 14, 20, 14 }, { 36, 0, 36, 9 } },
			new Object[][] {
				{ -10, 0, false, // on map load; the intro runs once (eventId 0 from /res/aaa.txt), then eventId is 1
					"moveWinWithObj 0 true\n"
					+ "if getEvent()>0\nreturn\nendIf\n"
					+ "talk 欢迎来到精灵森林！我是村长。 村长 head3\n"
					+ "talk 村长您好，我这就出发。 勇者 head1\n"
					+ "ftip 左右键移动，上键跳跃，空中再按上键二段跳。 40\n"
					+ "delayTime 2000\n"
					+ "endtip\n"
					+ "tip 要听听战斗的说明吗？ 4\n"
					+ "if gettip()=0\n"
					+ "talk 按5键攻击，连续按5键打出连击；按0键让精灵释放技能。 村长 head3\n"
					+ "else\n"
					+ "talk 那就祝你好运！ 村长 head3\n"
					+ "endIf\n"
					+ "conkey keyC 请按5键攻击\n"
					+ "moveWin 3 8 400\n"
					+ "concuss 2 4 3\n"
					+ "drawEffect 9 120 150 800\n"
					+ "moveWin 2 8 0\n"
					+ "talk 前面的石门找我就能打开。向左走是回小屋的路。 村长 head3\n"
					+ "openStage 0\n"
					+ "openStage 1\n"
					+ "setEvent 1" },
				{ -11, 1, true, // the chief (unit 10): fire next to him
					"talk 我来帮你打开石门。 村长 head3\n"
					+ "openGear 1\n"
					+ "talk 石门打开了，小心前面的怪物！打倒它们能得到经验和物品，生命值不足时记得使用药水。 村长 head3" },
				{ -12, 1, false, // trigger just past the door
					"closeGear 1\n"
					+ "talk 身后的石门关上了！ 勇者 head1" },
				{ -13, 1, true, // trigger at the left edge: the countdown, then the hut
					"delay 3\nhouse" },
				{ 1, 1, false, // trigger at the far right; story step 1 (eventId 1 -> 2)
					"talk 前方是第二关，需要激活正式版游戏才能继续。 村长 head3\n"
					+ "buyGame\n"
					+ "talk 激活成功，前往第二关！ 勇者 head1\n"
					+ "openStage 2\n"
					+ "map 2 64 280 3" },
			},
			// units: profile, unit id, level, AI id, x, y, mode (0 stays 1 ground 2 flyer), facing (2 left 3 right), root id, own script
			new Object[][] {
				{ 40, 10, 1, -1, 168, 280, 0, 2, -11, false },
				{ 30, 11, 1, 1, 424, 280, 1, 2, -1, false },
				{ 31, 12, 1, 2, 504, 200, 2, 2, -1, false },
				{ 32, 13, 2, 3, 744, 280, 1, 2, -1, false },
				{ 33, 14, 2, 4, 824, 280, 1, 2, -1, false },
			},
			// gears: type (0 trap 1 door), id, 4.dat id, x, y, stage, hidden ms, damage, speed x, y, buff rows
			new Object[][] {
				{ 1, 1, 5, 584, 280, 0, 0, 0, 0, 0, null },
				{ 0, 2, 4, 664, 136, 1, 2000, 40, 0, 0, null },
			},
			// chests: 4.dat id, x, y, switch (1-based), items {1.dat id, count}
			new Object[][] { { 6, 296, 216, 1, new int[][] { { 2, 2 }, { 6, 1 }, { 4, 1 } } } },
			new Object[][] {},
			// triggers: x, y, w, h, root id
			new Object[][] { { 0, 0, 24, 320, -13 }, { 608, 0, 32, 320, -12 }, { 864, 0, 32, 320, 1 } });

		// Map 2, the other stage: 40 x 20, one step, one enemy.
		map(2, 40, 20, "tile2.png", "", 0x101828,
			new int[][] { { 0, 18, 39, 19 }, { 12, 17, 12, 17 } },
			new Object[][] {
				{ -20, 0, false, "setSkip\ntextBox 第二关：石之谷&消灭前方的石怪后向右走&按右软键继续 60 80" },
				{ -21, 1, false, "talk 怪物清理完毕，准备回小屋。 勇者 head1\ndelay 5\nhouse" },
				{ -22, 1, true, "house" },
			},
			new Object[][] { { 34, 31, 2, 5, 392, 280, 1, 2, -1, false } },
			new Object[][] {}, new Object[][] {}, new Object[][] {},
			new Object[][] { { 592, 0, 32, 320, -21 }, { 0, 0, 24, 320, -22 } });

		// Map 100, the hut: 30 x 21, floor row 20 (the code spawns the player at 110, 310).
		map(100, 30, 21, "tile100.png", "", 0x201810,
			new int[][] { { 0, 20, 29, 20 } },
			new Object[][] {
				{ -30, 1, true, // the guide (unit 20)
					"tip 要保存游戏吗？ 4\n"
					+ "if gettip()=0\n"
					+ "saveGame\n"
					+ "talk 游戏已保存。 向导 head4\n"
					+ "endIf\n"
					+ "talk 去世界地图看看吧。激活正式版游戏后第二关才会开启。 向导 head4\n"
					+ "wordMap 0" },
				{ -31, 1, true, // the merchant (unit 22)
					"talk 欢迎光临！ 商人 head4\nui 18" },
				{ -32, 1, true, // trigger at the altar
					"ui 16" },
				{ -33, 1, true, // trigger at the left edge
					"map 1 120 280 3" },
			},
			new Object[][] {
				{ 41, 20, 1, -1, 168, 312, 0, 2, -30, false },
				{ 43, 22, 1, -1, 360, 312, 0, 2, -31, false },
			},
			new Object[][] {}, new Object[][] {},
			// objects: id, 4.dat id, x, y, visible
			new Object[][] { { 1, 7, 440, 312, true } },
			new Object[][] { { 424, 0, 32, 336, -32 }, { 0, 0, 24, 336, -33 } });
	}

	static void map(int id, int cols, int rows, String tiles, String far, int back, int[][] solid,
			Object[][] roots, Object[][] units, Object[][] gears, Object[][] chests, Object[][] objects,
			Object[][] triggers) throws IOException {
		// One byte per tile, row by row: tile (x, y) is at y * cols + x. For example, map 1 tile
		// (14, 16) is 16 * 60 + 14 = 974.
		byte[] cells = new byte[cols * rows];
		// Solid rectangles are {x1, y1, x2, y2} with both corners included. x2 must stay below
		// cols, or the cells spill into the start of the next row instead of failing.
		for (int[] r : solid) {
			for (int y = r[1]; y <= r[3]; y++) {
				for (int x = r[0]; x <= r[2]; x++) {
					cells[y * cols + x] = 1;
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Header: cols, rows, tile PNG, far PNG (may be empty), background colour as an int.
		d.writeShort(cols);
		d.writeShort(rows);
		d.writeUTF(tiles);
		d.writeUTF(far);
		d.writeInt(back);
		// Each layer is cols * rows shorts. For map 1 that is 60 * 20 = 1200 shorts, 2400 bytes
		// per layer. Only layer 1 carries the solid cells.
		for (int layer = 0; layer < 3; layer++) { // back, road (the solid cells, tile cell 0), front
			for (int i = 0; i < cells.length; i++) {
				d.writeShort(layer == 1 ? cells[i] : 0);
			}
		}
		// The collision grid follows the layers in the same cell order, one byte per cell.
		d.write(cells);
		// Counts written with writeByte keep only the low 8 bits, so each list here holds at most
		// 255 entries.
		d.writeByte(roots.length); // scripts, as EventScriptRunner.readRoots reads them
		for (Object[] r : roots) {
			// A trailing newline adds no empty command, because String.split drops trailing empty
			// strings.
			String[] lines = ((String) r[3]).split("\n");
			d.writeShort((Integer) r[0]);
			// Two zero-length UTF fields, 2 bytes each, sit between the id and the mode byte.
			d.writeUTF("");
			d.writeUTF("");
			d.writeByte((Integer) r[1]);
			d.writeBoolean((Boolean) r[2]);
			d.writeShort(lines.length);
			for (String line : lines) {
				// Words are split on single spaces, so no argument can contain a space. A double
				// space yields an empty argument. For example, "delay 3" becomes command "delay"
				// with 1 argument.
				String[] words = line.trim().split(" ");
				d.writeUTF(words[0]);
				d.writeByte(words.length - 1);
				for (int i = 1; i < words.length; i++) {
					d.writeUTF(words[i]);
				}
			}
			// Each root ends with a zero byte after its lines.
			d.writeByte(0);
		}
		// Units, gears, chests, objects and triggers always follow in this order. Each format must
		// match the column comments in maps().
		list(d, "ssssssbbsz", units);
		list(d, "bssssbssssR", gears);
		list(d, "sssbR", chests);
		list(d, "ssssz", objects);
		list(d, "sssss", triggers);
		write("res/map/" + id + ".map", bytes.toByteArray());
	}

	/* ================= sprites ================= */

	// One frame: picture cell in the PNG, draw offset from the foot point, ticks, attack box, body box, event.
	static int[] frame(int cw, int ch, int dx, int dy, int dur, int[] atk, int[] body, int ev, int ex, int ey) {
		// A null box becomes four zeros, which is an empty box.
		int[] a = atk == null ? new int[4] : atk;
		int[] b = body == null ? new int[4] : body;
		// The 18 ints are: cell x, y, w, h, draw dx, dy, duration, attack box (4), body box (4),
		// event type, event x, y. sprite() writes them in this order.
		return new int[] { 0, 0, cw, ch, dx, dy, dur, a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3], ev, ex, ey };
	}

	// A frame whose picture and body box are a w x h box with its top-left at (dx, dy).
	static int[] box(int w, int h, int dx, int dy, int dur, boolean hurts) {
		// The same rectangle serves as the picture, the body and, when hurts is true, the attack
		// box.
		int[] r = { dx, dy, w, h };
		return frame(w, h, dx, dy, dur, hurts ? r : null, r, -1, 0, 0);
	}

	// n copies of one action.
	static int[][][] same(int n, int[]... frames) {
		// Every action refers to the same frames array. This is fine here because nothing changes
		// a frame after building.
		int[][][] a = new int[n][][];
		for (int i = 0; i < n; i++) {
			a[i] = frames;
		}
		return a;
	}

	/**
	 * A role (w x h, feet on the floor): 0/2 stand L/R, 1/3 walk, 4-11 jump poses, 12/13 attack and cast
	 * (frame 1: attack box `reach` px in front and event 1 = cast hit), 14/15 hurt, 16/17 knocked,
	 * 18/19 dying, and for the player 20-23/24-27 combo hits L/R (attack box on frames 0 and 1).
	 */
	static int[][][] role(int w, int h, int reach, int count) {
		int[][][] a = new int[count][][];
		// The foot point sits 8 px above the box bottom. For h = 40, top is -32, so the body
		// covers y-32..y+8. A unit at y = (R-1)*16+8 has its bottom exactly on the top of solid
		// row R: for R = 18, y is 280 and the bottom is 288 = 18 * 16.
		int top = 8 - h;
		int[] body = { -w / 2, top, w, h };
		for (int i = 0; i < count; i++) {
			// Facing left: 0-1, 4-7, the even actions 12-19, and 20-23. The rest face right.
			boolean left = i < 20 ? (i < 4 ? i < 2 : i < 12 ? i < 8 : i % 2 == 0) : i < 24;
			// Reach 0 gives no attack box (npc.sprite). For the player, w 24 and reach 20 give a
			// box 32 wide: x -32..0 facing left, 0..32 facing right, 32 high from top + 4.
			int[] atk = reach == 0 ? null
					: left ? new int[] { -w / 2 - reach, top + 4, w / 2 + reach, h - 8 } : new int[] { 0, top + 4, w / 2 + reach, h - 8 };
			// Attack/cast, dying and combo actions have 3 frames. The jump poses 4-11 have 1. All
			// others have 2.
			int n = i == 12 || i == 13 || i == 18 || i == 19 || i >= 20 ? 3 : i >= 4 && i < 12 ? 1 : 2;
			// Standing lasts 6 ticks per frame. Jump poses, attack/cast (12/13) and combo hits
			// last 2. Walk, hurt, knocked and dying last 3.
			int dur = i == 0 || i == 2 ? 6 : i >= 4 && i < 14 || i >= 20 ? 2 : 3;
			a[i] = new int[n][];
			for (int f = 0; f < n; f++) {
				// Attack/cast hits only on frame 1. Combo actions hit on frames 0 and 1.
				boolean hit = (i == 12 || i == 13) ? f == 1 : i >= 20 && f < 2;
				// Only actions below 14 raise event 1, so combo hits carry attack boxes but no
				// event.
				a[i][f] = frame(w, h, -w / 2, top, dur, hit ? atk : null, body, i < 14 && hit ? 1 : -1, 0, 0);
			}
		}
		return a;
	}

	static void sprites() throws IOException {
		// The player needs 28 actions to include the combo hits 20-27. The other roles stop at 20.
		sprite("map/player.sprite", role(24, 40, 20, 28));
		sprite("map/slime.sprite", role(28, 20, 12, 20));
		sprite("map/bat.sprite", role(20, 16, 10, 20));
		sprite("map/enemy.sprite", role(24, 32, 14, 20));
		sprite("map/npc.sprite", role(20, 36, 0, 20));
		sprite("map/darling.sprite", role(16, 16, 8, 20));
		// slash drawn over the player's combo: actions 0-3 facing left, 4-7 facing right (frame follows the body)
		int[][][] slash = new int[8][][];
		for (int i = 0; i < 8; i++) {
			// The slash is 20 px wide. Facing left it covers x -32..-12, facing right 12..32.
			int[] f = frame(20, 24, i < 4 ? -32 : 12, -24, 2, null, null, -1, 0, 0);
			slash[i] = new int[][] { f, f, f };
		}
		sprite("map/player1.sprite", slash);
		sprite("map/num.sprite", same(6, box(12, 10, -6, -14, 4, false), box(12, 10, -6, -14, 4, false),
				box(12, 10, -6, -14, 4, false), box(12, 10, -6, -14, 4, false), box(12, 10, -6, -14, 4, false),
				box(12, 10, -6, -14, 4, false)));
		sprite("map/jump.sprite", same(1, box(16, 6, -8, -3, 1, false), box(12, 4, -6, -2, 1, false), box(8, 2, -4, -1, 1, false)));
		sprite("map/death.sprite", same(1, box(24, 24, -12, -16, 2, false), box(20, 20, -10, -14, 2, false),
				box(14, 14, -7, -11, 2, false), box(8, 8, -4, -8, 2, false)));
		sprite("map/actaction.sprite", same(5, box(16, 16, -8, -8, 1, false), box(12, 12, -6, -6, 1, false), box(6, 6, -3, -3, 1, false)));
		sprite("map/xiaoshi.sprite", same(1, box(40, 40, -20, -20, 2, false), box(30, 30, -15, -15, 2, false),
				box(20, 20, -10, -10, 2, false), box(10, 10, -5, -5, 2, false)));
		// shot: 0 launch, 1 flight (hits), 2 impact; 3-5 the same facing right
		int[][] launch = { box(8, 8, -4, -4, 2, false) };
		int[][] flight = { box(8, 8, -4, -4, 1, true), box(8, 8, -4, -4, 1, true), box(8, 8, -4, -4, 1, true), box(8, 8, -4, -4, 1, true) };
		int[][] impact = { box(12, 12, -6, -6, 2, false), box(6, 6, -3, -3, 2, false) };
		sprite("map/shot.sprite", new int[][][] { launch, flight, impact, launch, flight, impact });
		// blast (played once; hits on frames 1-3)
		sprite("map/blast.sprite", same(6, box(16, 16, -8, -4, 2, false), box(32, 40, -16, -12, 2, true),
				box(32, 40, -16, -12, 2, true), box(24, 32, -12, -8, 2, true)));
		// falling rock trap (TimedActor): 0 idle, 1 falling, 2 stopping; hurts in every frame
		sprite("map/rock.sprite", new int[][][] { { box(16, 16, -8, -8, 15, true), box(16, 16, -8, -8, 15, true) },
				{ box(16, 16, -8, -8, 1, true) }, { box(16, 16, -8, -8, 4, true), box(16, 12, -8, -4, 4, true) } });
		// door (ZoneActor) 16 x 128 over rows 10-17: 0 closed (attack box = blocked cells), 1 open (lintel only),
		// 2 closing, 3 opening (last frame without box, so the cells are freed)
		int[] doorBox = { -8, -120, 15, 127 };
		int[] closed = frame(16, 128, -8, -120, 10, doorBox, doorBox, -1, 0, 0);
		int[] half = frame(16, 64, -8, -120, 4, doorBox, doorBox, -1, 0, 0);
		int[] open = frame(16, 16, -8, -120, 10, null, null, -1, 0, 0);
		sprite("map/door.sprite", new int[][][] { { closed }, { open }, { half, closed }, { half, open } });
		// chest (DialogScreen): 0 closed, 1 opening (event on the last frame drops the items 12 px up), 2 open
		int[] chestBody = { -10, -8, 20, 16 };
		sprite("map/chest.sprite", new int[][][] { { frame(20, 16, -10, -8, 10, null, chestBody, -1, 0, 0) },
				{ frame(20, 16, -10, -8, 3, null, chestBody, -1, 0, 0), frame(20, 12, -10, -4, 3, null, chestBody, -1, 0, 0),
						frame(20, 10, -10, -2, 3, null, chestBody, 2, 0, -12) },
				{ frame(20, 10, -10, -2, 10, null, chestBody, -1, 0, 0) } });
		sprite("map/altar.sprite", same(1, box(32, 40, -16, -32, 10, false)));
		sprite("map/buffeff.sprite", same(1, box(20, 20, -10, -10, 4, false), box(16, 16, -8, -8, 4, false)));
		// one frame: a drawEffect sprite has no skill, and GameWorld.updateProjectiles looks at projectiles past frame 0
		sprite("map/fx.sprite", same(1, box(48, 48, -24, -24, 3, false)));
		sprite("map/item.sprite", same(5, box(12, 12, -6, -4, 6, false), box(10, 12, -5, -4, 6, false)));
		// world map: dian 0 locked (small), 1 cursor (large), 2 open (middle); mao cursor; map_select marker
		sprite("menu/dian.sprite", new int[][][] { { box(6, 6, -3, -3, 5, false) }, { box(14, 14, -7, -7, 5, false) }, { box(10, 10, -5, -5, 5, false) } });
		sprite("menu/mao.sprite", same(1, box(12, 12, -6, -26, 4, false), box(12, 12, -6, -24, 4, false)));
		sprite("menu/map_select.sprite", same(1, box(20, 6, -10, 6, 5, false), box(16, 4, -8, 7, 5, false)));
	}

	static void sprite(String path, int[][][] actions) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Action and frame counts are single bytes.
		d.writeByte(actions.length);
		for (int[][] action : actions) {
			d.writeByte(action.length);
			for (int[] f : action) {
				// Frame layout: 6 shorts (cell x, y, w, h, draw dx, dy), a byte of ticks, 8 shorts
				// (attack box, body box), a byte event type.
				for (int i = 0; i < 6; i++) {
					d.writeShort(f[i]);
				}
				d.writeByte(f[6]);
				for (int i = 7; i < 15; i++) {
					d.writeShort(f[i]);
				}
				d.writeByte(f[15]);
				// Event x, y are written only when there is an event, so the frame size varies
				// between 31 and 35 bytes.
				if (f[15] != -1) {
					d.writeShort(f[16]);
					d.writeShort(f[17]);
				}
			}
		}
		write("res/" + path, bytes.toByteArray());
	}

	/* ================= placeholder PNGs: path, width, height, colour ================= */

	static final Object[][] PNGS = {
		// splash (/bin/sms.txt), menu, world map
		{ "res/logo/1.png", 200, 100, 0x3366CC }, { "res/logo/2.png", 200, 100, 0xCC9933 },
		{ "res/menu/s1.png", 200, 20, 0x888888 }, { "res/menu/s2.png", 160, 80, 0xCC3333 },
		{ "res/menu/s3.png", 80, 20, 0x999999 }, // two corner frames side by side
		{ "res/menu/cursor.png", 12, 48, 0xFFCC00 }, // 4 frames stacked
		{ "res/menu/words.png", 48, 112, 0xFFFFCC }, // 8 rows: names of points 0..7
		{ "res/menu/dian.png", 14, 14, 0xFF5555 }, { "res/menu/mao.png", 12, 12, 0xFFFF00 },
		{ "res/menu/map_select-Z.png", 20, 6, 0x00FFFF }, { "res/map/map.png", 240, 320, 0x2E5E3E },
		// HUD font: 17 x 2 glyphs of 12 x 12
		{ "res/words.png", 204, 24, 0xFFFF66 },
		// ui
		{ "res/ui/button.png", 40, 160, 0xCCCCCC }, // 10 soft-key labels stacked
		{ "res/ui/zhuan.png", 24, 96, 0xFFFF00 }, // 4 frames stacked
		{ "res/ui/word0.png", 48, 56, 0xEEDDAA }, { "res/ui/word2.png", 48, 126, 0xEEDDAA },
		{ "res/ui/word5.png", 64, 80, 0xEEDDAA }, { "res/ui/word6.png", 14, 14, 0xEEDDAA },
		{ "res/ui/word7.png", 64, 120, 0xEEDDAA }, { "res/ui/word8.png", 80, 200, 0xEEDDAA },
		{ "res/ui/word10.png", 48, 40, 0xEEDDAA }, { "res/ui/word11.png", 40, 14, 0xEEDDAA },
		{ "res/ui/word13.png", 48, 28, 0xEEDDAA }, { "res/ui/word14.png", 80, 80, 0xEEDDAA },
		{ "res/ui/blood.png", 72, 22, 0x553322 }, { "res/ui/enemyhead.png", 280, 20, 0xCC6666 }, // 14 heads side by side
		{ "res/ui/icon.png", 96, 96, 0x66CCFF }, // 4 x 4 cells of 24 x 24
		{ "res/ui/ring.png", 24, 24, 0xFFAA33 }, { "res/ui/playerhead1.png", 40, 40, 0x3399FF },
		{ "res/ui/playerhead.png", 30, 30, 0x66AAFF }, { "res/ui/icondi.png", 32, 32, 0x444466 },
		{ "res/ui/optionBar.png", 200, 20, 0x335577 }, { "res/ui/scrollPoint.png", 8, 8, 0xFFFFFF },
		{ "res/ui/bar.png", 4, 16, 0x666666 }, { "res/ui/tiao.png", 6, 11, 0x888888 },
		{ "res/ui/tiao1.png", 4, 11, 0x444444 }, { "res/ui/item.png", 16, 8, 0xFFFF00 }, // 2 arrows side by side
		{ "res/ui/blood_red.png", 4, 5, 0xFF2222 }, { "res/ui/blood_blue.png", 4, 5, 0x2266FF },
		{ "res/ui/blood_exp.png", 4, 5, 0xFFDD00 }, { "res/ui/icondi2.png", 30, 30, 0x555577 },
		{ "res/ui/shanbi.png", 24, 12, 0xAAFFFF },
		{ "res/ui/diwen.png", 16, 16, 0x1A2A4A }, { "res/ui/diwen2.png", 16, 16, 0x3A2A1A },
		{ "res/ui/conner.png", 24, 6, 0xAA8844 }, { "res/ui/conner1.png", 24, 6, 0xAA8844 }, // 4 corners side by side
		{ "res/ui/conner2.png", 24, 6, 0xFFCC66 }, { "res/ui/top.png", 8, 2, 0xAA8844 },
		{ "res/ui/left.png", 2, 8, 0xAA8844 }, { "res/ui/top2.png", 8, 2, 0xFFCC66 },
		{ "res/ui/bottom2.png", 8, 2, 0xFFCC66 }, { "res/ui/left2.png", 2, 8, 0xFFCC66 },
		{ "res/ui/right2.png", 2, 8, 0xFFCC66 },
		// roles (sized as their .sprite cells)
		{ "res/map/player.png", 24, 40, 0x3399FF }, { "res/map/slime.png", 28, 20, 0x33CC33 },
		{ "res/map/stone.png", 28, 20, 0x999999 }, { "res/map/bat.png", 20, 16, 0x9933CC },
		{ "res/map/archer.png", 24, 32, 0xFF6600 }, { "res/map/frog.png", 24, 32, 0xCCCC00 },
		{ "res/map/npc.png", 20, 36, 0xFFCCAA }, { "res/map/guide.png", 20, 36, 0xAAFFCC },
		{ "res/map/merchant.png", 20, 36, 0xFFAAFF }, { "res/map/darling9.png", 16, 16, 0xFF3333 },
		{ "res/map/darling11.png", 16, 16, 0x3366FF }, { "res/map/darling14.png", 16, 16, 0x33FF99 },
		{ "res/map/darling15.png", 16, 16, 0xCC66FF },
		// effects and objects
		{ "res/map/player1.png", 20, 24, 0xFFFFAA }, { "res/map/num.png", 12, 10, 0xFFFFFF },
		{ "res/map/jump.png", 16, 6, 0xDDDDDD }, { "res/map/death.png", 24, 24, 0xFF8888 },
		{ "res/map/actaction.png", 16, 16, 0xFFFF88 }, { "res/map/xiaoshi.png", 40, 40, 0xFFEE88 },
		{ "res/map/shot.png", 12, 12, 0xFF3300 }, { "res/map/shot_poison.png", 12, 12, 0x66FF00 },
		{ "res/map/blast.png", 32, 40, 0xFF9900 }, { "res/map/blast_ice.png", 32, 40, 0x99EEFF },
		{ "res/map/rock.png", 16, 16, 0x8B7355 }, { "res/map/door.png", 16, 128, 0x707070 },
		{ "res/map/chest.png", 20, 16, 0xDDAA22 }, { "res/map/altar.png", 32, 40, 0xCC99FF },
		{ "res/map/poison_fx.png", 20, 20, 0x88FF44 }, { "res/map/fx.png", 48, 48, 0xFFFFFF },
		// pick-ups
		{ "res/map/coin.png", 12, 12, 0xFFD700 }, { "res/map/hp.png", 12, 12, 0xFF4466 },
		{ "res/map/mp.png", 12, 12, 0x4488FF }, { "res/map/redpot.png", 12, 12, 0xFF0000 },
		{ "res/map/gem_red.png", 12, 12, 0xFF2266 }, { "res/map/gem_blue.png", 12, 12, 0x2266FF },
		{ "res/map/gem_green.png", 12, 12, 0x22FF66 }, { "res/map/gem_purple.png", 12, 12, 0xAA33FF },
		// tiles and far layers, talk portraits
		{ "res/map/tile1.png", 16, 16, 0x996633 }, { "res/map/tile2.png", 16, 16, 0x777788 },
		{ "res/map/tile100.png", 16, 16, 0x8B5A2B }, { "res/map/far1.png", 240, 120, 0x203A60 },
		{ "res/map/head1.png", 60, 80, 0x3399FF }, { "res/map/head3.png", 60, 80, 0xFFCCAA },
		{ "res/map/head4.png", 60, 80, 0xAAFFCC },
	};

	/**
	 * number1..number10 are written from this table in order, each 110 x 10.
	 */
	static final int[] NUMBER_COLOURS = { // number1..10: 110 x 10, 11 cells of 10 px (10 cells of 11 px)
		0xFFFFFF, 0xFFFFFF, 0xFFEE88, 0xFFFFFF, 0xFF4444, 0xFFAA00, 0x44FF44, 0x44AAFF, 0xFFFFFF, 0xFFFF66 };

	static void pngs() throws IOException {
		for (Object[] p : PNGS) {
			png((String) p[0], (Integer) p[1], (Integer) p[2], (Integer) p[3]);
		}
		for (int i = 0; i < NUMBER_COLOURS.length; i++) {
			png("res/ui/number" + (i + 1) + ".png", 110, 10, NUMBER_COLOURS[i]);
		}
	}

	static void png(String path, int w, int h, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha, so every placeholder is fully opaque.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		File f = new File(root, path);
		// Missing folders are created. An existing file of the same name is overwritten.
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	/* ================= MIDI: format 0, one track, tempo, 2 s of silence, end of track ================= */

	static byte[] silentMidi() {
		// Header: chunk length 6, format 0, 1 track, 96 ticks per quarter. Track length 15 = 7
		// (tempo) + 3 (program) + 5 (end).
		int[] smf = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 15,
			0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, // tempo 500000 us per quarter
			0x00, 0xC0, 0x00, // program 0
			0x83, 0x00, 0xFF, 0x2F, 0x00 }; // 384 ticks later: end of track
		byte[] b = new byte[smf.length];
		for (int i = 0; i < smf.length; i++) {
			// The cast keeps the low 8 bits, so values like 0xFF become their signed byte.
			b[i] = (byte) smf[i];
		}
		return b;
	}

	/* ================= writers ================= */

	static void table(String path, String format, Object[][] rows) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// The row count is a short, at most 32767 rows.
		d.writeShort(rows.length);
		for (Object[] r : rows) {
			record(d, format, r);
		}
		write(path, bytes.toByteArray());
	}

	static void list(DataOutputStream d, String format, Object[][] rows) throws IOException {
		d.writeByte(rows.length);
		for (Object[] r : rows) {
			record(d, format, r);
		}
	}

	static void record(DataOutputStream d, String format, Object[] r) throws IOException {
		// This catches a row with a missing or extra column before any of its fields is written.
		if (r.length != format.length()) {
			throw new IllegalArgumentException(format + " vs " + java.util.Arrays.deepToString(r));
		}
		for (int i = 0; i < format.length(); i++) {
			Object v = r[i];
			switch (format.charAt(i)) {
			case 's': d.writeShort((Integer) v); break;
			case 'b': d.writeByte((Integer) v); break;
			case 'i': d.writeInt((Integer) v); break;
			case 'z': d.writeBoolean((Boolean) v); break;
			case 'U': d.writeUTF((String) v); break;
			case 'I': ints(d, (int[]) v); break;
			case 'R':
				int[][] rows = (int[][]) v;
				// A null row list is written as count 0, the same as an empty one.
				d.writeByte(rows == null ? 0 : rows.length);
				for (int j = 0; rows != null && j < rows.length; j++) {
					ints(d, rows[j]);
				}
				break;
			default: throw new IllegalArgumentException(format);
			}
		}
	}

	static void ints(DataOutputStream d, int[] v) throws IOException {
		if (v == null) {
			// A null array is a single int 0. An empty array writes 4, 0, so the two stay
			// distinct. For example, {3, 50} is written as 12, 2, 3, 50, which is 16 bytes.
			d.writeInt(0);
			return;
		}
		d.writeInt(4 + 4 * v.length);
		d.writeInt(v.length);
		for (int x : v) {
			d.writeInt(x);
		}
	}

	static void write(String path, byte[] data) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	// Item names are drawn with the HUD bitmap font (GameScreen), which has only these glyphs.
	static void checkNames() {
		// Only names (column 1) are checked. Descriptions are not drawn with this font.
		for (Object[] item : ITEMS) {
			for (char c : ((String) item[1]).toCharArray()) {
				if (GLYPHS.indexOf(c) < 0) {
					throw new IllegalStateException("glyph " + c + " of item " + item[1] + " is not in words.png");
				}
			}
		}
	}
}
