/*
 * Runs one loaded level: it owns the player, the enemy, projectile, gear, effect, item and overlay
 * lists, the HUD buttons, an asset cache, and the combat, buff, shake, flash and blink logic that
 * ties them together. Setup is driven through onStateEnter steps 0 to 3, which load the map,
 * create and place the player, then build the buttons and switch to field play (scene state 1).
 * Each frame, tick() runs the script runner, the renderer, melee, projectiles and enemy AI in that
 * order, and render() draws the world, HUD, scripts and messages on top. Key input goes first to
 * the script runner, then to the action panel while busy, then to the player or the map-select
 * cursor. The map id and spawn point are static, so startLevel can set them before the next world
 * is built.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overlays and messages shown through MainCanvas.showOverlay and showMessage are passed this
 * world, and the revive flow below relies on the onValueChanged(int, byte) answer coming back
 * here.
 */
public final class GameWorld
implements ValueListener, ValueListener2 {
    /**
     * Static so it outlives a disposed world. startLevel writes it and onStateEnter(0) reads it;
     * the value 100 marks the town (inTown) and is what enterDefaultMap loads.
     */
    public static int currentMapId;
    public Renderer renderer;
    public ActorController actorController;
    /**
     * Creature entries, also registered with the renderer by addEnemy, so removeEnemy must take
     * them out of both.
     */
    private Vector enemies = new Vector();
    /**
     * ActorSprite entries that are also renderer sprites; updateProjectiles walks this list each
     * field tick.
     */
    private Vector projectiles = new Vector();
    /**
     * Actor entries that are updated and tested against the player only while drawGears paints
     * them.
     */
    private Vector gears = new Vector();
    /**
     * DialogScreen entries, updated and tested against the player from drawEffects.
     */
    private Vector effects = new Vector();
    /**
     * Item pickups; setItemHidden and drawItems look them up by id and visibility.
     */
    private Vector uiItems = new Vector();
    /**
     * ActionCheck entries tested in insertion order by updateOverlays.
     */
    private Vector overlays = new Vector();
    /**
     * Created lazily by addAuxiliary, so findAuxiliary and dispose must accept null.
     */
    private Vector auxiliaries = null;
    private SoundIds topButton;
    private SoundIds bottomButton;
    /**
     * One button per non-simple skill of the player's active skill, or null when there are none;
     * every loop over it checks for null.
     */
    private SoundIds[] skillButtons;
    public GameScreen gameEngine;
    private DarlingScreen actionPanel;
    /**
     * Keyed by file name, or by sprite name plus image name, for loadSprite and getImage calls
     * made with keep set; dispose empties it.
     */
    private Hashtable cache = new Hashtable();
    public PlayerActor player;
    /**
     * Gets every key before the world does and draws above everything; while it has a current root
     * the player cannot interact, enemies are not driven and hits do not change the player's
     * target.
     */
    public EventScriptRunner uiController = new EventScriptRunner(this);
    /**
     * 0 until setup finishes (and again after dispose), 1 for field play, 4 for map select;
     * setSceneState refuses 0.
     */
    private byte sceneState;
    /**
     * Set by handleAction when the action panel accepts a state, cleared by resumeScene; while
     * set, presses go to the action panel and releases and holds are dropped.
     */
    public boolean busy;
    private boolean overlayHidden;
    private boolean hasMessage;
    private int messageY;
    private String messageText;
    public boolean inTown;
    /**
     * Static and raised together with busy; while set, tick stops after the script update and
     * floating texts stop moving.
     */
    public static boolean transitionLock;
    private static int spawnX;
    private static int spawnY;
    /**
     * Set by startLevel and consumed by onStateEnter(2), which clears it once the player has been
     * placed at spawnX and spawnY.
     */
    private static boolean hasSpawnPosition;
    /**
     * Set by startBlink and cleared by updateBlink when the blink counter reaches 0; while set,
     * tick only counts the blink down.
     */
    public boolean paused;
    /**
     * Each entry is an int array whose first slot is either a number to draw or an index into
     * textStrings.
     */
    private Vector floatingTexts = new Vector();
    /**
     * Holds glyph-index arrays or Strings that floating-text entries point at by index; it is
     * emptied only after every floating text is gone, so stored indexes never shift under a live
     * entry.
     */
    private Vector textStrings = new Vector();
    private static Image dodgeIcon = DrawUtil.loadImage("/res/ui/shanbi.png");
    /**
     * Remembers the previous floating number's y so two numbers added at the same height are
     * pushed apart.
     */
    private int lastTextY;
    /**
     * Negative while a shake runs and counts up to 0; -10000 is an endless shake that is never
     * incremented.
     */
    private int shakeCount;
    private int shakeSpeed;
    private int shakeAmplitude;
    /**
     * Runs from -n to n with n = shakeAmplitude / shakeSpeed, choosing the direction of each shift
     * step.
     */
    private int shakeOffset;
    /**
     * Negative while a flash runs and counts up to 0; -10000 means endless.
     */
    private int flashTimer;
    private int flashColor;
    private int flashPeriod;
    /**
     * Negative while a blink runs; updateBlink raises it by one per paused tick.
     */
    private int blinkCounter;
    /**
     * Marks that the next two-argument onValueChanged is the answer to the revive prompt.
     */
    private boolean reviveAsked;
    /**
     * Makes any later answer leave for the main menu.
     */
    private boolean exitRequested;

    /**
     * The static transitionLock is cleared here because a previous world may have left it set, and
     * the item store is pointed back at this world.
     */
    public GameWorld(GameScreen gameEngine) {
        this.gameEngine = gameEngine;
        transitionLock = false;
        this.actionPanel = new DarlingScreen(this);
        GameScreen.itemStore.game = this;
        System.out.println("gameEngine init currMapId=" + currentMapId + " runtime " + Runtime.getRuntime().freeMemory() / 1000L);
    }

    /**
     * Interaction needs all three: no script root, not busy, and field play.
     */
    public final boolean canInteract() {
        if (this.uiController.hasCurrentRoot()) {
            return false;
        }
        if (!this.busy && this.sceneState == 1) {
            return true;
        }
        return false;
    }

    /**
     * The world is ready once loading is done and field play has started (scene state 1).
     */
    public final boolean isReady() {
        return this.sceneState == 1;
    }

    /**
     * Needs the player and its active skill, which is why onStateEnter calls it only in step 3.
     * Touch regions are cleared first so buttons of an earlier world or skill set stop receiving
     * taps.
     */
    public final void buildButtons() {
        this.setupButton(true);
        this.setupButton(false);
        this.createSkillButtons();
        MainCanvas.clearTouchRegions();
        MainCanvas.addTouchRegion(this.topButton);
        MainCanvas.addTouchRegion(this.bottomButton);
        if (this.skillButtons != null) {
            for (int i = 0; i < this.skillButtons.length; ++i) {
                MainCanvas.addTouchRegion(this.skillButtons[i]);
            }
        }
    }

    /**
     * Reached only through drawPlayerPanel in field play, after buildButtons has created both item
     * buttons.
     */
    private void drawButtons(Graphics g) {
        this.topButton.paint(g);
        this.bottomButton.paint(g);
        if (this.skillButtons != null) {
            for (int i = 0; i < this.skillButtons.length; ++i) {
                this.skillButtons[i].paint(g);
            }
        }
    }

    /**
     * Tried in order top, bottom, then skill buttons, stopping at the first that reports a hit.
     * Before both item buttons exist it answers true, so onKeyPress hands no key to the player
     * during that time.
     */
    public final boolean hitButton(int keyCode) {
        if (this.topButton != null && this.bottomButton != null) {
            if (this.topButton.hit(keyCode)) {
                return true;
            }
            if (this.bottomButton.hit(keyCode)) {
                return true;
            }
            if (this.skillButtons != null) {
                for (int i = 0; i < this.skillButtons.length; ++i) {
                    if (!this.skillButtons[i].hit(keyCode)) continue;
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Two passes over the active skill's emitters: the first counts the non-simple ones so the
     * array can be sized exactly, the second builds one button per such emitter. For emitters
     * {simple, A, B}, count is 2 and A and B get slots 0 and 1.
     */
    private void createSkillButtons() {
        // Old skill buttons go first, so a darling with no active skill leaves none behind.
        this.skillButtons = null;
        if (this.player.activeSkill == null) {
            return;
        }
        SprayEmitter[] skills = this.player.activeSkill.skills;
        if (skills == null) {
            return;
        }
        int count = 0;
        int j = 0;
        // Simple emitters get no button and do not use up a slot or an x position.
        while (j < skills.length) {
            if (!skills[j].isSimple) {
                ++count;
            }
            ++j;
        }
        if (count == 0) {
            return;
        }
        this.skillButtons = new SoundIds[count];
        int slot = 0;
        int i = 0;
        while (i < skills.length) {
            if (!skills[i].isSimple) {
                this.skillButtons[slot] = new SoundIds(this, DarlingScreen.uiImages[3], DarlingScreen.numberImages[0], DarlingScreen.uiImages[18]);
                // Skill buttons take slot indexes from the end of slotNames going backward, and
                // any index below 0 is set to 0; button n is placed 30 pixels right of button n-1,
                // starting at x=120.
                int index = SoundIds.slotNames.length - 1 - slot;
                if (index <= -1) {
                    index = 0;
                }
                this.skillButtons[slot].setSlot(index);
                this.skillButtons[slot].target = skills[i];
                this.skillButtons[slot].setBounds(120 + slot * 30, 11, 30, 30);
                ++slot;
            }
            ++i;
        }
    }

    /**
     * The buttons are created once and then only rebound. Each call points the button at the last
     * entry of item type 3 (top) or type 4 (bottom), taking the loader's list when the item store
     * has none of that type, so a refill after use keeps the binding current. The two buttons sit
     * 30 pixels apart at x 170.
     */
    public final void setupButton(boolean top) {
        EntityData[] items = null;
        if (top) {
            if (this.topButton == null) {
                this.topButton = new SoundIds(this, DarlingScreen.uiImages[3], DarlingScreen.numberImages[0], null);
                this.topButton.setBounds(170, 5, 35, 30);
                this.topButton.itemButton = true;
            }
            // Type 3 items are the ones useItem treats as HP potions.
            items = GameScreen.itemStore.getItemsByType(3);
            if (items == null) {
                items = GameScreen.resourceLoader.loadItems(3);
            }
            this.topButton.target = items[items.length - 1];
            this.topButton.setSlot(0);
            return;
        }
        if (this.bottomButton == null) {
            this.bottomButton = new SoundIds(this, DarlingScreen.uiImages[3], DarlingScreen.numberImages[0], null);
            this.bottomButton.setBounds(170, 35, 35, 30);
            this.bottomButton.itemButton = true;
        }
        // Type 4 items are the ones useItem treats as MP potions.
        items = GameScreen.itemStore.getItemsByType(4);
        if (items == null) {
            items = GameScreen.resourceLoader.loadItems(4);
        }
        this.bottomButton.target = items[items.length - 1];
        this.bottomButton.setSlot(1);
    }

    /**
     * Tears down in dependency order: the player's skill is cleared before the player reference is
     * dropped, and the renderer and script runner release their own resources before being nulled.
     * sceneState goes back to 0 so isReady and canInteract report an unloaded world.
     */
    public final void dispose() {
        // The HUD buttons go with the world, so no tap reaches a disposed world.
        MainCanvas.clearTouchRegions();
        this.player.clearSkill();
        this.player.activeSkill = null;
        this.player = null;
        this.enemies.removeAllElements();
        this.enemies = null;
        this.projectiles.removeAllElements();
        this.projectiles = null;
        this.gears.removeAllElements();
        this.gears = null;
        this.effects.removeAllElements();
        this.effects = null;
        this.uiItems.removeAllElements();
        this.uiItems = null;
        this.overlays.removeAllElements();
        this.overlays = null;
        if (this.auxiliaries != null) {
            this.auxiliaries.removeAllElements();
            this.auxiliaries = null;
        }
        this.cache.clear();
        this.cache = null;
        this.renderer.release();
        this.renderer = null;
        this.uiController.release();
        this.uiController = null;
        this.sceneState = 0;
        this.mapImage = null;
        this.wordsImage = null;
        this.pointSprite = null;
    }

    public final void addOverlay(ActionCheck overlay) {
        this.overlays.addElement(overlay);
    }

    public final void drawOverlays(Graphics g, int offsetX, int offsetY) {
        // overlays are not drawn
    }

    /**
     * Overlays are tested against the player in order and the loop stops at the first one that
     * reports a collision, so at most one fires per call.
     */
    public final void updateOverlays() {
        if (this.overlays != null) {
            for (int i = 0; i < this.overlays.size(); ++i) {
                ActionCheck overlay = (ActionCheck)this.overlays.elementAt(i);
                if (!overlay.collidesWith(this.player, this)) continue;
                return;
            }
        }
    }

    public final void addItem(Item item) {
        this.uiItems.addElement(item);
    }

    public final void removeItem(Item item) {
        this.uiItems.removeElement(item);
    }

    /**
     * Only the first item with that id changes; when none matches, a log line is printed and
     * nothing else happens.
     */
    public final void setItemHidden(int id, boolean hidden) {
        int i = 0;
        while (i < this.uiItems.size()) {
            Item item = (Item)this.uiItems.elementAt(i);
            if (item.id == id) {
                item.body.visible = !hidden;
                return;
            }
            ++i;
        }
        System.out.println("<XXXX error XXX> hideItem find not id=" + id);
    }

    /**
     * An id of 0 or the player's own flags value gives the player; otherwise the first enemy whose
     * flags match is returned, or null when none does.
     */
    public final Role findUnit(int unitId) {
        if (this.player.flags == unitId || unitId == 0) {
            return this.player;
        }
        int i = 0;
        while (i < this.enemies.size()) {
            Creature enemy = (Creature)this.enemies.elementAt(i);
            if (enemy.flags == unitId) {
                return enemy;
            }
            ++i;
        }
        return null;
    }

    /**
     * Drawing and logic are combined: each visible item is culled against the 240 by 320 view,
     * painted, updated, ticked and tested for pickup in the same pass. Hidden items are skipped
     * completely, so they neither move nor can be picked up.
     */
    public final void drawItems(Graphics g, int offsetX, int offsetY) {
        if (this.uiItems != null) {
            int i = 0;
            while (i < this.uiItems.size()) {
                Item item = (Item)this.uiItems.elementAt(i);
                if (item != null && item.body.visible) {
                    item.updateOnScreen(this.renderer.viewX, this.renderer.viewY, 240, 320);
                    item.paintIfVisible(g, offsetX, offsetY);
                    item.update();
                    item.tickIfActive();
                    this.tryItemEffect(item, this.player);
                }
                ++i;
            }
        }
    }

    /**
     * A pickup needs an active item, a visible player and an overlap this frame; the item is moved
     * to state 4 before its buffs and goods are handed out.
     */
    private void tryItemEffect(Item item, PlayerActor player) {
        if (item.isActive() && player.body.visible && TileMover.isOverlappingNow(player, item)) {
            item.setState((byte)4);
            this.applyItemBuffs(item, player);
        }
    }

    public final void addEffect(DialogScreen effect) {
        this.effects.addElement(effect);
    }

    /**
     * Like drawItems, each effect is culled, painted and advanced while drawn, then tested against
     * the player; here tickIfActive runs before update.
     */
    public final void drawEffects(Graphics g, int offsetX, int offsetY) {
        if (this.effects != null) {
            int i = 0;
            while (i < this.effects.size()) {
                DialogScreen effect = (DialogScreen)this.effects.elementAt(i);
                if (effect != null) {
                    effect.updateOnScreen(this.renderer.viewX, this.renderer.viewY, 240, 320);
                    effect.paintIfVisible(g, offsetX, offsetY);
                    effect.tickIfActive();
                    effect.update();
                    this.applyEffect(effect, this.player);
                }
                ++i;
            }
        }
    }

    /**
     * Only an effect still in its initial state can be triggered, and only by a visible, living
     * player that collides with it; it then moves to state 2.
     */
    private void applyEffect(DialogScreen effect, PlayerActor player) {
        if (effect.isInitialState() && player.body.visible && player.hasHealth() && player.checkCollision(effect)) {
            effect.setState(2);
        }
    }

    /**
     * Linear search by id; null when the list was never created or nothing matches.
     */
    public final SpriteMover findAuxiliary(int objectId) {
        if (this.auxiliaries != null) {
            for (int i = 0; i < this.auxiliaries.size(); ++i) {
                SpriteMover auxiliary = (SpriteMover)this.auxiliaries.elementAt(i);
                if (auxiliary.id != objectId) continue;
                return auxiliary;
            }
        }
        return null;
    }

    public final void addAuxiliary(SpriteMover auxiliary) {
        if (this.auxiliaries == null) {
            this.auxiliaries = new Vector();
        }
        this.auxiliaries.addElement(auxiliary);
    }

    /**
     * Linear search returning the first gear with that id, or null.
     */
    public final Actor findGear(int id) {
        for (int i = 0; i < this.gears.size(); ++i) {
            Actor gear = (Actor)this.gears.elementAt(i);
            if (gear.id != id) continue;
            return gear;
        }
        return null;
    }

    /**
     * The gear's state is saved right after it joins the list.
     */
    public final void addGear(Actor gear) {
        System.out.println("addGear" + gear.id);
        this.gears.addElement(gear);
        gear.saveState();
    }

    /**
     * A gear hurts the player only when it has a target, the player is visible and controllable,
     * and the two overlap while moving. The player takes the gear's damage, then each buff in
     * gear.parts is applied with no source, and finally the gear's trigger is checked.
     */
    private void applyGear(Actor gear, Role player) {
        if (gear.hasTarget() && player.body.visible && player.canControl() && TileMover.isOverlappingMoving(gear, player)) {
            player.takeHit(gear.damage, gear.getX(), player.getX(), null, false);
            if (gear.parts != null) {
                for (int i = 0; i < gear.parts.length; ++i) {
                    this.applyBuffEffect(gear.parts[i], null, player);
                }
            }
            gear.checkTrigger();
        }
    }

    /**
     * Gears that cannot move are neither drawn nor tested against the player.
     */
    public final void drawGears(Graphics g, int offsetX, int offsetY) {
        if (this.gears != null) {
            int i = 0;
            while (i < this.gears.size()) {
                Actor gear = (Actor)this.gears.elementAt(i);
                if (gear != null && gear.canMove()) {
                    gear.updateOnScreen(this.renderer.viewX, this.renderer.viewY, 240, 320);
                    gear.paintIfVisible(g, offsetX, offsetY);
                    gear.update();
                    gear.tickIfActive();
                    this.applyGear(gear, this.player);
                }
                ++i;
            }
        }
    }

    /**
     * The projectile joins both this list and the renderer; front gives draw priority 3, otherwise
     * 2. A null projectile is ignored.
     */
    public final void addProjectile(ActorSprite projectile, boolean front) {
        if (projectile != null) {
            this.projectiles.addElement(projectile);
            if (front) {
                projectile.setPriority((byte)3);
            } else {
                projectile.setPriority((byte)2);
            }
            this.renderer.addSprite(projectile);
        }
    }

    /**
     * Removes from both places addProjectile added it to; null is ignored.
     */
    public final void removeProjectile(ActorSprite projectile) {
        if (projectile != null) {
            this.projectiles.removeElement(projectile);
            this.renderer.removeSprite(projectile);
        }
    }

    /**
     * Adds to the enemy list and to the renderer's sprites; null is ignored.
     */
    public final void addEnemy(Creature enemy) {
        if (enemy != null) {
            this.enemies.addElement(enemy);
            this.renderer.addSprite(enemy);
        }
    }

    public final void removeEnemy(Creature unit) {
        if (unit != null) {
            this.enemies.removeElement(unit);
            this.renderer.removeSprite(unit);
        }
    }

    /**
     * Static so it can run without a live world: it records the map and spawn point and asks
     * MainCanvas to enter the game, whose new world reads them in onStateEnter.
     */
    public static final void startLevel(int mapId, int spawnTileX, int spawnTileY, int mode) {
        spawnX = spawnTileX;
        spawnY = spawnTileY;
        currentMapId = mapId;
        hasSpawnPosition = true;
        MainCanvas.enterGame();
    }

    private void drawHud(Graphics g) {
        this.drawFloatingTexts(g);
    }

    /**
     * The player's bar is drawn at the top left and the current target's bar lower on screen. A
     * target whose state is 9, the value tick uses for the player's death, is dropped after its
     * bar is drawn once more.
     */
    private void drawPlayerPanel(Graphics g) {
        DarlingScreen.drawPlayerBar(g, 0, 0, this.player);
        if (this.player.target != null) {
            DarlingScreen.drawPlayerBar(g, 70, 280, this.player.target);
            if (this.player.target.state == 9) {
                this.player.target = null;
            }
        }
        this.drawButtons(g);
    }

    private Image wordsImage;
    private Image mapImage;
    private SpriteSheet markerSprite;
    private SpriteSheet pointSprite;
    private SpriteSheet mapSelectSprite;
    /**
     * Eight screen points for the map-select screen; index i matches markers[i] and the flag
     * checked by GameScreen.isFlagSet(i).
     */
    private static int[][] levelPositions;
    /**
     * The cursor on the map-select screen, moved by handleMapKey with wrap-around.
     */
    private int selectedIndex;
    /**
     * The marker set by setSelectedIndex, drawn with the map-select sprite independently of the
     * cursor.
     */
    private int mapSelectIndex;
    public int scrollOffset;

    /**
     * Hides the player panel, the soft keys and the talk mark during field play; the world itself
     * is still drawn.
     */
    public final void hideOverlay() {
        this.overlayHidden = true;
    }

    public final void showOverlay() {
        this.overlayHidden = false;
    }

    /**
     * Three paths: while the renderer is loading, only a black screen and the scripts are drawn;
     * while a flash is on, the world and scripts are drawn and the flash colour then covers the
     * whole screen; otherwise the world, the scene's HUD, the scripts and any message are drawn.
     * Shake and flash advance here, so they step once per drawn frame.
     */
    public final void render(Graphics g) {
        if (this.renderer.loading) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            this.uiController.render(g);
            return;
        }
        this.updateShakeOffset();
        this.updateFlash();
        if (this.renderer.flashing) {
            this.renderer.draw(g);
            this.uiController.render(g);
            this.drawFlash(g);
            return;
        }
        this.renderer.draw(g);
        switch (this.sceneState) {
            case 1: {
                this.drawHud(g);
                if (!this.overlayHidden) {
                    this.drawPlayerPanel(g);
                }
                // While busy, the action panel replaces the soft keys and talk mark.
                if (this.busy) {
                    this.actionPanel.render(g);
                    break;
                }
                if (this.overlayHidden) break;
                MainCanvas.drawSoftKey(g, 3, true);
                MainCanvas.drawSoftKey(g, 5, false);
                this.player.drawTalkMark(g, this.renderer.getOffsetX(), this.renderer.getOffsetY());
                break;
            }
            case 4: {
                this.drawMapSelect(g);
                break;
            }
            default: {
                break;
            }
        }
        this.uiController.render(g);
        if (this.hasMessage) {
            this.drawMessage(g);
        }
    }

    /**
     * Sprite ticking happens only during field play.
     */
    public final void updateMap() {
        switch (this.sceneState) {
            case 1: {
                this.renderer.tickSprites();
            }
        }
    }

    /**
     * The script runner updates every frame, even while transitionLock or a blink holds the rest
     * of the world. In field play the order is renderer update, melee, projectiles, then enemy AI,
     * and the AI is skipped while a script root is active.
     */
    public final void tick() {
        this.uiController.update();
        if (transitionLock) {
            return;
        }
        if (this.paused) {
            // A blink counts down here; when the one started by the player's death ends, the
            // revive prompt opens.
            if (this.blinkCounter < 0 && this.updateBlink() && !this.paused && this.player.state == 9) {
                this.onDialogResult();
            }
            return;
        }
        if (this.renderer == null) {
            return;
        }
        // The game clock advances by the last frame time only when the world is not locked or
        // paused.
        GameScreen.clock.advance(MainCanvas.lastFrameTime);
        switch (this.sceneState) {
            case 1: {
                this.renderer.update();
                this.processEnemyAttacks();
                this.updateProjectiles();
                if (this.uiController.hasCurrentRoot()) break;
                this.triggerEnemies();
            }
        }
    }

    /**
     * Setup steps run in order 0 to 3. Step 0 loads the map and, in the town (map 100), saves the
     * game; step 1 loads the map-select images only in the town; step 2 creates and places the
     * player; step 3 adds the player to the renderer, starts field play, builds the buttons and
     * starts the scripts.
     */
    public final void onStateEnter(int state) {
        switch (state) {
            case 0: {
                Role.loadActionSprite();
                this.actorController = new ActorController(this);
                Renderer.load(currentMapId, this);
                this.inTown = currentMapId == 100;
                if (this.inTown) {
                    GameScreen.saveGame();
                    return;
                }
                break;
            }
            case 1: {
                if (this.inTown) {
                    this.loadImages();
                    return;
                }
                break;
            }
            case 2: {
                this.player = new PlayerActor(this);
                // Without a startLevel spawn point, the player is placed at 100, 100 and the
                // camera is not focused on it.
                if (!hasSpawnPosition) {
                    this.player.faceAndStand((byte)3);
                    this.player.moveTo(100, 100, true);
                    return;
                }
                this.player.moveTo(spawnX, spawnY, true);
                this.player.snapToTileY();
                this.player.faceAndStand((byte)3);
                this.player.resetState();
                this.renderer.focus(this.player, true);
                hasSpawnPosition = false;
                return;
            }
            case 3: {
                this.player.refreshSkill();
                this.renderer.addSprite(this.player);
                // The scene becomes field play before the buttons are built and before the scripts
                // begin, so scripts start in a ready world.
                this.setSceneState((byte)1);
                this.buildButtons();
                this.uiController.beginRoot();
                break;
            }
        }
    }

    /**
     * The script runner may consume a key (false) or ask for a redraw; in both cases the world
     * ignores it. While busy, the action panel gets the key. In field play, codes 17 and 18 open
     * action-panel states 11 and 2, and other keys reach the player only when no HUD button takes
     * them.
     */
    public final void onKeyPress(int keyCode) {
        if (!this.uiController.onKeyPressed(keyCode)) {
            return;
        }
        if (this.uiController.redrawNeeded) {
            return;
        }
        if (this.busy) {
            this.actionPanel.keyPressed(keyCode);
            return;
        }
        switch (this.sceneState) {
            case 1: {
                switch (keyCode) {
                    case 17: {
                        this.handleAction((byte)11);
                        break;
                    }
                    case 18: {
                        this.handleAction((byte)2);
                        break;
                    }
                    default: {
                        if (this.hitButton(keyCode)) {
                            return;
                        }
                        this.player.onKey(keyCode);
                    }
                }
                break;
            }
            case 4: {
                this.handleMapKey(keyCode);
                break;
            }
        }
    }

    /**
     * Releases are dropped while busy, while scripts need a redraw, or while they wait for a key;
     * otherwise they reach the player only in field play.
     */
    public final void onKeyRelease(int keyCode) {
        if (this.busy) {
            return;
        }
        if (this.uiController.redrawNeeded || this.uiController.isWaitingForKey()) {
            return;
        }
        switch (this.sceneState) {
            case 1: {
                this.player.onKeyReleased(keyCode);
            }
        }
    }

    /**
     * Held keys follow the same filter as releases and are sent to the player's onKeyPressed.
     */
    public final void onKeyHold(int keyCode) {
        if (this.busy) {
            return;
        }
        if (this.uiController.redrawNeeded || this.uiController.isWaitingForKey()) {
            return;
        }
        switch (this.sceneState) {
            case 1: {
                this.player.onKeyPressed(keyCode);
            }
        }
    }

    /**
     * Looks in the cache first, then asks the resource loader, and only then builds a sheet from
     * /res/map/ files. With keep false the result is returned but not cached, so the next call
     * loads it again.
     */
    public final SpriteSheet loadSprite(String spriteFile, String imageFile, boolean keep) {
        SpriteSheet sprite = (SpriteSheet)this.getCache(spriteFile + imageFile);
        if (sprite == null) {
            sprite = GameScreen.resourceLoader.loadSprite(spriteFile, imageFile);
            if (sprite == null) {
                sprite = new SpriteSheet("/res/map/" + spriteFile, "/res/map/" + imageFile);
            }
            if (keep) {
                this.putCache(spriteFile + imageFile, sprite);
            }
        }
        return sprite;
    }

    /**
     * Cache first, then a load from /res/map/; only cached when keep is set.
     */
    public final Image getImage(String fileName, boolean keep) {
        Image image = (Image)this.getCache(fileName);
        if (image == null) {
            image = DrawUtil.loadImage("/res/map/" + fileName);
            if (keep) {
                this.putCache(fileName, image);
            }
        }
        return image;
    }

    public final void putCache(String key, Object value) {
        this.cache.put(key, value);
    }

    public final Object getCache(String key) {
        return this.cache.get(key);
    }

    /**
     * Only value 4 acts: the last profile gains 3 levels, the player's onDie runs, and items 1 and
     * 2 are each increased by 10.
     */
    public final void onValueChanged(int value) {
        if (value == 4) {
            PlayerActor.lastProfile.addLevels(3);
            this.player.onDie();
            GameScreen.itemStore.addItem(1, 10);
            GameScreen.itemStore.addItem(2, 10);
        }
    }

    /**
     * Nothing changes unless the action panel accepts the key. Then the world is marked busy and
     * locked and the player's state is reset, until resumeScene undoes it.
     */
    public final void handleAction(byte key) {
        if (!this.actionPanel.changeState(key)) {
            return;
        }
        this.busy = true;
        transitionLock = true;
        this.player.resetState();
    }

    /**
     * A null text hides the message; otherwise the text and its y are kept until replaced.
     */
    public final void setMessage(String text, int y) {
        if (text == null) {
            this.hasMessage = false;
            return;
        }
        this.hasMessage = true;
        this.messageText = text;
        this.messageY = y;
    }

    /**
     * The box is centred at x 120 with width 220, half a line plus 10 pixels below messageY.
     */
    private void drawMessage(Graphics g) {
        GameScreen.transitionEffects.drawTextBox(g, this.messageText, 120, this.messageY + DrawUtil.lineHeight / 2 + 10, 220, DrawUtil.textColor);
    }

    /**
     * Cases fall through in pairs: 13 and 15 move the cursor back, 14 and 16 move it forward, 17
     * and 19 choose, and 18 returns to field play. With eight positions, going back from 0 gives 7
     * and going forward from 7 gives 0.
     */
    private void handleMapKey(int keyCode) {
        switch (keyCode) {
            case 13: {
            }
            case 15: {
                --this.selectedIndex;
                if (this.selectedIndex >= 0) break;
                this.selectedIndex = levelPositions.length - 1;
                break;
            }
            case 14: {
            }
            case 16: {
                ++this.selectedIndex;
                if (this.selectedIndex <= levelPositions.length - 1) break;
                this.selectedIndex = 0;
                break;
            }
            case 17: {
            }
            case 19: {
                // A marker whose flag is not set only shows its label; an unlocked one starts its
                // level with mode 2 when its duration is 0, otherwise 3.
                if (!GameScreen.isFlagSet(this.selectedIndex)) {
                    MainCanvas.showOverlay(this, new String[]{GameScreen.resourceLoader.markers[this.selectedIndex].label}, (byte)0);
                    break;
                }
                startLevel(GameScreen.resourceLoader.markers[this.selectedIndex].mapId, GameScreen.resourceLoader.markers[this.selectedIndex].x, GameScreen.resourceLoader.markers[this.selectedIndex].y, GameScreen.resourceLoader.markers[this.selectedIndex].duration == 0 ? 2 : 3);
                break;
            }
            case 18: {
                this.setSceneState((byte)1);
            }
        }
    }

    private void loadImages() {
        this.wordsImage = DrawUtil.loadImage("/res/menu/words.png");
        this.mapImage = DrawUtil.loadImage("/res/map/map.png");
        this.markerSprite = new SpriteSheet("/res/menu/mao.sprite", "/res/menu/mao.png");
        this.pointSprite = new SpriteSheet("/res/menu/dian.sprite", "/res/menu/dian.png");
        this.mapSelectSprite = new SpriteSheet("/res/menu/map_select.sprite", "/res/menu/map_select-Z.png");
    }

    /**
     * Loads map 100, the town, at 110, 310.
     */
    public static final void enterDefaultMap() {
        GameWorld.startLevel(100, 110, 310, 3);
    }

    /**
     * Each point uses sprite action 1 under the cursor, 2 when unlocked and 0 when locked, and
     * unlocked points also get a label taken from wordsImage in strips one eighth of its height,
     * strip i for point i. The map-select sprite marks mapSelectIndex and the marker sprite marks
     * the cursor, each advancing one frame per draw.
     */
    private void drawMapSelect(Graphics g) {
        g.drawImage(this.mapImage, 0, 0, 0);
        for (int i = 0; i < levelPositions.length; ++i) {
            if (this.selectedIndex == i) {
                this.pointSprite.setAction(1);
            } else if (GameScreen.isFlagSet(i)) {
                this.pointSprite.setAction(2);
            } else {
                this.pointSprite.setAction(0);
            }
            this.pointSprite.paint(g, levelPositions[i][0], levelPositions[i][1]);
            if (!GameScreen.isFlagSet(i)) continue;
            DrawUtil.drawFrame(g, this.wordsImage, levelPositions[i][0] - this.wordsImage.getWidth() / 2, levelPositions[i][1] - 30, this.wordsImage.getWidth(), this.wordsImage.getHeight() >> 3, i, 0);
        }
        this.mapSelectSprite.paint(g, levelPositions[this.mapSelectIndex][0], levelPositions[this.mapSelectIndex][1]);
        this.mapSelectSprite.nextFrame();
        this.markerSprite.paint(g, levelPositions[this.selectedIndex][0], levelPositions[this.selectedIndex][1]);
        this.markerSprite.nextFrame();
        MainCanvas.drawSoftKey(g, 0, true);
        MainCanvas.drawSoftKey(g, 1, false);
        GameScreen.transitionEffects.drawPanel(g, 20, 210, 200, 70);
        // drawScrollText returns how far the description can scroll; 0 or less means it fits and
        // the scroll stays reset to 0.
        int scrollRange = 0;
        // scrollOffset scrolls the description up one pixel a frame. Past the end it is set to -50,
        // so the text comes back in from below the 50-pixel box before the scroll starts again.
        if ((scrollRange = DrawUtil.drawScrollText(g, GameScreen.resourceLoader.markers[this.selectedIndex].description, 30, 220, 180, 50, DrawUtil.textColor, this.scrollOffset)) > 0) {
            ++this.scrollOffset;
            if (this.scrollOffset > scrollRange) {
                this.scrollOffset = -50;
            }
        } else {
            this.scrollOffset = 0;
        }
    }

    static {
        levelPositions = new int[][]{{33, 130}, {67, 180}, {150, 196}, {186, 154}, {178, 89}, {44, 83}, {116, 130}, {220, 56}};
    }

    /**
     * Refusing 0 leaves dispose as the only place that returns the world to its unloaded state.
     */
    public final void setSceneState(byte sceneState) {
        if (sceneState == 0) {
            return;
        }
        this.sceneState = sceneState;
    }

    /**
     * Each enemy is driven by the actor controller. If one of them pauses the world, the rest are
     * not driven this tick.
     */
    private void triggerEnemies() {
        if (this.enemies != null) {
            int i = 0;
            while (i < this.enemies.size()) {
                Creature enemy = (Creature)this.enemies.elementAt(i);
                this.actorController.update(enemy, this);
                if (this.paused) {
                    return;
                }
                ++i;
            }
        }
    }

    /**
     * Returns -1 unless the attacker is in state 3, alive and colliding with a controllable
     * defender. Otherwise damage is attack minus defence clamped at 0, plus
     * DrawUtil.randomRange(1, 5); attack 20 against defence 25 leaves only that random bonus.
     */
    private int computeDamage(Role attacker, Role defender) {
        if (attacker.state == 3 && defender.canControl() && attacker.hasHealth() && attacker.checkCollision(defender)) {
            int attack = attacker.stats.getAttack();
            int damage = (attack = attack - defender.stats.getDefense()) < 0 ? 0 : attack;
            return damage + DrawUtil.randomRange(1, 5);
        }
        return -1;
    }

    /**
     * A projectile must be ready and the target controllable. Layer 3 projectiles hit nothing and
     * camp 3 targets are never hit; camps 0 and 4 ignore layer 1, camps 1 and 2 ignore layer 0.
     * Only after these filters does the moving-overlap test decide.
     */
    private final boolean isTargetValid(ActorSprite projectile, Role target) {
        if (!projectile.isReady() || !target.canControl() || projectile.layer == 3 || target.camp == 3) {
            return false;
        }
        if ((target.camp == 0 || target.camp == 4) && projectile.layer == 1) {
            return false;
        }
        if ((target.camp == 1 || target.camp == 2) && projectile.layer == 0) {
            return false;
        }
        if (TileMover.isOverlappingMoving(projectile, target)) {
            return true;
        }
        return false;
    }

    /**
     * Camp 2 defenders use their dodge unchanged; others gain one point per level they have over
     * the attacker. Dodge 10 with defender level 10 against attacker level 12 gives 8.
     */
    private final int computeDodgeChance(Role attacker, Role defender) {
        if (defender.camp == 2) {
            return defender.stats.getDodge();
        }
        return defender.stats.getDodge() - attacker.stats.level + defender.stats.level;
    }

    /**
     * One point per level the attacker has over the defender; crit 5 at level 12 against level 10
     * gives 7.
     */
    private final int computeCritChance(Role attacker, Role defender) {
        return attacker.stats.getCrit() + attacker.stats.level - defender.stats.level;
    }

    private void shakeOnCritical() {
        this.shakeScreen(2, 2, 2);
    }

    /**
     * Dodge is rolled first: a dodge shows the dodge icon 10 pixels left of the defender, deals
     * nothing and returns false. A critical multiplies damage by 200 plus the level difference,
     * over 100, and shakes the screen; 30 damage at levels 12 against 10 becomes 30 * 202 / 100 =
     * 60. Any landed hit returns true.
     */
    private boolean attack(int damage, Role attacker, Role defender, MapObjectDef atkInfo) {
        int dodgeChance = this.computeDodgeChance(attacker, defender);
        if (DrawUtil.rollPercent(dodgeChance)) {
            this.addFloatingText(0, defender.getX() - 10, defender.getY(), 4);
            return false;
        }
        if (DrawUtil.rollPercent(this.computeCritChance(attacker, defender))) {
            int mag = damage * (200 + attacker.stats.level - defender.stats.level);
            damage = mag / 100;
            defender.takeHit(damage, attacker.getX(), defender.getX(), atkInfo, true);
            this.shakeOnCritical();
        } else {
            defender.takeHit(damage, attacker.getX(), defender.getX(), atkInfo, false);
        }
        return true;
    }

    /**
     * Camp 4 enemies neither hit nor get hit here. Of the enemies that could hit the player, only
     * the one with the highest damage (the first on a tie) lands a hit, once per tick and after
     * the loop. The player, if alive at the start, can hit every enemy it collides with in the
     * same tick.
     */
    private void processEnemyAttacks() {
        int maxDamage = 0;
        Creature enemy = null;
        boolean canHit = this.player.hasHealth();
        int i = 0;
        while (i < this.enemies.size()) {
            Creature unit = (Creature)this.enemies.elementAt(i);
            if (unit.camp == 4) {
                ++i;
                continue;
            }
            int damage = this.computeDamage(unit, this.player);
            if (damage > maxDamage) {
                maxDamage = damage;
                enemy = unit;
            }
            if (canHit) {
                int playerDamage = this.computeDamage(this.player, unit);
                if (playerDamage > 0 && this.attack(playerDamage, this.player, unit, null) && !this.uiController.hasCurrentRoot()) {
                    this.player.target = unit;
                }
            }
            ++i;
        }
        if (maxDamage > 0) {
            this.attack(maxDamage, enemy, this.player, null);
        }
    }

    /**
     * Only projectiles past frame 0 deal damage. One projectile can hit several enemies and the
     * player in the same tick, each taking power minus defence clamped at 0 plus the random bonus.
     */
    private void updateProjectiles() {
        int i = 0;
        while (i < this.projectiles.size()) {
            ActorSprite projectile = (ActorSprite)this.projectiles.elementAt(i);
            boolean hit = false;
            if (projectile.body.getFrame() > 0) {
                int damage = 0;
                int ei = 0;
                while (ei < this.enemies.size()) {
                    Creature enemy = (Creature)this.enemies.elementAt(ei);
                    if (this.isTargetValid(projectile, enemy)) {
                        int power = projectile.power - enemy.stats.getDefense();
                        damage = power < 0 ? 0 : power;
                        hit = this.attack(damage + DrawUtil.randomRange(1, 5), projectile.owner, enemy, null);
                        projectile.setTarget(enemy);
                        if (hit && !this.uiController.hasCurrentRoot()) {
                            this.player.target = enemy;
                        }
                    }
                    ++ei;
                }
                if (this.isTargetValid(projectile, this.player)) {
                    int power = projectile.power - this.player.stats.getDefense();
                    damage = power < 0 ? 0 : power;
                    hit = this.attack(damage + DrawUtil.randomRange(1, 5), projectile.owner, this.player, null);
                    projectile.setTarget(this.player);
                }
                // hit holds the result of the last attack made for this projectile, and the target
                // is cleared when that attack missed or none was made.
                if (!hit) {
                    projectile.setTarget(null);
                }
            }
            ++i;
        }
    }

    // each entry: {value or text index, age, x, y, kind, extra}
    private void drawFloatingTexts(Graphics g) {
        // Kinds: -2 draws a glyph-index text and, when the extra value is positive, an icon frame
        // and that number; -1 draws a String in the colour stored in the extra slot; 0 to 3 draw
        // the number with numberImages[kind + 4]; 4 draws the dodge icon. Positions are world
        // coordinates shifted by the renderer's offset.
        if (this.floatingTexts.size() <= 0) {
            if (this.textStrings.size() > 0) {
                this.textStrings.removeAllElements();
            }
            return;
        }
        int i = 0;
        while (i < this.floatingTexts.size()) {
            int[] floatInfo = (int[])this.floatingTexts.elementAt(i);
            switch (floatInfo[4]) {
                case -2: {
                    int[] textArrayNumber = (int[])this.textStrings.elementAt(floatInfo[0]);
                    int textY = floatInfo[3] + this.renderer.getOffsetY();
                    int nextDrawNumberX = GameScreen.fontRenderer.drawText(g, textArrayNumber, floatInfo[2] + this.renderer.getOffsetX(), textY);
                    if (floatInfo[5] <= 0) break;
                    DrawUtil.drawFrame(g, DarlingScreen.numberImages[9], nextDrawNumberX, textY + 2, DarlingScreen.numberImages[9].getWidth() / 11, DarlingScreen.numberImages[9].getHeight(), 10, 1);
                    DrawUtil.drawNumber(g, DarlingScreen.numberImages[9], floatInfo[5], nextDrawNumberX + 9, textY + 2, 11);
                    break;
                }
                case -1: {
                    g.setColor(floatInfo[5]);
                    g.drawString((String)this.textStrings.elementAt(floatInfo[0]), floatInfo[2] + this.renderer.getOffsetX(), floatInfo[3] + this.renderer.getOffsetY(), 0);
                    break;
                }
                case 3: 
                case 2: 
                case 1: 
                case 0: {
                    DrawUtil.drawNumber(g, DarlingScreen.numberImages[floatInfo[4] + 4], floatInfo[0], floatInfo[2] + this.renderer.getOffsetX(), floatInfo[3] + this.renderer.getOffsetY(), 10);
                    break;
                }
                case 4: {
                    g.drawImage(dodgeIcon, floatInfo[2] + this.renderer.getOffsetX(), floatInfo[3] + this.renderer.getOffsetY(), 0);
                    break;
                }
                default: {
                    break;
                }
            }
            // While transitionLock is set the remaining entries are drawn no further and nothing
            // moves or ages.
            if (transitionLock) {
                return;
            }
            // The entry rises by 8 minus its age: 8, 7, ... 1, 0 pixels, then sinks 1 on its last
            // frame, a net rise of 35 pixels.
            floatInfo[3] = floatInfo[3] - (8 - floatInfo[1]);
            // Post-increment compares the old age, so an entry is removed on the frame its age was
            // 9, after about ten drawn frames; i-- keeps the following entry from being skipped
            // after removeElementAt shifts the vector.
            if (floatInfo[1]++ > 8) {
                this.floatingTexts.removeElementAt(i--);
            }
            ++i;
        }
    }

    /**
     * Each non-null row is stored in textStrings and gets an entry pointing at it, centred on x
     * and placed one line below the previous row. If textStrings already holds 2 arrays, the new
     * entries point at 2, 3 and so on. extras, when given, must be as long as texts.
     */
    public final void addFloatingTexts(int[][] texts, int[] extras, int x, int y) {
        int startIndex = this.textStrings.size();
        int i = 0;
        while (i < texts.length) {
            if (texts[i] != null) {
                this.textStrings.addElement(texts[i]);
                this.floatingTexts.addElement(new int[]{startIndex, 0, x - GameScreen.fontRenderer.getTextWidth(texts[i]) / 2, y + i * GameScreen.fontRenderer.getLineHeight(), -2, extras == null ? 0 : extras[i]});
                ++startIndex;
            }
            ++i;
        }
    }

    /**
     * Negative values are shown as positive. A number at the same y as the previous one moves 20
     * pixels down, and x is shifted left by 5 pixels per digit, so 123 starts 15 pixels left of x.
     */
    public final void addFloatingText(int value, int x, int y, int kind) {
        if (value < 0) {
            value = Math.abs(value);
        }
        if (this.lastTextY == y) {
            y += 20;
        }
        this.lastTextY = y;
        int w = 5 * Integer.toString(value).length();
        this.floatingTexts.addElement(new int[]{value, 0, x - w, y, kind});
    }

    /**
     * Stops a shake at once and puts the view back at shift 0, 0.
     */
    public final void resetShake() {
        this.shakeCount = 0;
        this.renderer.shift(0, 0);
    }

    /**
     * Runs only while flashTimer is negative and a renderer exists. With period 4 and count 1 the
     * timer starts at -8 and steps -7, -6, -5, ... 0; the remainders 3, 2, 1, 0 show on, on, off,
     * off, twice, and reaching 0 resets the flash.
     */
    private void updateFlash() {
        if (this.flashTimer < 0) {
            if (this.flashTimer != -10000) {
                ++this.flashTimer;
            }
            if (this.renderer == null) {
                this.resetFlash();
                return;
            }
            // The flash is on for the half of each period that is later in the remainder cycle.
            if (-this.flashTimer % this.flashPeriod >= this.flashPeriod / 2) {
                this.renderer.flashing = true;
            } else {
                this.renderer.flashing = false;
            }
            if (this.flashTimer >= 0) {
                this.resetFlash();
            }
        }
    }

    /**
     * Covers the whole 240 by 320 screen with the flash colour.
     */
    private void drawFlash(Graphics g) {
        if (this.renderer.flashing) {
            g.setColor(this.flashColor);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Each step moves the view by shakeSpeed, up while shakeOffset is negative and down otherwise.
     * When the offset passes n it restarts at -n and one cycle is counted. With speed 4 and
     * amplitude 4, n is 1 and a cycle takes three frames, so onLose's 16 cycles last 48 frames.
     */
    private void updateShakeOffset() {
        if (this.shakeCount < 0) {
            if (this.shakeOffset < 0) {
                this.renderer.shift(0, -this.shakeSpeed);
            } else {
                this.renderer.shift(0, this.shakeSpeed);
            }
            ++this.shakeOffset;
            if (this.shakeOffset > this.shakeAmplitude / this.shakeSpeed) {
                this.shakeOffset = -this.shakeAmplitude / this.shakeSpeed;
                if (this.shakeCount != -10000) {
                    ++this.shakeCount;
                }
                if (this.shakeCount == 0) {
                    this.resetShake();
                }
            }
        }
    }

    /**
     * A new shake is ignored while one is running. A count of -1 makes it endless. The amplitude
     * is rounded down to a multiple of the speed and raised to one speed step if that gives 0:
     * amplitude 5 at speed 2 becomes 4, and amplitude 2 at speed 2 starts the offset at -1.
     */
    public final void shakeScreen(int count, int speed, int amplitude) {
        System.out.println("setShakeScreen count=" + count + "speed=" + speed + "fudu=" + amplitude);
        if (this.shakeCount < 0) {
            return;
        }
        if (count != -1) {
            this.shakeCount = -count;
        } else {
            this.shakeCount = -10000;
        }
        this.shakeSpeed = speed;
        this.shakeAmplitude = amplitude / this.shakeSpeed * this.shakeSpeed;
        if (this.shakeAmplitude == 0) {
            this.shakeAmplitude = this.shakeSpeed;
        }
        this.shakeOffset = -this.shakeAmplitude / this.shakeSpeed;
    }

    /**
     * Ends any flash and clears the renderer's flash flag and state.
     */
    public final void resetFlash() {
        this.flashTimer = 0;
        this.renderer.flashing = false;
        this.renderer.flashState = 0;
    }

    /**
     * Unlike shakeScreen, a new flash replaces one that is running. A period below 1 is raised to
     * 1, which keeps the remainder in updateFlash defined.
     */
    public final void setFlash(int count, int color, int period) {
        this.flashColor = color;
        this.flashPeriod = period;
        if (this.flashPeriod < 1) {
            this.flashPeriod = 1;
        }
        if (count == -1) {
            this.flashTimer = -10000;
        } else {
            // The timer counts up from -2 * period * count to 0, so each flash lasts two periods
            // of frames. Count -1 gives -10000, which is never incremented, so that flash keeps
            // going until resetFlash.
            this.flashTimer = -2 * this.flashPeriod * count;
        }
        this.renderer.flashState = -1;
    }

    public final void startBlink(int count) {
        // blinkCounter counts up from -count to 0, and paused holds the world until it gets there.
        this.blinkCounter = -count;
        this.paused = true;
    }

    /**
     * Steps the counter by one. It answers true every second step and on the step that reaches 0,
     * which also unpauses the world. A blink of 16 answers false at -15, true at -14, and so on up
     * to 0.
     */
    public final boolean updateBlink() {
        ++this.blinkCounter;
        if (this.blinkCounter >= 0) {
            this.paused = false;
            return true;
        }
        if (this.blinkCounter % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * A null table gives null; otherwise each row's five ints go to Buff.create in order.
     */
    public static final Buff[] toBuffs(int[][] array) {
        Buff[] result = null;
        if (array == null) {
            return null;
        }
        result = new Buff[array.length];
        int i = 0;
        while (i < array.length) {
            result[i] = Buff.create(array[i][0], array[i][1], array[i][2], array[i][3], array[i][4]);
            ++i;
        }
        return result;
    }

    /**
     * With on set every non-null buff is applied; with on cleared only timed ones are.
     */
    public final void applyBuffList(SprayEmitter gear, Role source, Role target, boolean on) {
        // Script effects (drawEffect, addEffects) are projectiles with no skill attached.
        if (gear != null && gear.buffs != null) {
            for (int i = 0; i < gear.buffs.length; ++i) {
                if (gear.buffs[i] == null || !on && !gear.buffs[i].timed) continue;
                this.applyBuffEffect(gear.buffs[i], source, target);
            }
        }
    }

    /**
     * A fresh Buff is built from each row on every pickup, with the target as its own source.
     * Goods are scaled by the item's count.
     */
    public final void applyItemBuffs(Item item, Role target) {
        if (item.data.buffs != null) {
            int i = 0;
            while (i < item.data.buffs.length) {
                this.applyBuffEffect(Buff.create(item.data.buffs[i][0], item.data.buffs[i][1], item.data.buffs[i][2], item.data.buffs[i][3], item.data.buffs[i][4]), target, target);
                ++i;
            }
        }
        if (item.data.goods != null) {
            this.addGoodsItems(item.count, item.data.goods, target.getX(), target.getY());
        }
    }

    /**
     * Nothing happens for a null or used-up entity. Types 3, 4 and 1 refuse when HP, MP or level
     * is already at its maximum, showing a message when show is set or a floating text otherwise,
     * and nothing is spent. Other types go straight to their buffs. Every use that gets past the
     * checks removes one from the item store.
     */
    public final void useItem(EntityData entity, boolean show) {
        if (entity == null || entity.count == 0) {
            return;
        }
        if (!entity.usable) {
            if (show) {
                MainCanvas.showOverlay(this, GameMessages.cannotUse, (byte)0);
            }
            return;
        }
        switch (entity.type) {
            default: {
                break;
            }
            case 3: {
                if (this.player.stats.getHpValue() >= this.player.stats.getMaxHp()) {
                    if (show) {
                        MainCanvas.showOverlay(this, new String[]{"\u751f\u547d\u503c\u5df2\u6ee1"}, (byte)0);
                        return;
                    }
                    this.addFloatingTexts(new int[][]{GameScreen.fontRenderer.toIndices("\u751f\u547d\u503c\u5df2\u6ee1")}, null, this.player.getX(), this.player.getY());
                    return;
                }
                // Heals value plus a percent of max HP, at least 1; value 50 with 10 percent of
                // 300 gives 80. A positive applyDamage amount heals here, as in buff 20.
                int amount = entity.value + this.player.stats.getMaxHp() * entity.percent / 100;
                this.player.applyDamage(amount > 0 ? amount : 1, false);
                break;
            }
            case 4: {
                if (this.player.stats.getMp() >= this.player.stats.getMaxMp()) {
                    if (show) {
                        MainCanvas.showOverlay(this, new String[]{"\u9b54\u6cd5\u503c\u5df2\u6ee1"}, (byte)0);
                        return;
                    }
                    this.addFloatingTexts(new int[][]{GameScreen.fontRenderer.toIndices("\u9b54\u6cd5\u503c\u5df2\u6ee1")}, null, this.player.getX(), this.player.getY());
                    return;
                }
                // MP gain follows the same rule as the HP heal, at least 1.
                int amount = entity.value + this.player.stats.getMaxMp() * entity.percent / 100;
                this.player.onMpChange(amount > 0 ? amount : 1);
                break;
            }
            case 1: {
                if (this.player.stats.level >= PlayerStats.maxLevel) {
                    if (show) {
                        MainCanvas.showOverlay(this, new String[]{"\u7b49\u7ea7\u5df2\u5230\u6700\u5927"}, (byte)0);
                        return;
                    }
                    this.addFloatingTexts(new int[][]{GameScreen.fontRenderer.toIndices("\u7b49\u7ea7\u5df2\u5230\u6700\u5927")}, null, this.player.getX(), this.player.getY());
                    return;
                }
                // Level items add entity.value levels directly.
                this.player.stats.addLevels(entity.value);
                if (show) {
                    MainCanvas.showOverlay(this, GameMessages.useSuccess, (byte)0);
                }
            }
        }
        if (entity.buffs != null) {
            int i = 0;
            while (i < entity.buffs.length) {
                this.applyBuffEffect(Buff.create(entity.buffs[i][0], entity.buffs[i][1], entity.buffs[i][2], entity.buffs[i][3], entity.buffs[i][4]), this.player, this.player);
                ++i;
            }
        }
        GameScreen.itemStore.addItem(entity.id, -1);
    }

    /**
     * Each goods row is {item id, count per unit}; the store gets count times amount. A row the
     * store rejects leaves a null name and an extra of 0, so addFloatingTexts skips it.
     */
    public final void addGoodsItems(int amount, int[][] goods, int x, int y) {
        int[][] textNumbers = new int[goods.length][];
        int[] extras = new int[goods.length];
        int i = 0;
        while (i < goods.length) {
            EntityData goodsData;
            if ((goodsData = GameScreen.itemStore.addItem(goods[i][0], goods[i][1] * amount)) != null) {
                textNumbers[i] = goodsData.nameText;
                extras[i] = goods[i][1] * amount;
            } else {
                System.out.println("<<addGoods  error>> id=" + goods[i][0]);
            }
            ++i;
        }
        this.addFloatingTexts(textNumbers, extras, x, y);
    }

    /**
     * Removes every category-1 buff; stepping i back keeps the element that slides into the freed
     * slot from being skipped.
     */
    private void removeTemporaryBuffs(Role target) {
        if (target.buffs != null) {
            int i = 0;
            while (i < target.buffs.size()) {
                Buff buff = (Buff)target.buffs.elementAt(i);
                if (buff.category == 1) {
                    target.buffs.removeElementAt(i);
                    --i;
                }
                ++i;
            }
        }
    }

    public final void applyBuffEffect(Buff buff, Role source, Role target) {
        int gain;
        // A buff only applies when its timed flag agrees with whether a target is given, so
        // types that need a target are skipped when target is null.
        if (buff == null || buff.chance == 0) {
            return;
        }
        if (target == null && buff.timed) {
            return;
        }
        if (target != null && !buff.timed) {
            return;
        }
        // Category-1 buffs do not land on a target that is dead or stunned.
        if (buff.category == 1 && (target.dead || target.stunned)) {
            return;
        }
        if (buff.chance != 100 && !DrawUtil.rollPercent(buff.chance)) {
            return;
        }
        switch (buff.id) {
            case 1: {
                // Buff 1 changes MP by value plus percent of max MP; buffs 18 and 19 both deal
                // value plus percent of max HP as damage.
                target.onMpChange(buff.value + buff.percent * target.stats.getMaxMp() / 100);
                break;
            }
            case 18: {
                target.applyDamage(-(buff.value + buff.percent * target.stats.getMaxHp() / 100), false);
                break;
            }
            case 20: {
                // Buff 20 heals only a target below max HP, by at least 1.
                if (target.stats.getHpValue() >= target.stats.getMaxHp()) break;
                int heal = buff.value + buff.percent * target.stats.getMaxHp() / 100;
                target.applyDamage(heal > 0 ? heal : 1, false);
                break;
            }
            case 19: {
                target.applyDamage(-(buff.value + buff.percent * target.stats.getMaxHp() / 100), false);
                break;
            }
            case 16: {
                // Buff 16 strips the category-1 buffs of a target that is not stunned.
                if (target.stunned) break;
                this.removeTemporaryBuffs(target);
                break;
            }
            case 23: {
                // Buffs 23, 33 and 31 each add a timed buff (17, 27 and 19) with chance 100 that
                // keeps the same duration, value and percent, so its effect runs through
                // applyBuffStart and applyBuffEnd.
                target.addBuff(Buff.create(17, 100, buff.duration, buff.value, buff.percent));
                break;
            }
            case 21: {
                gain = buff.value;
                // The buff only applies if its value is above the target's throw resistance
                // (data.flags); a resistance of 100 counts as already at the top.
                if (target.data.flags == 100 || (gain -= target.data.flags) <= 0) {
                    System.out.println("Buff_PaoHou mgSpeed is Max!!!");
                    break;
                }
                // With value 30 and flags 10 the gain is 20, giving startHitBack(20, 0, source,
                // 1).
                target.startHitBack(gain, 0, source, 1);
                break;
            }
            // Buff 22 takes flags from both value and percent: both gains positive push in both
            // directions (mode 2), otherwise whichever one is positive is used alone, and when
            // neither is positive only a log line is printed.
            case 22: {
                if (target.data.flags != 100) {
                    int moveGain = buff.value - target.data.flags;
                    int attackGain = buff.percent - target.data.flags;
                    if (moveGain > 0 && attackGain > 0) {
                        target.startHitBack(moveGain, -attackGain, source, 2);
                        break;
                    }
                    if (moveGain > 0) {
                        target.startHitBack(moveGain, 0, source, 1);
                        break;
                    }
                    if (attackGain > 0) {
                        target.startHitBack(0, -attackGain, source, 0);
                        break;
                    }
                }
                System.out.println("Buff_PaoXieHou mgSpeed is Max!!!");
                break;
            }
            case 26: {
                // Buff 26 uses only the vertical push, negated, with mode 0.
                gain = buff.value;
                if (target.data.flags == 100 || (gain -= target.data.flags) <= 0) {
                    System.out.println("Buff_PaoShang mgSpeed is Max!!!");
                    break;
                }
                target.startHitBack(0, -gain, source, 0);
                break;
            }
            case 33: {
                target.addBuff(Buff.create(27, 100, buff.duration, buff.value, buff.percent));
                break;
            }
            case 31: {
                target.addBuff(Buff.create(19, 100, buff.duration, buff.value, buff.percent));
                break;
            }
            case 30: {
                // Buff 30 pauses the world for a blink of value ticks; buff 24 runs one shake
                // cycle with value as speed and percent as amplitude.
                this.startBlink(buff.value);
                break;
            }
            case 24: {
                this.shakeScreen(1, buff.value, buff.percent);
                break;
            }
            case 25: {
                break;
            }
        }
    }

    /**
     * Starts the lasting part of a timed buff on a non-null target. Every change here is undone
     * with the opposite sign in applyBuffEnd, so a new case must be added to both. Buff 28 falls
     * through to 8 and sets dead the same way.
     */
    public final void applyBuffStart(Buff buff, Role source, Role target) {
        if (target == null || !buff.timed) {
            return;
        }
        switch (buff.id) {
            case 2: {
                target.stats.addAttackGrowth(buff.value, buff.percent);
                break;
            }
            case 3: {
                target.stats.addDefenseGrowth(buff.value, buff.percent);
                break;
            }
            case 4: {
                target.stats.addDodgeGrowth(buff.value, buff.percent);
                break;
            }
            case 5: {
                target.stats.addCritGrowth(buff.value, buff.percent);
                break;
            }
            case 12: {
                target.stats.addAttackGrowth(-buff.value, -buff.percent);
                break;
            }
            case 13: {
                target.stats.addDefenseGrowth(-buff.value, -buff.percent);
                break;
            }
            case 14: {
                target.stats.addDodgeGrowth(-buff.value, -buff.percent);
                break;
            }
            case 15: {
                target.stats.addCritGrowth(-buff.value, -buff.percent);
                break;
            }
            case 6: {
                // Buff 6 adds walking speed and buff 7 lowers jumpSpeedY by value; buff 17 trades
                // value walking speed for percent of jumpSpeedY.
                target.walkSpeed += buff.value;
                break;
            }
            case 7: {
                target.jumpSpeedY -= buff.value;
                break;
            }
            case 17: {
                target.walkSpeed -= buff.value;
                target.jumpSpeedY += buff.percent;
                break;
            }
            case 16: {
                target.stunned = true;
                break;
            }
            case 27: {
                target.canAct = false;
                break;
            }
            case 28: {
            }
            case 8: {
                target.dead = true;
                break;
            }
        }
    }

    /**
     * Mirrors applyBuffStart case by case, restoring stats, speeds and the stunned, canAct and
     * dead flags.
     */
    public final void applyBuffEnd(Buff buff, Role source, Role target) {
        if (target == null || !buff.timed) {
            return;
        }
        switch (buff.id) {
            case 2: {
                target.stats.addAttackGrowth(-buff.value, -buff.percent);
                break;
            }
            case 3: {
                target.stats.addDefenseGrowth(-buff.value, -buff.percent);
                break;
            }
            case 4: {
                target.stats.addDodgeGrowth(-buff.value, -buff.percent);
                break;
            }
            case 5: {
                target.stats.addCritGrowth(-buff.value, -buff.percent);
                break;
            }
            case 12: {
                target.stats.addAttackGrowth(buff.value, buff.percent);
                break;
            }
            case 13: {
                target.stats.addDefenseGrowth(buff.value, buff.percent);
                break;
            }
            case 14: {
                target.stats.addDodgeGrowth(buff.value, buff.percent);
                break;
            }
            case 15: {
                target.stats.addCritGrowth(buff.value, buff.percent);
                break;
            }
            case 6: {
                target.walkSpeed -= buff.value;
                break;
            }
            case 7: {
                target.jumpSpeedY += buff.value;
                break;
            }
            case 17: {
                target.walkSpeed += buff.value;
                target.jumpSpeedY -= buff.percent;
                break;
            }
            case 16: {
                target.stunned = false;
                break;
            }
            case 27: {
                target.canAct = true;
                break;
            }
            case 28: {
            }
            case 8: {
                target.dead = false;
                break;
            }
        }
    }

    /**
     * Puts every enemy into state 6.
     */
    public final void stopEnemies() {
        int i = 0;
        while (i < this.enemies.size()) {
            Creature enemy = (Creature)this.enemies.elementAt(i);
            enemy.setState((byte)6);
            ++i;
        }
    }

    /**
     * Pauses the world for a 16-tick blink and starts a 16-cycle shake; when the blink ends with
     * the player in state 9, tick opens the revive prompt.
     */
    public final void onLose() {
        this.startBlink(16);
        this.shakeScreen(16, 4, 4);
    }

    /**
     * The definition is looked up with kind 1 and cast to LevelDef. The new item holds one unit,
     * starts at the given speed and position, and joins the item list.
     */
    public final void spawnItem(int entityId, int speedX, int speedY, int tileX, int tileY, int id) {
        Item item = new Item((LevelDef)GameScreen.resourceLoader.findDef(entityId, 1), this);
        item.speedX = speedX;
        item.speedY = speedY;
        item.id = id;
        item.count = 1;
        item.moveTo(tileX, tileY, false);
        this.addItem(item);
    }

    /**
     * Fans items out from one tile, all with upward speed -6. With an odd count the middle one
     * goes straight up. For 4 items the x speeds are -4, -2, 4, 2; for 5 they are -4, -2, 0, 4, 2.
     */
    public final void layoutItems(Item[] items, int tileX, int tileY) {
        int i = 0;
        int even = 0;
        if (items == null || items.length == 0) {
            return;
        }
        if (items.length == 1) {
            items[0].speedX = 0;
            items[0].speedY = -6;
        } else {
            int middle = items.length >> 1;
            if (items.length % 2 == 1) {
                items[middle].speedX = 0;
                items[middle].speedY = -6;
                even = 1;
            }
            i = 0;
            while (i < middle) {
                items[i].speedX = -(middle - i) * 2;
                items[i].speedY = -6;
                items[i + middle + (even != 0 ? 1 : 0)].speedX = (middle - i) * 2;
                items[i + middle + (even != 0 ? 1 : 0)].speedY = -6;
                ++i;
            }
        }
        i = 0;
        while (i < items.length) {
            items[i].moveTo(tileX, tileY, false);
            this.addItem(items[i]);
            ++i;
        }
    }

    /**
     * Undoes handleAction: the action panel is reset and the busy and lock flags are cleared.
     */
    public final void resumeScene() {
        this.actionPanel.reset();
        this.busy = false;
        transitionLock = false;
    }

    /**
     * Shows a plain message when MainCanvas.sceneReady is set; otherwise shows the revive question
     * as a choice overlay, with an extra suffix while GameScreen.reviveUsed is still false.
     */
    public final void onDialogResult() {
        // reviveAsked sends the next onValueChanged(int, byte) to the revive handling. If sceneReady
        // is set, only a failure message is shown, and the next claim goes home.
        this.reviveAsked = true;
        if (MainCanvas.sceneReady) {
            MainCanvas.showOverlay(this, new String[]{"\u6e38\u620f\u5931\u8d25"}, (byte)0);
            this.exitRequested = true;
            return;
        }
        MainCanvas.showOverlay(this, new String[]{new StringBuffer().append("\u5931\u8d25\u4e43\u6210\u529f\u4e4b\u6bcd\uff0c\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f\uff1f").append(GameScreen.reviveUsed ? "" : "(\u672c\u6b21\u514d\u8d39)").toString()}, (byte)2);
    }

    /**
     * After a failure message any answer leaves for the main menu. A revive answer of -1 also
     * leaves; otherwise the first revive is free and brings the player back through onDie, and
     * later revives show message 4 with GameScreen.counters[4]. Calls made outside these flows do
     * nothing.
     */
    public final void onValueChanged(int mode, byte index) {
        if (this.exitRequested) {
            MainCanvas.enterMainMenu(0);
            return;
        }
        if (this.reviveAsked) {
            this.reviveAsked = false;
            if (mode == -1) {
                MainCanvas.enterMainMenu(0);
                return;
            }
            if (!GameScreen.reviveUsed) {
                GameScreen.reviveUsed = true;
                this.player.onDie();
            } else {
                MainCanvas.showMessage(this, 4, GameScreen.counters[4], null);
            }
        }
    }

    /**
     * Sets both the cursor and the marked position, so the map-select screen opens on the current
     * location.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.mapSelectIndex = selectedIndex;
    }

    /**
     * Only code 4 acts, leaving for the main menu.
     */
    public final void onValueCleared(int keyCode) {
        if (keyCode == 4) {
            MainCanvas.enterMainMenu(0);
        }
    }
}
