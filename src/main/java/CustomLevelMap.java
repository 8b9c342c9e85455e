class CustomLevelMap {
   // random-level mode, entry 7 of the world map
   static boolean isActive;

   // 11 columns by 13 rows, row-major
   int[] tiles = new int[11 * 13];

   int[] items = new int[11 * 13];

   // Plain, cracked, two-hit, three-hit and exploding tiles: all of them can be cleared.
   private static int[] tileTypes = {1, 1, 9, 2, 23, 6, 3};

   final void generate() {
      // About half the cells get a tile; one tile in eight hides a random bonus (item 20).
      for(int i = 0; i < tiles.length; i++) {
         tiles[i] = 0;
         items[i] = 0;
         if((GameCanvas.random.nextInt() & 1) != 0) {
            tiles[i] = tileTypes[Math.abs(GameCanvas.random.nextInt() % tileTypes.length)];
            if((GameCanvas.random.nextInt() & 7) == 0) items[i] = 20;
         }
      }
   }
}
