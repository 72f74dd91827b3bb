import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   public static int mode;
   private short[] playerSoundIds;
   public static int cameraY;
   public static int coinCount;
   private int keyCount;
   public static int frameBudget;
   public static boolean isFinished;
   public static int[] levelOrder;
   public static boolean soundOn;
   public static boolean hintShown;
   public static int credits;
   public static String[] menuLabels;
   public static String[] languageCodes;
   public static int cameraMode;
   public static int currentTileType;
   public static int currentLevel;
   public static short[] levelData2;
   public static short[] bestValues;
   public static boolean[] keyStates;
   public static int frameIndex2;
   public static boolean gameOver;
   public static int boostLevel;
   public static int lastValue;
   public static int endRow;
   public static int keyHeld;
   public static int activeSlot;
   public static boolean animating;
   public static int hoverRow;
   public static int comboLimit;
   public static int[] activeSpriteTable;
   public static int dialogIndex;
   public static boolean isMuted;
   public static int lobbyFilter;
   public static int[] loadedIds;
   public static int deathCount;
   public long lastFrameNs;
   public long consumedInput;
   public long deltaNs;
   private int deltaMs;
   private int[] colorTable;
   public int cameraShift2;
   public int cameraLag;
   public MainMidlet midlet;
   public static final short[] sqrtTable;
   public static int hudX;
   public static int cosYaw;
   public static int cosPitch;
   public static int hudH2;
   public static int camX;
   public static int camY;
   public static int camZ;
   public static int cameraShift;
   public static int cameraBase;
   public static int[] hudValues;
   public static int cameraAngle;
   public static int cursorRow;
   public static final short[] musicTrack;
   public static int cosAngle;
   public static int sinAngle;
   public static int[] trackData;
   public static int columnCount;
   public static int trackBase;
   public static boolean isGaugeOn;
   public static int[] initialColumn;
   public static final int[] prevColumn;
   public static int[][] cellGrid;
   public static short[] engineSamples;
   public static int[] bitWidths;
   public static byte[] compressedData2;
   public static int exhaustPos;
   public static boolean firstPass;
   public static int blockIndex;
   public static int bitBuffer;
   public static int bitsUsed;
   public static int bitCount;
   public static int dataPos;
   public static int[] projectedSprites;
   public static int spriteCount;
   public static int writeIndex;
   public static int readIndex;
   public static int bobX;
   public static int bobY;
   public static int[] itemTable;
   public static Image[][] imageBank;
   public static int fadeScale;

   private boolean loadState(int slot) {
      ByteArrayInputStream stream = null;
      DataInputStream dataStream = null;
      boolean ok = true;

      try {
         byte[] data = this.midlet.getBlob(slot);
         stream = new ByteArrayInputStream(data);
         dataStream = new DataInputStream(stream);
         int version = dataStream.read();
         // Only format 9 is accepted; anything else leaves the stored settings untouched.
         if (version != 9) {
            return false;
         }

         // This order is the stored layout. A read past the end fails the load, but fields already
         // read keep their new values.
         for(int index = 0; index < bestValues.length; ++index) {
            bestValues[index] = dataStream.readShort();
         }

         for(int index = 0; index < 6; ++index) {
            keyStates[index] = dataStream.readBoolean();
         }

         soundOn = dataStream.readBoolean();
         hintShown = dataStream.readBoolean();
      } catch (Exception e) {
         ok = false;
      }

      try {
         // A failure before the streams exist makes these calls throw, which is ignored.
         dataStream.close();
         stream.close();
      } catch (Exception e) {
      }

      return ok;
   }

   private void setPhase(int phase) {
      if (activeSlot > 0 && activeSpriteTable != null) {
         // phase is a percentage scaled to 0..58; 50 gives 29.
         activeSpriteTable[activeSlot + 7] = 58 * phase / 100;
      }

      this.cameraLag = phase;
      if (Thread.currentThread() != MainMidlet.mainThread) {
         this.repaintNow();
      }
   }

   private static void chooseVariant(boolean keepCurrent) {
      if (!keepCurrent) {
         // Entry 6 of the current level's 10-entry row picks 218 when it is 9; otherwise the low
         // bit of nextRandom(4) picks 219 or 220.
         dialogIndex = levelData2[currentLevel * 10 + 6] == 9 ? 218 : (MainMidlet.nextRandom(4) & 1) == 0 ? 219 : 220;
      }

      isMuted = true;
   }

   public final void loadTileData() {
      for(int index = 0; index < this.playerSoundIds.length; ++index) {
         if (this.playerSoundIds[index] != 0) {
            this.releasePlayer(this.playerSoundIds[index]);
         }
      }

   }

   private void setLanguage(int index, boolean updateSound) {
      this.midlet.setLocale(languageCodes[index]);
      if (updateSound) {
         // Sound turns on only for the "en" code.
         soundOn = languageCodes[index].equals("en");
      }

      // The index is stored as a single byte in blob 4.
      this.midlet.setBlob(4, new byte[]{(byte)index}, false);
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void keyPressed(int keyCode) {
      // '#' and '*' map to 11 and 10, digit keys to their value; any other key clears the
      // sequence, then adds a 0 nibble.
      int digit = 0;
      switch(keyCode) {
      case 35:
         digit = 11;
         break;
      case 42:
         digit = 10;
         break;
      case 48:
         digit = 0;
         break;
      case 49:
         digit = 1;
         break;
      case 50:
         digit = 2;
         break;
      case 51:
         digit = 3;
         break;
      case 52:
         digit = 4;
         break;
      case 53:
         digit = 5;
         break;
      case 54:
         digit = 6;
         break;
      case 55:
         digit = 7;
         break;
      case 56:
         digit = 8;
         break;
      case 57:
         digit = 9;
         break;
      default:
         this.deltaMs = 0;
      }

      // typed keys are collected as nibbles and compared against the code table
      this.deltaMs = this.deltaMs << 4 | digit;
      // Only the last eight keys fit in the int; e.g. 1, 2, 3 gives 0x123. A match sets that
      // entry's bit in cameraShift2 and starts a new sequence.
      int code = this.deltaMs & ~0;

      for(int index = 0; index < this.keyCount; ++index) {
         if (this.colorTable[index] == code) {
            this.cameraShift2 |= 1 << index;
            this.deltaMs = 0;
            break;
         }
      }

      int bit = this.keyToBit(keyCode);
      // A press sets the key's bit in lastFrameNs and deltaNs and clears it from consumedInput;
      // release sets it there again.
      this.lastFrameNs |= (long)bit;
      this.deltaNs |= (long)bit;
      this.consumedInput &= (long)(~bit);
   }

   public final void keyReleased(int keyCode) {
      int bit = this.keyToBit(keyCode);
      this.consumedInput |= (long)bit;
   }

   public final void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
   }

   private static void loadSprites(int resourceId) {
      loadedIds = MainMidlet.loadIntArray(resourceId);
      int savedScale = fadeScale;

      for(int index = 0; index < loadedIds.length; ++index) {
         // Entries 1, 2 and 8 load with fadeScale 512, the others with the caller's scale, which
         // is restored afterwards.
         if (index != 1 && index != 2 && index != 8) {
            fadeScale = savedScale;
         } else {
            fadeScale = 512;
         }

         loadItem(loadedIds[index], 65536);
      }

      fadeScale = savedScale;
   }

   private static void setCameraTransform(int x, int y, int z, int distance, int height) {
      camX = x;
      camY = y;
      camZ = z;
      // Moves the camera back by distance along the view direction, then by height along the up
      // direction. Products of two rotation factors shift by 16, single factors by 8.
      int forward = cosPitch * distance;
      camX -= cosYaw * forward >> 16;
      camY -= hudX * distance >> 8;
      camZ -= hudH2 * forward >> 16;
      int lift = height * hudX;
      camX -= cosYaw * lift >> 16;
      camY += cosPitch * height >> 8;
      camZ -= hudH2 * lift >> 16;
   }

   private static void computeRotation() {
      // computeSinCos writes the shared sinAngle and cosAngle, so they are saved and restored
      // around the two calls.
      int savedSin = sinAngle;
      int savedCos = cosAngle;
      int angle = cameraBase & 262143;
      computeSinCos(angle);
      cosYaw = sinAngle >> 8;
      hudH2 = cosAngle >> 8;
      angle = cameraShift & 262143;
      computeSinCos(angle);
      hudX = sinAngle >> 8;
      cosPitch = cosAngle >> 8;
      sinAngle = savedSin;
      cosAngle = savedCos;
   }

   // quarter-wave table lookup; a full turn is 262144 units
   private static void computeSinCos(int angle) {
      // Only one turn is added or removed, so angles must lie in -262144..524287. The angle >> 5
      // gives 8192 table steps per turn, 2048 per quadrant; e.g. 65536, a quarter turn, is index
      // 2048. Entries are read unsigned.
      if (angle < 0) {
         angle += 262144;
      }

      if (angle >= 262144) {
         angle -= 262144;
      }

      int index = angle >> 5;
      if (index >= 6144) {
         // 2048 + (6144 - index) equals 8192 - index, the mirror into the first quadrant.
         int mirrored = 2048 + (6144 - index);
         sinAngle = -(musicTrack[mirrored] & '\uffff');
         cosAngle = musicTrack['\u0800' - mirrored] & '\uffff';
      } else if (index >= 4096) {
         int offset = -(4096 - index);
         sinAngle = -(musicTrack[offset] & '\uffff');
         cosAngle = -(musicTrack['\u0800' - offset] & '\uffff');
      } else if (index >= 2048) {
         int mirrored = 2048 + (2048 - index);
         sinAngle = musicTrack[mirrored] & '\uffff';
         cosAngle = -(musicTrack['\u0800' - mirrored] & '\uffff');
      } else {
         sinAngle = musicTrack[index] & '\uffff';
         cosAngle = musicTrack['\u0800' - index] & '\uffff';
      }

   }

   // integer square root seeded from the lookup table; -1 for negative input
   public static int integerSqrt(int value) {
      // Each range shifts the value so the table index stays below 256 and scales the entry back
      // up; Newton steps refine larger inputs, and the final check lowers the result by at most
      // one. Example: 1000 uses sqrtTable[250] >> 3, plus one, then drops it by one if its square
      // exceeds 1000.
      if (value >= 65536) {
         if (value >= 16777216) {
            int guess;
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  guess = sqrtTable[value >> 24] << 8;
               } else {
                  guess = sqrtTable[value >> 22] << 7;
               }
            } else if (value >= 67108864) {
               guess = sqrtTable[value >> 20] << 6;
            } else {
               guess = sqrtTable[value >> 18] << 5;
            }

            int refined = guess + 1 + value / guess >> 1;
            int result = refined + 1 + value / refined >> 1;
            if (result * result > value) {
               result--;
            }

            return result;
         }

         int guess;
         if (value >= 1048576) {
            if (value >= 4194304) {
               guess = sqrtTable[value >> 16] << 4;
            } else {
               guess = sqrtTable[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            guess = sqrtTable[value >> 12] << 2;
         } else {
            guess = sqrtTable[value >> 10] << 1;
         }

         int result = guess + 1 + value / guess >> 1;
         if (result * result > value) {
            result--;
         }

         return result;
      }

      if (value >= 256) {
         int result;
         if (value >= 4096) {
            if (value >= 16384) {
               result = sqrtTable[value >> 8] + 1;
            } else {
               result = (sqrtTable[value >> 6] >> 1) + 1;
            }
         } else if (value >= 1024) {
            result = (sqrtTable[value >> 4] >> 2) + 1;
         } else {
            result = (sqrtTable[value >> 2] >> 3) + 1;
         }

         if (result * result > value) {
            result--;
         }

         return result;
      }

      if (value >= 0) {
         return sqrtTable[value] >> 4;
      }

      return -1;
   }

   // decodes the bit-packed track stream until 800 values are buffered
   private static boolean fillColumns(int position) {
      // The window holds columnCount decoded values starting at track position trackBase, and the
      // track repeats every 131376 values (10948 blocks of 12). Returns false only when the window
      // has just stopped crossing the wrap point; the buffer is then emptied and the stream
      // reloaded, so the caller has to request the position again.
      boolean result = true;
      int requested = position;
      // While the window straddles the wrap, positions in the first half are lifted by one track
      // length so they compare against a base near the end.
      if (isGaugeOn && position < 65688) {
         position += 131376;
      }

      int missing;
      // 276 values ahead of the position must be buffered; nothing is decoded while that already
      // holds.
      if ((missing = position + 276 - (trackBase + columnCount)) <= 0) {
         return true;
      }

      if (position >= trackBase - 36 && position <= trackBase + columnCount && trackBase != -1) {
         // The window slides only when topping it up would pass 800 entries, and then keeps 36
         // values behind the position. Example: base 1000, 800 values and position 1600 give
         // missing 76 and shift 564, so 236 values move down and the base becomes 1564.
         if (columnCount + missing >= 800) {
            int shift = position - 36 - trackBase;

            for(int index = 0; index < columnCount - shift; ++index) {
               trackData[index] = trackData[index + shift];
            }

            trackBase += shift;
            columnCount -= shift;
         }
      } else {
         // A position outside the window restarts decoding from block 0 and discards values before
         // requested - 36, wrapped into the track.
         resetStream(false);
         trackBase = requested - 36;
         if (trackBase < 0) {
            trackBase += 131376;
         }
      }

      if (trackBase >= 131376) {
         trackBase -= 131376;
      }

      boolean wasWrapping = isGaugeOn;
      // 812 is the 800-entry buffer plus one block, so this holds whenever the fill can run past
      // the end of the track.
      isGaugeOn = trackBase < 131376 && trackBase + 812 >= 131376;

      while(columnCount < 800) {
         // Block numbers keep counting past the end while the window straddles the wrap, so
         // targets keep increasing.
         if (blockIndex >= 10948 && !isGaugeOn) {
            blockIndex -= 10948;
         }

         int base = blockIndex * 12 + exhaustPos;
         if (firstPass) {
            base += 12;
         }

         if (isGaugeOn && base < 65688 && columnCount > 0) {
            base += 131376;
         }

         // Block 0 takes its 12 values from initialColumn instead of decoding them, and they seed
         // the per-column deltas. With firstPass set, decoding is one block ahead and this branch
         // is skipped.
         if (blockIndex == 0 && !firstPass) {
            for(int column = 0; column < 12; ++column) {
               if (base + column >= trackBase) {
                  trackData[base + column - trackBase] = initialColumn[column];
                  columnCount = base + column - trackBase + 1;
               }

               prevColumn[column] = initialColumn[column];
            }
         } else {
            for(int column = 0; column < 12; ++column) {
               int width;
               // Bits are read LSB first. A refill happens before a read that could exhaust the
               // buffer and tops it up to at least 24 bits, so widths must not exceed 24.
               if ((width = bitWidths[column]) >= bitCount) {
                  bitBuffer >>= bitsUsed;
                  bitCount -= bitsUsed;
                  bitsUsed = 0;

                  while(bitCount < 24) {
                     byte nextByte = compressedData2[dataPos++];
                     bitBuffer |= (nextByte & 255) << bitCount;
                     bitCount += 8;
                     if (dataPos >= compressedData2.length) {
                        dataPos -= compressedData2.length;
                        // Running off the end of the data wraps to its start; -1 becomes 0 at the
                        // increment below, so the next block is seeded from initialColumn again.
                        blockIndex = -1;
                     }
                  }
               }

               int code = bitBuffer & (1 << width) - 1;
               // Each value is the previous value in its column plus a delta looked up by code in
               // that column's cellGrid row.
               int value = cellGrid[column][code] + prevColumn[column];
               int target = base + column;
               bitBuffer >>= width;
               bitCount -= width;
               // Only values at or after trackBase are stored; earlier ones still advance the
               // delta chain.
               if (target >= trackBase) {
                  trackData[columnCount] = value;
                  columnCount = target - trackBase + 1;
               }

               prevColumn[column] = value;
            }
         }

         ++blockIndex;
      }

      if (wasWrapping && !isGaugeOn) {
         compressedData2 = null;
         resetStream(false);
         result = false;
      }

      return result;
   }

   private static void resetStream(boolean reload) {
      // The old array is released and collected before the new one is allocated.
      if (compressedData2 == null || reload) {
         compressedData2 = null;
         System.gc();
         compressedData2 = MainMidlet.loadBytes(engineSamples[0]);
         initialColumn = MainMidlet.loadIntArray(77);
         MainMidlet.releaseResourceData();
      }

      blockIndex = 0;
      dataPos = 0;
      // A reload keeps the bit reader and the window and only sets firstPass; otherwise everything
      // is reset, and trackBase -1 marks an empty window.
      if (!reload) {
         bitBuffer = 0;
         bitsUsed = 0;
         bitCount = 0;
         columnCount = 0;
         trackBase = -1;
         firstPass = false;
      } else {
         firstPass = true;
      }

   }

   // projects the visible track points, then fills road rows and draws roadside sprites
   private static void drawHud(Graphics graphics) {
      // Screen coordinates carry 10 fractional bits: 90112 and 148480 are pixels 88 and 145,
      // 225280 is row 220 and 180224 the 176-pixel width.
      int stepLeft = 0;
      int stepRight = 0;
      int stepBorder = 0;
      int lastDepth = Integer.MAX_VALUE;
      int spriteScale = 1024;
      int centerX = 90112;
      int centerY = 148480;
      int row = 1;
      int source;
      // hudValues is a ring of 680 ints: 17 segments of 10 points with 4 ints each (flags, x, y,
      // z). Each segment is read 40 entries forward without a wrap check, so segment starts must
      // stay inside the ring; stepping back 80 after a read moves to the segment before it.
      if ((source = cameraAngle - 40) < 0) {
         source += 680;
      }

      writeIndex = 0;
      readIndex = 0;
      spriteCount = 0;
      int stripe = lobbyFilter / 12;
      int horizonY = 225280;
      int horizonDepth = 16896;

      for(int segment = 0; segment < 17; ++segment) {
         for(int lane = 0; lane < 10; ++lane) {
            int flags = hudValues[source++];
            int dx = hudValues[source++] - camX;
            int dy = hudValues[source++] - camY;
            int dz = hudValues[source++] - camZ;
            // Bit 27 marks a point to project; other points are stored as zeros so every point
            // keeps its 4 slots in projectedSprites.
            if ((flags & 134217728) != 0) {
               int rotX = dz * cosYaw - dx * hudH2 >> 8;
               int rotZ = dz * hudH2 + dx * cosYaw >> 8;
               int viewX = rotX * 25;
               int viewY = (dy * cosPitch - rotZ * hudX >> 8) * 25;
               int viewZ = (dy * hudX + rotZ * cosPitch >> 8) * 25;
               int divisor;
               // A point at or behind the eye has its divisor mirrored above 65536, so the
               // division never sees zero or a negative value. Example: viewZ 0 gives divisor
               // 65280 and scale 257.
               if ((divisor = 65280 + viewZ) <= 0) {
                  divisor = 65536 - divisor;
               }

               int scale = 16777216 / divisor;
               projectedSprites[writeIndex++] = centerX - (viewX * scale >> 6);
               int screenY = projectedSprites[writeIndex++] = centerY - (viewY * scale >> 6);
               projectedSprites[writeIndex++] = viewZ;
               projectedSprites[writeIndex++] = flags;
               if (writeIndex >= projectedSprites.length) {
                  writeIndex -= projectedSprites.length;
               }

               ++spriteCount;
               // The horizon is the highest lane-0 point in front of the camera, unless bit 30
               // excludes it.
               if ((flags & 1073741824) == 0 && viewZ > 0 && screenY < horizonY && lane == 0) {
                  horizonY = screenY;
                  horizonDepth = viewZ;
               }
            } else {
               projectedSprites[writeIndex++] = 0;
               projectedSprites[writeIndex++] = 0;
               projectedSprites[writeIndex++] = 0;
               projectedSprites[writeIndex++] = 0;
               if (writeIndex >= projectedSprites.length) {
                  writeIndex -= projectedSprites.length;
               }

               ++spriteCount;
            }
         }

         source -= 80;
         if (source < 0) {
            source += 680;
         }
      }

      // Lanes 0 and 1 of a segment are the left and right road edges; the same lanes of the next
      // segment lie 40 entries on.
      int y = projectedSprites[readIndex + 1] >> 10;
      int left = projectedSprites[readIndex + 0];
      int right = projectedSprites[readIndex + 4 + 0];
      int border = 1024;
      if (220 != y) {
         // The edge border grows toward 14 more pixels by the bottom row, since 14336 is 14 pixels
         // with 10 fractional bits. Example: starting at row 80 it grows by 102 per row.
         stepBorder = 14336 / (220 - y);
      }

      // Rows are darkened by deathCount plus 96, 8 less for each later segment, and alternate
      // segments get 13 more for stripes.
      int fade = deathCount + 96;

      do {
         int color = projectedSprites[readIndex + 3];
         if (hoverRow == 1 && cursorRow - row == comboLimit) {
            color = 16711680;
         }

         if (cursorRow - row == endRow + 1 || cursorRow - row - 0 == boostLevel + 1 && !animating) {
            color = 16777215;
         }

         int stripeShade = (stripe & 1) == 0 ? 13 : 0;
         int roadColor = darkenColor(color, fade + stripeShade);
         int edgeColor = darkenColor(12245216, fade + stripeShade);

         int lane;
         for(lane = 0; lane < 1; ++lane) {
            int current = readIndex;
            int nextInRow = readIndex + 4;
            int nextLeft;
            if ((nextLeft = readIndex + 40) >= projectedSprites.length) {
               nextLeft -= projectedSprites.length;
            }

            int nextRight = nextLeft + 4;
            int previousDepth = lastDepth;
            lastDepth = projectedSprites[nextInRow + 2] + projectedSprites[current + 2] >> 1;
            // The ground is filled once, when the average depth first drops below the horizon
            // point's depth.
            if (previousDepth >= horizonDepth && lastDepth < horizonDepth) {
               graphics.setColor(darkenColor(3372800, deathCount));
               graphics.fillRect(0, horizonY >> 10, 176, 220 - (horizonY >> 10));
            }

            int leftY = projectedSprites[nextLeft + 1];
            int rightY = projectedSprites[nextRight + 1];
            int targetY = y << 10;
            int targetRow;
            if (leftY < targetY && rightY > targetY || rightY < targetY && leftY > targetY) {
               targetRow = targetY >> 10;
            } else {
               if (leftY < targetY) {
                  if (leftY > rightY) {
                     targetY = leftY;
                  } else {
                     targetY = rightY;
                  }
               } else if (leftY < rightY) {
                  targetY = leftY;
               } else {
                  targetY = rightY;
               }

               targetRow = targetY >> 10;
            }

            int distance;
            if ((distance = targetY - (y << 10)) < 0) {
               distance = 0 - distance;
            }

            // Within 384 (0.375 pixel) of the next row the edges jump to the next points instead
            // of being interpolated.
            if (distance < 384) {
               left = projectedSprites[nextLeft];
               right = projectedSprites[nextRight];
            }

            if (y < 220 && y != targetRow && distance > 384) {
               if (row + 1 < 17) {
                  int leftDistance;
                  if ((leftDistance = projectedSprites[nextLeft + 1] - (y << 10)) < 0) {
                     leftDistance = 0 - leftDistance;
                  }

                  if (leftDistance != 0) {
                     // Slopes are in fixed-point pixels per scanline, so one step is added per row
                     // drawn.
                     stepLeft = (projectedSprites[nextLeft + 0] - left << 10) / leftDistance;
                  } else {
                     stepLeft = 0;
                  }

                  int rightDistance;
                  if ((rightDistance = projectedSprites[nextRight + 1] - (y << 10)) < 0) {
                     rightDistance = 0 - rightDistance;
                  }

                  if (rightDistance != 0) {
                     stepRight = (projectedSprites[nextRight + 0] - right << 10) / rightDistance;
                  } else {
                     stepRight = 0;
                  }
               } else {
                  // The last segment has no next points, so it is drawn to the bottom.
                  targetRow = 220;
               }

               do {
                  if (y < horizonY >> 10 || lastDepth < horizonDepth) {
                     // A span covering the whole width fills the rest of the screen in one
                     // rectangle and ends the row.
                     if (left <= 0 && right >= 180224) {
                        graphics.setColor(roadColor);
                        graphics.fillRect(left >> 10, y, right - left >> 10, 220 - y);
                        y = 220;
                        break;
                     }

                     graphics.setColor(edgeColor);
                     graphics.fillRect(left - border >> 10, y, right - left + (border << 1) >> 10, 1);
                     graphics.setColor(roadColor);
                     graphics.fillRect(left >> 10, y, right - left >> 10, 1);
                  }

                  left += stepLeft * 1;
                  right += stepRight * 1;
                  border += stepBorder * 1;
                  if (y == targetRow) {
                     break;
                  }

                  if (y < targetRow) {
                     ++y;
                  } else {
                     --y;
                  }
               } while(y != targetRow);
            }

            readIndex += 4;
            if (readIndex >= projectedSprites.length) {
               readIndex -= projectedSprites.length;
            }
         }

         readIndex += 4;
         if (readIndex >= projectedSprites.length) {
            readIndex -= projectedSprites.length;
         }

         // Lanes 2 to 9 are roadside sprites; bit 28 hides one, and the low 4 bits choose the
         // entry in loadedIds.
         for(++lane; lane < 10; ++lane) {
            int flags;
            if (((flags = projectedSprites[readIndex + 3]) & 134217728) != 0 && (flags & 268435456) == 0) {
               int spriteX = projectedSprites[readIndex + 0] >> 10;
               int spriteY = projectedSprites[readIndex + 1] >> 10;
               int depth = projectedSprites[readIndex + 2];
               int slot = flags & 15;
               if (depth > 0 && loadedIds != null) {
                  int divisor;
                  if ((divisor = 65280 + depth) == 0) {
                     divisor = 1;
                  }

                  int size;
                  if ((size = 16777216 / divisor) > 0) {
                     int item = loadedIds[slot];
                     int frames = itemTable[item + 6];
                     // The clamp to 255 keeps frames * size >> 8 within 0..frames-1; the image
                     // index is reversed, so a larger size picks a lower image.
                     if (size > 255) {
                        size = 255;
                     }

                     int frame = frames * size >> 8;
                     if (item >= 0) {
                        Image image = imageBank[itemTable[item + 7]][frames - frame - 1];
                        int height = 220 - spriteY;
                        int visible = 220 - (horizonY >> 10);
                        if (height > visible) {
                           spriteScale = 1024 * visible / height;
                        }

                        // Anchor 33 is HCENTER | BOTTOM, so the sprite stands on its ground point,
                        // shrunk when it would reach above the horizon.
                        graphics.drawImage(image, spriteX, 220 - (height * spriteScale >> 10), 33);
                     }
                  }
               }
            }

            readIndex += 4;
            if (readIndex >= projectedSprites.length) {
               readIndex -= projectedSprites.length;
            }
         }

         ++stripe;
         if (fade > 0) {
            fade -= 8;
         }
      } while(++row < 17 && y < 220);

   }

   private static void projectPoint(int x, int y, int z) {
      int dx = x - camX;
      int dy = y - camY;
      int dz = z - camZ;
      int rotX = dz * cosYaw - dx * hudH2 >> 8;
      int rotZ = dz * hudH2 + dx * cosYaw >> 8;
      int viewX = rotX * 25;
      int viewY = (dy * cosPitch - rotZ * hudX >> 8) * 25;
      int viewZ = (dy * hudX + rotZ * cosPitch >> 8) * 25;
      int divisor;
      if ((divisor = 65280 + viewZ) <= 0) {
         divisor = 65536 - divisor;
      }

      int scale = 16777216 / divisor;
      // Same projection as drawHud, but shifting by 16 gives whole pixels around 88, 145.
      bobX = 88 - (viewX * scale >> 16);
      bobY = 145 - (viewY * scale >> 16);
   }

   private static int darkenColor(int color, int amount) {
      // Subtracts amount from each channel, clamping at zero; zero or a negative amount leaves the
      // colour unchanged. Example: 0x808080 darkened by 0x90 becomes black.
      if (amount <= 0) {
         return color;
      } else {
         int channel;
         if ((channel = ((color & 16711680) >> 16) - amount) < 0) {
            channel = 0;
         }

         int result = channel << 16;
         if ((channel = ((color & '\uff00') >> 8) - amount) < 0) {
            channel = 0;
         }

         result |= channel << 8;
         if ((channel = ((color & 255) >> 0) - amount) < 0) {
            channel = 0;
         }

         result = result | channel << 0;
         return result;
      }
   }
}
