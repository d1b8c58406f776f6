/*
 * Runs the in-game menu overlay as a byte state machine. changeState prepares each state's data
 * (item grid, menu id list, darling sprites) and records the state being left; render draws the
 * current state's view, then a one-shot effect sprite and the soft keys; keyPressed hands keys to
 * a per-state handler, which may call changeState or goBack. The static loadResources must run
 * before any drawing, because every draw method, including the static drawPlayerBar, reads the
 * static image arrays it fills. The darling pages combine darlingTable rows, gem counts from
 * itemStore and levels stored as GameScreen key values to summon, upgrade or switch the active
 * partner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances pass themselves as the listener argument to MainCanvas.showOverlay and showMessage.
 */
public final class DarlingScreen implements ValueListener, ValueListener2 {
	/**
	 * Holds number1.png to number10.png at indices 0 to 9, so numberImages[2] is number3.png;
	 * indices 2 and 3 serve as digit strips for drawNumber.
	 */
	public static Image[] numberImages;

	/**
	 * Has 14 entries when sceneReady is true, otherwise 17; indices 1, 3, 4, 9, 12, 15 and 16 stay
	 * null, and no draw method here reads them.
	 */
	public static Image[] wordImages;

	/**
	 * Index 0 is blood.png, 3 is the 24x24 icon strip, 7 is playerhead.png and 8 is the icondi.png
	 * slot frame; indices 2, 5, 19 and 20 are null.
	 */
	public static Image[] uiImages;

	/**
	 * Only one level is kept: goBack re-enters this state and then zeroes it, so a second back
	 * reaches changeState(0) and resumes the scene.
	 */
	private byte previousState = 0;

	private GameWorld game;

	/**
	 * 精灵表。每行：列1 宝石物品ID，列2 召唤所需宝石数量，列3 需求主角等级，列4 精灵类型ID。
	 */
	public static int[][] darlingTable = { { 25, 11, 10, 0, 9 }, { 28, 13, 10, 0, 11 }, { 23, 9, 10, 0, 14 },
			{ 22, 16, 10, 0, 15 } };

	/**
	 * 精灵数据。
	 */
	private LevelDef[] darlings;

	/**
	 * 精灵动画资源。
	 */
	private SpriteSheet[] sprites;

	/**
	 * 旋转效果动画。
	 */
	public static Cursor selectionCursor;

	/**
	 * 状态机当前状态id。
	 */
	private byte state;

	// 1: 背包
	// 2: 设置菜单
	// 3: 角色属性
	// 6: 出售列表
	// 7: 购买列表
	// 10: 精灵技能
	// 11: 游戏菜单
	// 12: 说明列表
	// 15: 滚动视图
	// 16: 精灵召唤与升级
	// 17: 精灵切换
	// 18: 买卖选择

	private SpriteSheet effectSprite;

	/**
	 * 买卖数量。
	 */
	private int tradeCount;

	/**
	 * While true, handleShopKey sends every key to handleConfirm instead of the grid, and
	 * drawShopList paints the quantity dialog.
	 */
	private boolean windowOpen;

	/**
	 * Menu ids for states 2 and 11; a position chosen by listIndex or cursor is mapped through
	 * this array before dispatch.
	 */
	private int[] menuItems = null;

	/**
	 * Row in the buy/sell choice (state 18, 0 or 1) and position in the game menu (state 11);
	 * changeState zeroes it.
	 */
	private int cursor;

	/**
	 * Highlighted row of the settings menu (state 2); wraps at both ends in handleMainMenuKey.
	 */
	private int listIndex;

	/**
	 * Full-screen 240x320 help view shown in state 15; page 1 is selected in the constructor.
	 */
	private HelpPage scrollView = new HelpPage(0, 0, 240, 320);

	/**
	 * Row in the description list (state 12) and index into GameMessages.skillDescriptions.
	 */
	private int listCursor;

	/**
	 * 当前精灵索引。
	 */
	private int darlingIndex = 0;

	/**
	 * 当前精灵对应的宝石。
	 */
	private EntityData gemItem;

	/**
	 * Text scroll position shared by drawItemList and drawDarlingScreen; each frame that overflows
	 * adds one to it.
	 */
	private int scrollOffset = -10;

	/**
	 * Rebuilt by changeState on each entry to states 1, 6, 7 and 10, so no list state sees a grid
	 * left from another.
	 */
	private ItemGridPanel itemGrid;

	/**
	 * 构造函数。
	 * 
	 * @param game
	 */
	public DarlingScreen(GameWorld game) {
		this.game = game;
		this.scrollView.showPage(1);
	}

	/**
	 * 加载精灵资源并重新定位当前精灵。
	 */
	private final void refreshDarlings() {
		// Sprites and defs load only once and stay loaded until releaseSprites clears sprites,
		// which makes the next call reload both arrays.
		if (sprites == null) {
			sprites = new SpriteSheet[darlingTable.length];
			darlings = new LevelDef[darlingTable.length];
			for (int i = 0; i < sprites.length; i++) {
				// Each def is looked up by column 4 of its row, and that same column is what
				// indexOfDarling and requiredLevel match a def's id against.
				LevelDef ld = (LevelDef) GameScreen.resourceLoader.findDef(darlingTable[i][4], 1);
				sprites[i] = game.loadSprite(ld.spriteFile, ld.imageFile, true);
				darlings[i] = ld;
			}
		}
		// This always finds a match at or before darlingIndex, so darlingIndex stays where it was.
		// The call matters because selectDarling refreshes gemItem for the current gem count.
		for (int i = 0; i < darlings.length; i++) {
			if (darlings[darlingIndex].id == darlings[i].id) {
				selectDarling(i);
				return;
			}
		}
	}

