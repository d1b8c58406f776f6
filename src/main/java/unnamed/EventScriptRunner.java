/*
 * Runs the event scripts of a scene, each held as a Dialogue root of named commands with text
 * parameters. readRoots loads the roots from a stream, startRoot or setCurrentRoot picks one, and
 * update, called once per frame, drives a small state machine: in STATE_RUNNING, runCurrentRoot
 * executes commands through runCommand until one of them blocks. A blocking command leaves the
 * runner in a delay, camera-wait or role-move state. A timer, polling, or a callback from a talk,
 * overlay, sprite, gear or role (through the implemented listener interfaces) then returns it to
 * STATE_RUNNING. Conditions of if commands are parsed from text and checked against game state,
 * and render draws the overlays that commands create.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The four listener interfaces let talks, overlays, sprites, gears and roles hand control back.
 * Apart from the pending-flag branches, each callback ends in setState(STATE_RUNNING) or in
 * removing a role that is being waited for.
 */
public final class EventScriptRunner implements TalkCallback, ScreenListener, ValueListener, ValueListener2 {
    /**
     * Shared by every runner. A root with a positive id can start only while this equals its id,
     * and endCurrentRoot adds one after such a root ends. For example, with a value of 1, root 1
     * runs and ends, the value becomes 2, and root 2 becomes runnable.
     */
    public static int eventId = 1;
    /**
     * Filled by readRoots in stream order. It stays null when the stream gives a count of zero or
     * less.
     */
    private Dialogue[] roots;
    /**
     * Holds two kinds of value under string keys: SpriteMover objects stored by loadSprite, and
     * Image objects stored by preloadImage. Lookups cast to the kind they expect.
     */
    private Hashtable namedObjects = new Hashtable();
    private GameWorld scene;
    /**
     * Delay length in milliseconds. Zero means STATE_DELAY never times out and only a callback
     * resumes the script.
     */
    private long delayTime;
    private long delayStart;
    /**
     * Non-null only during a delay command; render then draws a seconds countdown followed by this
     * label.
     */
    private int delayLabel[];
    /**
     * Sprites started outside a syn block with this runner as their callback; onEvent removes each
     * one as it reports back.
     */
    private Vector eventSprites = new Vector();
    /**
     * Last choice reported through onValueChanged(int, byte), read back by the gettip() condition
     * function.
     */
    private int tipResult;
    public String promptText;
    /**
     * Key code a conkey command waits for; 0 means no key wait.
     */
    private int waitKey = 0;
    /**
     * Roles whose walk, jump, act or skill must end before the script continues.
     */
    private Vector pendingRoles = new Vector();
    /**
     * Camera wait as {direction, speed, target}, set by beginWait and read by checkWaitCondition.
     */
    private int waitParams[];
    /**
     * Set by commands that end the script (return, runEvent, map, wordMap, house, backMenu).
     * runCurrentRoot checks it after a blocking return.
     */
    public boolean finished;
    private Dialogue currentRoot;
    public boolean redrawNeeded;
    /**
     * True between syn and endSyn. Blocking commands then pass no callback, and runCurrentRoot
     * advances past them.
     */
    private boolean inSync;
    /**
     * The default field value 0 matches none of these, so update does nothing until setState is
     * called.
     */
    private static final byte STATE_RUNNING = 1;
    private static final byte STATE_DELAY = 2;
    private static final byte STATE_WAIT = 3;
    private static final byte STATE_MOVE_ROLE = 4;
    private byte state;
    private Image mapImage;
    private String currentImageKey;
    private boolean showImage;
    private int imageX;
    private int imageY;
    private boolean showPrompt;
    private long promptDuration = 2000L;
    private long promptStartTime;
    /**
     * Set by setSkip. While set, onKeyPressed handles only the skip key. Any
     * setState(STATE_RUNNING) or setCurrentRoot call clears it.
     */
    private boolean skipping;
    
    /**
     * Order matters because findOperator takes the first prefix match: ">=" must come before ">"
     * and "<=" before "<". Otherwise ">=5" would be read as ">" followed by "=5".
     */
    private static String[] comparisonOperators = {"=", ">=", ">", "<=", "<", "!="};
    
    /**
     * Static, so a sprite id saved by saveFaily survives into later scripts and runners; -1 until
     * first saved.
     */
    private static int savedFailyId = -1;
    /**
     * Set by runEvent. When the current root ends, runCurrentRoot starts the root with this id on
     * scene.uiController and resets the field to -1.
     */
    public int pendingEventId = -1;
    private ScrollList textBoxView;
    private boolean textBoxVisible;
    /**
     * Created on first use by startEffect. Its effects are removed from the scene when a delay
     * ends in update.
     */
    private Vector effectQueue;
    
    /**
     * Only the scene is kept here; roots arrive later through readRoots.
     */
    public EventScriptRunner(GameWorld scene) {
        this.scene = scene;
    }
    
    /**
     * Roots are looked up by the id read from the stream (scriptId), not by their array
     * position. The first match wins, and null is returned when none matches or no roots have been
     * loaded.
     */
    public final Dialogue findRootById(int rootId) {
        if (this.roots != null) {
            for(int i = 0; i < this.roots.length; i++) {
                if (roots[i] != null && roots[i].scriptId == rootId) return this.roots[i];
            }
        }
        return null;
    }
    
    /**
     * Decides whether a script may start, based on its id (stored in scriptId) and the global
     * eventId counter.
     */
    private final boolean isRunnable(Dialogue dialog) {
        // A negative id runs until marked done, so it runs once unless repeatable roots reset it.
        // A positive id runs only while eventId equals it, and an id of 0 never runs. For example,
        // with eventId 3, a root with id 3 is runnable and one with id 4 is not.
        if (dialog.scriptId < 0) return !dialog.done;
        else if (dialog.scriptId > 0 && EventScriptRunner.eventId == dialog.scriptId) return true;
        else return false;
    }
    
    private final Role findRole(int roleId, Dialogue dialog) {
        // The id -1 means the role that owns the dialogue; any other id is looked up among the
        // scene's units.
        return (roleId == -1? dialog.ownerRole : this.scene.findUnit(roleId));
    }
    
    /**
     * The walk command calls this and then sets STATE_MOVE_ROLE, so rolesFinished polls the
     * knock-back each frame. Note that walk passes its third parameter as the speed and its second
     * as the position.
     */
    public final void setRoleWalk(int roleId, int walkSpeed, int walkPosition, Dialogue dialog) {
        Role role = this.findRole(roleId, dialog);
        if (role == null) {
            System.out.println("setRoleWalk error can not find role id=" + roleId);
            // The role is not queued, and an empty pendingRoles counts as finished, so a walk for
            // an unknown role resumes on the next update.
            return;
        }
        this.pendingRoles.addElement(role);
        role.knockBack(walkSpeed, walkPosition);
        this.redrawNeeded = true;
    }
    
