package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one screen. The phone's key events are queued and latched into HudDisplay once per
 * frame by tick; paint draws GameMain and then the soft-key bar into a back buffer, so a frame in
 * which GameMain draws nothing still shows the last picture.
 */
public class GameCanvas extends Canvas {
   /** Wait before a held direction key starts repeating, and the time between repeats (ms). */
   private static final int REPEAT_DELAY = 400;
   private static final int REPEAT_INTERVAL = 150;

   /** What SDKMIDlet pauses and resumes; set by initialize, so null before it. */
   public GameCanvas screen;

   private static GameCanvas instance;
   /** Key events since the last tick: (key code << 1) | 1 for a press, << 1 for a release. */
   private int[] events = new int[32];
   private int eventCount;
   /** The direction key that repeats while it is held. */
   private int repeatKey;
   private boolean resumePending;
   private boolean frameDue;
   private Image buffer;
   private GraphicsWrapper bufferCanvas;

   /** Sets up the screen and the screen areas, which GameMain's class init reads. */
   public GameCanvas() {
      instance = this;
      setFullScreenMode(true);
      GameEngine.screen = this;
      HudDisplay.init();
      PlayScreen.onGameStart();
   }

   /** Once, in the loop thread, before the first frame. */
   public void initialize() {
      // A run starts without the exit sequence of a run before it in the same VM.
      Cutscene.current = null;
      GameMain.reset();
      screen = this;
   }

   public void pause() {
      GameMain.pause();
   }

   /** The phone resumes the MIDlet; GameMain resumes at the next tick, in the loop thread. */
   public void resume() {
      resumePending = true;
   }

   /**
    * Undoes what pausing did: the sound stopped by Media.pauseAll stays off until a screen plays
    * the next one, and keys released while paused must not stay held.
    */
   public static void resumeAll() {
      if (instance != null) {
         synchronized (instance) {
            instance.eventCount = 0;
         }
         instance.repeatKey = 0;
      }
      HudDisplay.heldKeys = 0;
      HudDisplay.resetInput();
   }

   protected synchronized void keyPressed(int code) {
      queue((code << 1) | 1);
   }

   protected synchronized void keyReleased(int code) {
      queue(code << 1);
   }

   private void queue(int event) {
      if (eventCount < events.length) {
         events[eventCount++] = event;
      }
   }

   /** Key bit of a key code (see HudDisplay), or 0. */
   private int keyBit(int code) {
      if (code >= KEY_NUM0 && code <= KEY_NUM9) {
         return 1 << (code - KEY_NUM0 + 7);
      }
      if (code == KEY_STAR) {
         return 0x20000;
      }
      if (code == KEY_POUND) {
         return 0x40000;
      }
      int action;
      try {
         action = getGameAction(code);
      } catch (Exception e) {
         return 0;
      }
      switch (action) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 4;
      case RIGHT:
         return 8;
      case FIRE:
         return 16;
      default:
         return 0;
      }
   }

   /**
    * Once per frame before GameEngine.update: latches the key events queued since the last frame
    * into HudDisplay and repeats a held direction key. The soft keys (key codes -6 left, -7 right)
    * report the label they show.
    */
   public void tick() {
      long now = System.currentTimeMillis();
      HudDisplay.resetInput();
      int[] latched;
      int count;
      synchronized (this) {
         latched = new int[eventCount];
         count = eventCount;
         System.arraycopy(events, 0, latched, 0, count);
         eventCount = 0;
      }
      for (int i = 0; i < count; i++) {
         int code = latched[i] >> 1;
         boolean pressed = (latched[i] & 1) != 0;
         if (code == -6 || code == -7) {
            int label = HudDisplay.softKeyLayout[code == -6 ? 0 : 1];
            if (pressed && label != 0) {
               HudDisplay.softKeyPressed = true;
               HudDisplay.pressedSoftKey = label;
            }
            continue;
         }
         int bit = keyBit(code);
         if (bit == 0) {
            continue;
         }
         if (pressed) {
            HudDisplay.heldKeys |= bit;
            HudDisplay.buttonBits |= bit;
            HudDisplay.inputActive = true;
            if ((bit & HudDisplay.DIRECTION_KEYS) != 0) {
               HudDisplay.directionKeys |= bit;
               repeatKey = bit;
               HudDisplay.keyDownTime = now;
               HudDisplay.keyRepeatTime = now;
            }
         } else {
            HudDisplay.heldKeys &= ~bit;
            HudDisplay.hasKeyEvent = true;
            HudDisplay.keyCode = bit;
            if (bit == repeatKey) {
               repeatKey = 0;
            }
         }
      }
      if (!HudDisplay.inputActive && repeatKey != 0 && (HudDisplay.heldKeys & repeatKey) != 0 && HudDisplay.keyDownTime != 0L
            && now - HudDisplay.keyDownTime >= REPEAT_DELAY && now - HudDisplay.keyRepeatTime >= REPEAT_INTERVAL) {
         HudDisplay.buttonBits = repeatKey;
         HudDisplay.directionKeys = repeatKey;
         HudDisplay.inputActive = true;
         HudDisplay.keyRepeatTime = now;
      }
      if (resumePending) {
         resumePending = false;
         GameMain.resume();
      }
      frameDue = true;
   }

   /** Draws the frame (once per tick; other paints show the buffer again) and the soft-key bar. */
   protected void paint(Graphics g) {
      int width = getWidth();
      int height = getHeight();
      if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
         buffer = Image.createImage(width, height);
         bufferCanvas = new GraphicsWrapper();
         bufferCanvas.setGraphics(buffer.getGraphics());
         frameDue = true;
      }
      if (frameDue && screen != null) {
         frameDue = false;
         // A draw that left the origin moved must not shift the next frame.
         bufferCanvas.translate(-bufferCanvas.graphics.getTranslateX(), -bufferCanvas.graphics.getTranslateY());
         bufferCanvas.clip(0, 0, width, height);
         if (HudDisplay.fullRepaint) {
            bufferCanvas.setColor(0);
            bufferCanvas.fillRect(0, 0, width, height);
         }
         GameMain.draw(bufferCanvas);
         bufferCanvas.translate(-bufferCanvas.graphics.getTranslateX(), -bufferCanvas.graphics.getTranslateY());
         HudDisplay.drawSoftKeys(bufferCanvas);
      }
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }
}
