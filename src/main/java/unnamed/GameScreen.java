/*
 * Holds the game's shared static state (flags, switches, counters, a small key/value table, player
 * and companion ids) and the screen handler that sends input, update and paint to the current
 * GameWorld, a talk box or a full-screen transition. Construction reads config, builds the font,
 * loader and item store, then loads settings and the saved game, so saved values replace the field
 * defaults. Input is dropped while paused or talking, and update keeps the map moving during talk
 * or an overlay but skips the world tick. A transition is painted on top each frame until its
 * type's last frame, then fires pendingCallback once and re-enables input. saveGame and loadGame
 * use storage slot 1, and saveSettings and loadSettings use slot 2, each pair in mirrored field
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameCanvasHandler {

    /**
     * Ten flags indexed 0 to 9 through isFlagSet and setFlag; saved in slot 1 and cleared by
     * loadStage.
     */
    private static boolean[] flags = new boolean[10];
    /**
     * Saved with the settings in slot 2 and reset to ten zeros if the settings fail to load.
     */
    public static int[] counters = new int[10];
    // pairs of {key, value}; a key of 0 marks a free slot
    private static int[][] keyValues = new int[10][2];
    /**
     * Saved right after counters in settings slot 2.
     */
    public static int[] tempValues = new int[10];
    /**
     * Fifty switches saved in slot 1 after the item store and cleared by loadStage.
     */
    public static boolean[] switches = new boolean[50];

    /**
     * Starting values only; loadStage replaces these from the stage file and loadGame from slot 1.
     */
    public static int darlingId = 22;
    public static int playerId = 21;
    public static int playerGrade = 1;
    public static boolean hasFlagG;
    /**
     * True after a successful save or load; false when slot 1 is empty or cannot be read.
     */
    public static boolean saveOk;
    public static boolean autoFight;
    // 本次运行已用过免费复活，之后复活需付费
    public static boolean reviveUsed;

    /**
     * Created in the constructor; loadGame and loadStage need it to exist before they run.
     */
    public static ItemStore itemStore;
    public static BitmapFont fontRenderer;
    /**
     * While true, input and update are ignored; release sets it and a finished transition clears
     * it.
     */
    public boolean paused;
    public GameWorld currentScene;
    public static ResourceLoader resourceLoader;
    /**
     * Built lazily by initEffects; transition types 0 and 1 and HelpPage draw with it, so it must
     * exist first.
     */
    public static PanelRenderer transitionEffects;

    /**
     * While true, keys go to talkBox, key release and hold are dropped, and update only moves the
     * map.
     */
    private boolean talking;
    private MessageBox talkBox;
    private TalkCallback talkCallback;

    public static GameClock clock = new GameClock();
    /**
     * Twenty string slots saved in slot 1; loadStage and a failed loadGame replace them with an
     * empty 20-slot array.
     */
    public static String[] savedStrings;
    /**
     * Called once with null when a transition finishes, then cleared.
     */
    public static ScreenListener pendingCallback;
    /**
     * Hides only the world in paint; the talk box and transition still draw.
     */
    public static boolean hidden;

    /**
     * Advanced by one at the start of each paintTransition and reset to 0 when a transition
     * finishes.
     */
    private static int transitionFrame;
    /**
     * Stops paint from drawing the transition once true; set with transitionEnded at each type's
     * last frame.
     */
    private static boolean transitionDone = true;
    private static int transitionType;
    public static boolean transitionEnded = true;

    /**
     * Turning autofight on gives every companion listed in DarlingScreen.darlingTable (its column
     * 4 is the key) a stored value of at least 1; values already above 0 are kept, and turning it
     * off changes nothing stored.
     */
    public static final void setAutoFight(boolean flag) {
        autoFight = flag;
        if (autoFight) {
            int[][] table = DarlingScreen.darlingTable;
            for (int i = 0; i < table.length; i++) {
                if (getKeyValue(table[i][4]) <= 0) {
                    setKeyValue(table[i][4], 1);
                }
            }
        }
    }

    /**
     * itemStore must exist before loadGame calls itemStore.load, so the order of these steps
     * matters; a failed config read is only logged and construction goes on.
     */
    public GameScreen() {
        try {
            ConfigReader.load("/bin/sms.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        talkBox = new MessageBox(this);
        fontRenderer = new BitmapFont(DrawUtil.loadImage("/res/words.png"),
                "大小瓶生命魔法药水红橙黄绿青蓝紫色宝石金币秒返回小屋经验值不足已满", 17, 2);
        resourceLoader = new ResourceLoader();
        resourceLoader.init();
        itemStore = new ItemStore();
        loadSettings();
        loadGame();
    }

    /**
     * Linear search of the ten pairs; an absent key gives 0, the same as a stored 0.
     */
    public static final int getKeyValue(int key) {
        for (int i = 0; i < keyValues.length; i++) {
            if (keyValues[i][0] == key) {
                return keyValues[i][1];
            }
        }
        return 0;
    }

    /**
     * Updates the first slot already holding the key, else claims the first free slot (key 0);
     * both key and value are cast to byte, so a value of 300 is stored as 44. When all ten slots
     * hold other keys the call does nothing.
     */
    public static final void setKeyValue(int key, int value) {
        for (int i = 0; i < keyValues.length; i++) {
            if (keyValues[i][0] == key) {
                keyValues[i][1] = (byte) value;
                return;
            }
            if (keyValues[i][0] == 0) {
                keyValues[i][0] = (byte) key;
                keyValues[i][1] = (byte) value;
                return;
            }
        }
    }

    /**
     * Starts a fresh stage from /res/aaa.txt: sets ids and grade, clears the key/value table,
     * flags, switches and strings, rebuilds the player, and fills or resets the item stock
     * depending on whether an addGoods entry exists at all.
     */
    public static final void loadStage() {
        TextFile data = TextFile.open("/res/aaa.txt");
        int mapId = data.getInt("map");
        int eventId = data.getInt("event");
        playerId = data.getInt("player");
        playerGrade = data.getInt("playerG");
        darlingId = data.getInt("darling");
        boolean addGoods = data.getValue("addGoods") != null;
        int darlingGroup = data.getInt("darlingG");
        // Cleared before the autofight seeding so only companion keys and darlingId end up stored.
        keyValues = new int[10][2];
        if (autoFight) {
            int[][] table = DarlingScreen.darlingTable;
            for (int i = 0; i < table.length; i++) {
                setKeyValue(table[i][4], 1);
            }
        }
        // Runs after the autofight loop so the chosen companion's group replaces the seeded 1.
        setKeyValue(darlingId, darlingGroup);
        GameWorld.currentMapId = mapId;
        EventScriptRunner.eventId = eventId;
        flags = new boolean[10];
        switches = new boolean[50];
        savedStrings = new String[20];
        // Must come after playerId and playerGrade are read, since the profile is built from them.
        initPlayer();
        if (addGoods) {
            itemStore.fillStock();
        } else {
            itemStore.resetStock();
        }
        int act = data.getInt("act");
        // Applied after initPlayer because setLevel there recomputes attack and defense from
        // formulas; only positive values from the file replace them.
        if (act > 0) {
            PlayerActor.lastProfile.setAttack(act);
        }
        int defend = data.getInt("defend");
        if (defend > 0) {
            PlayerActor.lastProfile.setDefense(defend);
        }
    }

    /**
     * Uses job type 0; setLevel fills hp, mp, attack and the rest from the level formulas.
     */
    public static final void initPlayer() {
        PlayerActor.lastProfile = new PlayerStats((byte) 0, playerId);
        PlayerActor.lastProfile.setLevel(playerGrade);
    }

    /**
     * Runs its body once; later calls return early because transitionEffects is already set.
     */
    public static final void initEffects() {
        if (transitionEffects != null) {
            return;
        }
        DarlingScreen.loadResources();
        transitionEffects = new PanelRenderer();
    }

    /**
     * Valid indices are 0 to 9; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static final boolean isFlagSet(int flag) {
        return flags[flag];
    }

    public static final void setFlag(int flag, boolean value) {
        flags[flag] = value;
    }

    /**
     * Step 0 builds a new world; any other step goes to the current world as state step - 1,
     * and that needs step 0 to have run first.
     */
    public final boolean onEnter(int step) {
        switch (step) {
        case 0:
            currentScene = new GameWorld(this);
            break;
        default:
            currentScene.onStateEnter(step - 1);
            break;
        }
        return true;
    }

    /**
     * Always returns true, so the key counts as consumed even when paused or with no world; an
     * open talk box takes keys before the world.
     */
    public final boolean handleKey(int key) {
        if (paused) {
            return true;
        }
        if (talking) {
            talkBox.handleKey(key);
            return true;
        }
        if (currentScene != null) {
            currentScene.onKeyPress(key);
        }
        return true;
    }

    public final void handleKeyUp(int key) {
        if (paused) {
            return;
        }
        if (talking) {
            return;
        }
        if (currentScene != null) {
            currentScene.onKeyRelease(key);
        }
    }

    public final boolean onKeyHold(int key) {
        if (paused) {
            return true;
        }
        if (talking) {
            return true;
        }
        if (currentScene != null) {
            currentScene.onKeyHold(key);
        }
        return true;
    }

    /**
     * During talk or a canvas overlay the world logic is not ticked, but updateMap still runs so
     * the map keeps animating.
     */
    public final void update() {
        if (paused) {
            return;
        }
        if (talking || MainCanvas.overlayActive) {
            if (currentScene != null) {
                currentScene.updateMap();
            }
            return;
        }
        if (currentScene != null) {
            currentScene.tick();
        }
        if (currentScene != null) {
            currentScene.updateMap();
        }
    }

    /**
     * Drawn in order world, talk box, transition, so a running transition covers everything.
     */
    public final void paint(Graphics g) {
        if (currentScene != null && !hidden) {
            currentScene.render(g);
        }
        if (talking) {
            talkBox.render(g);
        }
        if (!transitionDone) {
            paintTransition(g);
        }
    }

    /**
     * Only the exact names head3, head4, head7 and head8 return true; any other string returns
     * false, and a null head throws.
     */
    public static final boolean isHeadUnlocked(String head) {
        if (head.equals("head3")) {
            return true;
        }
        if (head.equals("head4")) {
            return true;
        }
        if (head.equals("head7")) {
            return true;
        }
        if (head.equals("head8")) {
            return true;
        }
        return false;
    }

    /**
     * For example name "town" loads /res/map/town.png.
     */
    public static final Image loadMapImage(String name) {
        return DrawUtil.loadImage("/res/map/" + name + ".png");
    }

    /**
     * Picks a type from DrawUtil.randomRange(3, 5); reverse adds 6, turning types 3, 4 and 5 into
     * their counterparts 9, 10 and 11. The frame ends at -1 so the first paintTransition increment
     * draws frame 0.
     */
    public static final void startTransition(boolean reverse) {
        transitionEnded = false;
        transitionDone = false;
        if (!transitionDone) {
            transitionFrame = reverse ? -2 : 0;
            transitionType = DrawUtil.randomRange(3, 5);
            if (reverse) {
                transitionType += 6;
            }
        }
        transitionFrame = -1;
    }

    /**
     * Frame starts at -1 so the first paint shows frame 0; a type with no case below only advances
     * the frame and never sets transitionDone.
     */
    public static final void startTransitionType(int type) {
        transitionEnded = false;
        transitionDone = false;
        if (!transitionDone) {
            transitionFrame = -1;
            transitionType = type;
        }
    }

    /**
     * Fills in black over a 240 by 320 clip; each case resets the frame to 0 and sets
     * transitionDone and transitionEnded at its own last frame.
     */
    public final void paintTransition(Graphics g) {
        if (!transitionDone) {
            transitionFrame++;
        }
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        switch (transitionType) {
        // Tiles the current reversedShadowFrames image over the screen and ends on its last index.
        case 0:
            PanelRenderer.tileImageInRect(g,
                    transitionEffects.reversedShadowFrames[transitionFrame],
                    0, 0, 240, 320);
            if (transitionFrame >= transitionEffects.reversedShadowFrames.length - 1) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        case 1:
            PanelRenderer.tileImageInRect(g,
                    transitionEffects.shadowFrames[transitionFrame], 0, 0, 240,
                    320);
            if (transitionFrame >= transitionEffects.shadowFrames.length - 1) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        // A 16 by 21 grid of black squares centred in 16-pixel cells, side 2 times the frame; at
        // frame 9 the side 18 exceeds 16 and the transition ends.
        case 3:
            for (int y = 20; y >= 0; y--) {
                for (int x = 15; x >= 0; x--) {
                    g.fillRect(x * 16 + 8 - transitionFrame, y * 16 + 8
                            - transitionFrame, transitionFrame << 1,
                            transitionFrame << 1);
                }
            }
            if (transitionFrame << 1 > 16) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        // Fifteen 30-pixel columns whose left 15 pixels are always black while the right strip
        // widens one pixel a frame, covering the column at frame 15 and ending at 16.
        case 4: {
            for (int x = 0; x < 15; x++) {
                g.fillRect(x * 30, 0, 15, 320);
                g.fillRect(x * 30 + 15, 0, transitionFrame, 320);
            }
            if (transitionFrame >= 16) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        }
        // Row j of 13 rows, 25 pixels apart, draws j + frame cells 24 pixels wide from the left;
        // cell value i gives side 2i, drawn full once 2i reaches 24 and as a centred smaller
        // square below that. At frame 12 row 0's first cell has i 12 (full, width 23) and its next
        // is a 22-pixel square; it ends at frame 24.
        case 5: {
            int px = 0;
            if (transitionFrame < 0) {
                transitionFrame = 0;
            }
            int y = 0;
            for (int j = 0; j < 13; j++) {
                int x = 0;
                for (int i = (j + transitionFrame); i > 0; i--) {
                    if ((px = i * 2) >= 24) {
                        g.fillRect(x, y,
                                px - 24 >= 1 ? 24 : 24 - 1, 24 + 1);
                        g.drawLine(x, y + 24 + 1, x + 24, y
                                + 24 + 1);
                    } else {
                        g.fillRect(x + (24 - px) / 2, y
                                + (24 - px) / 2, px, px);
                    }
                    x += 24;
                }
                y += 25;
            }
            if (transitionFrame >= 24) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        }
        // Reverse of case 3: each 16-pixel cell gets a centred square of side 16 minus 2 times the
        // frame, which reaches 0 and ends the transition at frame 8.
        case 9:
            for (int y = 20; y >= 0; y--) {
                for (int x = 15; x >= 0; x--) {
                    g.fillRect(x * 16 + transitionFrame, y * 16 + transitionFrame,
                            16 - (transitionFrame << 1),
                            16 - (transitionFrame << 1));
                }
            }
            if (transitionFrame << 1 >= 16) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        // Reverse of case 4: the right strip is 17 minus the frame pixels wide, down to 1 pixel at
        // frame 16, where it ends.
        case 10: {
            for (int x = 0; x < 15; x++) {
                g.fillRect(x * 30, 0, 15, 320);
                if (transitionFrame <= 16) {
                    g.fillRect(x * 30 + 15, 0,
                            16 - transitionFrame + 1, 320);
                }
            }
            if (transitionFrame >= 16) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        }
        // Mirrors case 5 by counting 24 minus the frame, so frame 0 here matches case 5's last
        // frame and the cells shrink back.
        case 11: {
            int px = 0;
            if (transitionFrame < 0) {
                transitionFrame = 0;
            }
            int y = 0;
            for (int j = 0; j < 13; j++) {
                int x = 0;
                for (int i = (j + (24 - transitionFrame)); i > 0; i--) {
                    if ((px = i * 2) >= 24) {
                        g.fillRect(x, y,
                                px - 24 >= 1 ? 24 : 24 - 1, 24 + 1);
                        g.drawLine(x, y + 24 + 1, x + 24, y
                                + 24 + 1);
                    } else {
                        g.fillRect(x + (24 - px) / 2, y
                                + (24 - px) / 2, px, px);
                    }
                    x += 24;
                }
                y += 25;
            }
            if (transitionFrame >= 24) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        }
        // Squares anchored at the top-left of 32-pixel cells shrink by 2 pixels a frame and vanish
        // at frame 16.
        case 101: {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 35; y++) {
                    g.fillRect(x * 32, y * 32, 32 - 2 * transitionFrame,
                            32 - 2 * transitionFrame);
                }
            }
            if (transitionFrame >= 16) {
                transitionFrame = 0;
                transitionDone = true;
                transitionEnded = true;
            }
            break;
        }
        }
        // Reached on the frame a transition finishes: the callback fires only if one is set, then
        // the pause is lifted and canvas input re-enabled.
        if (transitionEnded) {
            if (transitionDone && pendingCallback != null) {
                transitionFrame = 0;
                pendingCallback.onEvent(null);
                pendingCallback = null;
            }
            paused = false;
            MainCanvas.setInputEnabled(true);
        }
    }

    /**
     * Disposes the world and pauses; onEnter(0) must run again to build a new world before any
     * later step.
     */
    public final void release() {
        if (currentScene != null) {
            currentScene.dispose();
        }
        currentScene = null;
        paused = true;
        System.out.println("game screen destory" + currentScene);
    }

    /**
     * talking is cleared before the callback, so a callback that calls startTalk opens a new talk
     * that stays active.
     */
    public final void endTalk() {
        talking = false;
        if (talkCallback != null) {
            talkCallback.onTalkEnd();
        }
    }

    /**
     * Replaces any earlier callback, so only the latest one receives onTalkEnd.
     */
    public final void startTalk(TalkCallback callback, String portrait,
            String text, String name) {
        System.out.println("setTalk" + portrait);
        talkCallback = callback;
        talkBox.load(portrait, text, name);
        talking = true;
    }

    /**
     * Writes slot 1 in a fixed order that loadGame reads back field by field, so a change on one
     * side needs the same change on the other. Ids and eventId go out as single bytes. saveOk
     * turns true only when no exception was thrown.
     */
    public static final void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            StreamUtil.writeBooleans(dos, flags);
            StreamUtil.writeMatrix(dos, keyValues);
            dos.writeByte(playerId);
            PlayerStats.writeStats(PlayerActor.lastProfile, dos);
            dos.writeByte(darlingId);
            itemStore.save(dos);
            StreamUtil.writeBooleans(dos, switches);
            dos.writeByte(EventScriptRunner.eventId);
            StreamUtil.writeStrings(dos, savedStrings);
            SaveStorage.writeSlot(baos.toByteArray(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        System.out.println("saveGame");
        saveOk = true;
    }

    /**
     * A missing slot clears saveOk and keeps all current state; a read that fails part way keeps
     * the fields already replaced and resets savedStrings to 20 empty slots.
     */
    public static final void loadGame() {
        try {
            System.out.println("readGame");
            byte[] data = SaveStorage.readSlot(1);
            if (data == null) {
                saveOk = false;
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            flags = StreamUtil.readBooleans(dis);
            keyValues = StreamUtil.readMatrix(dis);
            playerId = dis.readByte();
            // The profile is rebuilt with job type 0 before reading, since readStats fills level
            // and exp and then recomputes the derived stats.
            PlayerActor.lastProfile = new PlayerStats((byte) 0, playerId);
            PlayerStats.readStats(PlayerActor.lastProfile, dis);
            darlingId = dis.readByte();
            itemStore.load(dis);
            switches = StreamUtil.readBooleans(dis);
            EventScriptRunner.eventId = dis.readByte();
            savedStrings = StreamUtil.readStrings(dis);
        } catch (Exception e) {
            e.printStackTrace();
            saveOk = false;
            savedStrings = new String[20];
            return;
        }
        saveOk = true;
    }

    /**
     * Slot 2 holds counters, tempValues, then the two booleans; failures are only logged.
     */
    public static final void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            StreamUtil.writeInts(dos, counters);
            StreamUtil.writeInts(dos, tempValues);
            dos.writeBoolean(hasFlagG);
            dos.writeBoolean(autoFight);
            SaveStorage.writeSlot(baos.toByteArray(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * autoFight goes through setAutoFight so companion values get seeded; on failure counters and
     * tempValues fall back to ten zeros.
     */
    public static final void loadSettings() {
        try {
            byte[] data = SaveStorage.readSlot(2);
            if (data == null) {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            counters = StreamUtil.readInts(dis);
            tempValues = StreamUtil.readInts(dis);
            hasFlagG = dis.readBoolean();
            setAutoFight(dis.readBoolean());
        } catch (Exception e) {
            e.printStackTrace();
            counters = new int[10];
            tempValues = new int[10];
        }
    }
}
