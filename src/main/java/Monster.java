/*
 * Monster keeps per-type tables, all indexed by type slot and filled by ServerLoader.readWorld,
 * along with the state of one map monster. spawn copies one type's row into the instance and
 * places it at its home point. While the monster is on screen, update runs a small action machine
 * each frame: it wanders left or right within 140 of home, draws the monster and handles taps.
 * onActive draws the name highlight and ticks effects. updateStatus applies hp changes from the
 * server, starting a death timer on a kill and sending the monster home on a respawn.
 */
import javax.microedition.lcdui.Image;

public final class Monster extends Actor{

/**
 * These are parallel arrays that share one index; spawn reads row index from each of them.
 */
static public short[] monsterIds=null;
static public String[] monsterNames=null;
static public Image[] monsterImages=null;
static public short[] monsterLevels=null;
static public int[] monsterValues=null;
static public byte[] monsterTypes=null;
static public short[] monsterWidths=null;
static public short[] monsterHeights=null;
static public byte[] monsterAnimations=null;

static public byte[] monsterFlags=null;
static public byte[] monsterGroups=null;
static public byte[] monsterStates=null;
  public byte index;
public boolean attacking=false;
boolean aggressive=false;
byte state;
/**
 * The spawn point in scaled map units. Wandering stays within 140 of it, and resetState and
 * respawns put the monster back here.
 */
private short homeX;
private short homeY;
/**
 * Set when the last status update named a target; while it is set, idle frames never switch to
 * walking.
 */
private boolean wasHit;
static Monster[] monsters;

public static void reset() {

}
public final void drawHighlight(int x, int y, int anchor) {
	GameCanvas.applyFontSize(true);
	PathFinder.drawText(GameCanvas.canvasGraphics, this.spriteName, x, y, 16711680, 7453, 33);
}
  Monster(){
    super((byte) 2);
  }
  /**
   * resetState runs first, so it moves the monster to the previous home; then the new home is set
   * and setPosition moves it there. The loader has already turned an animation number of 0 into 1,
   * so spriteX is at least 4001.
   */
  public final void spawn(byte mapId, byte index, int x, int y, int idx) {
		this.resetState();
		this.removed = false;
		this.spriteImage = mapId;
		this.index = index;
		this.kind = 4;
		this.boxWidth = monsterWidths[this.index];
		this.boxHeight = monsterHeights[this.index];
		this.spriteName = monsterNames[this.index];
		this.level = monsterLevels[this.index];
		this.baseValue = monsterValues[this.index];
		this.flags = monsterFlags[this.index];
		this.state = monsterStates[this.index];
		this.homeX = TileMap.scale(x);
		this.homeY = TileMap.scale(y);
		this.setPosition(this.homeX, this.homeY);
		this.facingMode = (byte)idx;
		this.spriteX=(short)(4000+monsterAnimations[this.index]);
		// Facing is 2 or 0, chosen at random; the code treats 2 as left, since walking then
		// subtracts from worldX and the drawing is flipped.
		this.direction=Utils.random(0,1)==0?(byte)2:0;
  }

