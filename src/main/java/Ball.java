import javax.microedition.lcdui.Graphics;

class Ball {
   // Centre and velocity per frame in 8.8 fixed point; dy < 0 moves up. While the paddle holds the ball,
   // dx is its offset from the paddle centre.
   int x;

   int y;

   int dx;

   int dy;

   int speed;

   int size = 1536;

   int radius = 768;

   int hits;

   // pixel top-left where paint last drew the ball, used to erase it
   int column;

   int row;

   boolean ricochet;

   boolean caught;

   boolean passed;

   Animator animator;

   Ball() {
      animator = new Animator(GameCanvas.ballSprite);
   }

   final void launch(int x, int y, int dx, int speed) {
      this.x = x;
      this.y = y;
      this.dx = dx;
      this.dy = 0;
      this.speed = speed;
      size = 1536;
      radius = 768;
      hits = 0;
      ricochet = false;
      caught = false;
      passed = false;
   }

   final boolean bounce(int aim, int spin, boolean up) {
      // Only a ball moving toward the paddle bounces: down onto the player, up onto the rival.
      if(up ? dy <= 0 : dy >= 0) return false;
      dx = aim + spin;
      // The horizontal part stays within 7/8 of the speed, so the ball always keeps climbing.
      int limit = speed * 7 / 8;
      if(dx > limit) dx = limit;
      if(dx < -limit) dx = -limit;
      int vertical = GameCanvas.lookupScaled(speed * speed - dx * dx);
      dy = up ? -vertical : vertical;
      return true;
   }

   final void reflect(int mask, int w, int h) {
      // Corner bits: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right.
      if(mask == 12) dy = Math.abs(dy);
      else if(mask == 3) dy = -Math.abs(dy);
      else if(mask == 10) dx = Math.abs(dx);
      else if(mask == 5) dx = -Math.abs(dx);
      else if(mask == 8 || mask == 4 || mask == 2 || mask == 1) {
         // One corner: the axis the ball travels along more steeply, relative to the obstacle's
         // sides, is the one reversed.
         if(Math.abs(dy) * w > Math.abs(dx) * h) dy = -dy;
         else dx = -dx;
      } else {
         dx = -dx;
         dy = -dy;
      }
   }

   final void move() {
      // Each frame moves a free ball twice, so one call covers half its velocity.
      x += dx / 2;
      y += dy / 2;
      // Walls at 10 and 119 pixels and the top at 15 pixels.
      if(x - radius < 10 * 256) {
         x = 10 * 256 + radius;
         dx = Math.abs(dx);
      }
      if(x + radius > 119 * 256) {
         x = 119 * 256 - radius;
         dx = -Math.abs(dx);
      }
      if(y - radius < 15 * 256) {
         y = 15 * 256 + radius;
         dy = Math.abs(dy);
      }
   }

   public final boolean touches(Player p) {
      return x + radius > p.left() && x - radius < p.right() && y + radius > p.getY() && y - radius < p.getBottom();
   }

   final void paint(Graphics g) {
      SpriteSheet.graphics = g;
      // Animation 2 is the big ball, 6 the piercing ball, 0 the normal one.
      if(size == 2304) animator.setAnimation(2);
      else if(size == 2305) animator.setAnimation(6);
      else animator.setAnimation(0);
      column = (x - radius) >> 8;
      row = (y - radius) >> 8;
      animator.setPosition(x, y);
      animator.draw(0, 0, 0, true);
   }

   final void copyFrom(Ball b) {
      x = b.x;
      y = b.y;
      dx = b.dx;
      dy = b.dy;
      speed = b.speed;
      size = b.size;
      radius = b.radius;
      caught = false;
      passed = false;
   }

   final void recalcVelocity() {
      // Rescales the velocity to the wanted speed and keeps its direction.
      int v = GameCanvas.lookupScaled(dx * dx + dy * dy);
      if(v != 0) {
         dx = dx * speed / v;
         dy = dy * speed / v;
      }
   }
}
