/*
 * Loads one sprite sheet from packed bytes: a frame table, animation step lists and 4-bit pixel
 * records, which load rebuilds into PNG images, one full set per palette layer. drawFrame draws a
 * frame through the static graphics target, using the static currentAnim and currentFrame set by
 * setFrame, so all sheets share that drawing state and a caller sets it just before drawing.
 * getWidth and getHeight read the same shared selection. measureText and drawText treat frames as
 * glyphs, with character code minus 32 as the frame index, to measure and draw strings against an
 * anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
   int id;

   /**
    * Six bytes per frame: width, height, x offset, y offset, then a big-endian running sum of the
    * earlier frames' widths.
    */
   byte[] frameTable;

   /**
    * Two values per animation: its step count and the index of its first step in frameData.
    */
   short[] frameRanges;

   /**
    * Four bytes per animation step; the first selects the frame in frameTable.
    */
   byte[] frameData;

   /**
    * Start of each frame's record in rawData.
    */
   int[] imageOffsets;

   /**
    * Copy of the image section; load discards it and imageOffsets once images exist, after which
    * buildFrameImage returns null.
    */
   byte[] rawData;

   int imageCount;

   Image[][] images;

   /**
    * Offset of the byte holding the layer count minus one; everything before it is the header
    * copied into each image.
    */
   int dataStart;

   /**
    * Selects which layer's images drawFrame uses.
    */
   byte layerIndex;

   byte layerCount = 1;

   static Graphics graphics;

   static int currentAnim;

   static int currentFrame;

   /**
    * Results of measureText, in pixels.
    */
   static int textWidth;

   static int textHeight;

   /**
    * Written right after each image's IDAT length field.
    */
   private static byte[] idatChunk = {
         0x49, 0x44, 0x41, 0x54 /* IDAT */, 0x78, (byte)(0xFF & 0x9C), 0x01
   };

   /**
    * Appended after the IDAT chunk's trailing bytes to end each image.
    */
   private static byte[] iendChunk = {
         0x00, 0x00, 0x00, 0x00 /* IEND */, 0x49, 0x45, 0x4E, 0x44, (byte)(0xFF & 0xAE), 0x42,
         0x60, (byte)(0xFF & 0x82)
   };

   SpriteSheet(int id) {
      this.id = id;
   }

   public final int getHeight() {
      // The current step's frame byte times 6 is the frame's offset in frameTable, kept to 12
      // bits: frame byte 3 gives offset 18 and the height at 19.
      int frameOffset = (frameData[(frameRanges[currentAnim * 2 + 1] + currentFrame) * 4]
            & 255) * 6 & 4095;
      return frameTable[frameOffset + 1];
   }

   public final int getWidth() {
      int frameOffset = (frameData[(frameRanges[currentAnim * 2 + 1] + currentFrame) * 4]
            & 255) * 6 & 4095;
      return frameTable[frameOffset];
   }

   final void setFrame(int animation, int frame) {
      currentAnim = animation;
      currentFrame = frame;
   }

   final void load(byte[] data, int offset, int dataOffset, int dataSize) {
      // read frame table
      int frameCount = (data[offset++] & 255) + (data[offset++] & 255) * 256;
      this.imageCount = frameCount;
      this.frameTable = new byte[frameCount * 6];
      int verticalOffset = 0;
      int tableOffset = 0;
      while (tableOffset < frameCount * 6) {
         this.frameTable[tableOffset + 0] = (byte)(data[offset++] & 0xff);
         this.frameTable[tableOffset + 1] = (byte)(data[offset++] & 0xff);
         this.frameTable[tableOffset + 2] = data[offset++];
         this.frameTable[tableOffset + 3] = data[offset++];
         // Running width sum: widths 8 and 10 give sums 0, 8 and 18 for the first three frames.
         this.frameTable[tableOffset + 4] = (byte)((0xff00 & verticalOffset) >> 8);
         this.frameTable[tableOffset + 5] = (byte)(0xff & verticalOffset);
         verticalOffset += this.frameTable[tableOffset];
         tableOffset += 6;
      }
      // read animation work table
      int animListCount = (data[offset++] & 255);
      this.frameRanges = new short[animListCount * 2];
      // Total steps over all animations, which sizes frameData.
      int animCountTotal = (data[offset++] & 255);
      this.frameData = new byte[animCountTotal * 4];
      int framePointer = 0;
      for (int animIndex = 0; animIndex < animListCount; animIndex++) {
         // Step count first, then where this animation's steps begin.
         this.frameRanges[animIndex * 2 + 0] = (short)(data[offset++] & 255);
         this.frameRanges[animIndex * 2 + 1] = (short)framePointer;
         // read actual anim movement of each frame
         short loopCount = 0;
         while (loopCount < this.frameRanges[animIndex * 2]) {
            // Each step takes 5 input bytes; the second is skipped, and the value kept in byte 1
            // is later replaced by itself divided by 6, rounded up, so 7 gives 2 and 13 gives 3.
            this.frameData[framePointer * 4 + 0] = (byte)((data[offset] & 255));
            this.frameData[framePointer * 4 + 1] = (byte)((data[offset + 2] & 255));
            this.frameData[framePointer * 4 + 2] = (byte)((data[offset + 3] & 255));
            this.frameData[framePointer * 4 + 3] = (byte)((data[offset + 4] & 255));
            offset += 5;
            this.frameData[framePointer * 4 + 1] = (byte)(((this.frameData[framePointer * 4 + 1] & 255) + 5) / 6);
            loopCount++;
            framePointer++;
         }
      }
      // read image data
      rawData = new byte[dataSize];
      System.arraycopy(data, dataOffset, rawData, 0, dataSize);
      // Big-endian length of the palette chunk, read at byte 33, just after the PNG signature and
      // IHDR chunk.
      int paletteLength = (rawData[33] & 255) << 24 | (rawData[34] & 255) << 16
            | (rawData[35] & 255) << 8 | rawData[36] & 255;
      this.dataStart = paletteLength + 58;
      // The byte at dataStart gives the number of palette layers minus one.
      this.layerCount = (byte)(rawData[dataStart] + 1);
      // compute all image offsets first
      this.imageOffsets = new int[imageCount];
      // Each extra layer's palette takes paletteLength + 4 bytes after that byte; frame records
      // follow them.
      int recordOffset = dataStart + 1 + (layerCount - 1) * (paletteLength + 4);
      for (int i = 0; i < frameCount; i++) {
         imageOffsets[i] = recordOffset;
         int w = frameTable[i * 6 + 0] & 0xff;
         int h = frameTable[i * 6 + 1] & 0xff;
         // Each record holds 12 header bytes and (w + 1) * h values packed two per byte, rounded
         // up: w 4 and h 3 give 15, rounded to 16, so 8 + 12 = 20 bytes.
         int datsize = (w + 1) * h;
         if ((datsize & 1) != 0) datsize++;
         recordOffset += (datsize >> 1) + 12;
      }
      // create images
      this.images = new Image[layerCount][frameCount];
      for (int j = 0; j < layerCount; j++) {
         // For layer j above 0, that layer's palette and its 4 following bytes overwrite the
         // header's palette data at offset 41, so the images built next use it; the header keeps
         // the last layer's palette.
         if (j != 0) System.arraycopy(rawData, dataStart + 1 + (j - 1) * (paletteLength + 4), rawData, 33 + 8, paletteLength + 4);
         for (int i = 0; i < frameCount; i++) {
            byte[] pngdata = buildFrameImage(i);
            // Frames of zero width or height get no image, and drawFrame skips them.
            if (pngdata != null) images[j][i] = Image.createImage(pngdata, 0, pngdata.length);
            pngdata = null;
         }
      }
      rawData = null;
      imageOffsets = null;
   }

   final void drawFrame(int frameIndex, int xOffset, int yOffset, int flags) {
      try {
         // A positive index overrides currentFrame; 0 keeps it.
         if (frameIndex > 0) currentFrame = frameIndex;
         // With animations the frame comes from the current step and the argument only set
         // currentFrame; without them the argument is the frame itself. flags is then added to the
         // image index.
         if (frameRanges.length != 0) frameIndex = (frameData[(frameRanges[currentAnim * 2 + 1] + currentFrame) * 4] & 0xff) * 6 & 0xfff;
         else frameIndex *= 6;
         Image image = images[layerIndex][frameIndex / 6 + flags];
         if (image == null) return;
         // The frame's offsets shift the image, and it is drawn one pixel lower than the given y.
         xOffset -= frameTable[frameIndex + 2];
         yOffset -= frameTable[frameIndex + 3];
         graphics.drawImage(image, xOffset, yOffset + 1, 0);
      } catch (final Exception e) {
         // On any exception it draws with frameIndex and the offsets as they stood when the
         // exception occurred.
         graphics.drawImage(images[layerIndex][frameIndex], xOffset, yOffset + 1, 0);
      }
   }

   private final void measureText(String str) {
      textWidth = 0;
      int length = str.length();
      textHeight = frameTable[1];
      int charWidth = 0;
      for (int charIndex = 0; charIndex < length; charIndex++) {
         int charCode = str.charAt(charIndex);
         // A space advances by frame 0's width and x offset plus 2, or 3 less on sheet 47.
         if (charCode == 32) {
            charWidth += frameTable[0] + frameTable[2] + 2;
            if (id == 47) charWidth -= 3;
         } else if (charCode == 10) {
            if (charWidth > textWidth) textWidth = charWidth;
            charWidth = 0;
            textHeight += frameTable[1];
         } else if (charCode >= 32) {
            int extraPixel = -1;
            // Lowercase folds to uppercase; sheet 46 maps digits to frames 0-9, ':' to 10 and
            // '$' to 11.
            if (charCode >= 97 && charCode <= 122) charCode = charCode - 97 + 65;
            if (id == 46) {
               if (charCode >= 48 && charCode <= 57) charCode = charCode - 48 + 32;
               else if (charCode == 58) charCode = 42;
               else if (charCode == 36) charCode = 43;
               extraPixel = 1;
            }
            if (charCode == 65476) charCode = 91;
            if (charCode == 65494) charCode = 92;
            if (charCode == 65500) charCode = 93;
            // Glyph frames start at character 32. The advance is width minus x offset, then minus
            // 1, or plus 1 for sheet 46.
            charCode = (charCode - 32) * 6;
            charWidth += ( (frameTable[charCode] & 255) - frameTable[charCode + 2] + extraPixel);
         }
      }
      // The last line counts too; frame 0's x offset is taken off a nonzero result.
      if (charWidth > textWidth) textWidth = charWidth;
      if (textWidth > 0) textWidth -= frameTable[2];
   }

   final void drawText(final Graphics g, String str, int drawX, int drawY, int flags) {
      int len = str.length();
      int startX = drawX;
      int startY = drawY - this.frameTable[0 + 3];
      // Only right (value 8, as Graphics.RIGHT), horizontal centre, bottom and vertical centre
      // anchors need the text measured: a 40 pixel wide text centred at x 64 starts at 44.
      if ((flags & (8 | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
         measureText(str);
         if ((flags & 8) != 0) startX -= textWidth;
         else if ((flags & Graphics.HCENTER) != 0) startX -= textWidth / 2;
         if ((flags & Graphics.BOTTOM) != 0) startY -= textHeight;
         else if ((flags & Graphics.VCENTER) != 0) startY -= textHeight / 2;
      }
      // While narrowText is set, text starts 1 pixel further right per character and each glyph advances
      // 3 pixels less.
      if(GameCanvas.narrowText) startX += 1 * str.length();
      drawX = startX;
      drawY = startY;
      for (int i = 0; i < len; i++) {
         int c = str.charAt(i);
         if (c == 32) {
            drawX += frameTable[0] + frameTable[2] + 2;
            if (id == 47) drawX -= 3;
         } else if (c == 10) {
            // A newline returns to the start column and moves down one glyph height.
            drawX = startX;
            drawY += frameTable[1];
         } else if(c >= 32) {
            int charWidth = -1;
            if (c >= 97 && c <= 122) c = c - 97 + 65;
            if (id == 46) {
               if (c >= 48 && c <= 57) c = c - 48 + 32;
               else if (c == 58) c = 42;
               else if (c == 36) c = 43;
               charWidth = 1;
            }
            if (c == 65476) c = 91;
            if (c == 65494) c = 92;
            if (c == 65500) c = 93;
            c -= 32;
            drawFrame(c, drawX, drawY, 0);
            int frameIndex = c * 6;
            // Same advance as measureText, then 3 pixels less while narrowText is set.
            charWidth += ( (frameTable[frameIndex] & 0xff) - frameTable[frameIndex + 2]);
            if(GameCanvas.narrowText) charWidth -= 3;
            drawX += charWidth;
         }
      }
   }

   private byte[] buildFrameImage(int frameIndex) {
      if (rawData == null) return null;
      if (imageOffsets == null) return null;
      int w = this.frameTable[frameIndex * 6 + 0] & 0xff;
      int h = this.frameTable[frameIndex * 6 + 1] & 0xff;
      // Frames with no pixels yield no image.
      if (w <= 0 || h <= 0) return null;
      // One byte per pixel plus one leading byte per row; the IDAT data adds 11 bytes around them.
      int len = ((1 + w) * h);
      int idatLen = len + 11;
      int recordOffset = imageOffsets[frameIndex];
      byte[] png = new byte[dataStart + idatLen + 12 + 12];
      System.arraycopy(this.rawData, 0, png, 0, dataStart);
      // Width and height are written as big-endian 32-bit values into the IHDR data, whose CRC
      // comes from the record's first four bytes.
      png[16] = 0;
      png[16 + 1] = 0;
      png[16 + 2] = 0;
      png[16 + 3] = (byte)w;
      png[16 + 4] = 0;
      png[16 + 5] = 0;
      png[16 + 6] = 0;
      png[16 + 7] = (byte)h;
      int crcOffset = 21 + 8;
      png[crcOffset] = this.rawData[recordOffset + 0];
      png[crcOffset + 1] = this.rawData[recordOffset + 1];
      png[crcOffset + 2] = this.rawData[recordOffset + 2];
      png[crcOffset + 3] = this.rawData[recordOffset + 3];
      // IDAT chunk
      png[dataStart + 0] = (byte)((idatLen & 0xff000000) >> 24);
      png[dataStart + 1] = (byte)((idatLen & 0xff0000) >> 16);
      png[dataStart + 2] = (byte)((idatLen & 0xff00) >> 8);
      png[dataStart + 3] = (byte)(idatLen & 0xff);
      System.arraycopy(idatChunk, 0, png, dataStart + 4, idatChunk.length);
      // len and its one's complement are stored low byte first, ahead of the pixel bytes.
      png[dataStart + 11] = (byte)(len & 0xff);
      png[dataStart + 12] = (byte)((len & 0xff00) >> 8);
      png[dataStart + 13] = (byte)((~len) & 0xff);
      png[dataStart + 14] = (byte)(((~len) & 0xff00) >> 8);
      if ((len & 1) != 0) len++;
      int idatOffset = dataStart + 15;
      // each packed byte holds two 4-bit pixels
      for (int p = recordOffset + 12, end = p + (len >> 1); p < end; p++) {
         // High nibble first; the row-leading bytes are packed the same way as pixels.
         png[idatOffset++] = (byte)((this.rawData[p] & 0xf0) >> 4);
         png[idatOffset++] = (byte)(this.rawData[p] & 0xf);
      }
      // The record's bytes 4 to 11 fill the last four IDAT data bytes and the four bytes after
      // them.
      System.arraycopy(this.rawData, recordOffset + 4, png, dataStart + idatLen + 8 - 4, 8);
      System.arraycopy(iendChunk, 0, png, dataStart + idatLen + 8 + 4, iendChunk.length);
      return png;
   }
}