  public final void update() {
	// A type state of 1 skips both drawing and the off-screen position restore.
	if (state==1) return;
	if (GameCanvas.isActive&&GameCanvas.hitTestRect(this.worldX, this.worldY, this.boxWidth, this.boxHeight)){
      // A monster at hp 0 or below whose death timer is 0 or below is neither drawn nor animated.
      if (this.hp <= 0 && this.deathTimer <= 0) {
          return;
      }
		  switch (this.action) {
			  case 0:
				  // A new choice is made once the current animation has finished, or at once when
				  // frames[0] is neither 0 nor 1. When random(0,15) returns 1, the monster turns
				  // round and, unless it was hit, switches to action 1; otherwise it goes back to
				  // action 0.
				  if (this.frames[0] != 1 && this.frames[0] != 0 || Effect.isDone(this.getAnimation(), this.frames)) {
					  boolean flag = Utils.random(0,15)==1;
					  if (flag) {
						  this.direction = this.direction == 0 ? (byte)2 : 0;
					  }
					  this.setAction(flag&&!wasHit?1:0);
				  }
				  break;
			  case 1:
				  this.setAction(2);
				  break;
			  case 4:
				  this.setAction(4);
				  // Each step uses one moveStep and moves half a tile, and a monster with spriteX
				  // 4027 never walks.
				  if (this.moveSteps > 0&&this.spriteX!=4027) {
					  --this.moveSteps;
					  int step=TileMap.unitSize/2;
					  // wander around the spawn point, at most 140 away
					  if (this.direction == 2) {
						  // Moving left checks the box's left edge, while moving right checks only
						  // the centre. For example, with worldX 300, boxWidth 40 and unitSize 24,
						  // the step is 12, the map test is at x 268 and the home distance is
						  // measured from x 288.
						  if (GameCanvas.isInsideMap(this.worldX -this.boxWidth/2- step, this.worldY, false)
							&& Utils.distance( this.worldX-step,this.worldY,this.homeX,this.homeY)<=140) {
							this.worldX =(short) (this.worldX -step);
							// prevX follows each accepted step, so the off-screen restore keeps
							// the new position.
							this.prevX = this.worldX;
						  }
					  } else if (GameCanvas.isInsideMap(this.worldX + step, this.worldY, false)
							  && Utils.distance( this.worldX+step,this.worldY,this.homeX,this.homeY)<=140) {
						   this.worldX =(short) (this.worldX + step);
						   this.prevX = this.worldX;
					   }
				  }
				  break;
			  case 5:
				  this.setAction(5);
		  }

	      // facingMode 1 and 3 pin the facing to 2 and 0 after the action step, overriding any
	      // random turn.
	      if (this.facingMode==1) direction=2; else
	      if (this.facingMode==3) direction=0;
		  // an aggressive monster steps back and turns around
		  if (this.isIdle()&&this.aggressive)
		   if (GameCanvas.hitTestRect(this.worldX, this.worldY, this.boxWidth, this.boxHeight)) {
			// Each idle frame on screen, an aggressive monster moves 20 the way it faces and 20
			// up, then turns round.
			int step = 20;
			 this.worldX -=this.direction==2?step:-step;
			 this.worldY -=step;
			 this.setPosition(this.worldX, this.worldY);
			 direction=this.direction==2?(byte)0:2;
		   }
	    int n1=this.worldX - TileMap.viewX;
	    int n2 = this.worldY - TileMap.viewY;
	      if (this.hp>0) GameCanvas.drawShadow(n1, n2);
	      Effect.drawAnimation(this.getAnimation(), n1, n2, this.frames, this.direction == 2);
	      // The tap area is the box shifted 10 pixels down from the drawing anchor.
	      if (GameCanvas.currentScreen == 4 && GameCanvas.checkHotspot(n1 - this.boxWidth / 2, n2 - this.boxHeight + 10, this.boxWidth, this.boxHeight)) {
	            if (Hero.isSelected((byte) 2,this.spriteImage)) {
	                GameCanvas.pendingMenuAction = 131072;
	            } else {
	                Hero.selectedType = 0;
	                GameCanvas.animationPlayer.select(this.objectType,this.spriteImage,this.worldX,this.worldY);
	            }
	        }
	      // Frames keep advancing unless frames[0] is 5 and that animation has finished, so it
	      // holds on its last frame.
	      if (this.frames[0]!=5||
	        	(!Effect.isDone(getAnimation(), this.frames)))
	            Effect.nextFrame(getAnimation(),  this.frames);
	      return;
	    }

	    // Off screen, the position falls back to the last recorded prevX and prevY.
	    this.worldX = this.prevX;
	    this.worldY = this.prevY;
  }