    /**
     * Every queued role is stepped through updateKnock on each call, not just up to the first
     * unfinished one. The list is cleared only when all of them report done, and an empty list
     * returns true at once.
     */
    private final boolean rolesFinished() {
        if (this.pendingRoles.size() > 0) {
            boolean allDone = true;
            for(int i = 0; i < this.pendingRoles.size(); i++) {
                Role role = (Role)this.pendingRoles.elementAt(i);
                if (!role.updateKnock()) allDone = false;
            }
            if (allDone) {
                this.pendingRoles.removeAllElements();
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Used by moveWin. update then calls checkWaitCondition each frame until the camera reaches
     * the target.
     */
    public final void beginWait(int direction, int speed, int target) {
        this.waitParams = new int[] {direction, speed, target};
        this.redrawNeeded = true;
        this.setState(STATE_WAIT);
    }
    
    private final boolean checkWaitCondition() {
        // Each call scrolls once and tests the target: direction 0 scrolls down until viewY >=
        // target, 1 up until viewY <= target, 2 left until viewX <= target, and 3 right until
        // viewX >= target. Any other direction ends at once. For example, with direction 0, speed
        // 4, viewY 100 and target 110, three full steps reach 112 and the wait ends.
        switch (this.waitParams[0]) {
            case 0: {
                this.scene.renderer.scrollBy(0, this.waitParams[1], true);
                if (this.scene.renderer.viewY >= this.waitParams[2]) return true;
                else return false;
            }
            case 1: {
                this.scene.renderer.scrollBy(0, -this.waitParams[1], true);
                if (this.scene.renderer.viewY <= this.waitParams[2]) return true;
                else return false;
            }
            case 2: {
                this.scene.renderer.scrollBy(-this.waitParams[1], 0, true);
                if (this.scene.renderer.viewX <= this.waitParams[2]) return true;
                else return false;
            }
            case 3: {
                this.scene.renderer.scrollBy(this.waitParams[1], 0, true);
                if (this.scene.renderer.viewX >= this.waitParams[2]) return true;
                else return false;
            }
            default: return true;
        }
    }
    
    private final void drawPrompt(Graphics g) {
        if (this.promptText == null) return;
        // The panel is the text width plus 40 of padding, and one line plus 20 high. Since
        // subtraction binds tighter than the shift, x is (240 - width) / 2: a 100-wide text gives
        // a width of 140 and an x of 50. The panel sits 20 above a 320 bottom edge.
        int width = DrawUtil.measureWidth(this.promptText) + 40;
        int height = DrawUtil.lineHeight + 20;
        int x = 240 - width >> 1;
        int y = 320 - height - 20;
        // Wider panels are capped at 200 and wrapped into a 160-wide text area. For example, a
        // text 330 wide gives 330 / 160 + 1 = 3 lines, while exactly 320 gives 2 + 1 - 1 = 2
        // lines.
        if (width > 200) {
            int lines = 0;
            width = 200;
            lines = DrawUtil.measureWidth(this.promptText) / 160 + 1;
            if (DrawUtil.measureWidth(this.promptText) % 160 == 0) lines--;
            height = lines * DrawUtil.lineHeight + 20;
            x = 240 - width >> 1;
        }
        GameScreen.transitionEffects.drawPlainPanel(g, x, y, width, height);
        DrawUtil.drawText(g, this.promptText, x + 20, y + 10, width - 40, height, DrawUtil.textColor, 1, 0);
        // The prompt hides itself after promptDuration (2000 ms) measured from the last
        // startPromptTimer call. Drawing is the only place this timeout is checked.
        if (System.currentTimeMillis() - this.promptStartTime >= this.promptDuration) this.showPrompt = false;
    }
    
    /**
     * Restarts the two-second prompt window that drawPrompt checks.
     */
    private final void startPromptTimer() {
        this.showPrompt = true;
        this.promptStartTime = System.currentTimeMillis();
    }
    
    public final boolean isWaitingForKey() {
        return this.waitKey != 0;
    }
    
    /**
     * Returns false for the ignored codes -1 and -2, for any key while skipping, and for a key
     * that does not match a pending key wait. It returns true when the awaited key arrives or when
     * no key wait is pending.
     */
    public final boolean onKeyPressed(int keyCode) {
        if (keyCode == -1 || keyCode == -2) return false;
        // While skipping, only code 18 (the code keyNameToCode gives "keyB") acts. It closes the
        // text box, cancels any timed delay together with its countdown, and resumes the script.
        // Every other key is swallowed.
        if (this.skipping) {
            if (keyCode == 18) {
                if (this.textBoxVisible) this.hideTextBox();
                if (this.delayTime != 0L) {
                    this.delayTime = 0L;
                    this.delayLabel = null;
                }
                this.setState(STATE_RUNNING);
                this.skipping = false;
            }
            return false;
        }
        // Any other key hides a visible prompt before the wait is checked.
        this.showPrompt = false;
        if (this.waitKey != 0) {
            if (keyCode == this.waitKey) {
                // waitKey is cleared even when no root remains, but the state changes only if a
                // script is still loaded.
                if (this.currentRoot != null) this.setState(STATE_RUNNING);
                this.waitKey = 0;
                return true;
            } else {
                // A wrong key shows the conkey prompt text for another two seconds.
                this.startPromptTimer();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Layers are drawn from bottom to top: countdown, full-screen image, text box, skip marker,
     * and the key prompt last so it stays on top.
     */
    public final void render(Graphics g) {
        int numberEndX;
        if (this.delayLabel != null) {
            // Remaining whole seconds, truncated: with a delay of 5000 and 1200 ms elapsed, 3800 /
            // 1000 gives 3. drawNumber returns where the digits end, and the label starts 2 pixels
            // after that.
            numberEndX = DrawUtil.drawNumber(g, DarlingScreen.numberImages[9], 
                ((int)(this.delayTime - (GameClock.getTime() - this.delayStart)) / 1000), 
                20, 60, 11);
            GameScreen.fontRenderer.drawText(g, this.delayLabel, numberEndX + 2, 62);
        }
        if (this.showImage) g.drawImage(this.mapImage, this.imageX, this.imageY, 0);
        if (this.textBoxVisible) this.drawTextBox(g);
        if (this.skipping) {
            g.setColor(16777215);
            g.drawString("跳过", 200, 300, 0);
        }
        if (this.showPrompt) this.drawPrompt(g);
    }
    
    public final boolean hasCurrentRoot() {
        return this.currentRoot != null;
    }
    
    /**
     * Advances at most one state per call. Only STATE_RUNNING executes commands; the other states
     * just test whether their wait is over.
     */
    public final void update() {
        switch (this.state) {
            case STATE_RUNNING: {
                this.runCurrentRoot();
                break;
            }
            case STATE_DELAY: {
                // With a delay of 3000 started at clock 10000, the first update at 13000 or later
                // resumes the script. A zero delay never passes this test.
                if (this.delayTime != 0L && GameClock.getTime() - this.delayStart >= this.delayTime) {
                    System.out.println("delayTime  end" + this.delayTime);
                    this.setState(STATE_RUNNING);
                    this.delayTime = 0L;
                    ActorSprite effect;
                    // Only the delay command sets a label, so only its countdown resets the
                    // player's state when it runs out.
                    if (this.delayLabel != null) this.scene.player.resetState();
                    this.redrawNeeded = true;
                    this.delayLabel = null;
                    // Effects from drawEffect live until the delay that follows them ends, even
                    // effects queued with a duration of zero.
                    if (this.effectQueue != null && this.effectQueue.size() > 0) {
                        for(int i = 0; i < this.effectQueue.size(); i++) {
                            effect = (ActorSprite)this.effectQueue.elementAt(i);
                            this.scene.removeProjectile(effect);
                        }
                        this.effectQueue.removeAllElements();
                    }
                }
                break;
            }
            case STATE_WAIT: {
                if (this.checkWaitCondition()) this.setState(STATE_RUNNING);
                break;
            }
            case STATE_MOVE_ROLE: {
                if (this.rolesFinished()) this.setState(STATE_RUNNING);
                break;
            }
        }
    }
    
    /**
     * Maps a script key name to an internal key code. Unknown names give 0, which means
     * isWaitingForKey stays false and no key wait takes place.
     */
    private static final int keyNameToCode(String name) {
        if (name.equals("left")) return 15;
        if (name.equals("right")) return 16;
        if (name.equals("up")) return 13;
        if (name.equals("down")) return 14;
        if (name.equals("keyC")) return 19;
        if (name.equals("keyA")) return 17;
        // 18 is also the code onKeyPressed uses to end skipping.
        if (name.equals("keyB")) return 18;
        if (name.equals("key0")) return 1;
        if (name.equals("keyStar")) return 12;
        if (name.equals("keyPound")) return 11;
        return 0;
    }
    
    /**
     * Called with the cursor on the if line, whose first parameter is the condition text. If the
     * condition holds, commands run until else or endIf; an else body is then stepped over to
     * endIf, and the method returns true so the caller advances past endIf. If it fails, lines are
     * skipped to else, and the else body runs up to endIf.
     */
    public final boolean runIf(Dialogue dialog) {
        if (this.evalCondition(dialog.getCurrentLines()[0], dialog)) {
            dialog.advance(1);
            while (dialog.hasMore()) {
                // A blocking command in the taken branch returns false with the cursor still on
                // it. runCurrentRoot then advances and later resumes in the middle of the branch.
                if (!this.runCommand(dialog)) return false;
                dialog.advance(1);
                // Running off the end of the script without an else or endIf also counts as
                // blocking.
                if (!dialog.hasMore()) return false;
                else if (dialog.getCurrentName().equals("else")) {
                    dialog.advance(1);
                    while (!dialog.getCurrentName().equals("endIf")) dialog.advance(1);
                    return true;
                } else if (dialog.getCurrentName().equals("endIf")) {
                    return true;
                }
            }
        } else {
            dialog.advance(1);
            // An if that is the last line gives false.
            if (!dialog.hasMore()) return false;
            while (dialog.hasMore()) {
                if (dialog.getCurrentName().equals("else")) {
                    dialog.advance(1);
                    while (!dialog.getCurrentName().equals("endIf")) {
                        // A blocking command in the else body returns false here, so the rest of
                        // the body runs after the script resumes.
                        if (!this.runCommand(dialog)) return false;
                        dialog.advance(1);
                    }
                    return true;
                } else if (dialog.getCurrentName().equals("endIf")) {
                    return true;
                } else {
                    dialog.advance(1);
                }
            }
        }
        return true;
    }
    
    /**
     * Returns the index of the first operator the text starts with, or -1 when none of them match.
     */
    private final int findOperator(String s) {
        for(int i = 0; i < comparisonOperators.length; i++) {
            if (s.startsWith(comparisonOperators[i])) return i;
        }
        return -1;
    }
    
    /**
     * Only one connective is supported, at its first occurrence. "&" is tried before "|", and a
     * connective at position 0 is not treated as one. For example, "getEvent()=3&getItem(5)>0" is
     * split into two comparisons joined with AND.
     */
    private final boolean evalCondition(String condition, Dialogue dialog) {
        int pos;
        System.out.println("isConditionScript " + condition);
        if((pos = condition.indexOf("&")) > 0) {
            if (this.evalComparison(condition.substring(0, pos), dialog) && this.evalComparison(condition.substring(pos + 1, condition.length()), dialog)) return true;
            else return false;
        } else if((pos = condition.indexOf("|")) > 0) {
            if (this.evalComparison(condition.substring(0, pos), dialog) || this.evalComparison(condition.substring(pos + 1, condition.length()), dialog)) return true;
            else return false;
        }
        else return this.evalComparison(condition, dialog);
    }
    
    /**
     * The left side runs up to and including the first ")", and the operator follows it at once.
     * For example, with "getItem(5)>=2": pos is 9, the rest ">=2" matches operator 1, the left
     * side is "getItem(5)", and the right side starts at 9 + 2 + 1 = 12, giving "2".
     */
    private final boolean evalComparison(String s, Dialogue dialog) {
        int pos = s.indexOf(")");
        int op = this.findOperator(s.substring(pos + 1, s.length()));
        if (op == -1) return false;
        int left = this.evalValue(s.substring(0, pos + 1), dialog);
        String rightStr = s.substring(pos + comparisonOperators[op].length() + 1, s.length());
        int right;
        // evalValue returns -100 for anything that is not a known call, so a literal or true/false
        // right side is handled here. As a result, a call on the right side that really yields
        // -100 is read as a literal.
        if((right = this.evalValue(rightStr, dialog)) == -100) {
            if (rightStr.equals("true")) {
                // "true" means the left value is positive, and "false" means it is zero or
                // negative; "!=" negates the test.
                if (left > 0) return op != 5;
                else return op == 5;
            } else if (rightStr.equals("false")) {
                if (left <= 0) return op != 5;
                else return op == 5;
            }
            // A right side that is neither a function call nor true/false must be an integer;
            // otherwise Integer.parseInt throws NumberFormatException, which is not caught here.
            right = Integer.parseInt(rightStr);
        }
        switch (op) {
            case 0: {
                if (right == left) return true;
                else return false;
            }
            case 1: {
                if (left >= right) return true;
                else return false;
            }
            case 2: {
                if (left > right) return true;
                else return false;
            }
            case 3: {
                if (left <= right) return true;
                else return false;
            }
            case 4: {
                if (left < right) return true;
                else return false;
            }
            case 5: {
                if (left != right) return true;
                else return false;
            }
        }
        return false;
    }
    
    /**
     * Parses "name(args)" with the arguments split on commas, and maps known names to game values.
     * An expression without both parentheses, or with an unknown name, yields the sentinel -100.
     */
    private final int evalValue(String expr, Dialogue dialog) {
        int start = expr.indexOf("(");
        int end = expr.indexOf(")");
        if (start == -1 || end == -1) return -100;
        String funcName = expr.substring(0, start);
        String funcArg = expr.substring(start + 1, end);
        String arg[] = DrawUtil.splitText(funcArg, ",");
        if (funcName.equals("getEvent")) return EventScriptRunner.eventId;
        else if (funcName.equals("isBox")) {
            // isBox and getPoint turn a global flag into 1 or 0.
            if (MainCanvas.sceneReady) return 1;
            else return 0;
        } else if (funcName.equals("getFaily")) return GameScreen.getKeyValue(Integer.parseInt(arg[0]));
        else if (funcName.equals("getRand")) return DrawUtil.randomRange(0, 100);
        else if (funcName.equals("gettip")) return this.tipResult;
        else if (funcName.equals("getItem")) {
            int count = GameScreen.itemStore.getItemCount(Integer.parseInt(arg[0]));
            System.out.println("getItem id=" + arg[0] + "number=" + count);
            return count;
        } else if (funcName.equals("getPoint")) {
            if (GameScreen.hasFlagG) return 1;
            else return 0;
        } else if (funcName.equals("getGrade")) {
            Role role = null;
            // The role-based functions return 0 when there is no argument array or no role with
            // that id. An id of -1 selects the dialogue's own role.
            if (arg != null && (role = this.findRole(Integer.parseInt(arg[0]), dialog)) != null) return role.stats.level;
            else return 0;
        } else if (funcName.equals("getHp")) {
            Role role = null;
            // HP as a whole percentage of the maximum, truncated: 30 of 120 gives 25.
            if (arg != null && (role = this.findRole(Integer.parseInt(arg[0]), dialog)) != null) return role.stats.getHpValue() * 100 / role.stats.getMaxHp();
            else return 0;
        } else if (funcName.equals("getJD")) {
            Role role = null;
            if (arg != null && (role = this.findRole(Integer.parseInt(arg[0]), dialog)) != null) return ((Creature)role).frames;
            else return 0;
        } else if (funcName.equals("getState")) {
            Role role = null;
            if (arg != null && (role = this.findRole(Integer.parseInt(arg[0]), dialog)) != null) return role.state;
            else return 0;
        }
        return -100;
    }
    
    /**
     * Runs the root's init lines synchronously when the root begins. The return value of each
     * command is ignored, so blocking commands do not pause here.
     */
    private final void runInitRoot(Dialogue dialog) {
        System.out.println("dealInitRoot");
        dialog.advance(1);
        while (dialog.index < dialog.initLength + 1) {
            this.runCommand(dialog);
            // A command that finishes the script during init drops the root at once.
            if (this.finished) {
                this.setCurrentRoot(null);
                return;
            }
            dialog.advance(1);
        }
        System.out.println("end dealInitRoot");
    }
    
    /**
     * The home position is set before moveTo places the creature there, and the creature is added
     * to the scene last.
     */
    private final void spawnUnit(int profileId, int level, int actorDefId, int x, int y, int mode, int group, int unitId) {
        Creature s = new Creature(this.scene.actorController, this.scene, profileId, unitId);
        s.setLevel(level);
        s.setTarget(this.scene.actorController.findDef(actorDefId));
        s.setMode(mode);
        s.setHome(x, y);
        s.moveTo(x, y, true);
        this.scene.addEnemy(s);
    }
    
    /**
     * Only objects registered by initFaily can be moved. Outside a syn block this runner is passed
     * as the callback and the sprite is tracked in eventSprites, so onEvent resumes the script
     * when the move ends.
     */
    private final void setMoveObject(int id, int action, int speedX, int speedY, int targetX, int targetY, Dialogue dialog) {
        System.out.println("setMoveObject id=" + id + "action=" + action + "xSpeed" + speedX + "ySpeed" + speedY);
        SpriteMover c = (SpriteMover)this.namedObjects.get(String.valueOf(id));
        if (c == null) {
            System.out.println("setObjectAction error! id=" + id);
        } else {
            c.moveToward(action, speedX, speedY, targetX, targetY, this.inSync? null : this);
            c.body.priority = 3;
            this.scene.renderer.addSprite(c);
            if (!this.inSync) this.eventSprites.addElement(c);
            return;
        }
    }
    
    /**
     * Returns true, meaning the script continues, when the action loops forever (loopCount -1) or
     * when no object has the id. Otherwise it returns false and waits for the callback. Roles are
     * searched first, then initFaily objects, then the scene's auxiliary objects.
     */
    private final boolean setObjectAction(int id, int action, int loopCount, int endAction, Dialogue dialog) {
        System.out.println("setObjectAction id=" + id + "action=" + action + "loop" + loopCount);
        Role role = this.findRole(id, dialog);
        SpriteMover c;
        if (role != null) {
            role.body.visible = true;
            role.startHold(action, loopCount, endAction, this.inSync || loopCount == -1? null : this);
            if (loopCount == -1) return true;
            else return false;
        } else {
            c = null;
            // Named objects are drawn at priority 3, while auxiliary objects keep the priority
            // they already had.
            byte priority = 3;
            if (this.namedObjects != null) c = (SpriteMover)this.namedObjects.get(String.valueOf(id));
            if (c == null) {
                c = this.scene.findAuxiliary(id);
                if (c != null) priority = c.body.priority;
            }
            if (c != null) {
                c.body.visible = true;
                c.playAction(action, loopCount, endAction, this.inSync || loopCount == -1? null : this);
                c.body.priority = priority;
                // The sprite is taken out of the renderer and added again after its priority is
                // set.
                this.scene.renderer.removeSprite(c);
                this.scene.renderer.addSprite(c);
                if (!this.inSync && loopCount != -1) this.eventSprites.addElement(c);
                if (loopCount == -1) return true;
                else return false;
            } else {
                System.out.println("setObjectAction error id=" + id);
                return true;
            }
        }
    }
    
    /**
     * Reads the command at the cursor, acts on it, and returns true to continue or false to block.
     * Most unknown or failed lookups only print a message and continue.
     */
    public final boolean runCommand(Dialogue dialog) {
        // runCommand is the per-command dispatcher. After release the scene is null, so any remaining
        // script is marked finished instead of dereferencing it.
        if (this.scene == null) {
            this.finished = true;
            return false;
        }
        String commandName = dialog.getCurrentName();
        String[] params = dialog.getCurrentLines();
        System.out.println("runRoot key=" + commandName + "index" + dialog.index);
        this.redrawNeeded = true;
        // runIf moves the cursor itself, and its result is passed straight through.
        if (commandName.startsWith("if")) return this.runIf(dialog);
        else if (commandName.equals("else")) {
            // Reached only when a taken branch resumed after a blocking command: skip the else
            // branch up to endIf.
            while (!dialog.getCurrentName().equals("endIf")) dialog.advance(1);
        } else if (commandName.equals("buyGame")) {
            // Blocks only when neither sceneReady nor the G flag is set. This runner is passed as
            // the listener for the reply.
            if (!MainCanvas.sceneReady && !GameScreen.hasFlagG) {
                MainCanvas.showMessage(this, 0, GameScreen.counters[0], null);
                return false;
            }
        } else if (commandName.equals("saveGame")) GameScreen.saveGame();
        else if (commandName.equals("showFace")) {
            if (params[0].equals("true")) this.scene.showOverlay();
            else this.scene.hideOverlay();
        } else if (commandName.equals("backColor")) this.scene.renderer.setBackColor(DrawUtil.parseColor(params[0]));
        else if (commandName.equals("resetColor")) this.scene.renderer.setBackColor(-1);
        else if (commandName.equals("openGear")) {
            // Outside a syn block this runner becomes the gear's callback and the script blocks
            // until the gear reports back.
            Actor c = this.scene.findGear(Integer.parseInt(params[0]));
            if (c != null) {
                c.startRest();
                if (this.inSync) return true;
                c.callback = this;
                return false;
            } else System.out.println("closeGear error id=" + params[0]);
        } else if (commandName.equals("closeGear")) {
            Actor c = this.scene.findGear(Integer.parseInt(params[0]));
            if (c != null) {
                c.startPause();
                if (this.inSync) return true;
                c.callback = this;
                return false;
            } else System.out.println("closeGear error id=" + params[0]);
        } else if (commandName.equals("closeUI")) GameScreen.savedStrings[Integer.parseInt(params[0])] = params[1];
        else if (commandName.equals("openUI")) GameScreen.savedStrings[Integer.parseInt(params[0])] = null;
        else if (commandName.equals("runEvent")) {
            // The requested event starts only after this root has ended, through the
            // pendingEventId handling in runCurrentRoot.
            this.pendingEventId = Integer.parseInt(params[0]);
            this.finished = true;
            return false;
        } else if (commandName.equals("setEvent")) EventScriptRunner.eventId = Integer.parseInt(params[0]);
        else if (commandName.equals("saveFaily")) {
            EventScriptRunner.savedFailyId = GameScreen.darlingId;
            System.out.println("保存精灵id=" + EventScriptRunner.savedFailyId);
        } else if (commandName.equals("loadFaily")) {
            GameScreen.darlingId = EventScriptRunner.savedFailyId;
            System.out.println("恢复精灵id=" + EventScriptRunner.savedFailyId);
        } else if (commandName.equals("setFix")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) {
                // The facing is applied first, then the role is put into its standing state.
                role.setFacing(Byte.parseByte(params[1]));
                role.setState(Role.State_Stand);
            }
        } else if (commandName.equals("invincibility")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            // The script's true or false is stored directly in the role's dead field.
            if (role != null) role.dead = params[1].equals("true");
        } else if (commandName.equals("hideMap")) this.scene.renderer.mapHidden = (params[0].equals("true"));
        else if (commandName.equals("hideYuanjing")) this.scene.renderer.farHidden = (params[0].equals("true"));
        else if (commandName.equals("hideJinjing")) this.scene.renderer.nearHidden = (params[0].equals("true"));
        else if (commandName.equals("hideRoad")) this.scene.renderer.roadHidden = (params[0].equals("true"));
        else if (commandName.equals("setState")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) role.setState(Byte.parseByte(params[1]));
        } else if (commandName.equals("playAct")) {
            return this.setObjectAction(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]), dialog);
        } else if (commandName.equals("blackScreen")) {
            // blackScreen, cleanBlack and changeScreen start a screen transition and make this
            // runner its pending callback, so the script resumes when the transition calls back.
            GameScreen.startTransitionType(0);
            GameScreen.pendingCallback = this;
            return false;
        } else if (commandName.equals("cleanBlack")) {
            GameScreen.startTransitionType(1);
            GameScreen.pendingCallback = this;
            return false;
        } else if (commandName.equals("concuss")) this.scene.shakeScreen(Integer.parseInt(params[2]), Integer.parseInt(params[0]), Integer.parseInt(params[1]));
        else if (commandName.equals("flashScreen")) this.scene.setFlash(Integer.parseInt(params[2]), DrawUtil.parseColor(params[1]), Integer.parseInt(params[0]));
        else if (commandName.equals("changeScreen")) {
            GameScreen.startTransitionType(Integer.parseInt(params[0]));
            GameScreen.pendingCallback = this;
            return false;
        } else if (commandName.equals("addEffects")) this.addSpriteObject(params[0], params[1]);
        else if (commandName.equals("delayTime")) {
            // delayTime waits in milliseconds without a countdown, while delay waits in seconds
            // and shows one; for example, "delay 5" waits 5000 ms.
            this.delayStart = GameClock.getTime();
            this.delayTime = Integer.parseInt(params[0]);
            this.delayLabel = null;
            this.setState(STATE_DELAY);
            return false;
        } else if (commandName.equals("ui")) this.scene.handleAction(Byte.parseByte(params[0]));
        else if (commandName.equals("setLv")) this.scene.player.stats.setLevel(Integer.parseInt(params[0]));
        else if (commandName.equals("syn")) this.inSync = true;
        else if (commandName.equals("endSyn")) {
            // Returns false with inSync already cleared, so runCurrentRoot parks the script as it
            // does for any other blocking command.
            this.inSync = false;
            return false;
        } else if (commandName.equals("conkey")) {
            this.waitKey = EventScriptRunner.keyNameToCode(params[0]);
            // promptText is shown only when a wrong key is pressed during the wait.
            this.promptText = params[1];
            // Key waits do not change the state, so update keeps the state that runCurrentRoot
            // gives the blocking step until onKeyPressed or onTalkEnd resumes it.
            this.redrawNeeded = false;
            return false;
        } else if (commandName.equals("tip")) {
            // The overlay lines are split on "&". Its choice returns through onValueChanged(int,
            // byte), which stores it for gettip() and resumes the script.
            this.redrawNeeded = true;
            this.setState(STATE_DELAY);
            MainCanvas.showOverlay(this, DrawUtil.splitText(params[0], "&"), Byte.parseByte(params[1]));
            return false;
        } else if (commandName.equals("ftip")) this.scene.setMessage(params[0], Integer.parseInt(params[1]));
        else if (commandName.equals("endtip")) this.scene.setMessage(null, 0);
        else if (commandName.equals("return")) {
            this.finished = true;
            return false;
        } else if (commandName.equals("killAllEnemy")) this.scene.stopEnemies();
        else if (commandName.equals("moveFaily")) {
            // Parameter order: id, action, target x, target y, speed x, speed y. Returning inSync
            // makes the command block only outside a syn block.
            this.setMoveObject(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[4]), Integer.parseInt(params[5]), 
                Integer.parseInt(params[2]), Integer.parseInt(params[3]), dialog);
            return this.inSync;
        } else if (commandName.equals("initFaily")) this.loadSprite(params[0], params[1], params[2]);
        else if (commandName.equals("addFaily")) GameScreen.setKeyValue(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
        else if (commandName.equals("equitFaily")) GameScreen.darlingId = Integer.parseInt(params[0]);
        else if (commandName.equals("addItem")) GameScreen.itemStore.addItem(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
        else if (commandName.equals("delay")) {
            this.delayStart = GameClock.getTime();
            this.delayTime = Integer.parseInt(params[0]) * 1000;
            this.delayLabel = GameScreen.fontRenderer.toIndices("秒返回小屋");
            this.setState(STATE_DELAY);
            this.redrawNeeded = false;
            return false;
        } else if (commandName.equals("drawEffect")) return this.startEffect(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
        else if (commandName.equals("map")) {
            // Finishes the script and pauses the scene before the new level is started.
            this.finished = true;
            this.scene.paused = true;
            GameWorld.startLevel(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
            return false;
        } else if (commandName.equals("setWindow")) this.scene.renderer.setWindow(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
        else if (commandName.equals("moveWinWithObj")) {
            // Roles toggle their registered flag, which setPos uses to focus the camera; initFaily
            // objects toggle followCamera instead. Roles are found by the parsed id, named objects
            // by the raw text.
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) role.registered = params[1].equals("true");
            else {
                SpriteMover c = (SpriteMover)this.namedObjects.get(params[0]);
                if (c != null) c.followCamera = params[1].equals("true");
            }
        } else if (commandName.equals("setPos")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) {
                role.moveTo(Integer.parseInt(params[1]), Integer.parseInt(params[2]), true);
                role.snapToTileY();
                // Camp 0 is treated as the player and cast to PlayerActor so its skills are
                // refreshed after the move.
                if (role.camp == 0) ((PlayerActor)role).refreshSkill();
                if (role.registered) this.scene.renderer.focus(role, true);
            } else {
                SpriteMover c = (SpriteMover)this.namedObjects.get(params[0]);
                if (c != null) c.moveTo(Integer.parseInt(params[1]), Integer.parseInt(params[2]), false);
            }
        } else if (commandName.equals("hurtType")) {
            System.out.println("hurtType id=" + params[0] + "type" + params[1]);
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) role.camp = Byte.parseByte(params[1]);
            else System.out.println("<XXXXX  error XXXX id=" + params[0]);
        } else if (commandName.equals("setJD")) {
            Creature p = (Creature) this.findRole(Integer.parseInt(params[0]), dialog);
            if (p != null) p.frames = Integer.parseInt(params[1]);
        } else if (commandName.equals("hide")) {
            // hide, show and cleanFaily search roles first, then initFaily objects; hide and show
            // also search the scene's auxiliary objects. All three always continue.
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) role.body.visible = false;
            else {
                SpriteMover c = (SpriteMover)this.namedObjects.get(params[0]);
                if (c == null) c = this.scene.findAuxiliary(Integer.parseInt(params[0]));
                if (c != null) c.body.visible = false;
                else System.out.println("hide object find not id=" + params[0]);
            }
            return true;
        } else if (commandName.equals("addUnit")) this.spawnUnit(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]), Integer.parseInt(params[4]), Integer.parseInt(params[5]), Integer.parseInt(params[6]), Integer.parseInt(params[7]));
        else if (commandName.equals("show")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) role.body.visible = true;
            else {
                SpriteMover c = (SpriteMover)this.namedObjects.get(params[0]);
                if (c == null) c = this.scene.findAuxiliary(Integer.parseInt(params[0]));
                if (c != null) c.body.visible = true;
                else System.out.println("<<Run Event error! key=show id=" + params[0]);
            }
            return true;
        } else if (commandName.equals("cleanFaily")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) this.scene.renderer.removeSprite(role);
            else {
                SpriteMover c = (SpriteMover)this.namedObjects.get(params[0]);
                if (c != null) this.scene.renderer.removeSprite(c);
                else System.out.println("<<Run Event error! key=cleanFaily id=" + params[0]);
            }
            return true;
        } else if (commandName.equals("resetAbility")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            System.out.println("resetAbility id==" + Integer.parseInt(params[0]));
            if (role != null) role.stats.applyGrowth();
            return true;
        } else if (commandName.equals("addBuff")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            // Buff.create receives the buff id, a fixed 100, and the three remaining script values
            // in order.
            if (role != null) role.addBuff(Buff.create(Integer.parseInt(params[1]), 100, Integer.parseInt(params[2]), Integer.parseInt(params[3]), Integer.parseInt(params[4])));
            return true;
        } else if (commandName.equals("cleanBuff")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) role.removeBuff(Integer.parseInt(params[1]));
            else System.out.println("<<run Event error! key=cleanBuff role id=" + params[0]);
            return true;
        } else if (commandName.equals("setCharacter")) {
            GameScreen.playerId = Integer.parseInt(params[0]);
            return true;
        } else if (commandName.equals("dropItem")) {
            // Parameter order: item id first, then script values 4 and 5, then 2, 3 and 6.
            this.scene.spawnItem(Integer.parseInt(params[0]), 
                Integer.parseInt(params[3]), Integer.parseInt(params[4]), 
                Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[5]));
            return true;
        } else if (commandName.equals("hideItem")) this.scene.setItemHidden(Integer.parseInt(params[0]), params[1].equals("true"));
        else if (commandName.equals("setAbility")) {
            // By the switch below: index 0 sets attack, 1 defence, 2 horizontal jump speed, 4
            // dodge, 5 critical, 7 maximum HP and 8 vertical jump speed. Indexes 3, 6, 9 and any
            // others change nothing.
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role != null) {
                int value = Integer.parseInt(params[2]);
                // PlayerStats slots as GameWorld reads them: 4 attack (setAttack), 5 defence
                // (setDefense), 6 dodge (setDodge), 7 critical (setCrit). Hit, magic and the extra
                // value have no stat in this game.
                switch (Integer.parseInt(params[1])) {
                    case 0:
                        role.stats.setAttack(value);
                        break;
                    case 1:
                        role.stats.setDefense(value);
                        break;
                    case 2:
                        role.jumpSpeedX = value;
                        break;
                    case 3:
                        break;
                    case 4:
                        role.stats.setDodge(value);
                        break;
                    case 5:
                        role.stats.setCrit(value);
                        break;
                    case 6:
                        break;
                    case 7:
                        role.stats.setMaxHp(value);
                        break;
                    case 8:
                        role.jumpSpeedY = value;
                        break;
                    case 9:
                        break;
                }
            }
            return true;
        } else if (commandName.equals("jump")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role == null) return true;
            // Direction 0 jumps straight up, 1 jumps left using the negated horizontal speed, and
            // 2 jumps right; any other value starts no jump.
            switch(Integer.parseInt(params[1])) {
                case 0: {
                    role.jump(0, role.jumpSpeedY);
                    break;
                }
                case 1: {
                    role.jump(-role.jumpSpeedX, role.jumpSpeedY);
                    break;
                }
                case 2: {
                    role.jump(role.jumpSpeedX, role.jumpSpeedY);
                    break;
                }
            }
            // A command run for a root other than the current one blocks without waiting for
            // anything. Otherwise the role is queued with this runner as its owner and the script
            // waits in STATE_DELAY until onJumpEnd removes the last queued role.
            if (this.currentRoot == null || this.currentRoot.scriptId != dialog.scriptId) return false;
            else if (this.inSync) return true;
            else {
                role.owner = this;
                this.redrawNeeded = true;
                this.setState(STATE_DELAY);
                this.pendingRoles.addElement(role);
                return false;
            }
        } else if (commandName.equals("act")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role == null) return true;
            role.comboHits = Integer.parseInt(params[1]);
            // comboHits must be set before beginAttack. onActEnd releases the wait in the same way
            // as for jump.
            role.beginAttack();
            if (this.currentRoot == null || this.currentRoot.scriptId != dialog.scriptId) return false;
            else if (this.inSync) return true;
            else {
                this.setState(STATE_DELAY);
                this.pendingRoles.addElement(role);
                role.owner = this;
                return false;
            }
        } else if (commandName.equals("skill")) {
            Role role = this.findRole(Integer.parseInt(params[0]), dialog);
            if (role == null) return true;
            // A skill that cannot be used prints an error and the script continues. Unlike jump
            // and act, the syn check comes before the current-root check.
            if (!role.useSkill(Integer.parseInt(params[1]))) {
                System.out.println("skill error id=" + Integer.parseInt(params[1]));
                return true;
            }
            if (this.inSync) return true;
            else if (this.currentRoot == null || this.currentRoot.scriptId != dialog.scriptId) return false;
            else {
                role.owner = this;
                this.setState(STATE_DELAY);
                this.pendingRoles.addElement(role);
                return false;
            }
        } else if (commandName.equals("wordMap")) {
            // Switches the scene to state 4 with the chosen index and ends the script.
            this.scene.setSceneState((byte) 4);
            this.scene.setSelectedIndex(Integer.parseInt(params[0]));
            this.finished = true;
            return false;
        } else if (commandName.equals("house")) {
            GameWorld.enterDefaultMap();
            this.finished = true;
            return false;
        } else if (commandName.equals("openStage")) GameScreen.setFlag(Integer.parseInt(params[0]), true);
        else if (commandName.equals("initImg")) this.preloadImage(params[0]);
        else if (commandName.equals("endImg")) this.releaseImage();
        else if (commandName.equals("drawImg")) this.showImage(params[0], 0, Integer.parseInt(params[1]));
        else if (commandName.equals("textBox")) {
            // The text box is shown and the script parks in STATE_DELAY. Pressing the skip key
            // while skipping is one way to hide it.
            this.showTextBox(params[0], Integer.parseInt(params[1]), Integer.parseInt(params[2]));
            this.setState(STATE_DELAY);
            return false;
        } else if (commandName.equals("blankMap")) this.scene.renderer.blankMap = params[0].equals("true");
        else if (commandName.equals("setSkip")) this.skipping = true;
        else if (commandName.equals("controlKey")) return false;
        else if (commandName.equals("talk")) {
            this.redrawNeeded = true;
            this.setState(STATE_DELAY);
            // The parameters are passed as the first, third and second script values. onTalkEnd
            // resumes the script unless a key wait is pending.
            this.scene.gameEngine.startTalk(this, params[0], params[2], params[1]);
            return false;
        } else if (commandName.equals("walk")) {
            this.redrawNeeded = true;
            // Unlike jump or act, the walk is waited for by polling in STATE_MOVE_ROLE rather than
            // by a callback.
            this.setRoleWalk(Integer.parseInt(params[0]), Integer.parseInt(params[2]), Integer.parseInt(params[1]), dialog);
            this.setState(STATE_MOVE_ROLE);
            return false;
        } else if (commandName.equals("drawImg") || commandName.equals("delImg") || commandName.equals("changeLevel") || commandName.equals("endIf")) {
            // accepted without action
        } else if (commandName.equals("moveWin")) {
            this.beginWait(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
            return false;
        } else if (commandName.equals("backMenu")) {
            MainCanvas.enterMainMenu(1);
            // runCommand's return value drives runCurrentRoot: true means the step completed and the
            // script advances to the next line immediately; false means the script stops this
            // frame and resumes once a callback or timer returns the state to STATE_RUNNING. While
            // inSync is set, runCurrentRoot advances regardless, so a false return inside a syn
            // block does not pause the script.
            this.finished = true;
            return false;
        } else if (commandName.equals("playSprite") || commandName.equals("endSprite")) {
            // accepted without action
        } else System.out.println("error key " + commandName);
        return true;
    }
    
    /**
     * Runs commands back to back within one update until one blocks, so a script made only of
     * non-blocking commands completes in a single frame. When the last line is done, the root ends
     * and any event requested by runEvent is started.
     */
    private final void runCurrentRoot() {
        if (this.currentRoot == null) return;
        if (this.currentRoot.hasMore()) {
            while (true) {
                // Inside a syn block a false result still advances, so blocking commands there run
                // together without waiting.
                if (this.runCommand(this.currentRoot) || this.inSync) {
                    this.currentRoot.advance(1);
                    if (this.currentRoot.hasMore()) continue;
                    else {
                        this.endCurrentRoot();
                        if (this.pendingEventId != -1) {
                            this.scene.uiController.startRoot(this.scene.uiController.findRootById(this.pendingEventId));
                            this.pendingEventId = -1;
                            this.scene.uiController.setState(STATE_RUNNING);
                        }
                        return;
                    }
                } else {
                    // A blocking command that did not set a state of its own (openGear,
                    // blackScreen, conkey and the like) is parked in STATE_DELAY with delayTime
                    // zero. That case never times out, so only a callback such as onEvent,
                    // onValueChanged or onTalkEnd resumes it.
                    if (this.state == STATE_RUNNING) this.setState(STATE_DELAY);
                    if (this.finished) {
                        this.endCurrentRoot();
                        if (this.pendingEventId != -1) {
                            System.out.println("runEvent " + this.pendingEventId);
                            this.scene.uiController.startRoot(this.scene.uiController.findRootById(this.pendingEventId));
                            this.pendingEventId = -1;
                            this.scene.uiController.setState(STATE_RUNNING);
                        }
                        return;
                    } else {
                        // The cursor moves past the blocking command now, so the next command runs
                        // once the state returns to STATE_RUNNING.
                        this.currentRoot.advance(1);
                        return;
                    }
                }
            }
        } else {
            // A root with no lines left ends at once.
            System.out.println("runRoot end");
            this.endCurrentRoot();
        }
    }
    
    /**
     * Stream layout: a byte count of roots. Each root then has a short id, two UTF strings that
     * are skipped, a byte start type, a boolean repeatable flag, a short count of commands (each a
     * UTF name, then a byte count and that many UTF parameters), and finally a byte initLength.
     */
    public static final void readRoots(DataInputStream dis, GameWorld scene, EventScriptRunner cmdRunner) {
        try {
            byte rootCount;
            // The count is a signed byte, so a count of zero or less leaves roots null.
            if ((rootCount = dis.readByte()) > 0) {
                cmdRunner.roots = new Dialogue[rootCount];
                for(int i = 0; i < rootCount; i++) {
                    Dialogue r = new Dialogue(scene);
                    r.scriptId = dis.readShort();
                    dis.readUTF();
                    dis.readUTF();
                    r.startType = dis.readByte();
                    r.repeatable = dis.readBoolean();
                    short groupCnt = dis.readShort();
                    String groupNames[] = null;
                    String groupValues[][] = null;
                    if (groupCnt > 0) {
                        groupNames = new String[groupCnt];
                        groupValues = new String[groupCnt][];
                        for(int i2 = 0; i2 < groupCnt; i2++) {
                            groupNames[i2] = dis.readUTF();
                            byte subCnt;
                            // A command with no parameters keeps a null parameter array.
                            if ((subCnt = dis.readByte()) > 0) {
                                groupValues[i2] = new String[subCnt];
                                for(int i3 = 0; i3 < subCnt; i3++) {
                                    groupValues[i2][i3] = dis.readUTF();
                                }
                            }
                        }
                    }
                    r.initLength = dis.readByte();
                    r.setData(groupNames, groupValues);
                    cmdRunner.roots[i] = r;
                    // Roots with start type 0 are only selected here, not run; when several are
                    // runnable, the last one in the stream stays current. beginRoot is what runs
                    // init lines and enters STATE_RUNNING.
                    if (r.startType == 0) cmdRunner.setCurrentRoot(r);
                }
            }
        } catch (IOException e) {
            // A read error stops loading. Roots read so far are kept and the remaining slots stay
            // null, which findRootById skips.
            e.printStackTrace();
        }
    }
    
    /**
     * After release the scene is null, and runCommand then ends any script it is asked to run.
     */
    public final void release() {
        // Drops the roots, named objects, effects, scene, wait parameters and image; runCommand
        // then finishes any script it is asked to run.
        if (this.roots != null) {
            for(int i = 0; i < this.roots.length; i++) this.roots[i] = null;
            this.roots = null;
        }
        if (this.namedObjects != null) {
            this.namedObjects.clear();
            this.namedObjects = null;
        }
        if (this.effectQueue != null) {
            this.effectQueue.removeAllElements();
            this.effectQueue = null;
        }
        this.scene = null;
        this.waitParams = null;
        this.mapImage = null;
    }
    
    private final void showTextBox(String text, int y, int height) {
        // The box is 220 wide at x 10, with its text split into lines on "&". One ScrollList is
        // created once and reused by later text boxes.
        if (this.textBoxView == null) this.textBoxView = new ScrollList();
        this.textBoxView.init(10, y, 220, height, DrawUtil.splitText(text, "&"), TextLayout.getCharWidth(), 3);
        this.textBoxView.setFadeColors(8, 0, 16777215, false);
        this.textBoxVisible = true;
    }
    
    private final void drawTextBox(Graphics g) {
        this.textBoxView.render(g);
    }
    
    private final void hideTextBox() {
        this.textBoxVisible = false;
        this.textBoxView.stop();
    }
    
    /**
     * Coordinates are relative to the screen, so the view offset is added; with the view at (100,
     * 40), a point (20, 30) becomes (120, 70). This is the only command that queues an effect for
     * removal when a delay ends.
     */
    private final boolean startEffect(int effectId, int x, int y, int duration) {
        ActorSprite effect = new ActorSprite(this.scene, (MapObjectDef)GameScreen.resourceLoader.findDef(effectId, 4));
        effect.setAnchor(x + this.scene.renderer.viewX, y + this.scene.renderer.viewY);
        effect.setMode(3);
        this.scene.addProjectile(effect, true);
        this.delayStart = GameClock.getTime();
        this.delayTime = duration;
        this.delayLabel = null;
        if(this.effectQueue == null) this.effectQueue = new Vector();
        this.effectQueue.addElement(effect);
        if (this.delayTime > 0L) {
            this.redrawNeeded = true;
            this.setState(STATE_DELAY);
            return false;
        } else return true;
    }
    
    public final void releaseImage() {
        this.showImage = false;
        this.mapImage = null;
        // Also removes a preloaded image from the cache; with no image shown there is none to remove.
        if (this.currentImageKey != null) this.namedObjects.remove(this.currentImageKey);
        this.currentImageKey = null;
        System.gc();
    }
    
    /**
     * A cached image from preloadImage is used first; otherwise the image is loaded from
     * /res/map/<key>.png. It is centred horizontally, so a 200-wide image gets x 20, and a y of -1
     * centres it vertically in 320.
     */
    public final void showImage(String key, int x, int y) {
        this.showImage = true;
        this.mapImage = null;
        if (this.namedObjects != null) this.mapImage = (Image)this.namedObjects.get(key);
        this.currentImageKey = key;
        if(this.mapImage == null) this.mapImage = DrawUtil.loadImage("/res/map/" + key + ".png");
        this.imageX = 240 - this.mapImage.getWidth() >> 1;
        if (y == -1) this.imageY = 320 - this.mapImage.getHeight() >> 1;
        else this.imageY = y;
    }
    
    private final void addSpriteObject(String imagePath, String spritePath) {
        // The sprite is loaded into the scene with the flag true and is not kept by this runner.
        this.scene.loadSprite(spritePath + ".sprite", imagePath + ".png", true);
    }
    
    private final void loadSprite(String imagePath, String spritePath, String key) {
        if(this.namedObjects == null) this.namedObjects = new Hashtable();
        // The sprite is wrapped in an action object set to 0 and a SpriteMover, and stored under
        // the key, replacing any earlier entry with that key.
        SpriteSheet s = this.scene.loadSprite(spritePath + ".sprite", imagePath + ".png", false);
        ActionObject obj = new ActionObject();
        obj.setSprite(s, 0);
        SpriteMover c = new SpriteMover(obj, this.scene);
        this.namedObjects.put(key, c);
    }
    
    public final void preloadImage(String key) {
        if(this.namedObjects == null) this.namedObjects = new Hashtable();
        // Loads eagerly so that a later drawImg with the same key finds the image in the cache.
        this.namedObjects.put(key, DrawUtil.loadImage("/res/map/" + key + ".png"));
    }
    
    private final void endCurrentRoot() {
        if(this.currentRoot == null) return;
        System.out.println("end endCurrEvent id=" + this.currentRoot.scriptId);
        // Repeatable roots are reset so they can run again; others are marked done, which blocks
        // roots with negative ids for good. A root with a positive id such as 2 moves eventId from
        // 2 to 3.
        if (this.currentRoot.repeatable) this.currentRoot.reset();
        else this.currentRoot.done = true;
        if (this.currentRoot.scriptId > 0) EventScriptRunner.eventId++;
        this.setCurrentRoot(null);
        this.redrawNeeded = false;
    }
    
    public final void setState(byte newState) {
        this.state = newState;
        // Every return to running also ends skip mode.
        if (this.state == STATE_RUNNING) this.skipping = false;
    }
    
    public final void onTalkEnd() {
        // A pending key wait takes priority; the script resumes only when the awaited key arrives
        // in onKeyPressed.
        if (this.waitKey == 0) this.setState(STATE_RUNNING);
    }
    
    public final void startRoot(Dialogue root) {
        // Nothing happens when setCurrentRoot rejects the root, for example when it is already
        // current or not runnable.
        if (this.setCurrentRoot(root)) {
            if (this.scene.player != null) this.scene.player.resetState();
            this.redrawNeeded = true;
            this.beginRoot();
        }
    }
    
    public final boolean setCurrentRoot(Dialogue root) {
        // Returns false, without changing anything, for a root with the same id as the current one
        // or a root that is not runnable. A null root clears the script, parks the runner in
        // STATE_DELAY and shows the scene overlay.
        if (root != null && this.currentRoot != null && root.scriptId == this.currentRoot.scriptId) return false;
        if (root != null && !this.isRunnable(root)) return false;
        
        this.currentRoot = root;
        this.skipping = false;
        if (root == null) {
            this.setState(STATE_DELAY);
            if (this.scene != null) this.scene.showOverlay();
        } else {
            this.finished = false;
            root.reset();
        }
        return true;
    }
    
    /**
     * Runs the init lines first so they take effect before the first update executes the rest.
     */
    public final void beginRoot() {
        if (this.currentRoot == null) return;
        if(this.currentRoot.initLength > 0) this.runInitRoot(this.currentRoot);
        this.setState(STATE_RUNNING);
        this.scene.hideOverlay();
    }
    
    private final void removePendingRole(Role role) {
        if (this.pendingRoles.removeElement(role)) {
            // Only a role that is actually queued counts. When two roles jump, the first to end
            // leaves one in the list, and the second one's end resumes the script.
            if (this.pendingRoles.size() == 0) this.setState(STATE_RUNNING);
            role.owner = null;
        }
    }
    
    public final void onJumpEnd(Role role) {
        System.out.println("endJump" + role);
        this.removePendingRole(role);
    }
    
    public final void onActEnd(Role role) {
        System.out.println("endAct" + role);
        this.removePendingRole(role);
    }
    
    public final void onSkillEnd(Role role) {
        System.out.println("endSkillAct" + role);
        this.removePendingRole(role);
    }
    
    /**
     * Each flag marks that the next onValueChanged(int, byte) reply belongs to an activation
     * overlay and not to a tip.
     */
    private boolean tipPending;
    private boolean houseMenuPending;
    
    /**
     * A reply to onValueChanged(int) or onValueCleared(int) is consumed by its pending flag first. Only other
     * overlays record their choice as the gettip result.
     */
    public final void onValueChanged(int choice, byte type) {
        if (this.tipPending) {
            this.tipPending = false;
            this.setState(STATE_RUNNING);
            return;
        } else if (this.houseMenuPending) {
            this.houseMenuPending = false;
            GameWorld.enterDefaultMap();
            return;
        }
        System.out.println("endTip" + choice);
        this.tipResult = choice;
        GameWorld.transitionLock = false;
        this.setState(STATE_RUNNING);
    }
    
    public final void onEvent(Object sprite) {        
        System.out.println("endCurrSteop" + sprite);
        // A null sprite resumes at once. Any other sprite resumes the script too, even if other
        // tracked sprites have not reported yet.
        if (sprite == null) {
            this.setState(STATE_RUNNING);
            return;
        }
        if (this.eventSprites != null && this.eventSprites.size() > 0) this.eventSprites.removeElement(sprite);
        System.out.println("endCurrSteop eventSpriteObject.size()=" + this.eventSprites.size());
        this.setState(STATE_RUNNING);
    }
    
    public final void onValueChanged(int tipId) {
        // Paid: the activation flag is kept in the settings NoteScene saves, and the game is saved.
        GameScreen.hasFlagG = true;
        GameScreen.saveGame();
        // The reply to the success overlay only resumes the script, through the tipPending branch.
        this.tipPending = true;
        MainCanvas.showOverlay(this, GameMessages.activateSuccess, (byte) 0);
    }
    
    public final void onValueCleared(int message) {
        // The reply to this overlay sends the player to the default map, through the
        // houseMenuPending branch.
        this.houseMenuPending = true;
        MainCanvas.showOverlay(this, GameMessages.needActivate, (byte) 0);
    }
}