	/**
	 * Drops every sheet reference so it can be collected; reset calls this, and the darlings array
	 * is rebuilt on the next refreshDarlings.
	 */
	private final void releaseSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = null;
			sprites = null;
		}
	}

	/**
	 * Linear search on column 4; for example type 14 gives row 2. An unknown type falls back to
	 * row 0, so callers can always index darlingTable with the result.
	 */
	public final static int indexOfDarling(int type) {
		for (int i = 0; i < darlingTable.length; i++) {
			if (darlingTable[i][4] == type) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns column 3 of the matching row, which is 0 in every row as the table stands, so the
	 * level check in changeDarling passes at any level; -1 for an unknown type passes as well.
	 */
	public final static int requiredLevel(int darling) {
		for (int i = 0; i < darlingTable.length; i++) {
			if (darlingTable[i][4] == darling) {
				return darlingTable[i][3];
			}
		}
		return -1;
	}

	/**
	 * 升级所需宝石数量，取第二个参数。
	 * 
	 * @param unused
	 * @param level
	 * @return
	 */
	private final int upgradeCost(int unused, int level) {
		// The cost to raise a darling from level L is L gems; for example level 3 to 4 costs 3.
		return level;
	}

	/**
	 * 加载资源。
	 */
	public final static void loadResources() {
		// Nothing here guards against a repeat call; each call loads every image again and
		// replaces the static arrays.
		selectionCursor = new Cursor(DrawUtil.loadImage("/res/ui/zhuan.png"), 4, 0, -1);
		numberImages = new Image[10];
		// The loop runs from 1 so file names start at number1 while array slots start at 0.
		for (int i = 1; i < numberImages.length + 1; i++) {
			numberImages[i - 1] = DrawUtil.loadImage("/res/ui/number" + i + ".png");
		}
		// drawItemList reads wordImages[14], which exists only in the 17-entry case; it is
		// reachable only through menu id 0, and state 11 lists that id only when sceneReady is
		// false.
		wordImages = new Image[MainCanvas.sceneReady ? 14 : 17];
		for (int i = 0; i < wordImages.length; i++) {
			if (i == 1 || i == 3 || i == 4 || i == 9 || i == 12 || i == 15 || i == 16)
				continue;
			wordImages[i] = DrawUtil.loadImage("/res/ui/word" + i + ".png");
		}
		// Slot order matters: every draw method reads these by fixed index, so inserting an entry
		// shifts them all.
		uiImages = new Image[] { // 0
				DrawUtil.loadImage("/res/ui/blood.png"), // 1
				DrawUtil.loadImage("/res/ui/enemyhead.png"), // 2
				null, // 3
				DrawUtil.loadImage("/res/ui/icon.png"), // 4
				DrawUtil.loadImage("/res/ui/ring.png"), // 5
				null, // 6
				DrawUtil.loadImage("/res/ui/playerhead1.png"), // 7
				DrawUtil.loadImage("/res/ui/playerhead.png"), // 8
				DrawUtil.loadImage("/res/ui/icondi.png"), // 9
				DrawUtil.loadImage("/res/ui/optionBar.png"), // 10
				DrawUtil.loadImage("/res/ui/scrollPoint.png"), // 11
				DrawUtil.loadImage("/res/ui/bar.png"), // 12
				DrawUtil.loadImage("/res/ui/tiao.png"), // 13
				DrawUtil.loadImage("/res/ui/tiao1.png"), // 14
				DrawUtil.loadImage("/res/ui/item.png"), // 15
				DrawUtil.loadImage("/res/ui/blood_red.png"), // 16
				DrawUtil.loadImage("/res/ui/blood_blue.png"), // 17
				DrawUtil.loadImage("/res/ui/blood_exp.png"), // 18
				DrawUtil.loadImage("/res/ui/icondi2.png"), // 19
				null, // 20
				null };
	}

	/**
	 * 绘制状态标签及状态图标。
	 */
	private final static void drawStatusIcons(Graphics g, int x, int fY, Role player) {
		// wordImages[2] is a strip of 9 labels one ninth of its height each; frame 8 is the status
		// label here, and frames 0 to 7 are drawn by drawRoleInfo.
		DrawUtil.drawFrame(g, wordImages[2], x, fY, wordImages[2].getWidth(), wordImages[2].getHeight() / 9, 8, 0);
		// A buff gets a slot frame only when its slot is 0 or more; a negative slot is skipped
		// without advancing xx, so the shown icons stay packed together.
		if (player.buffs != null && player.buffs.size() > 0) {
			int xx = x + (wordImages[2].getWidth() + 2);
			for (int i = 0; i < player.buffs.size(); i++) {
				Buff buff = (Buff) player.buffs.elementAt(i);
				if (buff.slot >= 0) {
					g.drawImage(uiImages[8], xx, fY, 0);
					// Centres the 24x24 cell (column buff.slot of icon.png) inside the slot frame;
					// for example a 30-pixel frame gives a 3-pixel inset.
					DrawUtil.drawFrameTransformed(g, uiImages[3], xx + (uiImages[8].getWidth() - 24) / 2, fY + (uiImages[8].getHeight() - 24) / 2, 24, 24, 0,
					        buff.slot, 0);
					xx += uiImages[8].getWidth();
				}
			}
		}
	}

	/**
	 * 绘制玩家头像条
	 * 
	 * @param g
	 * @param x
	 * @param fY
	 * @param player
	 */
	public final static void drawPlayerBar(Graphics g, int x, int fY, Role player) {
		// Resets the clip to the full screen so that clipping left by earlier painting cannot cut
		// off the bar.
		g.setClip(0, 0, 240, 320);
		// Camp 0 gets the portrait layout with hp, mp and exp bars; any other camp gets a head
		// icon or name, a level number and a single hp gauge.
		if (player.camp == 0) {
			int x0 = x;
			int y0 = fY;
			fY += 10;
			// The bars start 5 pixels before the portrait's right edge; the portrait is painted
			// afterwards, so it covers those ends.
			x += uiImages[7].getWidth() - 5;
			g.drawImage(uiImages[0], x, fY, 0);
			DrawUtil.drawBar(g, x, fY + 5, 68, 5, -1, uiImages[15], player.stats.getMaxHp(), player.stats.getHpValue());
			fY += 11;
			DrawUtil.drawBar(g, x, fY, 68, 5, -1, uiImages[16], player.stats.getMaxMp(), player.stats.getMp());
			fY += 5;
			DrawUtil.drawBar(g, x, fY, 68, 5, -1, uiImages[17], player.stats.expToNext, player.stats.exp);
			fY += 10;
			x += 5;
			g.drawImage(uiImages[7], x0, y0, 0);
			drawStatusIcons(g, x, fY, player);
		} else {
			int imgWidth = 0;
			// A slot of 0 or more picks one of 14 equal columns of enemyhead.png, centred inside
			// icondi2.png; a negative slot falls back to the name in black text.
			if (player.data.slot >= 0) {
				g.drawImage(uiImages[18], x, fY, 0);
				imgWidth = uiImages[1].getWidth() / 14;
				DrawUtil.drawFrame(g, uiImages[1], x + (uiImages[18].getWidth() - imgWidth) / 2, fY + (uiImages[18].getHeight() - uiImages[1].getHeight()) / 2, imgWidth, uiImages[1].getHeight(), player.data.slot, 1);
				x += uiImages[18].getWidth();
			} else {
				g.setColor(0);
				g.drawString(player.name, x, fY, 0);
				x += 5 + g.getFont().stringWidth(player.name);
			}
			fY += 1;
			// The return value of drawNumber is used as the x where the level label starts, 5
			// pixels further on.
			imgWidth = DrawUtil.drawNumber(g, numberImages[2], player.stats.level, x, fY + 2, 11);
			g.drawImage(wordImages[6], imgWidth + 5, fY, 0);
			fY += wordImages[6].getHeight() + 2;
			// The 60-pixel gauge frames a 5-pixel hp bar set 3 pixels down, and bar.png caps its
			// right end at x + 60.
			DrawUtil.drawGauge(g, uiImages[13], x, fY, 60, 11);
			DrawUtil.drawBar(g, x, fY + 3, 60, 5, -1, uiImages[15], player.stats.getMaxHp(), player.stats.getHpValue());
			g.drawImage(uiImages[12], x + 60, fY, 0);
		}
	}

	/**
	 * Places the one-shot effect at 120,141; render drops it once its frame counter reaches the
	 * last index.
	 */
	private final void createEffectSprite() {
		// 创建特效精灵
		effectSprite = game.loadSprite("xiaoshi.sprite", "xiaoshi.png", false);
		effectSprite.setAction(0);
		effectSprite.x = 120;
		effectSprite.y = 141;
	}

	/**
	 * 绘制正文内容。
	 * 
	 * @param g
	 */
	public final void render(Graphics g) {
		switch (state) {
		case 1: // 背包
			drawPackList(g);
			break;
		case 2: // 设置菜单
			drawListFrame(g);
			break;
		case 3: // 角色属性
			drawRoleInfo(g, game.player.stats);
			break;
		case 6:
		case 7: // 买卖列表
			drawShopList(g);
			break;
		case 10: // 精灵技能
			drawSkillList(g);
			break;
		case 11: // 游戏菜单
			drawMenuItems(g);
			break;
		case 12: // 说明列表
			drawItemList(g);
			break;
		case 15:
			drawScrollView(g);
			break;
		case 16:
		case 17: // 精灵界面
			drawDarlingScreen(g);
			break;
		case 18: // 买卖选择
			drawTradeChoice(g);
			break;
		default:
			break;
		} // switch
		// 绘制特效精灵
		if (effectSprite != null) {
			effectSprite.paint(g);
			effectSprite.nextFrame();
			if (effectSprite.frame >= effectSprite.getFrameCount() - 1)
				effectSprite = null;
		}
		// Soft keys are painted last so they sit on top of the page and the effect.
		drawStateOverlay(g);
	}

	/**
	 * 按键分发。
	 * 
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
		// State 1 breaks while the others return; the result is the same either way, because
		// nothing follows the switch.
		switch (state) {
		case 1:
			handlePackKey(keyCode);
			break;
		case 2:
			handleMainMenuKey(keyCode);
			return;
		case 3:
			handleRoleInfoKey(keyCode);
			return;
		case 6:
		case 7:
			handleShopKey(keyCode, state == 7);
			return;
		case 10:
			handleSkillKey(keyCode);
			return;
		case 11:
			handleMenuKey(keyCode);
			return;
		case 12:
			handleListKey(keyCode);
			return;
		case 15:
			handleScrollKey(keyCode);
			return;
		case 16:
		case 17:
			handleDarlingKey(keyCode, state == 17);
			return;
		case 18:
			handleChooseKey(keyCode);
			return;
		default:
			break;
		}
	}

	/**
	 * 绘制角色信息。
	 * 
	 * @param g
	 * @param attr
	 */
	private final void drawRoleInfo(Graphics g, PlayerStats attr) {

		// 绘制框
		GameScreen.transitionEffects.drawHighlightPanel(g, 32, 55, 176, 210);

		// 主角、精灵头像
		drawTabHeader(g, 1);
		int x = 0, y = 0;
		// The one player portrait; slots 19 and 20 are never loaded. x ends just right of the
		// portrait, and the label column for all rows below starts there.
		g.drawImage(uiImages[6], x = (32 + 5), y = (55 + 20), 0);
		x += uiImages[6].getWidth();
		y += 5;
		// 等级条
		int h = wordImages[2].getHeight() / 9;
		int w = wordImages[2].getWidth();
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 0, 0);
		x += w;
		// lw is the x returned after the digits, so the level label sits 5 pixels past the number.
		int lw = DrawUtil.drawNumber(g, numberImages[2], attr.level, x, y + 2, 11);
		g.drawImage(wordImages[6], lw + 5, y, 0);
		// Moves x back to the label column for the exp, hp and mp rows.
		x -= w;
		// 经验
		y += h + 2;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 3, 0);
		// Draws current over maximum, for example 120 of 300 exp.
		DrawUtil.drawNumberRatio(g, numberImages[3], attr.exp, attr.expToNext, x + w, y + 2, 11, 10);
		// hp
		y += h + 2;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 1, 0);
		DrawUtil.drawNumberRatio(g, numberImages[3], attr.getHpValue(), attr.getMaxHp(), x + w, y + 2, 11, 10);
		// mp
		y += h + 2;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 2, 0);
		DrawUtil.drawNumberRatio(g, numberImages[3], attr.getMp(), attr.getMaxMp(), x + w, y + 2, 11, 10);
		// 属性面板
		y += 20;
		// The height 265 - y - 30 makes the panel end at y 235, leaving room for the money line
		// below it.
		GameScreen.transitionEffects.drawPanel(g, 42, y, 156, 265 - y - 30);
		x = 62;
		y += 10;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 4, 0);
		DrawUtil.drawNumber(g, numberImages[3], attr.getAttack(), x + w, y + 2, 11);
		y += h + 5;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 5, 0);
		DrawUtil.drawNumber(g, numberImages[3], attr.getDefense(), x + w, y + 2, 11);
		y += h + 5;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 6, 0);
		DrawUtil.drawNumber(g, numberImages[3], attr.getCrit(), x + w, y + 2, 11);
		y += h + 5;
		DrawUtil.drawFrame(g, wordImages[2], x, y, w, h, 7, 0);
		DrawUtil.drawNumber(g, numberImages[3], attr.getDodge(), x + w, y + 2, 11);
		y += h + 10;

		// Money appears under the four stat rows, 10 pixels below the last row's spacing.
		drawMoney(g, 80, y + 10);
	}

	/**
	 * 绘制金币数量。
	 * 
	 * @param g
	 * @param x
	 * @param y
	 */
	private final static void drawMoney(Graphics g, int x, int y) {
		// wordImages[0] holds four label rows; row 2 is the money label, and the amount is drawn 5
		// pixels to its right.
		DrawUtil.drawFrame(g, wordImages[0], x, y, wordImages[0].getWidth(), wordImages[0].getHeight() >> 2, 2, 0);
		DrawUtil.drawNumber(g, numberImages[2], GameScreen.itemStore.money, x + wordImages[0].getWidth() + 5, y + 2, 11);
	}

	/**
	 * 角色信息事件处理。
	 * 
	 * @param keyCode
	 */
	private final void handleRoleInfoKey(int keyCode) {
		// Only the back key does anything on this page.
		switch (keyCode) {
		case 18: // 返回
			goBack();
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制买卖列表。
	 * 
	 * @param g
	 */
	private final void drawShopList(Graphics g) {
		// 绘制框架
		GameScreen.transitionEffects.drawHighlightPanel(g, 32, 55, 176, 210);
		// Title frame 5 serves both the sell list (6) and the buy list (7).
		drawTabHeader(g, 5);
		itemGrid.paint(g);
		drawMoney(g, 80, 247);
		if (windowOpen) {
			// Passes state != 7 as the sell flag, so state 6 opens a sell dialog and state 7 a buy
			// dialog, matching the !buy passed by handleShopKey.
			drawPriceDialog(g, tradeCount, this.state != 7, (EntityData) itemGrid.getSelectedItem());
		}
	}

	/**
	 * 买卖数量确认框按键处理。
	 * 
	 * @param itemRecord
	 * @param keyCode
	 * @param sell
	 *            true 为出售，false 为购买。
	 * @param quantityOnly
	 *            为 true 时忽略确认与返回键。
	 */
	private final void handleConfirm(EntityData itemRecord, int keyCode, boolean sell, boolean quantityOnly) {
		// tradeCount is the quantity being traded and never goes below 0. Right-key growth is
		// limited only by canAddCount.
		switch (keyCode) {
		// At 0 the left key falls through to break and changes nothing.
		case 15: { // 左
			if (tradeCount > 0) {
				tradeCount--;
				return;
			}
		}
			break;
		case 16: { // 右
			// 处理数量
			if (canAddCount(sell, tradeCount, itemRecord)) {
				tradeCount++;
				return;
			}
		}
			break;
		case 17:
		case 19: {
			// When quantityOnly is true, only left and right change the quantity, and confirm and
			// back are ignored.
			if (quantityOnly) {
				return;
			}
			// Confirming with a quantity of 0 does nothing and leaves the dialog open.
			if (tradeCount > 0) {
				if (sell) {
					// 出售
					if (GameScreen.itemStore.sell(itemRecord, tradeCount)) {
						// 刷新
						EntityData[] array = GameScreen.itemStore.getSellableItems();
						itemGrid.setItemsAndReset(array);
						MainCanvas.showOverlay(this, GameMessages.sellSuccess, (byte) 0);
						this.windowOpen = false;
						this.tradeCount = 0;
						return;
					}
					MainCanvas.showOverlay(this, GameMessages.operationFailed, (byte) 0);
					return;
				}
				// 购买
				if (GameScreen.itemStore.buy(itemRecord, tradeCount)) {
					this.windowOpen = false;
					this.tradeCount = 0;
					MainCanvas.showOverlay(this, GameMessages.buySuccess, (byte) 0);
					return;
				}
				MainCanvas.showOverlay(this, new String[] { GameMessages.goldShortage }, (byte) 0);
				return;
			}
		}
			break;
		case 18: // 返回
			if (quantityOnly) {
				return;
			}
			// Back closes the dialog and clears the quantity, so the next item opens at 0.
			this.windowOpen = false;
			this.tradeCount = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Selling is capped at the owned count, for example owned 3 allows quantities 0 to 3. Buying
	 * has no cap here: ItemStore.buy refuses what the gold does not pay for (goldShortage).
	 */
	public final static boolean canAddCount(boolean sell, int count, EntityData ownData) {
		if (sell) {
			if (count < ownData.count)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * 价格确认。
	 * 
	 * @param g
	 * @param count
	 * @param sell
	 * @param itemRecord
	 */
	public final static void drawPriceDialog(Graphics g, int count, boolean sell, EntityData itemRecord) {
		// Four text lines plus 10 pixels of padding; for example lineHeight 16 gives 82, and y =
		// (320 - 82 - 20) >> 1 = 109.
		int panelHeight = (DrawUtil.lineHeight + 2) * 4 + 10;
		int y = (320 - panelHeight - 20) >> 1;
		int price = sell ? itemRecord.sellPrice : itemRecord.buyPrice;
		GameScreen.transitionEffects.drawPanel(g, 40, y, 160, panelHeight);
		y += 10;
		g.setColor(DrawUtil.textColor);

		g.drawString("价格: " + price, 50, y, 0);
		y += DrawUtil.lineHeight + 2;
		g.drawString("数量: ", 50, y, 0);

		int x = 50 + DrawUtil.font.stringWidth("数量: ");
		// The left arrow appears only when the count can still go down, matching the left-key rule
		// in handleConfirm.
		if (count > 0) {
			DrawUtil.drawFrame(g, uiImages[14], x, y + (DrawUtil.lineHeight - uiImages[14].getHeight()) / 2, uiImages[14].getWidth() / 2, uiImages[14].getHeight(), 0, 1);
			x += uiImages[14].getWidth() / 2 + 5;
		}

		g.drawString("" + count, x, y, 0);

		// The right arrow follows canAddCount, the same test the right key uses, so it hides when
		// a sale reaches the owned count.
		if (canAddCount(sell, count, itemRecord)) {
			x += DrawUtil.font.stringWidth("" + count) + 5;
			DrawUtil.drawFrame(g, uiImages[14], x, y + (DrawUtil.lineHeight - uiImages[14].getHeight()) / 2, uiImages[14].getWidth() / 2, uiImages[14].getHeight(), 1, 1);
		}

		y += DrawUtil.lineHeight + 2;
		// Shows unit price times quantity, for example 30 * 4 = 120.
		g.drawString("总价: " + price * count, 50, y, 0);

		y += DrawUtil.lineHeight + 2;
		drawMoney(g, 50, y);

		y += 20;

		if (!sell && !canAddCount(sell, count, itemRecord)) {
			if (count == 0) {
				g.setColor(0xFF0000);
				g.drawString("金币数量不足!", 50 + (160 - g.getFont().stringWidth("金币数量不足!")) / 2, y, 0);
			}
		}
	}

	/**
	 * 买卖列表按键处理，buy 为 true 时为购买。
	 * 
	 * @param keyCode
	 * @param buy
	 */
	private final void handleShopKey(int keyCode, boolean buy) {
		if (windowOpen) {
			// handleShopKey's flag means buy, while handleConfirm's flag means sell, hence the
			// negation.
			handleConfirm((EntityData) itemGrid.getSelectedItem(), keyCode, !buy, false);
		} else {
			// -2 from the grid means back; an event of 0 or more opens the dialog for the selected
			// item at quantity 0; other negative events are ignored.
			int event = itemGrid.handleKey(keyCode);
			if (event == -2) {
				goBack();
				return;
			} else if (event >= 0) {
				this.windowOpen = true;
				this.tradeCount = 0;
			}
		}
	}

	/**
	 * 在选中项两侧绘制光标。
	 */
	private final void drawArrows(Graphics g, int x, int right, int y, int height) {
		// Centres the cursor on the row vertically, with the left copy ending 5 pixels before x
		// and the right copy starting 5 pixels past right.
		int yDiff = y + (height - MenuScreen.cursor.height) / 2;
		MenuScreen.cursor.paint(g, x - MenuScreen.cursor.width - 5, yDiff);
		MenuScreen.cursor.paint(g, right + 5, yDiff);
	}

	/**
	 * 绘制设置菜单。
	 * 
	 * @param g
	 */
	private final void drawListFrame(Graphics g) {
		// The 20-pixel padding enters only the centring sums, so the image itself is drawn 10
		// pixels left of and above the screen centre.
		int width = 20 + wordImages[5].getWidth();
		int height = 20 + wordImages[5].getHeight();
		int x = (240 - width) >> 1;
		int y = (320 - height) >> 1;
		// The menu image holds four rows of equal height, one for each id in the state 2 list {0,
		// 1, 2, 3}.
		int hh = wordImages[5].getHeight() >> 2;
		g.drawImage(wordImages[5], x, y, 0);
		drawArrows(g, x, x + wordImages[5].getWidth(), y + listIndex * hh, hh);
	}

	/**
	 * index is a menuItems value, not a screen position; changeState records state 2, so back from
	 * the opened page returns to this menu.
	 */
	private final void handleMenuAction(int index) {
		switch (index) {
		// 精灵切换
		case 0: {
			changeState((byte) 17);
			return;
		}
		// 角色属性
		case 1: {
			changeState((byte) 3);
			return;
		}
		// 背包
		case 2: {
			changeState((byte) 1);
			break;
		}
		// 精灵技能
		case 3: {
			// 判断是否有精灵
			if (game.player.activeSkill == null) {
				MainCanvas.showOverlay(this, GameMessages.needSpiritSwapHint, (byte) 0);
				return;
			}
			changeState((byte) 10);
			return;
		}
		default:
			break;
		}
	}

	// 设置菜单
	private final void handleMainMenuKey(int keyCode) {
		switch (keyCode) {
		// Up from the first row wraps to the last and down from the last wraps to the first.
		case 13: { // 上
			listIndex--;
			if (listIndex < 0) {
				listIndex = menuItems.length - 1;
				return;
			}
		}
			break;
		case 14: { // 下
			listIndex++;
			if (listIndex >= menuItems.length) {
				listIndex = 0;
				return;
			}
		}
			break;
		case 17:
		case 19:
			// Dispatches the id stored at the row; in state 2 ids equal positions, because the
			// list is {0, 1, 2, 3}.
			handleMenuAction(menuItems[listIndex]);
			return;
		case 18: { // 返回
			// Resumes the scene without changing state, so reopening the menu starts from whatever
			// state is left here.
			game.resumeScene();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制买卖选择框。
	 * 
	 * @param g
	 */
	private final void drawTradeChoice(Graphics g) {
		// The full image size centres it; h is then halved because the image holds two rows, buy
		// and sell.
		int w = wordImages[10].getWidth();
		int h = wordImages[10].getHeight();
		int x = (240 - w) >> 1;
		int y = (320 - h) >> 1;
		h = wordImages[10].getHeight() >> 1;
		g.drawImage(wordImages[10], x, y, 0);
		drawArrows(g, x, x + wordImages[10].getWidth(), y + h * cursor, h);
	}

	/**
	 * 处理选择。
	 * 
	 * @param keyCode
	 */
	private final void handleChooseKey(int keyCode) {
		switch (keyCode) {
		case 13: { // 上
			// Only two rows exist, so up from 0 goes to 1 and down from 1 goes to 0.
			cursor--;
			if (cursor < 0) {
				cursor = 1;
				return;
			}
		}
			break;
		case 14: { // 下
			cursor++;
			if (cursor >= 2) {
				cursor = 0;
				return;
			}
		}
			break;
		case 17:
		case 19: {
			// Row 0 opens the buy list (7) and row 1 the sell list (6); changeState records 18, so
			// back from either list returns here.
			switch (cursor) {
			case 0: {
				changeState((byte) 7);
				break;
			}
			case 1: {
				changeState((byte) 6);
				break;
			}
			default:
				break;
			}
		}
			return;
		case 18: { // 返回
			goBack();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制菜单。
	 * 
	 * @param g
	 */
	private final void drawMenuItems(Graphics g) {
		// wordImages[7] holds six rows; each menu id picks its row, so with sceneReady the list
		// {1..5} is drawn packed from the top without row 0.
		int w = wordImages[7].getWidth();
		int h = wordImages[7].getHeight();
		int ih = wordImages[7].getHeight() / 6;
		int x = (240 - w) >> 1;
		int y = (320 - h) >> 1;
		for (int i = 0; i < menuItems.length; i++) {
			// The arrows mark the screen position equal to cursor, which is a position in
			// menuItems, not an id.
			if (cursor == i)
				drawArrows(g, x, x + wordImages[7].getWidth(), y, ih);
			DrawUtil.drawFrame(g, wordImages[7], x, y, wordImages[7].getWidth(), ih, menuItems[i], 0);
			y += ih;
		}
	}

	// 游戏菜单
	private final void handleMenuKey(int keyCode) {
		switch (keyCode) {
		case 13: { // 上
			cursor--;
			if (cursor < 0) {
				cursor = menuItems.length - 1;
				return;
			}
		}
			break;
		case 14: { // 下
			cursor++;
			if (cursor >= menuItems.length) {
				cursor = 0;
				return;
			}
		}
			break;
		case 17:
		case 19: {
			// Dispatches on the id at the cursor; ids 2 and 5 open type-4 overlays with this as
			// listener, and onValueChanged(int, byte) acts on their result.
			switch (menuItems[cursor]) {
			case 0: {
				// While hasFlagG is false, the description list stays locked and the state does
				// not change.
				if (!GameScreen.hasFlagG) {
					MainCanvas.showOverlay(null, new String[]{"功能尚未开启！"}, (byte) 0);
					break;
				}
				changeState((byte) 12);
				break;
			}
			case 1: {
				changeState((byte) 7);
				break;
			}
			case 2: {
				// A text in savedStrings[13] is shown in place of the return-home prompt.
				if (GameScreen.savedStrings[13] != null) {
					MainCanvas.showOverlay(null, new String[] { GameScreen.savedStrings[13] }, (byte) 0);
					return;
				}
				MainCanvas.showOverlay(this, new String[]{"返回小屋会中断当前游戏进度并储存，是否返回？"}, (byte) 4);
				break;
			}
			case 3: {
				// Flips music and then plays or pauses the background track to match the new
				// setting.
				MainCanvas.musicOn = !MainCanvas.musicOn;
				if (MainCanvas.musicOn)
					MainCanvas.playBgm();
				else
					MainCanvas.pauseBgm();
				break;
			}
			case 4: {
				changeState((byte) 15);
				break;
			}
			case 5: {
				MainCanvas.showOverlay(this, new String[]{"是否返回主菜单？"}, (byte) 4);
				break;
			}
			default:
				break;
			}
		}
			return;
		case 18: { // 返回
			// Resumes the scene and leaves state 11 as it is.
			game.resumeScene();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制滚动视图。
	 * 
	 * @param g
	 */
	private final void drawScrollView(Graphics g) {
		scrollView.paintHelp(g);
	}

	private final void handleScrollKey(int keyCode) {
		// Returning from help sets state 11 directly, so menuItems, cursor and previousState keep
		// their values instead of being reset by changeState.
		if (scrollView.handleKey(keyCode) == -2) {
			state = 11;
		}
	}

	/**
	 * 绘制说明列表及选中项的文字。
	 * 
	 * @param g
	 */
	private final void drawItemList(Graphics g) {
		GameScreen.transitionEffects.drawHighlightPanel(g, 32, 55, 176, 210);
		drawTabHeader(g, 4);
		// Rows are spaced ih + 5 apart, starting 20 pixels below the panel top at 55.
		int y = 55 + 20, h;
		// The label strip is centred in the 176-pixel panel.
		int x = 32 + (176 - wordImages[14].getWidth()) / 2;
		int ih = wordImages[14].getHeight() >> 2;
		h = (5 + ih);
		// One row is drawn for each entry of skillDescriptions, using the frame with the same
		// index in wordImages[14].
		for (int i = 0; i < GameMessages.skillDescriptions.length; i++) {
			DrawUtil.drawFrame(g, wordImages[14], x, y, wordImages[14].getWidth(), ih, i, 0);
			if (listCursor == i)
				drawArrows(g, x, x + wordImages[14].getWidth(), y, ih);
			y += h;
		}

		// The description panel fills the space left down to y 265.
		y += 20;
		h = 265 - y - 10;
		GameScreen.transitionEffects.drawPanel(g, 42, y, 156, h);
		y += 5;
		h -= 10;

		int maxScroll;
		// A positive result means the text overflows by that much; the offset then grows by one
		// each frame, and once past the limit it restarts at -h, for example -100 for a 100-pixel
		// box, so the text enters again from the bottom; text that fits keeps the offset at 0.
		if ((maxScroll = DrawUtil.drawScrollText(g, GameMessages.skillDescriptions[listCursor], 47, y, 146, h, DrawUtil.textColor, scrollOffset)) > 0) {
			if (++scrollOffset > maxScroll) {
				scrollOffset = -h;
			}
		} else {
			scrollOffset = 0;
		}
	}

	private final void handleListKey(int keyCode) {
		switch (keyCode) {
		case 13: { // 上
			listCursor--;
			if (listCursor < 0) {
				listCursor = GameMessages.skillDescriptions.length - 1;
				return;
			}
		}
			break;
		case 14: { // 下
			listCursor++;
			if (listCursor >= GameMessages.skillDescriptions.length) {
				listCursor = 0;
				return;
			}
		}
			break;
		case 17:
		case 19: {
			String str;
			// Entries are numbered from 1; when achievementLabel gives text for the entry it is
			// shown and the counter message is skipped.
			if ((str = NoteScene.achievementLabel(listCursor + 1)) != null) {
				MainCanvas.showOverlay(null, new String[] { str }, (byte) 0);
				return;
			}
			// Otherwise it shows the message for this entry along with its counter from
			// GameScreen.counters.
			MainCanvas.showMessage(this, listCursor + 1, GameScreen.counters[listCursor + 1], null);
		}
			return;
		case 18: { // 返回
			// Set directly, as in handleScrollKey, so the game menu keeps its list and cursor.
			this.state = 11;
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制精灵技能列表。
	 * 
	 * @param g
	 */
	private final void drawSkillList(Graphics g) {
		GameScreen.transitionEffects.drawHighlightPanel(g, 32, 55, 176, 210);
		drawTabHeader(g, 2);
		itemGrid.paint(g);
	}

	/**
	 * 精灵技能列表按键处理。
	 * 
	 * @param keyCode
	 */
	private final void handleSkillKey(int keyCode) {
		// Only the back event is handled; the skill list otherwise just moves its own selection.
		int event = this.itemGrid.handleKey(keyCode);
		if (event == -2) {
			goBack();
		}
	}

	/**
	 * 返回上一个状态。
	 */
	private final void goBack() {
		// If changeState refuses the target (for a locked input or a saved string), state stays
		// the same but previousState is still cleared.
		changeState(previousState);
		previousState = 0;
	}

	/**
	 * 绘制背包。
	 * 
	 * @param g
	 */
	private final void drawPackList(Graphics g) {
		GameScreen.transitionEffects.drawHighlightPanel(g, 32, 55, 176, 210);
		drawTabHeader(g, 3);
		itemGrid.paint(g);
		drawMoney(g, 80, 247);
	}

	/**
	 * 背包按键处理，选中类型为 5 的物品时使用它。
	 * 
	 * @param keyCode
	 */
	private final void handlePackKey(int keyCode) {
		int event = itemGrid.handleKey(keyCode);
		if (event == -2) {
			goBack();
			return;
		}
		EntityData record;
		// Only records of type 5 are used on confirm; other events of 0 or more are ignored.
		if (event >= 0 && (record = (EntityData) itemGrid.getSelectedItem()).type == 5) {
			game.useItem(record, true);
			// Once the used record reaches a count of 0, the grid gets a fresh owned list so the
			// empty record no longer shows.
			if (record.count <= 0) {
				itemGrid.setItems(GameScreen.itemStore.getOwnedItems());
			}
		}
	}

	/**
	 * 绘制精灵界面。
	 * 
	 * @param g
	 *            画笔。
	 */
	private final void drawDarlingScreen(Graphics g) {

		// 绘制框
		GameScreen.transitionEffects.drawHighlightPanel(g, 32, 55, 176, 210);
		// Title frame 9 marks the summon/upgrade page (16) and frame 0 the switch page (17).
		drawTabHeader(g, state == 16 ? 9 : 0);
		int x = 0, y = 0, hh;

		// 绘制等级
		int level = GameScreen.getKeyValue(darlings[darlingIndex].id);
		if (level > 0) {
			hh = DrawUtil.drawNumber(g, numberImages[2], level, 32 + 28, 85, 11);
			g.drawImage(wordImages[6], hh + 2, 85 - 2, 0);
		}

		// 绘制图标
		g.drawImage(uiImages[8], x = (32 + 68), y = 75, 0);
		// gemItem is set by selectDarling through refreshDarlings, so this page is drawn only
		// after changeState(16 or 17) has run.
		DrawUtil.drawFrameTransformed(g, uiImages[3], x + (uiImages[8].getWidth() - 24) / 2, y + (uiImages[8].getHeight() - 24) / 2, 24, 24, 0, gemItem.slot, 0);
		x += uiImages[8].getWidth() + 5;

		// 所需宝石与拥有宝石数量
		DrawUtil.drawFrame(g, wordImages[13], x, y, wordImages[13].getWidth(), wordImages[13].getHeight() >> 1, 0, 0);
		// When summoned, the number is the upgrade cost (equal to the level, 3 at level 3);
		// otherwise it is the summon cost from column 2, for example 10.
		DrawUtil.drawNumber(g, numberImages[2], level > 0 ? upgradeCost(0, level) : darlingTable[indexOfDarling(darlings[darlingIndex].id)][2], x + uiImages[8].getWidth() + 5, y + 2, 11);
		y += (wordImages[13].getHeight() >> 1) + 2;
		DrawUtil.drawFrame(g, wordImages[13], x, y, wordImages[13].getWidth(), wordImages[13].getHeight() >> 1, 1, 0);
		DrawUtil.drawNumber(g, numberImages[2], gemItem.count, x + uiImages[8].getWidth() + 5, y + 2, 11);

		y += 20;
		x = 41;

		// 上一个精灵
		y += 10;
		GameScreen.transitionEffects.drawPanel(g, x, y, 40, 40);
		// The left preview wraps, so darling 0 shows the last sprite, index 3.
		int index = darlingIndex == 0 ? sprites.length - 1 : darlingIndex - 1;
		sprites[index].setAction(1);
		sprites[index].paint(g, x + 20, y + 20 + sprites[index].getFrameHeight() / 2);
		sprites[index].nextFrame();

		// 当前精灵
		x = 90;
		y -= 10;
		hh = 60;
		GameScreen.transitionEffects.drawPanel(g, x, y, hh, hh);
		index = darlingIndex;
		sprites[index].setAction(1);
		sprites[index].paint(g, x + (hh >> 1), y + (hh >> 1) + sprites[index].getFrameHeight() / 2);
		sprites[index].nextFrame();

		// Restores the full-screen clip before the summoned label and the following panels.
		g.setClip(0, 0, 240, 320);

		// 已召唤标记
		if (level > 0) {
			g.drawImage(wordImages[11], 120, y + hh + 5, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// 下一个精灵
		x = 159;
		y = y + 10;
		hh = 40;
		GameScreen.transitionEffects.drawPanel(g, x, y, hh, hh);
		// The right preview wraps, so the last darling shows sprite 0.
		index = this.darlingIndex == sprites.length - 1 ? 0 : this.darlingIndex + 1;
		sprites[index].setAction(1);
		sprites[index].paint(g, x + 20, y + 20 + sprites[index].getFrameHeight() / 2);
		sprites[index].nextFrame();
		g.setClip(0, 0, 240, 320);

		// 文字描述
		x = 47;
		// The text panel runs from 15 pixels below the side panels down to y 265.
		y += hh + 15;
		hh = 265 - y - 10;
		GameScreen.transitionEffects.drawPanel(g, x, y, 146, hh);
		g.setColor(DrawUtil.textColor);
		int maxScroll;
		// Descriptions are indexed by table row; scrolling works as in drawItemList, with 10
		// pixels of padding inside the panel.
		if ((maxScroll = DrawUtil.drawScrollText(g, GameMessages.gemDescriptions[this.darlingIndex], x + 10, y + 10, 146 - 20, hh - 20, DrawUtil.textColor, scrollOffset)) > 0) {
			if (++scrollOffset > maxScroll) {
				scrollOffset = -(hh - 20);
			}
		} else {
			scrollOffset = 0;
		}

		// Page 16 draws soft key 4 for a summoned darling and key 6 otherwise; page 17 gets its
		// key from drawStateOverlay.
		if (state == 16) {
			if (level > 0) {
				MainCanvas.drawSoftKey(g, 4, true);
				return;
			}
			MainCanvas.drawSoftKey(g, 6, true);
		}

	}

	/**
	 * 切换出战精灵。
	 */
	private final void changeDarling() {
		System.out.println("changeDarling");
		// 首先判断是否变身中
		if (game.player.inputLocked) {
			MainCanvas.showOverlay(this, GameMessages.transformStateError, (byte) 0);
			return;
		}
		// 判断等级是否符合
		if (!MainCanvas.sceneReady && !GameScreen.autoFight) {
			int needLevel = DarlingScreen.requiredLevel(darlings[darlingIndex].id);
			if (game.player.stats.level < needLevel) {
				MainCanvas.showOverlay(this, new String[]{"需要主角等级" + needLevel + "级"}, (byte) 0);
				return;
			}
		}
		// 判断精灵是否已召唤
		if (GameScreen.getKeyValue(darlings[darlingIndex].id) > 0) {
			// Choosing the partner that is already active only resumes the scene.
			if (game.player.activeSkill != null && game.player.activeSkill.darlingId == darlings[darlingIndex].id) {
				game.resumeScene();
				return;
			}
			MainCanvas.showText(true, " 更换中...");
			// The swap runs on its own thread while the busy text shows: it clears the old skill,
			// starts the new one, records GameScreen.darlingId, rebuilds buttons, waits 100 ms,
			// hides the text and resumes the scene.
			new Thread() {
				public final void run() {
					game.player.clearSkill();
					game.player.startSkill(darlings[darlingIndex].id);
					GameScreen.darlingId = darlings[darlingIndex].id;
					game.buildButtons();
					System.gc();
					try {
						sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					MainCanvas.showText(false, null);
					game.resumeScene();
				}
			}.start();
			return;
		}
		MainCanvas.showOverlay(this, GameMessages.notSummoned, (byte) 0);
	}

	private final boolean tryBuyDarling() {
		// Returns true only when a summon takes place; each refusal shows its reason.
		if (GameScreen.getKeyValue(darlings[darlingIndex].id) > 0) {
			// 已召唤
			MainCanvas.showOverlay(this, GameMessages.alreadySummoned, (byte) 0);
			return false;
		}

		// 判断宝石数量
		if (gemItem.count < darlingTable[indexOfDarling(darlings[darlingIndex].id)][2]) {
			MainCanvas.showOverlay(this, GameMessages.gemShortage, (byte) 0);
			return false;
		}
		// 召唤成功
		createEffectSprite();
		// A negative count removes gems; for example 12 owned minus a cost of 10 leaves 2.
		GameScreen.itemStore.addItem(gemItem.id, -darlingTable[indexOfDarling(darlings[darlingIndex].id)][2]);
		// A summoned darling starts at level 1.
		GameScreen.setKeyValue(darlings[darlingIndex].id, 1);

		MainCanvas.showOverlay(this, GameMessages.summonSuccess, (byte) 0);

		return true;
	}

	/**
	 * 精灵升级。
	 */
	private final void upgradeDarling() {
		int darlingLevel;
		if ((darlingLevel = GameScreen.getKeyValue(darlings[darlingIndex].id)) <= 0) {
			// 尚未召唤
			MainCanvas.showOverlay(this, GameMessages.notSummonedHint, (byte) 0);
			return;
		}
		// Level 10 is the cap, so at most 9 upgrades follow a summon.
		if (darlingLevel == 10) {
			MainCanvas.showOverlay(this, new String[]{"等级已到最大"}, (byte) 0);
			return;
		}
		// 判断宝石数量
		if (gemItem.count < upgradeCost(0, darlingLevel)) {
			MainCanvas.showOverlay(this, GameMessages.gemShortage, (byte) 0);
			return;
		}

		createEffectSprite();
		GameScreen.itemStore.addItem(gemItem.id, -upgradeCost(0, darlingLevel));
		GameScreen.setKeyValue(darlings[darlingIndex].id, darlingLevel + 1);
		// The active partner, when it is the darling upgraded, receives the new level at once, so it
		// does not wait for the next load.
		if (game.player.activeSkill != null && game.player.activeSkill.darlingId == darlings[darlingIndex].id) {
			game.player.activeSkill.setGrade(darlingLevel + 1);
		}

		MainCanvas.showOverlay(this, GameMessages.upgradeSuccess, (byte) 0);

	}

	/**
	 * switchPage is true on page 17 (switch). Page 16 upgrades if summoned, otherwise tries to
	 * summon.
	 */
	private final void handleDarlingKey(int keyCode, boolean switchPage) {
		switch (keyCode) {
		case 15: { // 左
			// Index wraps over the sprite count; selectDarling then refreshes gemItem, and
			// scrollOffset returns to 0 so the new description starts at the top.
			darlingIndex--;
			if (darlingIndex < 0) {
				darlingIndex = sprites.length - 1;
			}
			selectDarling(darlingIndex);
			scrollOffset = 0;
		}
			return;
		case 16: { // 右
			darlingIndex++;
			if (darlingIndex >= sprites.length) {
				darlingIndex = 0;
			}
			selectDarling(darlingIndex);
			scrollOffset = 0;
		}
			return;
		case 17: {
			if (switchPage) {
				changeDarling();
				return;
			}
			// On page 16 a summoned darling is upgraded; otherwise a summon is tried.
			if (GameScreen.getKeyValue(this.darlings[darlingIndex].id) > 0) {
				// 升级
				upgradeDarling();
				return;
			}
			tryBuyDarling();
		}
			return;
		case 18: { // 返回
			goBack();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制标题。
	 * 
	 * @param g
	 * @param index
	 */
	private final void drawTabHeader(Graphics g, int index) {
		// wordImages[8] holds ten title rows; callers use 0 switch, 1 role, 2 skills, 3 pack, 4
		// list, 5 shop and 9 summon.
		int h = wordImages[8].getHeight() / 10;
		// After the += 15 below, the title sits centred on the panel's top edge at y 55.
		int y = 55 - h / 2 - 15;
		// Two ring images flank the title at x=120. The right one is drawn through
		// drawFrameTransformed with different flags from the left one.
		g.drawImage(uiImages[4], 120 - uiImages[4].getWidth() - 10, 55 - uiImages[4].getHeight() / 2 - 10, 0);
		DrawUtil.drawFrameTransformed(g, uiImages[4], 120 + 10, 55 - uiImages[4].getHeight() / 2 - 10, uiImages[4].getWidth(), uiImages[4].getHeight(), 2, 0, 0);
		int x = 32 + ((176 - wordImages[8].getWidth()) >> 1);
		DrawUtil.drawFrame(g, wordImages[8], x, y += 15, wordImages[8].getWidth(), h, index, 0);
	}

	public final void reset() {
		// Returns to state 0 without going through changeState, so resumeScene is not called, and
		// darling sprites are released.
		this.effectSprite = null;
		this.state = 0;
		this.previousState = 0;
		releaseSprites();
	}

	private final void drawStateOverlay(Graphics g) {
		// States 10 and 16 get no left soft key here (16 draws its own); 17 shows key 9 and every
		// other state key 0.
		switch (this.state) {
		case 10:
		case 16:
			break;
		case 17:
			MainCanvas.drawSoftKey(g, 9, true);
			break;
		default:
			MainCanvas.drawSoftKey(g, 0, true);
			break;
		}
		MainCanvas.drawSoftKey(g, 1, false);
	}

	public final boolean changeState(byte id) {

		// 返回出口
		if (id == 0) {
			game.resumeScene();
			return true;
		}

		// 变身中不能进入精灵界面
		if (game.player.inputLocked) {
			if (id == 17) {
				MainCanvas.showOverlay(null, GameMessages.cannotSwapInTransform, (byte) 0);
				return false;
			}
			if (id == 16) {
				MainCanvas.showOverlay(null, GameMessages.cannotUseAltarInTransform, (byte) 0);
				return false;
			}
		}

		// savedStrings is indexed by state id; a non-null entry shows its text and keeps the
		// current state.
		if (GameScreen.savedStrings[id] != null) {
			MainCanvas.showOverlay(null, new String[]{GameScreen.savedStrings[id]}, (byte) 0);
			return false;
		}

		// The state being left is recorded before the switch, which is what goBack returns to.
		previousState = state;
		this.state = id;
		// Every cursor starts at the top row on entry to any state.
		this.listCursor = this.cursor = this.listIndex = 0;
		switch (id) {
		case 1: // 背包
		{
			// Bounds 42,75,156,170 place the grid inside the 32,55,176,210 frame drawn by the list
			// pages.
			itemGrid = new ItemGridPanel(1);
			itemGrid.preferredRows = 2;
			itemGrid.setBounds(42, 75, 156, 170);
			EntityData[] array = GameScreen.itemStore.getOwnedItems();
			itemGrid.setItemsAndReset(array);
		}
			break;

		case 2: // 设置菜单
		{
			menuItems = new int[] { 0, 1, 2, 3 };
		} // case
		break;

		case 3:
			break;

		case 6: // 出售
		{
			itemGrid = new ItemGridPanel(6);
			itemGrid.preferredRows = 2;
			itemGrid.setBounds(42, 75, 156, 170);
			EntityData[] array = GameScreen.itemStore.getSellableItems();
			itemGrid.setItemsAndReset(array);
		}
			break;

		case 7: // 购买
		{
			itemGrid = new ItemGridPanel(7);
			itemGrid.preferredRows = 2;
			// The buy list hides counts; it shows shop stock, not owned items.
			itemGrid.showCount = false;
			itemGrid.setBounds(42, 75, 156, 170);
			EntityData[] array = GameScreen.itemStore.getShopItems();
			itemGrid.setItemsAndReset(array);
		}
			break;

		case 10: // 精灵技能
		{
			itemGrid = new ItemGridPanel(10);
			itemGrid.preferredRows = 2;
			itemGrid.setBounds(42, 75, 156, 170);
			// activeSkill must be non-null. handleMenuAction checks this before entering state 10.
			SprayEmitter[] skills = game.player.activeSkill.skills;
			itemGrid.setItemsAndReset(skills);
		} // case
		break;

		case 11: // 游戏菜单
		{
			// With sceneReady the description list (id 0) is left out of the game menu.
			if (MainCanvas.sceneReady) {
				menuItems = new int[] { 1, 2, 3, 4, 5 };
			} else {
				menuItems = new int[] { 0, 1, 2, 3, 4, 5 };
			}
		} // case
		break;

		case 16:
		case 17: // 精灵系统
		{
			// Loads sprites on first entry and refreshes gemItem for the current darling.
			refreshDarlings();
		}
			break;

		default:
			break;
		} // switch

		return true;
	}

	private final void selectDarling(int index) {
		this.darlingIndex = index;
		// gemItem is the gem record for this darling. Its count drives the summon and
		// upgrade checks.
		gemItem = GameScreen.itemStore.getItemById(darlingTable[indexOfDarling(darlings[this.darlingIndex].id)][1]);
	}

	/**
	 * 值改变回调函数。
	 * 
	 * @param index
	 * @param value
	 */
	public final void onValueChanged(int index, byte value) {
		// Acts only on value 4 with index 0 while the game menu is open; the id at the cursor
		// tells which prompt answered: 5 enters the main menu and 2 goes to the default map.
		if (value == 4 && index == 0 && state == 11) {
			if (menuItems[cursor] == 5) {
				MainCanvas.enterMainMenu(0);
				return;
			}
			if (menuItems[cursor] == 2) {
				GameWorld.enterDefaultMap();
			}
		}
	}

	/**
	 * 商城计费成功：发放该计费点的奖励并存档（计费设置由 NoteScene 保存）。
	 */
	public final void onValueChanged(int point) {
		// Unknown points return before saving, so only points 1 to 3 save and show the success
		// message.
		switch (point) {
		case 1: // 学习所有精灵技能
			GameScreen.setAutoFight(true);
			break;
		case 2: // 10万金币
			GameScreen.itemStore.addMoney(100000);
			break;
		case 3: // 提升10级并赠送2万金币
			game.player.stats.addLevels(10);
			GameScreen.itemStore.addMoney(20000);
			break;
		default:
			return;
		}
		// The save follows the reward, so the granted money, levels or auto-fight setting are
		// stored.
		GameScreen.saveGame();
		MainCanvas.showOverlay(null, GameMessages.sendSuccess, (byte) 0);
	}

	/**
	 * Cleared points need no action on this screen.
	 */
	public final void onValueCleared(int point) {}
}
