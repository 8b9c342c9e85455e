/**
 * A sprite placed by its top-left corner in 1/256 pixel units: advance can first move it down by
 * step, then draws it unless its top has reached row 131 minus its height, and overlaps is an
 * axis-aligned box test against a Player's edges.
 */
class Walker {
   int type;

   int x;

   int y;

   int step = 512;

   Animator animator;

   Walker(SpriteSheet sheet) {
      animator = new Animator(sheet);
   }

   final void advance(boolean halved) {
      if(halved) y += step;
      int height = animator.getHeight();
      if((y >> 8) >= (131 - height)) return;
      animator.setPosition(x, y);
      animator.draw(-1, 0, 0, true);
   }

   public final boolean overlaps(Player p) {
      int l = Math.max(x, p.left());
      int r = Math.min(x + (animator.getWidth() << 8), p.right());
      int t = Math.max(y, p.getY());
      int b = Math.min(y + (animator.getHeight() << 8), p.getY() + 24 * 32);
      if(l >= r) return false;
      if(t >= b) return false;
      return true;
   }
}
