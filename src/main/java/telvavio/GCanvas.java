/*
 * Runs the game's frame loop and input, draws each frame's overlay on a MIDP Canvas, and provides
 * static helpers for fixed-point math, clipping, images and sprites. run calls tick repeatedly:
 * tick snapshots buffered key bits and lets Menu handle input once, forces a repaint, then sleeps
 * to pace frames near 42 ms. drawScene, given a paint's Graphics, makes it the target of every
 * drawing helper, has Menu draw, adds soft key labels, an optional frame rate and any temporary
 * message, and ends the frame so the next tick reads input again. keyPressed and keyReleased fill
 * bit masks that the is and consume helpers read through the per-frame snapshot. All state is
 * static and shared between the loop thread and the input and paint calls.
 */
package telvavio;

import com.ixtatec.FourWheelX2D.FourWheelX2D;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvavio.midp10.PolyFiller;
import telvavio.midp20.MIDP20Proxy;
import telvavio.nokia.ACanvas;

public class GCanvas implements Runnable {
   /**
    * Read by the loop in run on its own thread; once it is false the loop ends after the current
    * tick.
    */
   protected static volatile boolean isRunning;
   private static int globalFrameCount;
   /**
    * Playing time in milliseconds, advanced by updateUptime only while the canvas is shown.
    */
   private static long uptimeMillis;
   protected static int width;
   protected static int height;
   /**
    * Once true, setSize stops changing width and height, so later size changes cannot override a
    * size set by setForcedSize.
    */
   private static boolean forcedSize;
   /**
    * Bits of keys released since the last updateInput, removed from keyStatesDown at the next
    * frame.
    */
   private static int keyStatesUp;
   /**
    * Bits of keys currently held, set by keyPressed and cleared on release or by the consume
    * methods.
    */
   private static int keyStatesDown;
   /**
    * Per-frame snapshot that every is query reads, copied from keyStatesDown before released keys
    * are removed.
    */
   private static int keyStates;
   private static Canvas canvas;

   private static Graphics deviceGraphics;
   public static boolean backBufferEnabled = true;
   /**
    * The Graphics used by every helper that takes no Graphics argument; it is only assigned in
    * drawScene.
    */
   private static Graphics targetGraphics;
   public final static Font FONT_LARGE;
   public final static Font FONT_MEDIUM;
   public final static Font FONT_SMALL;

   static {
      FONT_LARGE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      FONT_MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      FONT_SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   }

   public final static int FONT_LARGE_HEIGHT;
   public final static int FONT_MEDIUM_HEIGHT;
   public final static int FONT_SMALL_HEIGHT;

   static {
      // Static blocks run in textual order, so these heights are computed after the fonts above
      // are assigned, and softButtonFont below likewise relies on FONT_SMALL already being set.
      FONT_LARGE_HEIGHT = RM.getFontHeight(FONT_LARGE);
      FONT_MEDIUM_HEIGHT = RM.getFontHeight(FONT_MEDIUM);
      FONT_SMALL_HEIGHT = RM.getFontHeight(FONT_SMALL);
   }

   /**
    * Bit set of soft keys pressed since the last getSoftkeys, 131072 or 262144 depending on side
    * and swapSoftKeys.
    */
   private static int softkeyPressed;
   /**
    * One row per soft button: bytes 0 and 1 hold a text id read as a short, byte 2 an image id,
    * negative meaning the text is drawn instead.
    */
   protected static byte softkeys[][];
   /**
    * Row index into softkeys; -1 means no button is drawn on that side.
    */
   private static int leftSoftButton = -1;
   private static int rightSoftButton = -1;
   private static Font softButtonFont = FONT_SMALL;
   public static boolean hideSoftKeys;
   public static boolean swapSoftKeys;

   public static final void init(MIDlet midlet) {
      canvas = new ACanvas();
      Display.getDisplay(midlet).setCurrent(canvas);
   }

   public static final int getGlobalFrameCount() {
      return globalFrameCount;
   }

   public static final int getWidth() {
      return width;
   }

   public static final int getHeight() {
      return height;
   }

   /**
    * The argument is not read.
    */
   public static final boolean getSwapSoftkeys(boolean ignored) {
      return swapSoftKeys;
   }

   /**
    * Top of the strip reserved for soft key labels: one label height plus a 2 pixel margin above
    * the bottom edge.
    */
   public static final int getSoftKeyAreaTop() {
      return height - (2 + RM.getFontHeight(softButtonFont));
   }

