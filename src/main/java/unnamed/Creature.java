/*
 * Holds an enemy role built from a type-3 profile: the constructor splits the profile's entries
 * into reusable attacks and into buffs that are either applied at once or kept as debuffs, and
 * setTarget rolls drop rows into the items laid out when it dies. Its hooks onAttackEnd,
 * onSkillActEnd and onDeath report to the owner or the world. onSelect and onCancel pass commands
 * to the ActorController along with the current target. setMode and onStateLeave share the mode
 * field to decide whether the creature is frozen. useSkill looks up an attack by id and fires it
 * at the world's player.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Creature extends Role implements Callback {
  /**
   * Raw level as passed to setLevel; getExpReward reads this value, not the clamped level held by
   * stats.
   */
  private int level;
  public boolean ownScript;
  /**
   * Items built from the drop rows that passed their roll in setTarget, and laid out at the death
   * position.
   */
  public Item routes[];
  public int mode;
  public int homeX;
  public int homeY;
  public int frames;
  public long lastActionTime;
  private ActorController controller;
  /**
   * Non-simple emitters from the profile entries, searched by id in useSkill; null when the
   * profile has no data or no entries.
   */
  public SprayEmitter attacks[];
  public LevelData target;
  public byte aiState;
  public int maxPause;
  public long lastTime;
  /**
   * Reset to 0 whenever setAiState(0) runs, including from the constructor.
   */
  public int pauseTimer = 0;


  public Creature(ActorController controller, GameWorld world, int profileId,
                  int unitId) {
    // Profile type 3 is loaded for profileId; data may be null, in which case attacks and comboBuffs
    // stay unset.
    super(world, (PropertyRecord) GameScreen.resourceLoader.findDef(profileId, 3));
    // unitId is kept both as flags and as the key for the new PlayerStats.
    this.flags = unitId;
    this.stats = new PlayerStats(camp, unitId);
    this.setAiState((byte) 0);
    this.controller = controller;
    // The creature serves as its own Callback for effects.
    this.effects = this;
    if (this.data != null && this.data.entries != null) {
      Vector emitters = new Vector();
      Vector buffs = new Vector();

      for (int i = 0; i < this.data.entries.length; i++) {
        SprayEmitter emitter = (SprayEmitter) GameScreen.resourceLoader
            .findDef(this.data.entries[i][0], 0);

        if (emitter != null) {
          // Simple emitters are not kept as attacks: frames marked debuff go into comboBuffs[0], the
          // others are applied to this creature at once as copies.
          if (emitter.isSimple) {
            if (emitter.buffs != null) {
              for (int j = 0; j < emitter.buffs.length; j++) {
                if (emitter.buffs[j].debuff) {
                  buffs.addElement(emitter.buffs[j]);
                  continue;
                }
                this.addBuff(emitter.buffs[j].copy());
              }
            }
          } else {
            emitters.addElement(emitter);
          }
        }
      }
      this.attacks = new SprayEmitter[emitters.size()];
      emitters.copyInto(this.attacks);
      // comboBuffs always has exactly one row holding the collected debuff frames, possibly empty.
      this.comboBuffs = new Buff[1][buffs.size()];
      buffs.copyInto(this.comboBuffs[0]);
    }
    this.maxPause = 48;
  }

  /**
   * Camp 1 gives small rewards and any other camp large ones, and sceneReady raises the per-level
   * rate: level 3 in camp 1 gives 10+3*10=40 with sceneReady and 10+3*2=16 without, while level 2
   * in another camp gives 100+2*400=900 or 100+2*150=400.
   */
  public final int getExpReward() {
    switch (this.camp) {
      case 1:
        if (MainCanvas.sceneReady) {
          return 10 + (this.level * 10);
        }
        return 10 + (this.level * 2);

      default:
        if (MainCanvas.sceneReady) {
          return 100 + (this.level * 400);
        }
        return 100 + (this.level * 150);
    }
  }

  public final void onUpdate() {

  }

  public final void paintRole(Graphics g, int cameraX, int cameraY) {

  }

  public final void onAttackEnd(boolean blocked) {
    // With comboHits at 0, the first call already passes the check, so a single-hit attack ends at
    // once.
    this.comboStep++;
    // comboStep counts calls; the end-of-attack work runs only once comboStep reaches comboHits,
    // then both reset.
    if (this.comboStep < this.comboHits) {
      return;
    }
    this.comboStep = 0;
    this.comboHits = 0;
    // A blocked end skips resetState but still leaves the state and notifies the owner.
    if (!blocked) {
      this.resetState();
    }
    this.onStateLeave();
    if (this.owner != null) {
      this.owner.onActEnd(this);
    }
  }

  public final void onHitWall() {

  }

  public final void onHurtEnd() {
    int animationId = (this.facing == 2)
        ? 12
        : 13;
    this.setAction(animationId);
    this.setPosition(this.getX(), this.getY());
  }

  public final void onDeath() {
    // The value passed on death comes from getExpReward, so it depends on camp, level and
    // sceneReady.
    PlayerStats.addExp(this.world.player.stats, this.getExpReward(), this.world);
    // Drops are laid out at the creature's last position before it is removed from the world.
    this.world.layoutItems(this.routes, this.getX(), this.getY());
    this.world.removeEnemy(this);
    this.frames = 0;
  }

  public final void onMove(int dx, int dy) {
    // Shaped skills spawn their own shots; any other skill is one effect aimed at the player.
    if (!Role.spawnSkillEffects(this, this.world, this.attackInfo)) {
      Role.applySkillEffect(this, this.world.player, this.attackInfo, dx, dy);
    }
  }

  /**
   * Only state 0 does more than store the value: it clears pauseTimer and calls resetState, then
   * falls into the empty default.
   */
  public final void setAiState(byte state) {
    this.aiState = state;
    switch (state) {
      case 0:
        this.pauseTimer = 0;
        this.resetState();

      default:
    }
  }

  /**
   * Moves back by baseOffset and velocity through moveByChecked, then re-applies the held
   * direction, with left winning when both flags are set.
   */
  public final void updateMovement() {
    this.moveByChecked(-this.baseOffset, -this.velocity, false);
    if (this.moveLeft) {
      this.setMoveLeft(true);
    } else if (this.moveRight) {
      this.setMoveRight(true);
    }
  }

  public final void onSelect(int commandId) {
    // Commands are dropped while canMoveBack is false.
    if (this.canMoveBack()) {
      this.controller.onState(commandId, this, this.target);
    }
  }

  public final void onCancel() {
    if (this.canMoveBack()) {
      this.controller.onIdle(this, this.target);
    }
  }

  public final void onStateLeave() {
    // Mode 2 (flyer) is frozen, without gravity or tile collisions; any other mode restores
    // movement and clears actionState.
    if (this.mode == 2) {
      this.frozen = true;
      this.enabled = false;
      this.sliding = false;
    } else {
      this.frozen = false;
      this.enabled = true;
      this.canAct = true;
      this.sliding = false;
      this.actionState = 0;
    }
    // These three are reset in both modes, so a frozen flyer also loses its pending offset and
    // velocity.
    this.acceleration = 3;
    this.baseOffset = 0;
    this.velocity = 0;
  }

  public final void setMode(int mode) {
    this.mode = mode;
    // Calling onStateLeave here makes the new mode's frozen and enabled flags take effect at once.
    this.onStateLeave();
  }

  public final void setTarget(LevelData target) {
    // A null target is ignored, which keeps the previous target and routes.
    if (target == null) {
      return;
    }
    this.target = target;
    if (target.drops != null) {
      Vector vector = new Vector();
      for (int i = 0; i < target.drops.length; i++) {
        // Column 1 of each drop row goes to rollPercent, and a passing row contributes the pair
        // {column 0, column 2}; rows {4,50,1} and {9,20,2}, where only the first passes, give
        // entries {{4,1}}.
        if (DrawUtil.rollPercent(target.drops[i][1])) {
          int route[] = new int[2];
          route[0] = target.drops[i][0];
          route[1] = target.drops[i][2];
          vector.addElement(route);
        }
      }
      // routes is replaced only when at least one roll passed; otherwise the earlier routes stay.
      if (vector.size() > 0) {
        int entries[][] = new int[vector.size()][];
        vector.copyInto(entries);
        vector.removeAllElements();
        this.routes = Item.fromEntries(entries, this.world);
      }
    }
  }

  public final void setHome(int homeX, int homeY) {
    this.homeX = homeX;
    this.homeY = homeY;
  }

  public final boolean useSkill(int skillId) {
    if (this.attacks != null) {
      for (int i = 0; i < this.attacks.length; i++) {
        // The first attack with a matching id wins, and lastActionTime is stamped before
        // applySkill, even if that call returns false.
        if (this.attacks[i].id == skillId) {
          lastActionTime = GameClock.getTime();
          int skillEntry[] = null;
          // skillEntry stays null when no entry in data matches skillId.
          if (this.data.entries != null) {
            for (int j = 0; j < this.data.entries.length; j++) {
              if (this.data.entries[j][0] == skillId) {
                skillEntry = this.data.entries[j];
                break;
              }
            }
          }
          return this.applySkill(this.attacks[i], this.world.player, skillEntry);
        }
      }
    }
    // Returns false when there are no attacks or none of them has skillId.
    return false;
  }

  public final void onSkillActEnd(boolean blocked) {
    // blocked is not used; the owner is notified either way.
    if (this.owner != null) {
      this.owner.onSkillEnd(this);
    }
  }

  public final boolean checkCollision(TileMover mover) {
    return TileMover.isOverlappingMoving(this, mover);
  }

  public final void setLevel(int level) {
    this.level = level;
    // A level of 0 or below goes to stats as 1 while the field keeps the raw value, so setLevel(0)
    // leaves getExpReward at 10 or 100.
    this.stats.setLevel((level <= 0) ? 1 : level);
  }
}