  public final void onActive(boolean screen) {
		// The highlight and the effect and status ticks happen only when screen is true;
		// drawExtras runs in both cases. The name is shown only for the hero's current selection,
		// and only when setting 12 is 0.
		if (screen) {
			if (Hero.selectedType == this.objectType && Hero.selectedId == this.spriteImage
					&& this.state != 1 && this.action != 5) {
				final int x = this.worldX - TileMap.viewX;
				final int y = this.worldY - TileMap.viewY - this.boxHeight;
				if(Settings.values[12] == 0)
					this.drawHighlight(x, y, 33);
			}
	        tickEffects();
	        tickStatus();
		}
        drawExtras(screen);
    }

/**
 * Setting hp to 0 means the next updateStatus with positive hp counts as a respawn.
 */
public final void resetState()
{
	super.resetState();
	  attacking = false;
	removed = false;
	  this.setAction(0);
    setPosition(homeX, homeY);
	    moveSteps=0;
	    deathTimer=0;
	    hp=0;
  }
  public final void updateStatus(int target, int newHp, boolean isAttacking, int delay) {
	  // This is the hateTargets key; for example, objectType 2 and spriteImage 7 give "2,7".
	  String s=""+this.objectType+","+this.spriteImage;
	  // All status updates are ignored while the death timer runs.
	  if(this.deathTimer>0){return;}
	// Any rise to a positive hp counts as a respawn: the monster goes home, stops being aggressive
	// and loses its hate entry.
	if (newHp > 0 && this.hp < newHp) {//респавн
	      this.deathTimer = 0;
	      this.aggressive=false;
	      this.setPosition(this.homeX, this.homeY);
	      new StringBuffer().append("Монстр кровь и Воскресения:  ").append(this.spriteImage).append(", ")
			.append(this.homeX).append(",").append(this.homeY).append(", ").append(this.prevX).append(",").append(this.prevY)
			.append("==> ").append(this.worldX).append(", ").append(this.worldY).toString();
			GameCanvas.onIdle();
	    	  if (GameCanvas.animationPlayer.hateTargets.containsKey(s)) {
	    		  	GameCanvas.animationPlayer.hateTargets.remove(s);
	    		  	new StringBuffer().append("Четкие ненависти  ")
	    					.append(spriteImage).toString();
	    				GameCanvas.onIdle();
	    		  }
	    }

	    if (newHp <= 0 && this.hp > 0) {//смерть
	      // The death timer is 14 for level 10 or below and 42 above. One roll of random(0,4)
	      // equal to 1 makes the monster aggressive and sets the world's alertLevel to 4.
	      this.deathTimer = (byte) (this.level <= 10 ? 14 : 42);
        if(Utils.random(0,4)==1){this.aggressive=true;
        world.alertLevel=4;
        } else {
        this.aggressive=false;
        }
         this.attackTime=0;
         this.clearAttack();

	    }
	    this.hp = newHp;
	    this.attacking = isAttacking;
	    // The shift happens in int before widening: delay 1 gives 2097152, and delays of 1024 or
	    // more wrap.
	    this.attackTime = (long)(delay <<= 21);
	    this.wasHit=target>0;
// A positive target keeps the hate entry and stops here.
if (target > 0) {
	new StringBuffer().append("Странно.").append(this.spriteImage)
		.append("..有仇恨对象:        ").append(target)
		.toString();
GameCanvas.onIdle();
	return;
    }
    	// With no target, the hate entry is dropped only once the monster is off screen.
    	if (GameCanvas.animationPlayer.hateTargets.containsKey(s)){
    		if (!GameCanvas.hitTestRect(worldX, worldY, boxWidth, boxHeight)) {
    			GameCanvas.animationPlayer.hateTargets.remove(s);
    		}
    		new StringBuffer().append("Четкие ненависти  ")
			.append(spriteImage).append(", ").append(hp).toString();
    		GameCanvas.onIdle();
    	}
    			    // A monster that is not idle is sent home and its attack is cleared.
    			    if (!this.isIdle()) {
    			      this.setPosition(this.homeX, this.homeY);
    			      this.attackTime=0;
    			      this.clearAttack();
    			    }
  }
}
