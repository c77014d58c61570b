/*
 * Draws the game on a full-screen canvas from a thread of its own. With bit 4096 in mode the
 * thread loops: it ticks and paints the app while redraw is set, flushes, and paces frames to the
 * app's frameTime until running clears or another thread replaces it, and key events go to the
 * app. Without that bit it paints once, waits up to delay ms or until a key is released, and then
 * passes mode with bit 1024 to handleCommand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements Runnable {
   private StackAttack4 app;
   public int delay;
   public int mode;
   public boolean running;
   public boolean redraw;
   Thread thread = null;
   private long elapsed;
   private long lastFrame;
   int lastKey;

   public GameView(StackAttack4 app, int delay, int mode) {
      super(false);
      // Full screen first: in MicroEmulator's window the switch renews the off-screen buffer, and
      // a Graphics taken before it draws nowhere that is shown.
      this.setFullScreenMode(true);
      app.renderer.graphics = this.getGraphics();
      this.app = app;
      this.delay = delay;
      this.mode = mode;
   }

   public int getLastKey() {
      return this.lastKey;
   }

   /**
    * Stops an earlier loop by clearing its flags and giving it 100 ms, then starts a new thread;
    * the old loop also ends once thread no longer refers to it.
    */
   public void startLoop(boolean running, boolean redraw) {
      if (this.thread != null) {
         this.running = false;
         this.redraw = false;

         try {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         } catch (Exception e) {
         }
      }

      this.running = running;
      this.redraw = redraw;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
   }

   protected void keyPressed(int keyCode) {
      this.lastKey = keyCode;
      if ((this.mode & 4096) != 0) {
         this.app.onKeyPressed(keyCode);
      }

   }

   protected void keyRepeated(int keyCode) {
      this.lastKey = keyCode;
      if ((this.mode & 4096) != 0) {
         this.app.onKeyPressed(keyCode);
      }

   }

   protected void keyReleased(int keyCode) {
      if ((this.mode & 4096) != 0) {
         this.lastKey = 0;
         this.app.onKeyReleased(keyCode);
      } else {
         // A key release ends the wait early and changes the command, so run then passes 4 | 1024
         // = 1028.
         this.mode = 4;
         synchronized(this) {
            this.notifyAll();
         }
      }

   }

   public void run() {
      if ((this.mode & 4096) != 0) {
         do {
            if (this.redraw) {
               this.app.tick();
               this.app.paint(this.app.renderer.graphics);
               this.flushGraphics();
            }

            this.elapsed = System.currentTimeMillis() - this.lastFrame;
            // Pads each frame to frameTime: with 50 ms and a 20 ms frame it sleeps 30 ms.
            // lastFrame starts at 0, so the first frame does not sleep.
            if (this.elapsed < (long)this.app.frameTime) {
               try {
                  Thread.sleep((long)this.app.frameTime - this.elapsed);
               } catch (Exception e) {
               }
            }

            this.lastFrame = System.currentTimeMillis();
         } while(this.running && this.thread == Thread.currentThread());
      } else {
         synchronized(this) {
            this.app.paint(this.app.renderer.graphics);
            this.flushGraphics();

            try {
               this.wait(this.delay);
            } catch (Exception e) {
            }
         }

         this.app.handleCommand(this.mode | 1024, false);
      }

   }

   public void hideNotify() {
      this.app.handleBack();
   }

   public void showNotify() {
      this.app.resume();
   }
}
