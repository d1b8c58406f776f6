/*
 * A moving projectile whose state number picks the action it plays and decides when its skill's
 * buffs are applied. The constructor wraps the map object's sprite, makes itself the body's
 * listener and starts in repeating mode, disabled. bind must run before any release, because
 * setTarget, initState and resolveRelease all pass skill to the world. Entering state 2 removes
 * the projectile from the world.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActorSprite extends TileMover implements GameListener
{
  public ActorSprite(GameWorld world, MapObjectDef o)
  {
    super(createActionObject(o, world), world);
    body.listener = this;
    acceleration = 0;
    blocked = true;
    setMode(2);
    enabled = false;
  }
  public final  void restart()
  {
    setState(0);
  }
  public final  boolean isReady()
  {
    return !suspended && state != 2;
  }
  
  public static  final ActionObject createActionObject(MapObjectDef def, GameWorld world)
  {
    if(def == null)
    {
      System.out.println("getActionSpriteObject error!!!!!!!!");
      return null;
    }
    ActionObject action = new ActionObject();
    action.setSprite(def.getSprite(world), def.action);
    action.playMode = 2;
    return action;
  }
    public final  void onHitWall()
  {
     world.removeProjectile(this);
  }
  /**
   <br> 更新状态
   */
  public final void onActionEnd()
  {
    // When the start action ends, a repeating projectile switches to its flight loop; otherwise it
    // is removed unless mode is 3. A finished burst also leads to removal.
    switch(state)
    {
        case 0: 
          if(repeating)
          {
            setState(1);
            return;
          } 
          if(mode != 3)    
            setState(2);
           break;
        case 3: 
          setState(2);
           break;
        case 1: 
        case 2: 
          break;
    }
       
   }
  
  public final void setTarget(Role hero)
  {
    if(hero == null && state == 3)
      return;
    // Only a reversible, repeating projectile meeting a non-null hero bursts, and only once. Every
    // other case applies the buffs with a false flag and leaves the state unchanged.
    if(reversible && hero != null && repeating)
    {
      if(state == 3)
        return;
      world.applyBuffList(skill, null, hero, true);
      setState(3);
    }else
    {
      world.applyBuffList(skill, null, hero, false);
    }
  }

    /**
     <br> 绘图
     */
  public final  void paint(Graphics g, int x, int y)
  {
    if(!suspended)
      body.paint(g, x, y);
  }
  
  private static final int STATE_BURST = 3;
    
  public final  void initState()
  {
    // A negative delay counts up by one per call and unhides the sprite at zero. For example,
    // setDelay(3) keeps it suspended for three calls.
    if(delay < 0)
    {
      delay++;
      if(delay == 0)
        suspended = false;
      return;
    }
    // distance from the anchor is compared squared
    if(rangeSquared > 0 && DrawUtil.distanceSquared(getX(), getY(), anchorX, anchorY) >= rangeSquared)
    {
      setState(STATE_BURST);
      world.applyBuffList(skill, null, null, true);
    }
  }
  
 private final void resolveRelease()
 {
   // Both branches burst at most once; they differ only in whether the state changes before or
   // after the buffs are applied.
   if(reversible){
     if(state == 3)
       return;
     setState(3);
     world.applyBuffList(skill, null, null, true);
  }else
  {
    if(state == 3)
     return;
    world.applyBuffList(skill, null, null, true);
    setState(3);
    }
   }
  
  public final  void onMoveEnd(boolean onGround)
  {   
    resolveRelease();
    
    }
  public final  void onStop(boolean onGround)
  {
  }

    /**
     <br> 攻势状态变化
     */
  public final void setState(int ns)
  {
    state = ns;
    switch(state)
    {
      case 0: 
        frozen = true;
         if(repeating)
          setAction(mirrored ? 3 : 0);
         else
          setAction((mirrored ? 1 : 0));
        return;
      case 1: 
        frozen = false;
        // Adding ACTION_FLIGHT gives action 1 unmirrored or 4 mirrored.
        setAction((mirrored ? 3 : 0) + ACTION_FLIGHT);
        return;
      case 2: 
        frozen = false;
         // Entering state 2 removes the projectile through the same path as a wall hit.
         onHitWall();
        break;
      case 3: 
        frozen = true;
        setAction((mirrored ? 3 : 0) + 2);
        return;
    }
  }

  public final void bind(SprayEmitter m, Role hero)
  {
    skill = m;
    // Squared once here so initState can compare against a squared distance; maxRange 10 gives
    // 100.
    rangeSquared = skill.maxRange;
    rangeSquared *= rangeSquared;
    // Threshold is a percentage of the hero's attack, e.g. attack 200 and range 25 give 50;
    // integer division truncates.
    power = hero.stats.getAttack() * skill.powerPercent / 100;
    owner = hero;
  }
   public final void onFrameEvent(int type, int dx, int  dy)
  {
   }

    public final void setAnchor(int x, int y)
  {
    // The anchor is the origin that initState measures the range from.
    anchorX = x;
    anchorY = y;
    moveTo(anchorX, anchorY, false);
  }
  public final  void setMode(int mode)
  {
    this.mode = mode;
    switch(mode)
    {
      // Only mode 2 repeats.
      case 2:
          repeating = true;
        break;
      default: 
        repeating = false;
    }
  }

 public final void setDelay(int d)
   {
     delay = -d;
     // Any positive delay hides the sprite. A negative d yields a positive delay, which initState
     // ignores.
     suspended  = d > 0;
   }

     private int state;
     public SprayEmitter skill;
    public Role owner;
    private  int anchorX, anchorY;
    private int mode;
    public boolean mirrored,repeating;

    public boolean reversible = true;
    public int layer;
    public int rangeSquared,power;
    private int delay;
    static final int ACTION_FLIGHT = 1;

  public final void onTurn()
  {
    resolveRelease();
  }
}
