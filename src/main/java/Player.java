/*
 * Models a player-controlled paddle whose position and speeds are kept in 1/256 pixel units, where
 * shifting right by 8 gives screen pixels. move accelerates velocityX, and update applies it,
 * clamps the paddle between pixel columns 10 and 119, pins any carried ball to it, copies
 * nextFlags into flags after a short delay and advances the shots and the 10-tick action. fireShot
 * and setMode react to input, and paint picks animations from flags and sizeIndex, then draws the
 * body, the shots and a moving-back sprite. Shot slots, actionTimer, the sprite sheets and several
 * switches are static, so all Player instances share them.
 */
import javax.microedition.lcdui.Graphics;

class Player {
   /**
    * Paddle centre; it starts at pixel column 64.
    */
   int x = 64 * 256;

   /**
    * Top surface: a carried ball sits one radius above it, and paint resets it every frame except
    * in scenes 50 and 51.
    */
   int posY = 120 * 256;

   /**
    * paint overwrites both with the left edge and top row in whole pixels, not the 1/256 units of
    * these starting values.
    */
   int prevX = x;

   int prevY = posY;

   /**
    * Added to x once per update, and zeroed there whenever no key is down.
    */
   int velocityX;

   /**
    * Paddle width in 1/256 pixel units, refreshed from paddleWidths on construction and on each
    * update.
    */
   int frameWidth;

   /**
    * Values tested here are 2, 8 (shots), 0x10 (action) and 0x4000 (blinking).
    */
   public int flags;

   /**
    * Copied over flags once stateTimer passes 10, so bits set only in flags are dropped then; its
    * lowest bit also decides the next state.
    */
   public int nextFlags;

   int stateTimer;

   int blinkTimer;

   /**
    * 0 is idle; any other value makes update count stateTimer.
    */
   int state;

   static SpriteSheet bodySheet;

   static SpriteSheet backSheet;

   Animator bodyAnimator;

   Animator backAnimator;

   boolean inAir, stunned;

   /**
    * While set, update keeps the ball at x plus its dx and on top of the paddle; release clears
    * it.
    */
   Ball carried;

   static boolean locked, fastMode;

   boolean bouncing;

   /**
    * Extra draw offset in pixels; paint adds bounceStep each frame while it is nonzero.
    */
   int bounceOffset;

   int bounceStep;

   /**
    * Indexes paddleWidths and picks body animations; paint draws no body for values outside 0 to
    * 4.
    */
   int sizeIndex = 2;

   /**
    * Shot positions in 1/256 units, four slots per side; a Y of -1 marks a free slot.
    */
   static int[] leftShotX, leftShotY;

   static int[] rightShotX, rightShotY;

   static int noShot = -1;

   /**
    * Counts down from 10, one per update; balls are re-aimed only on the tick it reads 10.
    */
   static int actionTimer;

   /**
    * True only while a shot's hitCell call runs.
    */
   static boolean busy;

   /**
    * Time of the last shot in milliseconds; fireShot needs more than 200 ms since it.
    */
   static long lastShotTime;

   /**
    * Flipped on each shot so shots alternate between the paddle's left and right side.
    */
   static boolean sideToggle;

   static long lastTime = 0L;

   Player() {
      frameWidth = (GameCanvas.paddleWidths[sizeIndex] << 8);
      // The sheets are static and fetched only by the first Player; later ones reuse them but get
      // their own animators.
      if(backSheet == null) backSheet = GameCanvas.getSprite(30);
      if(bodySheet == null) bodySheet = GameCanvas.getSprite(28);
      backAnimator = new Animator(backSheet);
      bodyAnimator = new Animator(bodySheet);
      inAir = false;
      stunned = false;
      blinkTimer = 0;
   }

   final void move(boolean forward) {
      // The cap shrinks as the paddle widens: a width of 32 gives 1900 - 192 = 1708, about 6.7
      // pixels per update.
      int maxSpeed = 1900 - GameCanvas.paddleWidths[sizeIndex] * 6;
      if(forward) {
         // Each call adds 2 pixels per update in the chosen direction; pressing against current
         // motion takes 512 off, so a velocity of 512 reversed becomes 0 and only the next call
         // moves the other way.
         if(velocityX == 0) velocityX = 256 * 2;
         else velocityX += 256 * 2;
         if(velocityX > maxSpeed) velocityX = maxSpeed;
      } else {
         if(velocityX == 0) velocityX = -256 * 2;
         else velocityX -= 256 * 2;
         if(velocityX < -maxSpeed) velocityX = -maxSpeed;
      }
   }

   /**
    * Stops the paddle whichever wall it hit; the side is not used.
    */
   private final void clearVelocity(boolean right) {
      velocityX = 0;
   }

