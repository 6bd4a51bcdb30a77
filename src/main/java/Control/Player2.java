/*
 * Drives the player on a tile grid: key presses and releases latch or buffer one of four step
 * directions (2 up, 4 left, 6 right, 8 down), and update, called once per tick, turns them into
 * turning, walking, sliding, grabbing, throwing and dying. The key handlers and update share
 * Sprite fields such as state, frame, facing, ready and moveStep. A move key acts at once only
 * while ready is 1 and the state is idle; a press during a step waits in queuedDir. A grab either
 * catches a stunned creature for points or lifts the item on the faced tile, and lifting a kind-1
 * item appends a copy to layers[2] and switches to the carrying frames (variant 1); a throw
 * launches the last element of layers[2]. Each update syncs the animation, runs the branch for the
 * current state and then the carry countdown, and ends by advancing the animation and number
 * popup; paint draws the result at the scroll offsets.
 */
package Control;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Frame numbers follow one layout: 0..3 idle and 4..7 walking, each ordered up, down, left, right,
 * with 8 added while carrying (variant 1); 16..19 are grab or throw by facing, 20 is the win frame
 * and 21 the death frame.
 */
public final class Player2
extends Sprite
{
	/**
	 * Frame last chosen by idleMove or animateMove for the facing, -1 until the first move;
	 * keyReleased turns a walking value back into its idle frame.
	 */
	private byte moveFrame=-1;
	/**
	 * Result of Sprite.probeTileItem for the faced tile during a grab, read as kind, tileCode, row
	 * and col when passed to takeItem.
	 */
	private int[] cell=null;

	
	 /**
	  * Values copied into delay, indexed by speedIndex; updateSpeed moves one slot per call, so
	  * going from 0 to the top value 60 takes eight calls while speeding up.
	  */
	 private int[] speeds={0,10,20,30,40,45,50,55,60};

	 private byte speedIndex=0;
	 /**
	  * Set to 1 by the walking branch of update and to 0 by the idle and slide branches, each only
	  * once tickCount is past 10; updateSpeed reads it to step speedIndex up or down.
	  */
	 private byte speedingUp=0;
	 /**
	  * Only read to compare level.state with 12 before a finished walk returns to idle.
	  */
	 private GameCanvas level;
	 /**
	  * Both counts are raised by addBonus: a 50-point award counts as a treasure, any other amount
	  * as a creature.
	  */
	 private int treasuresTaken=0;
	 private int creaturesCaught=0;
	 
	 
	 public Player2(GameCanvas level)
	 {
		 this.level=level;
		 // The constructor sets no starting values of its own; all of them come from reset, so a
		 // later reset returns the player to the same start.
		 reset();
	 }
	 
	 public final void reset()
	 {
		 
     this.treasuresTaken=0;
     this.creaturesCaught=0;
     // Clearing queuedDir and moveStep drops any buffered or held direction, so no key pressed
     // before the reset replays afterwards.
     this.queuedDir=0;
     this.mode=0;
     this.speed=7;
     this.variant=0;
     // keyPressed starts a move only while ready is 1.
     this.ready=1;
     this.facing=GraphicsUtil.dirDown;
     this.frame=1;
     this.flags=0;
     this.moveStep=0;
     this.moveCounter=0;
     this.stateTicks=0;
     // -1 lies outside both walking ranges tested in keyReleased, so it is left alone until a move
     // sets a real frame.
     this.moveFrame=-1;
     this.phase=0;
     this.numberVisible=false;
     
     short[][][] descriptors = GraphicsUtil.loadTileData("/e_mode/xml0.data");
     this.setFrameData(descriptors[0],descriptors[1]);
     this.setStateAndFrame(GraphicsUtil.stateIdle, (byte)1);
     // With frameWidth and frameHeight of 40, the hit box is x 5, y 5, width 30, height 15: the
     // top half of the frame less a 5-pixel margin.
     this.setFrameSize(0,0,40,40);
     this.setHitBox(5,5,this.frameWidth-10,this.frameHeight/2-5);
	 }

	 public final void keyPressed(int key)
	 { switch (key)
		 {
		     // Fire acts only while standing ready. Variant 0 plays action frames 16..19 by
		     // facing. Otherwise an action runs only if layers[2] is non-empty and the tile faced
		     // holds a boulder or is passable.
		     case -5:
		     case Canvas.KEY_NUM5:
		         if (this.ready == 1 && this.state == GraphicsUtil.stateIdle)
		               if (this.variant == 0)
		               {
		                   if (this.facing == GraphicsUtil.dirUp)
		                   {
		                        setStateAndFrame(GraphicsUtil.stateGrab, (byte)16);
		                   } else
		                   if (this.facing == GraphicsUtil.dirDown)
		                   {
		                       setStateAndFrame(GraphicsUtil.stateGrab, (byte)17);
		                   } else
		                   if (this.facing == GraphicsUtil.dirLeft)
		                   {
		                       setStateAndFrame(GraphicsUtil.stateGrab, (byte)18);
		                   } else
		                   if (this.facing == GraphicsUtil.dirRight)
		                   {
		                       setStateAndFrame(GraphicsUtil.stateGrab, (byte)19);
		                   }
		               } else
		               if (GameCanvas.layers[2].size() > 0)
		               {
		                   if (this.facing == GraphicsUtil.dirUp)
		                   {
		                       // Rows are tileY and columns tileX, so the tile above is tileY - 1
		                       // and the tile to the left is tileX - 1.
		                       if (Sprite.isBoulder(this.tileY - 1, this.tileX) || Sprite.isPassable(this.tileY - 1, this.tileX))
		                           setStateAndFrame(GraphicsUtil.stateThrow, (byte)16);
		                   } else
		                   if (this.facing == GraphicsUtil.dirDown)
		                   {
		                        if (Sprite.isBoulder(this.tileY + 1, this.tileX) || Sprite.isPassable(this.tileY + 1, this.tileX))
		                        setStateAndFrame(GraphicsUtil.stateThrow, (byte)17);
		                   } else
		                   if (this.facing == GraphicsUtil.dirLeft)
		                   {
		                        if (Sprite.isBoulder(this.tileY, this.tileX - 1) || Sprite.isPassable(this.tileY, this.tileX - 1))
		                        setStateAndFrame(GraphicsUtil.stateThrow, (byte)18);
		                   } else
		                   if (this.facing == GraphicsUtil.dirRight)
		                   {
		                        if (Sprite.isBoulder(this.tileY, this.tileX + 1) || Sprite.isPassable(this.tileY, this.tileX + 1))
		                        setStateAndFrame(GraphicsUtil.stateThrow, (byte)19);
		                   }
		               }
		         break;

		     case -4:
		     case Canvas.KEY_NUM6:
		         // Arrow and number-pad codes share each case. If queueMove accepts the key, a
		         // press matching the facing starts a walk at once; any other press only turns the
		         // player, and update starts the walk a couple of ticks later while the key stays
		         // latched.
		         if (queueMove((byte)6) == 0 && this.ready == 1 && this.state == GraphicsUtil.stateIdle)
		         {
		             // moveStep stays latched until this key is released; update reads it to keep
		             // walking while the key is held.
		             this.moveStep = 6;
		             this.moveCounter = 0;
		             if (this.facing == GraphicsUtil.dirRight)
		             {
		                 animateMove(this.moveStep);
		                 return;
		             }
		             idleMove(this.moveStep);
		         }
		         break;

		     case -3:
		     case Canvas.KEY_NUM4:
		         if (queueMove((byte)4) == 0 && this.ready == 1 && this.state == GraphicsUtil.stateIdle)
		         {
		             this.moveStep = 4;
		             this.moveCounter = 0;
		             if (this.facing == GraphicsUtil.dirLeft)
		             {
		                 animateMove(this.moveStep);
		                 return;
		             }
		             idleMove(this.moveStep);
		         }
		         break;

		     case -2:
		     // Direction 8 is down and 2 is up, matching the facing and frames animateMove and
		     // idleMove choose for them.
		     case Canvas.KEY_NUM8:
		         if (queueMove((byte)8) == 0 && this.ready == 1 && this.state == GraphicsUtil.stateIdle)
		         {
		             this.moveStep = 8;
		             this.moveCounter = 0;
		             if (this.facing == GraphicsUtil.dirDown)
		             {
		                 animateMove(this.moveStep);
		                 return;
		             }
		             idleMove(this.moveStep);
		         }
		         break;

		     case -1:
		     case Canvas.KEY_NUM2:
		         if (queueMove((byte)2) == 0 && this.ready == 1 && this.state == GraphicsUtil.stateIdle)
		         {
		             this.moveStep = 2;
		             this.moveCounter = 0;
		             if (this.facing == GraphicsUtil.dirUp)
		             {
		                 animateMove(this.moveStep);
		                 return;
		             }
		             idleMove(this.moveStep);
		         }
		         break;
		 }
	 }

	 /**
	  * Returns 0 when the key may act now. Returns -1 and buffers dir in queuedDir when another
	  * direction is latched, or when no direction is latched but a step is still running (ready ==
	  * 0). update replays the buffered dir once the step ends.
	  */
	 private byte queueMove(byte dir)
	 {
		 if (this.moveStep == dir || this.moveStep == 0)
		 {
		     if (this.ready == 0 && this.moveStep == 0)
		     {
		         this.queuedDir = dir;
		         return -1;
		     }
		 } else
		 {
		     this.queuedDir = dir;
		     return -1;
		 }
		 return 0;

	 }

	 /**
	  * Clears the latched move when the key for dir is released.
	  * Returns 0 if the latched move was that direction, -1 otherwise.
	  */
	 private byte releaseMove(byte dir)
	 {
		 if (this.moveStep == dir)
		 {
		    this.moveStep = 0;
		    return 0;
		 } else
		 {
		    // Releasing a key that isn't latched also cancels whatever direction was buffered.
		    this.queuedDir = 0;
		    return -1;
		 }
	 }

	 /**
	  * Starts one walking step: the walking frame for the direction becomes both the state frame
	  * and moveFrame, then startWalk sets the facing and drops ready to 0. Example: variant 1, dir
	  * 8 gives frame 5 + 8 = 13.
	  */
	 private void animateMove(byte dir)
	 {   switch (dir)
		 {
		 case 8:
		     setStateAndFrame(GraphicsUtil.stateMove, (byte)(5 + variant * 8));
		     startWalk(GraphicsUtil.dirDown, (byte)(5 + variant * 8), dir);
		     break;
	
		 case 6:
		     setStateAndFrame(GraphicsUtil.stateMove, (byte)(7 + variant * 8));
		     startWalk(GraphicsUtil.dirRight, (byte)(7 + variant * 8), dir);
		     break;
	
		 case 4:
		     setStateAndFrame(GraphicsUtil.stateMove, (byte)(6 + variant * 8));
		     startWalk(GraphicsUtil.dirLeft, (byte)(6 + variant * 8), dir);
		     break;
	
		 case 2:
		     setStateAndFrame(GraphicsUtil.stateMove, (byte)(4 + variant * 8));
		     startWalk(GraphicsUtil.dirUp, (byte)(4 + variant * 8), dir);
		     return;
		 }

	 }

	 /**
	  * Turns the player in place: sets the idle frame for the new facing without touching ready,
	  * and zeroes moveCounter so update waits two more idle ticks before walking.
	  */
	 private void idleMove(byte dir)
	 {switch (dir)
		 {
		 case 8:
		     moveCounter = 0;
		     setStateAndFrame(GraphicsUtil.stateIdle, (byte)(1 + variant * 8));
		     setMoveFacing(GraphicsUtil.dirDown, (byte)(1 + variant * 8));
		     break;
	
		 case 6:
		     moveCounter = 0;
		     setStateAndFrame(GraphicsUtil.stateIdle, (byte)(3 + variant * 8));
		     setMoveFacing(GraphicsUtil.dirRight, (byte)(3 + variant * 8));
		     break;
	
		 case 4:
		     moveCounter = 0;
		     setStateAndFrame(GraphicsUtil.stateIdle, (byte)(2 + variant * 8));
		     setMoveFacing(GraphicsUtil.dirLeft, (byte)(2 + variant * 8));
		     break;
	
		 case 2:
		     moveCounter = 0;
		     setStateAndFrame(GraphicsUtil.stateIdle, (byte)(0 + variant * 8));
		     setMoveFacing(GraphicsUtil.dirUp, (byte)(0 + variant * 8));
		     return;
		 }
	 }

	 private void setMoveFacing(byte dir, byte frameIdx)
	 {
		 this.facing = dir;
		 this.moveFrame = frameIdx;
	 }

	 /**
	  * dir is the facing constant and dir2 the step number 2, 4, 6 or 8 passed to
	  * setLimitsFromTile; ready 0 makes keyPressed ignore move keys and routes later presses into
	  * queuedDir.
	  */
	 private void startWalk(byte dir, byte frameIdx, byte dir2)
	 {
		 setMoveFacing(dir, frameIdx);
	     this.ready = 0;
	     setLimitsFromTile(dir2);
	 }

	 public final void keyReleased(int key)
	 {
		 byte dir = -1;
		 // Any release zeroes moveCounter, restarting the idle-tick count update uses before it
		 // walks on a latched key.
		 this.moveCounter = 0;
		 switch (key)
		 {
		     case -4:
		     case Canvas.KEY_NUM6:
		         dir = releaseMove((byte)6);
		         break;

		     case -3:
		     case Canvas.KEY_NUM4:
		         dir = releaseMove((byte)4);
		         break;

		     case -2:
		     case Canvas.KEY_NUM8:
		         dir = releaseMove((byte)8);
		         break;

		     case -1:
		     case Canvas.KEY_NUM2:
		         dir = releaseMove((byte)2);
		         break;
		 }
		 // Only a release during a step (ready == 0) goes on to reset the frame, and never in the
		 // stateIntangible or stateSlide states.
		 if (this.state == GraphicsUtil.stateIntangible || this.ready != 0 || this.state == GraphicsUtil.stateSlide)
		     return;
		 // A walking frame steps back four to its idle frame, so 13 becomes 9 and 6 becomes 2;
		 // idle frames and -1 stay as they are.
		 if (this.moveFrame > 3 && this.moveFrame < 8 || this.moveFrame > 11 && this.moveFrame < 16)
		     this.moveFrame -= 4;
		 switch (key)
		 {
		 case -3:
		 case Canvas.KEY_NUM4:
		     // dir is 0 only when the released key was the latched one; a key that wasn't latched,
		     // or a non-direction key (dir stays -1), leaves the state alone.
		     if (dir == 0)
		         setStateAndFrame(GraphicsUtil.stateIdle, this.moveFrame);
		     break;
	
		 case -4:
		 case Canvas.KEY_NUM6:
		     if (dir == 0)
		     setStateAndFrame(GraphicsUtil.stateIdle, this.moveFrame);
		     break;
		
		 case -2:
		 case Canvas.KEY_NUM8:
		     if (dir == 0)
		     {
		     setStateAndFrame(GraphicsUtil.stateIdle, this.moveFrame);
		         return;
		     }
		     break;
		
		 case -1:
		 case Canvas.KEY_NUM2:
		     if (dir == 0)
		     {
		     setStateAndFrame(GraphicsUtil.stateIdle, this.moveFrame);
		         return;
		     }
		     break;
	
		 }
	 }

	 public final void die()
	 {
		 // stateTicks restarts so the win/intangible counter in update begins at 0;
		 // updateAnimation then keeps looping the death animation.
		 this.stateTicks = 0;
		 setStateAndFrame(GraphicsUtil.stateIntangible, (byte)21);
	 }

	 /**
	  * kind and tileCode come from probeTileItem, and row and col name the tile whose layer-0
	  * piece is taken; kind 1 is lifted into layers[2], any other kind is scored as a 50-point
	  * treasure.
	  */
	 private void takeItem(int kind, int tileCode, int row, int col)
	 {	 
	     for (int q = 0; q < GameCanvas.layers[0].size(); q++)
	     {
	         Piece item = (Piece)GameCanvas.layers[0].elementAt(q);
	         // Only the first matching layer-0 piece at this tile that is not already
	         // stateHop is handled. Marking it stateHop stops a second call from
	         // finding it again.
	         if (item.tileCode != tileCode || row != item.tileY || col != item.tileX || item.state == GraphicsUtil.stateHop)
	             continue;
	         if (kind == 1)
	         {
	             // The new piece starts at (-120, -100) in stateGrab and is appended to
	             // layers[2]. The stateThrow branch of update later takes it as the last
	             // element and places it.
	             Piece carried = new Piece(item.tileCode, item.frameWidth, item.frameHeight, -120, -100, item.tileY, item.tileX);
	             carried.state = GraphicsUtil.stateGrab;
	             // Lifting an actionType 5 item arms the countdown update runs while carrying;
	             // settled 0 keeps it active.
	             if (item.actionType == 5)
	             {
	                 this.hits = 10;
	                 this.settled = 0;
	                 this.counter = 0;
	             }
	             findDetour(carried.actionType);
	             GameCanvas.layers[2].addElement(carried);
	         } else
	         {
	             addBonus(50);
	         }
	         item.setState(GraphicsUtil.stateHop, (byte)(-this.facing));
	         break;
	     }
	 }

	 /**
	  * Catches the first stunned layer-3 creature on the tile and returns true; false means none
	  * is stunned there, and the grab goes on to probe the tile for an item.
	  */
	 private boolean catchCreature(int row, int col)
	 {	 
	     for (int q = 0; q < GameCanvas.layers[3].size(); q++)
	     {
	         Creature captive = (Creature)GameCanvas.layers[3].elementAt(q);
	         if (row != captive.tileY || col != captive.tileX || captive.state != GraphicsUtil.stateStunned)
	             continue;
	         // A map value of 100 under the creature is replaced by the tile it saved.
	         if (GameCanvas.mapData[row][col] == 100)
	             GameCanvas.mapData[row][col] = captive.savedTile;
	         addBonus(100);
	         captive.state = GraphicsUtil.stateGrab;
	         captive.facing = (byte)(-this.facing);
	         captive.counter = 0;
	         return true;
	     }

	     return false;
	 }

	 /**
	  * Only kind 1 switches to variant 1. idleFrame is that variant's idle frame for the
	  * facing: 8 + 0..3.
	  */
	 private void startCarrying(int kind, byte idleFrame)
	 {	      if (kind == 1)
		 	 {
	    	 this.variant = 1;
	    	 this.prevFrame = idleFrame;
		 	 }
	 }

	 /**
	  * Ends a step once the next move of speed pixels would reach or pass the target in limits
	  * (limits[0] for x, limits[1] for y): the sprite snaps to the limit and applyMove gets the
	  * next direction. Example: facing up, pixelY 45, speed 7, limits[1] 40 gives 38 <= 40, so
	  * pixelY becomes 40.
	  */
	 private void arriveAtLimit()
	 {
		 if (this.limits == null)
		     return;
		 // dir stays 0 in other states; walking and hit ask findOpenDirection, sliding asks
		 // getSlideDirection.
		 byte dir = 0;
		 if (this.state == GraphicsUtil.stateMove || this.state == GraphicsUtil.stateHit)
		     dir = findOpenDirection();
		 if (this.state == GraphicsUtil.stateSlide)
		     dir = getSlideDirection();
		 if (this.facing == GraphicsUtil.dirUp)
		 {
		     if (this.pixelY - this.speed <= this.limits[1])
		     {
		         setPixelPosition(this.pixelX, this.limits[1]);
		         applyMove(dir);
		     }
		 } else if (this.facing == GraphicsUtil.dirDown)
		 {
		     if (this.pixelY + this.speed >= this.limits[1])
		     {
		         setPixelPosition(this.pixelX, this.limits[1]);
		         applyMove(dir);
		     }
		 } else if (this.facing == GraphicsUtil.dirLeft)
		 {
		     if (this.pixelX - this.speed <= this.limits[0])
		     {
		         setPixelPosition(this.limits[0], this.pixelY);
		         applyMove(dir);
		     }
		 } else if (this.facing == GraphicsUtil.dirRight && this.pixelX + this.speed >= this.limits[0])
		 {
		     setPixelPosition(this.limits[0], this.pixelY);
		     applyMove(dir);
		 }
	 }

	 /**
	  * Moves speedIndex one slot per call, down while speedingUp is 0 and up otherwise, clamped to
	  * 0..8, and copies that slot into delay. Example: from index 2, three calls while speeding up
	  * give index 5 and delay 45.
	  */
	 private void updateSpeed()
	 {
	     if (this.speedingUp == 0)
	     {
	         this.speedIndex--;
	         if (this.speedIndex < 0)
	             this.speedIndex = 0;
	         this.delay = this.speeds[this.speedIndex];
	         return;
	     }
	     this.speedIndex++;
	     if (this.speedIndex > this.speeds.length - 1)
	         this.speedIndex = (byte)(this.speeds.length - 1);
	     this.delay = this.speeds[this.speedIndex];
	 }

	 private void checkTile()
	 { byte[][] tiles = GameCanvas.mapData;
     // Tiles are checked at prevTileY/prevTileX. Codes 28 and 99 end play through die.
     // Codes 33 and 43 act on layer-1 sprites on that tile with canPush 3.
     if (tiles[this.prevTileY][this.prevTileX] == 28 || tiles[this.prevTileY][this.prevTileX] == 99)
     {
         die();
         return;
     } else if (tiles[this.prevTileY][this.prevTileX] == 33 || tiles[this.prevTileY][this.prevTileX] == 43)
     {
         for (int i = 0; i < GameCanvas.layers[1].size(); i++)
         {
             Sprite aSprite = (Sprite)GameCanvas.layers[1].elementAt(i);
             if (aSprite.tileY == this.prevTileY && aSprite.tileX == this.prevTileX && aSprite.canPush == 3)
             {
                 if (aSprite.actionType == 3 && aSprite.state == GraphicsUtil.stateIdle)
                 {
                     aSprite.enterTriggeredState();
                     continue;
                 }
                 if (aSprite.actionType == 2 && aSprite.flags > 47)
                     die();
             }
         }

     }
	 }

	    private void addBonus(int points)
	    {
	        GameCanvas.bonus += points;
	        if (points == 50)
	        {
	            this.treasuresTaken++;
	        } else
	        {
	            this.creaturesCaught++;
	        }
	        showNumber(points);
	    }

	 /**
	  * Keeps the animation index in step with the frame for the current state, and ends the
	  * one-shot grab and throw animations by returning to prevFrame.
	  */
	 public final void updateAnimation()
	 { if (this.state == GraphicsUtil.stateIdle)
	     {    if (this.ready == 0)
	         {    if (this.prevFrame != getAnimIndex())
	             {    setAnimIndex(this.prevFrame);
	                 return;
	             }
	         } else if (this.frame != getAnimIndex())
	         {    if ((this.frame > 3 && this.frame < 8) || this.frame > 11)
	             {    if (this.facing == GraphicsUtil.dirUp)
	                     this.frame = (byte)(this.variant * 8);
	
	                 if (this.facing == GraphicsUtil.dirDown)
	                     this.frame = (byte)(1 + this.variant * 8);
	                 if (this.facing == GraphicsUtil.dirLeft)
	                     this.frame = (byte)(2 + this.variant * 8);
	                 if (this.facing == GraphicsUtil.dirRight)
	                     this.frame = (byte)(3 + this.variant * 8);
	             }
	             setAnimIndex(this.frame);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateMove)
	     {    if (this.frame != getAnimIndex())
	         {    setAnimIndex(this.frame);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateSlide)
	     {    if (this.frame != getAnimIndex())
	         {    setAnimIndex(this.frame);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateGrab)
	     {    if (this.frame != getAnimIndex())
	             setAnimIndex(this.frame);
	         // On the last animation frame the grab ends and the player goes idle on prevFrame,
	         // which startCarrying may have set to a carrying idle frame.
	         if (getAnimFrame() == this.animations[this.animIndex].length - 1)
	         {    setStateAndFrame(GraphicsUtil.stateIdle, this.prevFrame);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateThrow)
	     {    if (this.frame != getAnimIndex())
	             setAnimIndex(this.frame);
	         if (getAnimFrame() == this.animations[this.animIndex].length - 1)
	         { setStateAndFrame(GraphicsUtil.stateIdle, this.prevFrame);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateWin)
	     {    if (this.frame != getAnimIndex())
	         {    setAnimIndex(this.frame);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateIntangible)
	     {    if (this.frame != getAnimIndex())
	         {    if (this.frame != 21)
	                 this.frame = 21;
	             setAnimIndex(this.frame);
	         }
	         if (getAnimFrame() == this.animations[this.animIndex].length - 1)
	         {    setAnimFrame(2);
	             return;
	         }
	     } else if (this.state == GraphicsUtil.stateHit)
	     {    if (this.frame != getAnimIndex())
	             setAnimIndex(this.frame);
	         if (getAnimFrame() == this.animations[this.animIndex].length - 1)
	         {   setAnimFrame(this.animations[this.animIndex].length - 3);
	             return;
	         }
	     }
	 }
	 public final void update()
	 {
		 updateAnimation();
	     // With layers[3] empty, both walking and idle switch to stateWin with frame 20.
	     if ((this.state == GraphicsUtil.stateMove || this.state == GraphicsUtil.stateIdle) && GameCanvas.layers[3].size() == 0)
	     {
	         this.stateTicks = 0;
	         setStateAndFrame(GraphicsUtil.stateWin, (byte)20);
	     }
	     if (this.state == GraphicsUtil.stateMove)
	     {
        	 // tickCount is shared by the walk, idle and slide branches and wraps past 1000 back
        	 // to 0.
        	 this.tickCount++;
        	 if (this.tickCount > 1000)
            this.tickCount = 0;
        	 if (this.tickCount > 10)
            this.speedingUp = 1;
        	 updateSpeed();
        	 // Nothing moves while isPathClear is false, but the check below still lets a released
        	 // key end the walk.
        	 if (isPathClear())
	         {
	        	 trySlide();
	        	 moveForward();
	        	 arriveAtLimit();
	        	 checkTile();
	         }
        	 // Both zero means the key was released and nothing is buffered; the walking frame
        	 // minus 4 is its idle frame, as 7 goes to 3. Level state 12 skips this.
        	 if (moveStep == 0 && queuedDir == 0)
        	 {
	             if (level.state != 12)
	         setStateAndFrame(GraphicsUtil.stateIdle, (byte)(this.frame - 4));
	         }
	     } else
	     if (this.state == GraphicsUtil.stateIdle)
	     {
	    this.tickCount++;
        	if (this.tickCount > 1000)
	              this.tickCount = 0;
        	if (this.tickCount > 10)
        		this.speedingUp = 0;
        	updateSpeed();
	    // A step can still be running here, since keyReleased switches to idle while ready is 0,
	    // so movement carries on.
	    if (this.ready == 0)
	    {
	    moveForward();
	    trySlide();
		}
		checkTile();
	    // A buffered direction starts walking at once with no turn first, because animateMove sets
	    // the facing itself.
	    if (this.ready == 1 && this.moveStep == 0 && this.queuedDir > 0)
	              { this.moveStep = this.queuedDir;
	                 this.moveCounter = 1;
	                  this.queuedDir = 0;
	                animateMove(this.moveStep);
	}
		else
		{
			this.moveCounter++;
	// With a direction still latched, the second idle tick after a turn starts the walk: idleMove
	// zeroes moveCounter, the next tick makes it 1 and the one after makes it 2.
	if (this.moveCounter > 1)
	 switch (this.moveStep)
	 {case 8:
		    if (this.facing == GraphicsUtil.dirDown)
				 animateMove(this.moveStep);
			else
			idleMove(this.moveStep);
			 break;
					
				 case 6:
			        if (this.facing == GraphicsUtil.dirRight)
					 animateMove(this.moveStep);
				 else
					idleMove(this.moveStep);
			        break;
					
				 case 4:
			        if (this.facing == GraphicsUtil.dirLeft)
					 animateMove(this.moveStep);
		           else
					idleMove(this.moveStep);
			        break;
					
				 case 2:
			        if (this.facing == GraphicsUtil.dirUp)
					animateMove(this.moveStep);
			        else
			        idleMove(this.moveStep);
			        break;
			  }
	 if (this.moveCounter > 50)
	 this.moveCounter = 0;
		}
	}
	else if (this.state == GraphicsUtil.stateSlide)
	{
		this.tickCount++;
		if (this.tickCount > 1000)
	        this.tickCount = 0;
	    if (this.tickCount > 10)
	        this.speedingUp = 0;
	    updateSpeed();
	    moveForward();
	    arriveAtLimit();
	}
	else if (this.state == GraphicsUtil.stateThrow)
	{
		// prevFrame is the variant-0 idle frame for the facing. updateAnimation returns to it
		// when the animation ends.
		if (this.facing == GraphicsUtil.dirUp)
		{
		    this.variant = 0;
		    this.prevFrame = 0;
		} else if (this.facing == GraphicsUtil.dirDown)
		{
		    this.variant = 0;
		    this.prevFrame = 1;
		} else if (this.facing == GraphicsUtil.dirLeft)
		{
		    this.variant = 0;
		    this.prevFrame = 2;
		} else if (this.facing == GraphicsUtil.dirRight)
		{
		    this.variant = 0;
		    this.prevFrame = 3;
		}
		// Animation frame 0 is when the last element of layers[2] is launched. keyPressed only
		// enters stateThrow while layers[2] is non-empty, so elementAt(size - 1) has an
		// element.
		if (getAnimFrame() == 0)
		{
	        Piece thrown = (Piece)GameCanvas.layers[2].elementAt(GameCanvas.layers[2].size() - 1);
	        thrown.setState(GraphicsUtil.stateMove, this.facing);
	        thrown.tileY = this.tileY;
	        thrown.tileX = this.tileX;
	
	        int tileWidth = GameCanvas.tileW;
	        int tileHeight = GameCanvas.tileH;
	        // The piece starts half a tile off the player's tile, on the side the player faces.
	        // Example: tileH 40, tileY 3, facing dirUp gives pixelY = 120 - 20 = 100.
	        if (thrown.facing == GraphicsUtil.dirUp)
	        {
	        	thrown.pixelX = thrown.tileX * tileWidth;
	        	thrown.pixelY = thrown.tileY * tileHeight - tileHeight / 2;
	        } else if (thrown.facing == GraphicsUtil.dirDown)
	        {
	        	thrown.pixelX = thrown.tileX * tileWidth;
	        	thrown.pixelY = thrown.tileY * tileHeight + tileHeight / 2;
	        	thrown.pathIndex = 0;
	        } else if (thrown.facing == GraphicsUtil.dirLeft)
	        {
	        	thrown.pixelX = thrown.tileX * tileWidth - tileWidth / 2;
	        	thrown.pixelY = thrown.tileY * tileHeight;
	        } else if (thrown.facing == GraphicsUtil.dirRight)
	        {
	        	thrown.pixelX = thrown.tileX * tileWidth + tileWidth / 2;
	        	thrown.pixelY = thrown.tileY * tileHeight;
	        }
	
	        // The countdown moves to the launched piece. Setting settled 1 and hits -1 on the
	        // player fails the countdown test further down, so the player's timer stops.
	        if (thrown.canPush == 1 && thrown.actionType == 5)
	        {
	            thrown.settled = this.settled;
	            thrown.hits = this.hits;
	            this.settled = 1;
	            this.hits = -1;
	        }
	    }
	} else if (this.state == GraphicsUtil.stateGrab)
	{
		// Animation frame 2 is the moment of the grab: a stunned creature in the faced tile is
		// caught first, and the tile is probed for an item only if there is none.
		if (getAnimFrame() == 2)
        {
            if (this.facing == GraphicsUtil.dirUp)
            {
                if (!catchCreature(this.tileY - 1, this.tileX))
                {
                    this.cell = Sprite.probeTileItem(this.tileY - 1, this.tileX);
                    // The map value goes into savedTile before the cell is cleared to 0; then the
                    // item is taken and carrying starts with idle frame 8 plus the facing's index.
                    savedTile = GameCanvas.mapData[cell[2]][cell[3]];
                    GameCanvas.mapData[cell[2]][cell[3]] = 0;
                    takeItem(cell[0], cell[1], cell[2], cell[3]);
                    startCarrying(cell[0], (byte)8);
                }
            } else if (this.facing == GraphicsUtil.dirDown)
            {
                if (!catchCreature(this.tileY + 1, this.tileX))
                {
                	cell = Sprite.probeTileItem(this.tileY + 1, this.tileX);
                	savedTile = GameCanvas.mapData[cell[2]][cell[3]];
                	GameCanvas.mapData[cell[2]][cell[3]] = 0;
                    takeItem(cell[0], cell[1], cell[2], cell[3]);
                    startCarrying(cell[0], (byte)9);
                }
            } else if (this.facing == GraphicsUtil.dirLeft)
            {
                if (!catchCreature(this.tileY, this.tileX - 1))
                {
                	cell = Sprite.probeTileItem(this.tileY, this.tileX - 1);
                	savedTile = GameCanvas.mapData[cell[2]][cell[3]];
                	GameCanvas.mapData[cell[2]][cell[3]] = 0;
                    takeItem(cell[0], cell[1], cell[2], cell[3]);
                    startCarrying(cell[0], (byte)10);
                }
            } else if (this.facing == GraphicsUtil.dirRight && !catchCreature(this.tileY, this.tileX + 1))
            {
                cell = Sprite.probeTileItem(this.tileY, this.tileX + 1);
                savedTile = GameCanvas.mapData[cell[2]][cell[3]];
                 GameCanvas.mapData[cell[2]][cell[3]] = 0;
                takeItem(cell[0], cell[1], cell[2], cell[3]);
                startCarrying(cell[0], (byte)11);
            }
        }
	} else if (this.state == GraphicsUtil.stateWin || this.state == GraphicsUtil.stateIntangible)
	{
		// stateTicks cycles from 0 to 30 while won or dying.
		this.stateTicks++;
        if (this.stateTicks > 30)
            this.stateTicks = 0;
	} else if (this.state == GraphicsUtil.stateHit)
	{
		moveForward();
        arriveAtLimit();
	}
	// Countdown started by takeItem: hits drops by one every 16 ticks. From 10 that is 160 ticks to
	// reach 0.
	if (this.variant == 1 && this.settled == 0 && this.hits >= 0)
	{
		this.counter++;
        // takeItem sets counter to 0 and it is raised before this test, so the first drop comes at
        // counter 16.
        if (this.counter % 16 == 0)
            this.hits--;
        // hits stays at 0 until the next 16th tick makes it -1, so die repeats on those
        // ticks. The state check keeps the Blast to one, because die sets
        // stateIntangible on the first tick.
        if (this.hits == 0)
        {
            if (this.state != GraphicsUtil.stateIntangible)
                GameCanvas.effects.addElement(new Blast(this.pixelX + this.frameWidth / 2, this.pixelY, null));
            die();
        }
	}
	 // The animation and number popup advance last, after every state change of this tick.
	 nextAnimFrame();
	 fadeNumber();
	 
 }
 /**
  * Draws an image from imageBanks[2][16] at the sprite's top-left shifted 5 pixels down, then the
  * animation frame, then the flash icon, number popup and carry countdown above it.
  */
 public final void paint(Graphics g, int xScroll, int yScroll)
 {
	 g.drawImage(GameCanvas.imageBanks[2][16], xScroll + this.pixelX, yScroll + this.pixelY + 5, 0);
	 // fx is the frame's horizontal centre on screen (the -1 and +1 cancel) and fy sits 16 pixels
	 // above the frame bottom. Example: xScroll 0, pixelX 100, frameWidth 40 gives fx 120.
	 int fx = xScroll + (this.pixelX + this.frameWidth / 2 - 1) + 1;
     int fy = yScroll + this.pixelY + this.frameHeight - 16;
     drawAnimFrame(g, fx, fy, -1);

int iconY = fy - 60;
if (this.state == GraphicsUtil.stateIntangible)
 drawFlashIcon(g, fx, iconY);
drawNumberPopup(g, fx, fy - 60);
// The countdown number shows only while it is running and the player is idle or walking.
if (this.variant == 1 && this.settled == 0 && this.hits >= 0 && (this.state == GraphicsUtil.stateIdle || this.state == GraphicsUtil.stateMove))
 Sprite.drawNumber(g, this.hits, fx, fy - 65);
 }

	 /**
	  * Draws the player at an explicit position without advancing any logic.
	  */
	public final void paintIdle(Graphics g, int x, int y)
	{
		drawAnimFrame(g, x, y, -1);
		if (this.state == GraphicsUtil.stateIntangible)
		    drawFlashIcon(g, x, y - 60);
	}
}
