class Animator {
   SpriteSheet sheet;

   int animation;

   int frame;

   // anchor in 8.8 fixed point
   int x;

   int y;

   int mirror = 1;

   boolean finished;

   boolean visible;

   // ticks spent on the current frame
   private int ticks;

   Animator(SpriteSheet sheet) {
      this.sheet = sheet;
   }

   final void setAnimation(int animation) {
      // Callers set the same animation every frame, so only a new one restarts it.
      if(animation != this.animation) {
         this.animation = animation;
         frame = 0;
         ticks = 0;
      }
      finished = false;
   }

   final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   final void draw(int offsetX, int offsetY, int flags, boolean advance) {
      // Byte 1 of an animation entry is the frame's duration in ticks. After the last frame
      // the animation wraps to frame 0 and counts as finished.
      if(advance && sheet.frameRanges.length != 0) {
         int entry = sheet.frameRanges[animation * 2 + 1] + frame;
         if(++ticks >= sheet.frameData[entry * 4 + 1]) {
            ticks = 0;
            if(++frame >= sheet.frameRanges[animation * 2]) {
               frame = 0;
               finished = true;
            }
         }
      }
      sheet.setFrame(animation, frame);
      sheet.drawFrame(0, mirror * (x >> 8) - offsetX, (y >> 8) - offsetY, flags);
   }

   final int getWidth() {
      sheet.setFrame(animation, frame);
      return sheet.getWidth();
   }

   final int getHeight() {
      sheet.setFrame(animation, frame);
      return sheet.getHeight();
   }
}