   final void release() {
      // Requires a carried ball. The first bounce value grows with the ball's offset from
      // centre: at frameWidth / 2 it equals the ball's speed.
      carried.dy = carried.speed;
      // The horizontal push is a quarter of the paddle's velocity.
      carried.bounce((carried.x - x) * 2 * carried.speed / frameWidth, velocityX >> 2, true);
      // Clearing the ball ends update's pinning of it to the paddle.
      carried = null;
   }

   final void update() {
      if(carried != null) {
         // Clamp the ball's offset so its edges stay within 10 and 119 pixels.
         if(x + carried.dx + carried.radius >= 119 * 256) carried.dx = 119 * 256 - x - carried.radius - 256;
         if(x + carried.dx - carried.radius < 10 * 256) carried.dx = 10 * 256 - x + carried.radius;
         // The ball rides at a fixed offset dx from the paddle centre.
         carried.x = x + carried.dx;
         if((carried.size == 2304 || carried.size == 2305) && (actionTimer <= 0) && !Player.locked) {
            if(carried.size == 2304) carried.animator.setAnimation(2);
            else carried.animator.setAnimation(6);
            carried.y = posY - carried.radius;
         } else {
            carried.y = posY - carried.radius;
         }
      }
      // Refreshed before the wall clamp so a size change is clamped on the same tick.
      frameWidth = (GameCanvas.paddleWidths[sizeIndex] << 8);
      if(state != 0) {
         // A state lasts 11 updates: setMode(4) gives state 2, then, if nextFlags has its lowest
         // bit clear, state 1 after 11 updates and state 0 after 11 more, with stateTimer
         // restarting each time.
         if(++stateTimer > 10) {
            stateTimer = 0;
            if(state == 2 && (nextFlags & 1) == 0) state = 1;
            else state = 0;
            flags = nextFlags;
         }
      }
      x += velocityX;
      // Wall clamp: with a 24 pixel paddle the centre stays between columns 22 and 107.
      if(x - frameWidth / 2 < 10 * 256) {
         x = 10 * 256 + frameWidth / 2;
         clearVelocity(false);
      }
      if(x + frameWidth / 2 > 119 * 256) {
         x = 119 * 256 - frameWidth / 2;
         clearVelocity(true);
      }
      // No friction: releasing all keys stops the paddle at once.
      if(GameCanvas.keysDown == 0 && velocityX != 0) velocityX = 0;
      // Shots move after the paddle, once per update.
      tickShots();
   }

   private final void tickShots() {
      // On an action's first tick each ball is aimed at player, and its old lookupScaled
      // speed is rescaled by speed / distance.
      if(actionTimer == 10) {
         for(int i = 0; i < GameCanvas.ballCount; i++) {
            int dx = GameCanvas.player.x - GameCanvas.balls[i].x;
            int dy = GameCanvas.player.posY - GameCanvas.balls[i].y;
            int distance = GameCanvas.lookupScaled((dx * dx + dy * dy));
            int speed = GameCanvas.lookupScaled(GameCanvas.balls[i].dx * GameCanvas.balls[i].dx + GameCanvas.balls[i].dy * GameCanvas.balls[i].dy);
            // A ball exactly on the player's position is left unchanged, which also avoids a
            // division by zero.
            if(distance == 0) continue;
            int vx = dx * speed / distance;
            int vy = dy * speed / distance;
            GameCanvas.balls[i].dx = vx;
            GameCanvas.balls[i].dy = vy;
         }
      }
      // Decremented after the aiming check, so aiming runs once per action.
      if(actionTimer > 0) actionTimer--;
      for(int s = 0; s < 4; s++) {
         // An active shot climbs 5 pixels per update and is checked against the tile at its new
         // position.
         if(leftShotY[s] > 0) {
            leftShotY[s] -= 5 * 256;
            // Tiles are 10 pixels wide from column 10 and 5 pixels tall from row 15: a shot at
            // pixel (45, 40) tests tile column 3, row 5.
            int tc = (leftShotX[s] - 10 * 256) / (10 * 256);
            int tr = (leftShotY[s] - 15 * 256) / (5 * 256);
            final byte tile = GameCanvas.board.tileAt(tc, tr);
            busy = true;
            // Any positive tile stops the shot; tile 4 is hit with the third argument false, all
            // others with it true, while zero or negative tiles let the shot fly on.
            if(tile > 0 && tile != 4) {
               GameCanvas.board.hitCell(tc, tr, true, 0, false, false);
               leftShotY[s] = -1;
            } else if(tile > 0 && tile == 4) {
               GameCanvas.board.hitCell(tc, tr, false, 0, false, false);
               leftShotY[s] = -1;
            }
            busy = false;
         } else leftShotY[s] = -1;
         if(rightShotY[s] > 0) {
            rightShotY[s] -= 5 * 256;
            int tc = (rightShotX[s] - 10 * 256) / (10 * 256);
            int tr = (rightShotY[s] - 15 * 256) / (5 * 256);
            final byte tile = GameCanvas.board.tileAt(tc, tr);
            busy = true;
            if(tile > 0 && tile != 4) {
               GameCanvas.board.hitCell(tc, tr, true, 0, false, false);
               rightShotY[s] = -1;
            } else if(tile > 0 && tile == 4) {
               GameCanvas.board.hitCell(tc, tr, false, 0, false, false);
               rightShotY[s] = -1;
            }
            busy = false;
         } else rightShotY[s] = -1;
      }
   }