   /**
    * With swapSoftKeys set the buttons trade sides, matching the swapped bits keyPressed reports.
    */
   public static final void setSoftButton(int leftButton, int rightButton) {
      leftSoftButton = (swapSoftKeys ? rightButton : leftButton);
      rightSoftButton = (swapSoftKeys ? leftButton : rightButton);
   }

   /**
    * Smears the highest set bit into every lower bit and counts them, giving the floor of log base
    * 2: 40 becomes 63, six ones, result 5. Zero yields -1 and any negative value yields 31.
    */
   public static final int log2(int value) {
      value = value | value >> 1;
      value = value | value >> 2;
      value = value | value >> 4;
      value = value | value >> 8;
      value = value | value >> 16;
      return ones(value) - 1;
   }

   /**
    * Fixed-point division with 10 fraction bits: div(3, 2) is 3072 / 2 = 1536, i.e. 1.5 when 1024
    * stands for 1. Widening to long keeps the shift from overflowing; a zero divisor throws
    * ArithmeticException.
    */
   public static final int div(int dividend, int divisor) {
      return (int) (((long) dividend << 10) / divisor);
   }

   /**
    * Square root table, loaded from resource 0 on the first call.
    */
   private static byte[] sqrtLookup;

   // Fixed-point square root: table estimate, refined by Newton steps for large values
   private static final int square_root_lookup(int value) {
      if (sqrtLookup == null) {
         sqrtLookup = RM.getBytes(0);
      }
      // Stays -1 for negative input, so sqrt then returns -32.
      int root = -1;
      if (value >= 65536) {
         int result;
         if (value >= 16777216) {
            int estimate;
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  estimate = (sqrtLookup[(value >> 24)] & 0xFF) << 8;
               } else {
                  estimate = (sqrtLookup[(value >> 22)] & 0xFF) << 7;
               }
            } else if (value >= 67108864) {
               estimate = (sqrtLookup[(value >> 20)] & 0xFF) << 6;
            } else {
               estimate = (sqrtLookup[(value >> 18)] & 0xFF) << 5;
            }
            // Precedence makes this (estimate + 1 + value / estimate) >> 1, one Newton step;
            // values of 2^24 and up take a second step, and the check below lowers the guess by
            // one if its square exceeds value.
            int guess = estimate + 1 + value / estimate >> 1;
            guess = guess + 1 + value / guess >> 1;
            if (guess * guess > value) {
               guess--;
            }
            result = guess;
         } else {
            int estimate;
            if (value >= 1048576) {
               if (value >= 4194304) {
                  estimate = (sqrtLookup[(value >> 16)] & 0xFF) << 4;
               } else {
                  estimate = (sqrtLookup[(value >> 14)] & 0xFF) << 3;
               }
            } else if (value >= 262144) {
               estimate = (sqrtLookup[(value >> 12)] & 0xFF) << 2;
            } else {
               estimate = (sqrtLookup[(value >> 10)] & 0xFF) << 1;
            }
            // Below 2^24 a single Newton step is used before the same downward correction.
            int guess = estimate + 1 + value / estimate >> 1;
            if (guess * guess > value) {
               guess--;
            }
            result = guess;
         }
         root = result;
      } else if (value >= 256) {
         int guess;
         if (value >= 4096) {
            if (value >= 16384) {
               guess = (sqrtLookup[(value >> 8)] & 0xFF) + 1;
            } else {
               guess = ((sqrtLookup[(value >> 6)] & 0xFF) >> 1) + 1;
            }
         } else if (value >= 1024) {
            guess = ((sqrtLookup[(value >> 4)] & 0xFF) >> 2) + 1;
         } else {
            guess = ((sqrtLookup[(value >> 2)] & 0xFF) >> 3) + 1;
         }
         if (guess * guess > value) {
            guess--;
         }
         root = guess;
      } else if (value >= 0) {
         // Below 256 the table entry alone gives the root.
         root = (sqrtLookup[value] & 0xFF) >> 4;
      }
      // Shifting the integer root left by 5 turns the root of an input with 10 fraction bits back
      // into 10 fraction bits: input 1024, meaning 1.0, has root 32 and returns 1024.
      return root << 5;
   }

   public static final int sqrt(int value) {
      return square_root_lookup(value);
   }

   public static final int ones(int value) {
      // Parallel bit count: sums set bits in pairs, then nibbles, then bytes, and folds the byte
      // sums together; the final mask keeps a result of 0 to 32.
      int count = value - (value >>> 1 & 0x55555555);
      count = (count >>> 2 & 0x33333333) + (count & 0x33333333);
      count = (count >>> 4) + count & 0xF0F0F0F;
      count += (count >>> 8);
      count += (count >>> 16);
      return count & 0x3F;
   }

   public static final int clamp(int value, int min, int max) {
      return value < min ? min : value > max ? max : value;
   }

   public static final long clamp(long value, long min, long max) {
      return value < min ? min : value > max ? max : value;
   }

   public static final Random random = new Random();

   /**
    * Returns min when the bounds are equal, otherwise a value from min up to but excluding max, as
    * the remainder of a non-negative random integer by the range.
    */
   public static final int getRandom(int min, int max) {
      if (max != min) {
         int next;
         if ((next = random.nextInt()) < 0) {
            next = -next;
         }
         return min + next % (max - min);
      }
      return min;
   }

   /**
    * Inputs have 10 fraction bits: the squared sum has 20, the shift leaves 10, and sqrt keeps 10,
    * so length2D(3072, 4096) works on 25600 and gives 5120, i.e. 5. The long products keep the
    * squares from overflowing.
    */
   public static final int length2D(int dx, int dy) {
      return sqrt((int) (((long) dx * dx + (long) dy * dy) >> 10));
   }

   /**
    * Approximates the length as about 0.961 of the larger plus 0.398 of the smaller absolute
    * component, in any unit: for (3, 4) it is (4 * 246 + 3 * 102) >> 8 = 1290 >> 8 = 5.
    */
   public static final int fastLength2D(int dx, int dy) {
      int larger = dx < 0 ? -dx : dx;
      int smaller = dy < 0 ? -dy : dy;
      if (larger < smaller) {
         int swap = larger;
         larger = smaller;
         smaller = swap;
      }
      return (larger * 256 + larger * 8 - larger * 16 - larger * 2 + smaller * 128 - smaller * 32 + smaller * 8 - smaller * 2) >> 8;
   }

   public static final long getUptimeMillis() {
      return uptimeMillis;
   }

   /**
    * With getSecond and getHundredths, 125430 ms splits into minute 2, second 5 and hundredth 43.
    */
   public static final int getMinute(int millis) {
      return millis / 60000;
   }

   public static final int getSecond(int millis) {
      return millis % 60000 / 1000;
   }

   public static final int getHundredths(int millis) {
      return millis % 1000 / 10;
   }

   /**
    * Saved clip rectangles, eight deep, indexed by clipStackPtr which starts at -1; each pushClip
    * must be matched by a popClip.
    */
   private static final int[][] clipStack;

   static {
      clipStack = new int[8][4];
   }

   private static int clipStackPtr = -1;
   private static final int[] tmpClip = new int[4];
   private static final int[] tmpRect = new int[4];
   public static long frameTime;
   private static long lastFrameTime;
   private static long lastDrawTime;
   /**
    * Counts down frames for the frame rate display, which updates every 16 frames.
    */
   private static int frameTimeCount = 16;
   private static String fpsMessage;
   private static String tmpMessage;
   private static int tmpMessageTime;
   /**
    * One bit per cheat, tested by cheatEnabled.
    */
   private static int cheatFlags;
   /**
    * Key bits that must be pressed in this order before the next key selects a cheat.
    */
   private final static int[] cheatBase;

   static {
      int[] base = new int[4];
      base[0] = 65536;
      base[1] = 128;
      base[2] = 32;
      base[3] = 32;
      cheatBase = base;
   }

   /**
    * How many entries of cheatBase have been matched so far.
    */
   private static int cheatPosition;

   public static final boolean cheatEnabled(int cheat) {
      return (cheatFlags & 1 << cheat) != 0;
   }

   /**
    * Shows the message for the next 30 drawn frames and forces one repaint now.
    */
   public static final void showTemporaryMessage(String message) {
      tmpMessage = message;
      tmpMessageTime = 30;
      redraw();
      Thread.yield();
   }

   /**
    * Timing fields for the frame pacing in tick.
    */
   private static long current;
   private static long last;
   private static long delay;

   /**
    * The snapshot is taken before released keys are cleared, so a key pressed and released between
    * two frames still counts as held for one frame.
    */
   private static final void updateInput() {
      keyStates = keyStatesDown;
      keyStatesDown &= ~keyStatesUp;
      keyStatesUp = 0;
   }

   public static final void resetKeys() {
      softkeyPressed = 0;
      keyStatesUp = 0;
      keyStatesDown = 0;
      keyStates = 0;
   }

   /**
    * Reads and clears the pending soft key bits, so each press is reported once.
    */
   public static final int getSoftkeys() {
      int pressed = softkeyPressed;
      softkeyPressed = 0;
      return pressed;
   }

   /**
    * Set once tick has handled input and cleared at the end of each drawn frame, so input runs
    * once per drawn frame.
    */
   private static boolean inputDone;

   /**
    * Handles input, draws, then sleeps so a frame takes about 42 ms: a frame measured at 30 ms
    * sleeps 12 ms, one at 50 ms sleeps the 2 ms minimum. frameTime runs from the end of the
    * previous sleep, and anything thrown by menu input is swallowed so the loop keeps going.
    */
   public static final void tick() {
      if (!inputDone) {
         try {
            updateInput();
            Menu.onInput();
         } catch (Throwable e) {
         }
         inputDone = true;
      }
      if (inputDone) {
         redraw();
      }
      current = System.currentTimeMillis();
      frameTime = Math.abs(current - last);
      delay = clamp(42L - frameTime, 2L, 42L);
      try {
         Thread.sleep(delay);
      } catch (InterruptedException e) {
      }
      last = System.currentTimeMillis();
   }

   /**
    * serviceRepaints blocks until the pending paint has run, so the frame is fully drawn when this
    * returns.
    */
   public static final void redraw() {
      canvas.repaint();
      canvas.serviceRepaints();
   }

   /**
    * Keeps uptime moving when no frame is drawn.
    */
   public static final void idleTick() {
      updateUptime(System.currentTimeMillis());
   }

   /**
    * Routes all helper drawing to the given Graphics and holds its lock while the frame is drawn.
    */
   public static final void drawScene(Graphics graphics) {
      deviceGraphics = graphics;
      targetGraphics = graphics;
      synchronized (graphics) {
         doDrawScene(graphics);
      }
   }

   private static void doDrawScene(Graphics graphics) {
      // Resets the clip to the full screen so clip state left from the last frame does not crop
      // this one.
      targetGraphics.setClip(0, 0, width, height);
      try {
         Menu.onDraw(targetGraphics);
      } catch (Throwable e) {
      }
      if (!hideSoftKeys) {
         drawSoftButtons();
      }
      long now = System.currentTimeMillis();
      // cheat 5 shows the frame rate, averaged over 16 frames
      if (cheatEnabled(5)) {
         int elapsed;
         if (--frameTimeCount == 0) {
            frameTimeCount = 16;
            elapsed = (int) (now - lastFrameTime);
            lastFrameTime = now;
            // 640 ms over 16 frames gives 40 ms a frame, and (1024000 / 40 + 512) >> 10 = 26112 >>
            // 10 = 25 frames per second, rounded; an average of 0 skips the division.
            int average = elapsed >> 4;
            if (average > 0) {
               fpsMessage = Integer.toString(1024000 / average + 512 >> 10);
            }
         }
         if (fpsMessage != null) {
            // -1 sets white.
            targetGraphics.setColor(-1);
            targetGraphics.setFont(FONT_SMALL);
            targetGraphics.drawString(fpsMessage, 2, 20, Graphics.TOP | Graphics.LEFT);
         }
      }
      updateUptime(now);
      if (tmpMessageTime > 0) {
         // Black band behind the message, with two pixels of padding above and below the text.
         targetGraphics.setColor(-16777216);
         targetGraphics.fillRect(0, (height >> 1) - 2, width, FONT_SMALL_HEIGHT + 4);
         targetGraphics.setColor(-1);
         targetGraphics.setFont(FONT_SMALL);
         targetGraphics.drawString(tmpMessage, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
         tmpMessageTime--;
      }
      // Ends the frame so the next tick handles input again.
      globalFrameCount += 1;
      inputDone = false;
   }

   /**
    * Adds the gap since the last update only if it is under 672 ms, so a pause adds nothing, yet
    * lastDrawTime still moves on: a 40 ms gap counts, a 2000 ms gap does not.
    */
   private static final void updateUptime(long now) {
      if (canvas.isShown()) {
         long elapsed = Math.abs(now - lastDrawTime);
         if (elapsed < 672L) {
            uptimeMillis += elapsed;
         }
         lastDrawTime = now;
      }
   }

   private static void drawSoftButtons() {
      targetGraphics.setColor(-1);
      targetGraphics.setFont(softButtonFont);
      int textId;
      byte imageId;
      // Text labels are anchored by their bottom at height + 1; image labels sit 6 pixels higher.
      if (leftSoftButton != -1) {
         imageId = softkeys[leftSoftButton][2];
         if (imageId < 0) {
            textId = RM.getShortFromBytes(softkeys[leftSoftButton], 0);
            targetGraphics.drawString(RM.t(textId), 3, height + 1, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            drawImage(imageId, 3, height - 6, true, Graphics.BOTTOM | Graphics.LEFT);
         }
      }
      if (rightSoftButton != -1) {
         imageId = softkeys[rightSoftButton][2];
         if (imageId < 0) {
            textId = RM.getShortFromBytes(softkeys[rightSoftButton], 0);
            targetGraphics.drawString(RM.t(textId), width - 3, height + 1, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            drawImage(imageId, width - 3, height - 6, true, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
   }

   /**
    * Number keys, * and # each get their own bit from 32 up to 65536, above the five direction and
    * fire bits.
    */
   private static final int mapVKey(int key) {
      switch (key) {
         case '0':
            return 32;
         case '1':
            return 64;
         case '2':
            return 128;
         case '3':
            return 256;
         case '4':
            return 512;
         case '5':
            return 1024;
         case '6':
            return 2048;
         case '7':
            return 4096;
         case '8':
            return 8192;
         case '9':
            return 16384;
         case '*':
            return 32768;
         case '#':
            return 65536;
      }
      return 0;
   }

   /**
    * Keycodes -6 and -7 return 0 so keyPressed handles them as soft keys, and -5 maps straight to
    * the fire bit. Otherwise the game action decides: up 1, right 2, down 4, left 8, fire 16,
    * anything else 0.
    */
   private static final int getVKey(int key) {
      int gameAction = 0;
      int vKey;
      if ((vKey = mapVKey(key)) != 0) {
         return vKey;
      }
      switch (key) {
         case -7:
         case -6:
            return 0;
         case -5:
            return 16;
      }
      try {
         gameAction = canvas.getGameAction(key);
      } catch (Exception e) {
      }
      switch (gameAction) {
         case Canvas.DOWN:
            return 4;
         case Canvas.FIRE:
            return 16;
         case Canvas.UP:
            return 1;
         case Canvas.RIGHT:
            return 2;
         case Canvas.LEFT:
            return 8;
      }
      return 0;
   }

   public static final boolean isKeyPressed(int mask) {
      return (keyStates & mask) != 0;
   }

   public static final void keyPressed(int key) {
      int vKey = getVKey(key);
      // a fixed key sequence followed by a cheat key toggles that cheat
      if (Menu.getMode() != 0) {
         // Once the whole cheatBase has been matched, this key is compared with column 0 of the
         // ten rows of table 50; the position then restarts, and the same key may begin a new
         // sequence below.
         if (cheatPosition == cheatBase.length) {
            for (int cheat = 0; cheat < 10; cheat++) {
               if (vKey == RM.getValue(50, cheat, 0)) {
                  toggleCheat(cheat);
                  break;
               }
            }
            cheatPosition = 0;
         }
         if (cheatBase[cheatPosition] == vKey) {
            cheatPosition++;
         } else {
            cheatPosition = 0;
         }
      }
      // Keys without a bit are only checked as soft keys, and swapSoftKeys swaps which bit each
      // soft key sets.
      if (vKey != 0) {
         keyStatesDown |= vKey;
      } else {
         if (key == -6) {
            softkeyPressed |= swapSoftKeys ? 262144 : 131072;
         }
         if (key == -7) {
            softkeyPressed |= swapSoftKeys ? 131072 : 262144;
         }
      }
   }

   /**
    * Turning a cheat off shows text 66. Turning it on either runs the menu action in column 2 of
    * its table 50 row, leaving the flag clear and showing nothing, or sets the flag and shows text
    * 65. The message joins the name from column 1 with the state text and appears only when that
    * name is not -1.
    */
   public static final void toggleCheat(int cheat) {
      int stateTextId = -1;
      int mask = 1 << cheat;
      if ((cheatFlags & mask) != 0) {
         cheatFlags &= ~mask;
         stateTextId = 66;
      } else {
         int action = RM.getValue(50, cheat, 2);
         if (action != 0) {
            Menu.performMenuAction(action);
         } else {
            cheatFlags |= mask;
            stateTextId = 65;
         }
      }
      int nameTextId = RM.getValue(50, cheat, 1);
      if (nameTextId != -1 && stateTextId != -1) {
         showTemporaryMessage(new StringBuffer().append(RM.t(nameTextId)).append(" ").append(RM.t(stateTextId)).toString());
         Menu.refreshMenu();
      }
   }

   /**
    * Only marks the release; the bit stays in keyStatesDown until the next updateInput, so the
    * press is not lost within a frame.
    */
   public static final void keyReleased(int key) {
      keyStatesUp |= getVKey(key);
   }

   public static final boolean anyKey() {
      return keyStatesDown != 0;
   }

   /**
    * Any held key clears all key state; otherwise the result depends on pending soft key presses,
    * which getSoftkeys also clears.
    */
   public static final boolean consumeAnyKey() {
      if (anyKey()) {
         resetKeys();
         return true;
      }
      return (getSoftkeys() != 0);
   }

   /**
    * Clears the bit from the held keys so it is not seen from the next frame on, but the current
    * snapshot is left alone, so isKeyPressed still reports it for the rest of this frame.
    */
   public static final boolean consumeKey(int mask) {
      if (isKeyPressed(mask)) {
         keyStatesDown &= ~mask;
         return true;
      }
      return false;
   }

   /**
    * Fire counts for the fire game action (16) or number key 5 (1024); the direction helpers below
    * pair likewise: up with 2, down with 8, left with 4, right with 6.
    */
   public static final boolean isFIRE() {
      return (keyStates & (1024 | 16)) != 0;
   }

   public static final boolean consumeFIRE() {
      if (isFIRE()) {
         keyStatesDown &= ~(1024 | 16);
         return true;
      }
      return false;
   }

   public static final boolean isUP() {
      return (keyStates & (128 | 1)) != 0;
   }

   public static final boolean consumeUP() {
      if (isUP()) {
         keyStatesDown &= ~(128 | 1);
         return true;
      }
      return false;
   }

   public static final boolean isDOWN() {
      return (keyStates & (8192 | 4)) != 0;
   }

   public static final boolean consumeDOWN() {
      if (isDOWN()) {
         keyStatesDown &= ~(8192 | 4);
         return true;
      }
      return false;
   }

   public static final boolean isLEFT() {
      return (keyStates & (8 | 512)) != 0;
   }

   public static final boolean consumeLEFT() {
      if (isLEFT()) {
         keyStatesDown &= ~(8 | 512);
         return true;
      }
      return false;
   }

   public static final boolean isRIGHT() {
      return (keyStates & (2 | 2048)) != 0;
   }

   public static final boolean consumeRIGHT() {
      if (isRIGHT()) {
         keyStatesDown &= ~(2 | 2048);
         return true;
      }
      return false;
   }

   public static final void showNotify() {
   }

   /**
    * Pauses through the menu when the canvas is hidden, ignoring any exception.
    */
   public static final void hideNotify() {
      try {
         Menu.doPause();
      } catch (Exception e) {
      }
   }

   /**
    * setSize is called before forcedSize is set, because it ignores calls once the flag is on.
    */
   protected static final void setForcedSize(int newWidth, int newHeight) {
      if ((newWidth != width) || (newHeight != height)) {
         setSize(newWidth, newHeight);
         forcedSize = true;
      }
   }

   public static final void setSize(int newWidth, int newHeight) {
      if (!forcedSize) {
         width = newWidth;
         height = newHeight;
      }
   }

   /**
    * Seeds the frame and uptime clocks from one time reading, ticks until isRunning is cleared,
    * then calls notifyDestroyed on the static instance.
    */
   public void run() {
      isRunning = true;
      last = System.currentTimeMillis();
      lastDrawTime = uptimeMillis = last;
      while (isRunning) {
         tick();
      }
      FourWheelX2D.instance.notifyDestroyed();
   }

   /**
    * Scales each channel by light / 256, clamps at 255 and forces full alpha: 0x804020 with light
    * 512 gives 0xFFFF8040, and light 256 leaves the colour unchanged.
    */
   public static final int getLitColor(int color, int light) {
      int max = 255;
      int red = (color & 16711680) >> 16;
      int green = (color & 65280) >> 8;
      int blue = color & 255;
      red = clamp(red * light >> 8, 0, max);
      green = clamp(green * light >> 8, 0, max);
      blue = clamp(blue * light >> 8, 0, max);
      int result = 255;
      result <<= 8;
      result |= red;
      result <<= 8;
      result |= green;
      result <<= 8;
      result |= blue;
      return result;
   }

   /**
    * Type 1 resources are drawn as images and type 4 as ARGB int arrays with a scan length equal
    * to their width; any other type draws nothing.
    */
   public static final void drawImage(Graphics graphics, int imageId, int x, int y, boolean alpha, int anchor) {
      int type;
      int imageWidth;
      if ((type = RM.getType(imageId)) == 1) {
         graphics.drawImage(RM.getImage(imageId), x, y, anchor);
      } else if (type == 4) {
         imageWidth = RM.getWidth(imageId);
         MIDP20Proxy.drawImage(graphics, RM.getInts(imageId), x, y, imageWidth, RM.getHeight(imageId), imageWidth, alpha, anchor);
      } else if (type == 5) {
      }
   }

   public static final void drawImage(int imageId, int x, int y, boolean alpha, int anchor) {
      drawImage(targetGraphics, imageId, x, y, alpha, anchor);
   }

   public static final void drawImage(int imageId, int x, int y, int anchor) {
      drawImage(targetGraphics, imageId, x, y, true, anchor);
   }

   /**
    * Draws on the current target Graphics, so it belongs inside drawScene.
    */
   public static final void fillPolygon(int[] xCoords, int xOffset, int[] yCoords, int yOffset, int count, int color) {
      PolyFiller.fillPolygon(targetGraphics, xCoords, xOffset, yCoords, yOffset, count, color);
   }

   /**
    * Shared 64-entry scratch arrays, allocated in the static block at the end of the class.
    */
   public static final int[] xPoints;
   public static final int[] yPoints;

   // Resolves the sprite table: frame height and symbolic anchor offsets (-2 centre, -3/-5 far edge)
   public static final void initSprites() {
      // Each of the 19 rows has 5 bytes: image id, frame count, anchor x, anchor y and frame
      // height, which this method fills in; rows with a negative image id are skipped.
      byte[] spriteData = RM.getBytes(118);
      for (int sprite = 0; sprite < 19; sprite++) {
         int offset;
         if (spriteData[(offset = sprite * 5)] < 0) {
            continue;
         }
         byte anchorX = spriteData[(offset + 2)];
         byte anchorY = spriteData[(offset + 3)];
         byte frames = spriteData[(offset + 1)];
         int spriteWidth = RM.getWidth(spriteData[offset]);
         // Frames are stacked vertically, so an image 64 high with 4 frames gives a frame height
         // of 16; with width 40 a centred x anchor resolves to 20 and a far-edge y anchor to 16.
         int frameHeight = RM.getHeight(spriteData[offset]) / frames;
         int resolvedX;
         int resolvedY;
         if (anchorX == -2) {
            resolvedX = spriteWidth >> 1;
         } else if (anchorX == -3) {
            resolvedX = spriteWidth;
         } else {
            resolvedX = anchorX;
         }
         if (anchorY == -2) {
            resolvedY = frameHeight >> 1;
         } else if (anchorY == -5) {
            resolvedY = frameHeight;
         } else {
            resolvedY = anchorY;
         }
         // Results are written back into the table, so drawSprite and getSpriteHeight read
         // resolved values only after this has run.
         spriteData[(offset + 4)] = (byte) frameHeight;
         spriteData[(offset + 2)] = (byte) resolvedX;
         spriteData[(offset + 3)] = (byte) resolvedY;
      }
   }

   public static final void drawSprite(int idSprite, int x, int y, int frame) {
      drawSprite(targetGraphics, idSprite, x, y, frame);
   }

   /**
    * Clips to one frame-sized rectangle and shifts the whole strip up by frame * frameHeight, so
    * frame 2 of a 16-high sprite draws 32 pixels higher and only its rows 32 to 47 show. On the
    * target Graphics the saved clip is intersected and drawing is skipped when nothing is left; on
    * another Graphics its own clipRect narrows the clip.
    */
   public static final void drawSprite(Graphics graphics, int idSprite, int x, int y, int frame) {
      byte[] spriteData = RM.getBytes(118);
      int offset = idSprite * 5;
      int idImage = spriteData[offset];
      int anchorX = spriteData[(offset + 2)];
      int anchorY = spriteData[(offset + 3)];
      int frameHeight = spriteData[(offset + 4)];

      int spriteWidth = RM.getWidth(idImage);
      int drawX = x - anchorX;
      int drawY = y - anchorY;
      if (graphics != targetGraphics) {
         pushClip(graphics);
         graphics.clipRect(drawX, drawY, spriteWidth, frameHeight);
         drawImage(graphics, idImage, drawX, drawY - frame * frameHeight, true, Graphics.TOP | Graphics.LEFT);
         popClip(graphics);
      } else {
         pushClip();
         if (clipRect(drawX, drawY, spriteWidth, frameHeight)) {
            drawImage(idImage, drawX, drawY - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
         }
         popClip();
      }
   }

   /**
    * Columns 0, 4 and 1 of table 118 hold the image id, the frame height filled by initSprites,
    * and the frame count.
    */
   public static final int getSpriteWidth(int spriteIndex) {
      return RM.getWidth(RM.getValue(118, spriteIndex, 0));
   }

   public static final int getSpriteHeight(int spriteIndex) {
      return RM.getValue(118, spriteIndex, 4);
   }

   public static final int getSpriteFrames(int spriteIndex) {
      return RM.getValue(118, spriteIndex, 1);
   }

   public static final Graphics getTargetGraphics() {
      return targetGraphics;
   }

   public static final void pushClip() {
      pushClip(targetGraphics);
   }

   /**
    * Saves the current clip on the stack for the matching popClip.
    */
   public static final void pushClip(Graphics graphics) {
      RM.setRect(clipStack[(++clipStackPtr)], graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
   }

   public static final boolean clipRect(int x, int y, int w, int h) {
      return clipRect(targetGraphics, x, y, w, h);
   }

   /**
    * Intersects the rectangle with the clip saved by the last pushClip, not the current clip, so
    * repeated calls do not narrow each other; a prior pushClip is required. Returns false when the
    * result is empty.
    */
   public static final boolean clipRect(Graphics graphics, int x, int y, int w, int h) {
      RM.setRect(tmpClip, clipStack[clipStackPtr]);
      clipRect(tmpClip, x, y, w, h);
      setClip(graphics, tmpClip);
      return !RM.isRectEmpty(tmpClip);
   }

   public static final boolean clipRect(Graphics graphics, int[] rect) {
      RM.setRect(tmpClip, clipStack[clipStackPtr]);
      RM.intersectRect(tmpClip, rect);
      setClip(graphics, tmpClip);
      return !RM.isRectEmpty(tmpClip);
   }

   public static final void popClip() {
      popClip(targetGraphics);
   }

   /**
    * Restores the saved clip and pops it.
    */
   public static final void popClip(Graphics graphics) {
      setClip(graphics, clipStack[(clipStackPtr--)]);
   }

   /**
    * Intersects rect in place with the given area.
    */
   public static final void clipRect(int[] rect, int x, int y, int w, int h) {
      RM.setRect(tmpRect, x, y, w, h);
      RM.intersectRect(rect, tmpRect);
   }

   // rect holds left, top, right, bottom
   public static final void setClip(Graphics graphics, int[] rect) {
      int left = rect[0];
      int top = rect[1];
      setClip(graphics, left, top, rect[2] - left, rect[3] - top);
   }

   public static final void setClip(Graphics graphics, int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   /**
    * Sorts keys ascending and applies each swap to values too, so pairs stay together; values must
    * be at least as long as keys, and equal keys may change order.
    */
   public static final void selectionSort(int[] keys, int[] values) {
      int length = keys.length;
      for (int i = 0; i < length - 1; i++) {
         int minIndex = i;
         for (int j = i + 1; j < length; j++) {
            if (keys[j] < keys[minIndex]) {
               minIndex = j;
            }
         }
         int key = keys[minIndex];
         keys[minIndex] = keys[i];
         keys[i] = key;
         int value = values[minIndex];
         values[minIndex] = values[i];
         values[i] = value;
      }
   }

   static {
      yPoints = new int[64];
      xPoints = new int[64];
   }
}
