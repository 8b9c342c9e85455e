/*
 * MIDP lifecycle entry: the constructor stores itself and one shared GameCanvas in static fields,
 * and startApp and pauseApp forward to that canvas.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
   public static cMIDlet instance;

   public static GameCanvas canvas;

   public cMIDlet()
   {
      cMIDlet.instance = this;
      cMIDlet.canvas = new GameCanvas();
   }

   public final void startApp()
   {
      cMIDlet.canvas.refresh();
      cMIDlet.canvas.setFullScreenMode(true);
   }

   public final void pauseApp()
   {
      cMIDlet.canvas.pauseGame();
   }

   public final void destroyApp(boolean unconditional)
   {
      // Exits without touching the canvas.
      notifyDestroyed();
   }

   public static long uid = 2306697437463511041L;
}