   private final void drawShots(Graphics g) {
      // Shots are drawn only while bit 8 is set and below pixel row 15, as 6 pixel tall lines
      // three wide: yellow in the middle, red on both sides.
      if((flags & 8) != 0) {
         for(int i = 0; i < 4; i++) {
            if(leftShotY[i] > 0 && leftShotY[i] >> 8 > 15) {
               g.setColor(255, 255, 0);
               g.drawLine(leftShotX[i] >> 8, leftShotY[i] >> 8, leftShotX[i] >> 8, (leftShotY[i] >> 8) + 5);
               g.setColor(255, 0, 0);
               g.drawLine(1 + (leftShotX[i] >> 8), leftShotY[i] >> 8, 1 + (leftShotX[i] >> 8), (leftShotY[i] >> 8) + 5);
               g.drawLine(-1 + (leftShotX[i] >> 8), leftShotY[i] >> 8, -1 + (leftShotX[i] >> 8), (leftShotY[i] >> 8) + 5);
            }
            if(rightShotY[i] > 0 && rightShotY[i] >> 8 > 15) {
               g.setColor(255, 255, 0);
               g.drawLine(rightShotX[i] >> 8, rightShotY[i] >> 8, rightShotX[i] >> 8, (rightShotY[i] >> 8) + 5);
               g.setColor(255, 0, 0);
               g.drawLine(1 + (rightShotX[i] >> 8), rightShotY[i] >> 8, 1 + (rightShotX[i] >> 8), (rightShotY[i] >> 8) + 5);
               g.drawLine(-1 + (rightShotX[i] >> 8), rightShotY[i] >> 8, -1 + (rightShotX[i] >> 8), (rightShotY[i] >> 8) + 5);
            }
         }
      }
   }

   final void fireShot() {
      if((flags & 8) != 0) {
         // Vibrates on every call with bit 8 set, even when no slot is usable.
         GameCanvas.vibrate(1);
         for(int i = 0; i < 4; i++) {
            // A slot is usable only when both its sides are free, and the 200 ms gap is shared by
            // all slots.
            if(leftShotY[i] == -1 && rightShotY[i] == -1 && System.currentTimeMillis() - lastShotTime > 200) {
               lastShotTime = System.currentTimeMillis();
               int l = (x >> 8) - GameCanvas.paddleWidths[sizeIndex] / 2;
               int r = (x >> 8) + GameCanvas.paddleWidths[sizeIndex] / 2;
               // Shots start 5 pixels inside each frame edge; paddleWidths gives the width in pixels.
               leftShotX[i] = l + 5 << 8;
               rightShotX[i] = r - 5 << 8;
               // Only one side of the slot is launched; the right shot starts 10 pixels lower than
               // the left.
               sideToggle = !sideToggle;
               leftShotY[i] = -1;
               rightShotY[i] = -1;
               if(sideToggle) leftShotY[i] = posY - 6;
               else rightShotY[i] = posY - 6 + 256 * 10;
               // Starts paint's bounce from an offset of -3 pixels.
               bouncing = true;
               bounceOffset = -3;
               // One call fires at most one shot and then skips the action check below; with no
               // usable slot it falls through to it.
               return;
            }
         }
      }
      // Bit 0x10 starts a 10-tick action, except while bit 2 is held and player carries
      // something.
      if((flags & 0x10) != 0) {
         // A new action starts only once the previous one has counted down to 0.
         if(actionTimer == 0) {
            if((flags & 2) != 0) {
               if(GameCanvas.player.carried != null) return;
            }
            actionTimer = 10;
         }
      }
   }

   final void setMode(int key) {
      // Keys already in flags are ignored. Codes 32 and up set state 1, smaller ones set state
      // 2.
      if((key & flags) != 0) return;
      // Setting nextFlags as well keeps the bit when update later copies nextFlags into flags.
      nextFlags |= key;
      flags |= key;
      if(key >= 32) state = 1;
      else state = 2;
      // Restarts the 11-update count for the new state.
      stateTimer = 0;
   }

