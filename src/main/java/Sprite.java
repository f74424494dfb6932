/*
 * Loads animated sprites from binary streams, animates them through step sequences and draws each
 * frame as a set of image fragments cut from shared images. A frame is a byte array whose bytes 0
 * to 4 are its type and bounding box, followed by 4-byte parts (x, y, big-endian fragment id);
 * fragmentData maps each fragment id to a source rectangle and an image slot. The static tables
 * must be set up in order: initImageTable before loadFragments (which marks imageUsed),
 * initSprites before copyFrom or acquire. update drives advanceSequence, which sets variant and
 * velocity, and draw reads variant, direction and the masks to pick parts. acquire and
 * releaseUnusedImages keep per-image reference counts, so images are loaded or dropped to match
 * the acquired sprites.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite {
   /**
    * Image slots shared by all sprites; a base slot may be followed by variant slots and, for
    * mirrored sets, a mirrored copy after each variant.
    */
   private static Image[] images;
   /**
    * Per base slot: low 7 bits are the number of image variants, bit 0x80 means each variant is
    * stored as a normal and mirrored pair.
    */
   private static byte[] imageFlags;
   /**
    * Set by loadFragments for every slot that at least one fragment draws from;
    * releaseUnusedImages only touches these slots.
    */
   private static boolean[] imageUsed;
   /**
    * Number of frame parts, across acquired sprites, that use each slot; a slot used by three
    * parts of one frame counts three.
    */
   private static int[] imageRefCount;
   /**
    * One short array per sequence: a 9-entry header, then steps of duration, stepX, stepY and
    * variant, or of duration and variant only for type 4.
    */
   public short[][] sequences;
   public short[] currentSequence;
   public short[] pendingSequence;
   /**
    * Index into frames of the frame drawn now, set by sequence steps or selectVariant.
    */
   public int variant;
   /**
    * 0 for negative dy, 1 for positive dx, 2 for positive dy, 3 for negative dx, as chosen by
    * computeDirection.
    */
   public int direction;
   /**
    * Any value 0 to 3 overrides the direction derived from velocity; -1 leaves it to the velocity.
    */
   public int forcedDirection = -1;
   public int x;
   public int y;
   public int dx;
   public int dy;
   public int anchorX = 0;
   public int anchorY = 0;
   public int speedLimit = 200;
   public int priority = 5;
   /**
    * A positive value deactivates and stops the sprite once ticks passes it; -1 or 0 means no
    * limit.
    */
   public int maxTicks = -1;
   public int ticks = 0;
   public boolean active = true;
   public short baseX;
   public short baseY;
   public int range = 100;
   public boolean running = true;
   public int spriteIndex;
   /**
    * Shared by reference with copies made by copyFrom.
    */
   public byte[][] frames;
   /**
    * Chooses which image variant is drawn; a value not below a slot's variant count falls back to
    * variant 0 for that slot.
    */
   public int imageBase;
   private boolean mirrored = false;
   public int sequenceIndex = -1;
   public int instanceCount = 0;
   /**
    * Bit i enables part i of the frame; -1 shows every part, and 5 would show only parts 0 and 2.
    */
   public int visibleMask = -1;
   /**
    * Optional per-frame list of part masks, read by draw when fragmentIndex is not negative.
    */
   public int[][] frameFragments;
   public int fragmentIndex = -1;
   /**
    * Template sprites indexed by spriteIndex; copyFrom counts instances on these.
    */
   public static Sprite[] sprites;
   public static int[] loadCounts;
   /**
    * Five bytes per fragment: unsigned srcX, unsigned srcY, signed width, signed height, image
    * slot.
    */
   public static byte[] fragmentData;
   public boolean finished;
   public int frameTime = 0;

   public Sprite() {
   }

   public Sprite(Sprite source) {
      this.copyFrom(source);
   }

   /**
    * Frame and sequence counts are read as shorts, so each table is sized by the stream; bit 0 of
    * the long header says whether frames carry mask lists between their 5 header bytes and their
    * parts.
    */
   public final void load(DataInputStream in) throws IOException {
      in.readShort();
      in.readShort();
      boolean hasFragments = (in.readLong() & 1L) != 0L;
      int frameCount = in.readShort();
      this.frames = new byte[frameCount][];

      for(int frameIdx = 0; frameIdx < frameCount; ++frameIdx) {
         short partCount = in.readShort();
         // Part count 3 gives 17 bytes: type, left, top, right, bottom, then 3 parts of 4 bytes.
         byte[] frame = new byte[5 + partCount * 4];
         if (hasFragments) {
            in.readFully(frame, 0, 5);
            short maskCount;
            if ((maskCount = in.readShort()) > 0) {
               // The mask table is created lazily, so frames with a zero mask count keep a null
               // entry and draw falls back to visibleMask for them.
               if (this.frameFragments == null) {
                  this.frameFragments = new int[frameCount][];
               }

               this.frameFragments[frameIdx] = new int[maskCount];

               for(int maskIdx = 0; maskIdx < maskCount; ++maskIdx) {
                  this.frameFragments[frameIdx][maskIdx] = in.readInt();
               }
            }

            if (partCount > 0) {
               in.readFully(frame, 5, frame.length - 5);
            }
         } else {
            in.readFully(frame);
         }

         this.frames[frameIdx] = frame;
      }

      this.sequences = new short[in.readShort()][];

      // sequence header: [0] position, [1] remaining time, [2] loop counter, [3] loop limit, [4] type, [5] end flags
      for(int seqIdx = 0; seqIdx < this.sequences.length; ++seqIdx) {
         int stepCount = in.readShort();
         byte type = in.readByte();
         short[] seq;
         (seq = new short[9 + (type == 4 ? 2 : 4) * stepCount])[4] = type;
         seq[3] = in.readByte();
         seq[5] = in.readByte();
         // Position -1 marks the sequence as not started, so advanceSequence skips it until
         // setSequence runs.
         seq[0] = -1;
         seq[1] = -1;

         for(int k = 9; k < seq.length; ++k) {
            seq[k] = in.readShort();
         }

         seq[6] = 32767;
         this.sequences[seqIdx] = seq;
      }

   }

   private void stop() {
      this.running = false;
   }

   /**
    * Draws only when active and always returns false; offsets are added to the sprite position
    * before drawing, so callers pass the camera or parent offset.
    */
   public final boolean draw(int offsetX, int offsetY) {
      if (!this.active) {
         return false;
      } else {
         offsetX += this.x;
         offsetY += this.y;
         // The result is stored here, so the bounds getters see the direction used for this draw.
         this.direction = this.computeDirection();
         int transform = 0;
         byte[] frame;
         byte frameType = (frame = this.frames[this.variant])[0];
         // Only transform 2 changes what is drawn below, by taking the mirrored image copy.
         switch(this.direction) {
         case 1:
            if (frameType == 4) {
               transform = 270;
            }
            break;
         case 2:
            if (frameType == 3) {
               transform = 1;
            } else if (frameType == 4) {
               transform = 180;
            }
            break;
         case 3:
            if (frameType == 2) {
               transform = 2;
            } else if (frameType == 4) {
               transform = 90;
            }
         }

         int mask;
         if (this.fragmentIndex >= 0 && this.frameFragments[this.variant] != null) {
            mask = this.frameFragments[this.variant][this.fragmentIndex];
         } else {
            mask = this.visibleMask;
         }

         int bit = 1;
         int pos = 5;

         // Parts are walked in order with bit doubling each time, so part 0 uses bit 1 and part 31
         // the top bit; skipped parts still advance pos by 4.
         while (pos < frame.length) {
            if ((mask & bit) == 0) {
               pos += 4;
               bit <<= 1;
               continue;
            }

            bit <<= 1;
            int partX = frame[pos++];
            int partY = frame[pos++];
            int fragment = (short)((frame[pos++] & 255) << 8) | (frame[pos++] & 255);
            int offset = fragment * 5;
            int srcX = fragmentData[offset++] & 255;
            int srcY = fragmentData[offset++] & 255;
            byte width = fragmentData[offset++];
            byte height = fragmentData[offset++];
            byte baseImage = fragmentData[offset];
            byte flags = imageFlags[baseImage];
            // With base slot 10, flags 0x83 and imageBase 1, the offset is 1 and, as the set is
            // mirrored, doubles to slot 12, whose mirrored copy is slot 13.
            int variantOffset = this.imageBase < (flags & 127) ? this.imageBase : 0;
            int imageIndex = baseImage + variantOffset;
            // flag 0x80: every image is followed by its mirrored copy
            if ((flags & 128) != 0) {
               imageIndex += variantOffset;
            }

            Image image;
            if (transform == 2 && (flags & 128) != 0) {
               // The source x is mirrored inside the flipped image: width 64, srcX 8, part width
               // 16 gives srcX 40.
               srcX = (image = images[++imageIndex]).getWidth() - srcX - width;
            } else {
               image = images[imageIndex];
            }

            if (frameType == 2 || frameType == 4 || frameType == 8) {
               switch(this.direction) {
               case 2:
                  partY = -partY - height;
                  break;
               case 3:
                  // The part is reflected about the sprite origin: partX 4 with width 10 becomes
                  // -14.
                  partX = -partX - width;
                  if (this.mirrored) {
                  }
               }
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so partX and partY are the top-left
            // corner.
            GMIDlet.graphics.drawRegion(image, srcX, srcY, width, height, 0, partX + offsetX, partY + offsetY, 20);
         }

         this.mirrored = false;
         return false;
      }
   }

   /**
    * Derives the direction from velocity by frame type: type 2 looks only at dx, type 3 only at
    * dy, type 4 at the larger axis with ties going to dy; a zero velocity keeps the current
    * direction where it fits the type. Unless forced, the value is returned but not stored.
    */
   public final int computeDirection() {
      if (this.forcedDirection >= 0) {
         return this.direction = this.forcedDirection;
      } else {
         int dir = this.direction;
         switch(this.frames[this.variant][0]) {
         case 2:
            if (this.dx != 0) {
               if (this.dx >= 0) {
                  dir = 1;
               } else {
                  dir = 3;
               }
            } else if (dir != 1 && dir != 3) {
               dir = 3;
            }
            break;
         case 3:
            if (this.dy != 0) {
               if (this.dy >= 0) {
                  dir = 2;
               } else {
                  dir = 0;
               }
            } else if (dir != 2 && dir != 0) {
               dir = 0;
            }
            break;
         case 4:
            if (Math.abs(this.dy) >= Math.abs(this.dx)) {
               if (this.dy != 0) {
                  if (this.dy >= 0) {
                     dir = 2;
                  } else {
                     dir = 0;
                  }
               }
            } else if (this.dx != 0) {
               if (this.dx >= 0) {
                  dir = 1;
               } else {
                  dir = 3;
               }
            }
         }

         return dir;
      }
   }

   /**
    * Does nothing once stopped; both sequences advance before the position moves, so a step's new
    * velocity applies in the same tick.
    */
   public final void update() {
      if (!this.running) {
         return;
      }
      ++this.frameTime;
      this.advanceSequence(this.currentSequence);
      this.advanceSequence(this.pendingSequence);
      this.x += this.dx;
      this.y += this.dy;
      ++this.ticks;
      if (this.maxTicks > 0 && this.ticks > this.maxTicks) {
         this.active = false;
         this.stop();
      }

   }

   /**
    * Rewinds the sequence in place; since the array is stored rather than copied, instances
    * sharing sequences (see copyFrom) also share this playback state.
    */
   public final void setSequence(int seqIdx, boolean pending) {
      this.frameTime = 0;
      this.finished = false;
      short[] seq;
      (seq = this.sequences[seqIdx])[0] = 9;
      // A zero timer makes the first advanceSequence call read the first step at once.
      seq[2] = seq[1] = 0;
      if (pending) {
         this.pendingSequence = seq;
      } else {
         this.currentSequence = seq;
         this.sequenceIndex = seqIdx;
      }
   }

   /**
    * True only while the position is positive; stopSequence sets -1 and a finished sequence is
    * left at 0.
    */
   public static final boolean isSequenceRunning(short[] seq) {
      if (seq != null && seq[0] > 0) {
         return true;
      }
      return false;
   }

   /**
    * Only sequences of type 4 or with flag 16 carry variants; the offset points at the variant
    * slot of step variantIdx, so step 2 of a type-0 sequence reads seq[9 + 11].
    */
   public final void selectVariant(int seqIdx, int variantIdx) {
      short[] seq;
      if (((seq = this.sequences[seqIdx])[4] & 16) > 0 || seq[4] == 4) {
         int offset;
         if (seq[4] != 4) {
            offset = 3 + variantIdx * 4;
         } else {
            offset = 1 + variantIdx * 2;
         }
         this.variant = seq[9 + offset];
      }

   }

   /**
    * Returns the step count of variant-carrying sequences: 3 four-short steps give length 21 and 1
    * + (21 - 12) / 4 = 3.
    */
   public final int getVariantCount(int seqIdx) {
      short[] seq;
      if (((seq = this.sequences[seqIdx])[4] & 16) <= 0 && seq[4] != 4) {
         return 0;
      } else {
         int totalLen = seq.length;
         return seq[4] != 4 ? 1 + (totalLen - 9 - 3) / 4 : 1 + (totalLen - 9 - 1) / 2;
      }
   }

   /**
    * Each call decrements the timer; when it reaches -1 the next step is read and its duration
    * loaded, and the loop goes on so a duration-0 step passes straight through. A step of duration
    * 3 thus lasts 3 calls.
    */
   public final void advanceSequence(short[] seq) {
      if (seq != null && seq[0] > 0) {
         while(true) {
            --seq[1];
            if (seq[1] != -1) {
               return;
            }

            if (seq[0] == seq.length) {
               // A loop limit of 0 or less never ends the sequence, so it repeats for as long as
               // it is run.
               if (++seq[2] >= seq[3] && seq[3] > 0) {
                  seq[0] = 0;
                  if ((seq[5] & 2) > 0) {
                     this.active = false;
                  }

                  if ((seq[5] & 4) > 0) {
                     this.stop();
                  }

                  if ((seq[5] & 16) > 0) {
                     stopSequence(this.pendingSequence);
                  }

                  this.finished = true;
                  return;
               }

               seq[0] = 9;
               // For types other than 2 and 3 the zero timer makes the loop read the first step
               // again in this same call.
               if (seq[4] != 2 && seq[4] != 3) {
                  seq[1] = 0;
               }
            } else {
               seq[1] = seq[seq[0]++];
               int stepX = 0;
               short stepY = 0;
               if (seq[4] != 4) {
                  stepX = seq[seq[0]++];
                  stepY = seq[seq[0]++];
               }

               // Every step holds a variant slot, which only type 4 and flag 16 sequences use.
               if ((seq[4] & 16) > 0 || seq[4] == 4) {
                  this.variant = seq[seq[0]];
               }
               ++seq[0];

               // The variant is set first so the direction test uses the new frame's type;
               // horizontal frames facing direction 3 take stepX reversed.
               if (this.frames[this.variant][0] == 2 && this.computeDirection() == 3) {
                  stepX = -stepX;
               }

               // Low 4 bits choose the step mode: 0 sets velocity, 1 adds to it, other values
               // leave it as it is.
               switch(seq[4] & 15) {
               case 0:
                  this.dx = stepX;
                  this.dy = stepY;
                  break;
               case 1:
                  this.dx += stepX;
                  this.dy += stepY;
               }
            }
         }
      }
   }

   public static final void stopSequence(short[] seq) {
      if (seq != null) {
         seq[0] = -1;
      }

   }

   public final boolean isPlaying() {
      return this.sequenceIndex >= 0 ? isSequenceRunning(this.sequences[this.sequenceIndex]) : false;
   }

   /**
    * Facing direction 3 swaps and negates the horizontal bounds, so left 2 and right 10 become
    * left -10 and right -2.
    */
   public final int getLeft() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         if ((this.forcedDirection != -1 ? this.forcedDirection : this.direction) == 3) {
            return -this.frames[this.variant][3];
         } else {
            return this.frames[this.variant][1];
         }
      }
   }

   public final int getTop() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return this.frames[this.variant][2];
      }
   }

   public final int getRight() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         if ((this.forcedDirection != -1 ? this.forcedDirection : this.direction) == 3) {
            return -this.frames[this.variant][1];
         } else {
            return this.frames[this.variant][3];
         }
      }
   }

   public final int getBottom() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         // Bottom is one less than the stored value, so getHeight excludes the last row.
         return this.frames[this.variant][4] - 1;
      }
   }

   public static final void initSprites(int count) {
      sprites = new Sprite[count];
      loadCounts = new int[count];
   }

   /**
    * Copies shape and placement from src; frames and masks are shared by reference. The first
    * instance of a template shares its sequence arrays with src, while later instances get their
    * own copies so their playback state stays separate. Throws when spriteIndex is outside the
    * template table.
    */
   public final void copyFrom(Sprite src) {
      this.spriteIndex = src.spriteIndex;
      if (this.spriteIndex >= 0 && this.spriteIndex < sprites.length) {
         this.frameFragments = src.frameFragments;
         this.fragmentIndex = src.fragmentIndex;
         this.imageBase = src.imageBase;
         this.frames = src.frames;
         this.active = src.active;
         this.x = src.x;
         this.y = src.y;
         this.dx = src.dx;
         this.dy = src.dy;
         this.baseX = src.baseX;
         this.baseY = src.baseY;
         this.anchorX = src.anchorX;
         this.anchorY = src.anchorY;
         this.speedLimit = src.speedLimit;
         this.priority = src.priority;
         this.range = src.range;
         this.maxTicks = src.maxTicks;
         this.instanceCount = ++sprites[this.spriteIndex].instanceCount;
         if (this.instanceCount > 1) {
            this.sequences = new short[src.sequences.length][];

            for(int i = 0; i < this.sequences.length; ++i) {
               this.sequences[i] = new short[src.sequences[i].length];
               System.arraycopy(src.sequences[i], 0, this.sequences[i], 0, this.sequences[i].length);
            }
         } else {
            this.sequences = src.sequences;
         }
      } else {
         throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
      }
   }

   public static final void initImageTable(int count) {
      images = new Image[count];
      imageUsed = new boolean[count];
      imageRefCount = new int[count];
      imageFlags = new byte[count];
   }

   /**
    * Fragments come in groups that share one image slot; each gets 4 bytes from the stream plus
    * the group's slot as its fifth byte.
    */
   public static final void loadFragments(DataInputStream dis) throws IOException {
      fragmentData = new byte[dis.readShort() * 5];
      int pos = 0;
      short groupCount = dis.readShort();

      for(short group = groupCount; group > 0; --group) {
         short fragmentCount = dis.readShort();
         byte imageIndex = dis.readByte();

         for(int k = fragmentCount; k > 0; --k) {
            dis.readFully(fragmentData, pos, 4);
            pos += 4;
            fragmentData[pos++] = imageIndex;
            imageUsed[imageIndex] = true;
         }
      }

   }

   /**
    * Distance from the left edge of the current frame's box to the sprite origin.
    */
   public final int originX() {
      return -this.getLeft();
   }

   /**
    * Distance from the top edge of the current frame's box to the sprite origin.
    */
   public final int originY() {
      return -this.getTop();
   }

   public final int getWidth() {
      return this.getRight() - this.getLeft();
   }

   public final int getHeight() {
      return this.getBottom() - this.getTop();
   }

   /**
    * Uses the same slot choice as draw, without the mirrored copy, for the fragment of part
    * partIndex in the current frame.
    */
   public final Image getFragmentImage(int partIndex) {
      byte[] frame = this.frames[this.variant];
      int pos = 5 + partIndex * 4;
      (new StringBuffer()).append("illegal fragmentId ").append(frame.length).toString();
      pos += 2;
      int fragment = (short)((frame[pos++] & 255) << 8) | (frame[pos] & 255);
      byte imageIndex = fragmentData[fragment * 5 + 4];
      // The variant offset is chosen as draw chooses it, counted twice for mirrored pairs.
      int variantOffset = this.imageBase < (imageFlags[imageIndex] & 127) ? this.imageBase : 0;
      return images[imageIndex + ((imageFlags[imageIndex] & 128) != 0 ? 2 * variantOffset : variantOffset)];
   }

   /**
    * out must hold at least 4 entries: srcX, srcY, width, height of that part's fragment.
    */
   public final void getFragmentRegion(int partIndex, int[] out) {
      byte[] frame = this.frames[this.variant];
      int pos = 5 + partIndex * 4;
      (new StringBuffer()).append("illegal fragmentId ").append(frame.length).toString();
      // Skips the part's x and y bytes to reach the fragment id.
      pos += 2;
      int fragment = (short)((frame[pos++] & 255) << 8) | (frame[pos] & 255);
      int offset = fragment * 5;
      out[0] = fragmentData[offset + 0] & 255;
      out[1] = fragmentData[offset + 1] & 255;
      out[2] = fragmentData[offset + 2];
      out[3] = fragmentData[offset + 3];
   }

   /**
    * Only the first call per template adds references for every part of every frame; later calls
    * change nothing.
    */
   public static final void acquire(int index) {
      if (loadCounts[index] == 0) {
         ++loadCounts[index];
         sprites[index].adjustReferences(1);
      }
   }

   private void adjustReferences(int delta) {
      for(int i = 0; i < this.frames.length; ++i) {
         this.adjustImageRefs(i, delta);
      }
   }

   /**
    * Counts one reference per part, so the count follows the parts rather than distinct images.
    */
   private void adjustImageRefs(int frameIndex, int delta) {
      byte[] frame = this.frames[frameIndex];
      int pos = 5;

      while (pos < frame.length) {
         pos += 2;
         int fragment = 0 | (frame[pos++] & 255);
         fragment = (short)(fragment << 8) | (frame[pos++] & 255);
         int imageIdx = fragmentData[5 * fragment + 4];
         imageRefCount[imageIdx] += delta;
      }
   }

   /**
    * Drops images whose count fell to 0, then loads those with a positive count that are missing,
    * so acquire calls should come before this. Each drop clears the base slot and all its variant
    * slots, twice as many for mirrored sets.
    */
   public static final void releaseUnusedImages() {
      int length = imageRefCount.length;

      for(int idx = 0; idx < length; ++idx) {
         if (imageUsed[idx] && imageRefCount[idx] == 0 && images[idx] != null) {
            images[idx] = null;
            int count = imageFlags[idx] & 127;
            if ((imageFlags[idx] & 128) != 0) {
               count *= 2;
            }

            imageFlags[idx] = 0;

            for(int k = 0; k < count; ++k) {
               images[idx + k] = null;
            }
         }
      }

      int loaded = 0;
      Class owner = GMIDlet.instance.getClass();

      // Loading reads resource "/s" followed by the slot number; a mirrored set also loads the
      // following slot. A failed load leaves the slot empty and the loop goes on.
      for(int idx = 0; idx < length; ++idx) {
         if (imageUsed[idx] && imageRefCount[idx] > 0 && images[idx] == null) {
            DataInputStream in;
            try {
               in = new DataInputStream(owner.getResourceAsStream("/s" + idx));
               GMIDlet.loadImages(in, images, imageFlags, idx, -1);
               if ((imageFlags[idx] & 128) != 0) {
                  in.close();
                  GMIDlet.loadImages(in = new DataInputStream(owner.getResourceAsStream("/s" + (idx + 1))), images, imageFlags, idx + 1, -1);
               }

               in.close();
               ++loaded;
               // Every fourth loaded image hands control to BaseCanvas.pumpLoading.
               if ((loaded & 3) == 0) {
                  BaseCanvas.pumpLoading();
               }
            } catch (IOException e) {
            }
         }
      }

   }
}