   final void paint(Graphics g, boolean ducking) {
      // Bit 0x4000 blinks the player over 104 counts: 0-11 and 52-63 flicker three on, three off,
      // 12-51 are hidden and 64-103 shown. The count advances only while currentScene is 5.
      if((flags & 0x4000) != 0) {
         if(GameCanvas.currentScene == 5) blinkTimer++;
         if(blinkTimer % 104 < 12) {
            if(blinkTimer % 6 < 3) return;
         } else if(blinkTimer % 104 < 52) {
            return;
         } else if(blinkTimer % 104 < 64) {
            if(blinkTimer % 6 < 3) return;
         }
      }
      g.setColor(0xffffff);
      int drawY = 0;
      // bouncing is consumed by the first frame after it is set; later frames keep stepping while
      // bounceOffset is nonzero. drawY is in 1/256 units.
      if(bouncing) {
         bouncing = false;
         bounceOffset += bounceStep;
         drawY = bounceOffset << 8;
      } else if(bounceOffset != 0) {
         bounceOffset += bounceStep;
         drawY = bounceOffset << 8;
      }
      // Ducking places the paddle at pixel row 17, otherwise row 120, except that scenes 50 and 51
      // keep posY as it is; both subtract drawY.
      if(ducking) {
         posY = 17 * 256 - drawY;
      } else {
         if((GameCanvas.currentScene != 50) && (GameCanvas.currentScene != 51)) posY = 120 * 256 - drawY;
      }
      drawShots(g);
      // Sprite drawing goes through this shared static target, so it is set before any animator
      // draws.
      SpriteSheet.graphics = g;
      if(sizeIndex < 0 || sizeIndex >= 5) return;
      int l = (x >> 8) - GameCanvas.paddleWidths[sizeIndex] / 2;
      int r = (x >> 8) + GameCanvas.paddleWidths[sizeIndex] / 2;
      int k = posY >> 8;
      // Later tests override earlier ones: sizeIndex 2 gives 2, then 12 with value 2 set, 7 with
      // value 8 and 17 with both. With sizeIndex 0 and neither value, the previous animation
      // stays.
      if((sizeIndex != 0)) bodyAnimator.setAnimation(0 + sizeIndex);
      if((flags & 2) != 0) bodyAnimator.setAnimation(10 + sizeIndex);
      if((flags & 8) != 0) bodyAnimator.setAnimation(5 + sizeIndex);
      if((flags & 2) != 0 && (flags & 8) != 0) bodyAnimator.setAnimation(15 + sizeIndex);
      bodyAnimator.setPosition(x, posY);
      if(ducking) {
         // Ducking draws 12 one-pixel-high strips: strip i is clipped to row k + 11 - i while the
         // sprite is shifted 12 - 2i pixels down, so each row shows a different sprite row than an
         // unshifted draw would.
         bodyAnimator.setAnimation(sizeIndex);
         int count = 24 / 2, i;
         byte width = GameCanvas.paddleWidths[sizeIndex];
         for(i = 0; i < count; i++) {
            g.setClip((x >> 8) - width / 2, (posY >> 8) + count - i - 1, width, 1);
            bodyAnimator.setPosition(x, posY + (count - i * 2 << 8));
            bodyAnimator.draw(0, 0, 0, true);
         }
         // Restores the clip to the full 128 by 140 area.
         g.setClip(0, 0, 128, 140);
      } else bodyAnimator.draw(0, 0, 0, true);
      // Recorded in whole pixels before the ducking adjustment below.
      prevX = l;
      prevY = k;
      if(ducking) k -= 3;
      // The back sprite shows only while moving: animation 1 at the left edge when moving right,
      // animation 0 at the right edge when moving left.
      if(velocityX > 0) {
         backAnimator.setAnimation(1);
         backAnimator.setPosition(l + 1 << 8, k + 5 << 8);
         backAnimator.draw(0, 0, 0, true);
      }
      if(velocityX < 0) {
         backAnimator.setAnimation(0);
         backAnimator.setPosition(r - 1 << 8, k + 5 << 8);
         backAnimator.draw(0, 0, 0, true);
      }
   }

   /**
    * Edges in 1/256 pixel units, from the frameWidth of the last update.
    */
   public final int left() {
      return x - frameWidth / 2;
   }

   public final int right() {
      return x + frameWidth / 2;
   }

   public final int getY() {
      return posY;
   }

   /**
    * 10 pixels below the top.
    */
   public final int getBottom() {
      return posY + 10 * 256;
   }
}
