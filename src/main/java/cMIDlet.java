import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
   public static cMIDlet theInstance;

   public static D theInstanceMIDP;

   public cMIDlet()
   {
      cMIDlet.theInstance = this;
      cMIDlet.theInstanceMIDP = new D();
   }

   public final void startApp()
   {
      // MIDP calls startApp on first launch and again after every resume, so this repeats.
      cMIDlet.theInstanceMIDP.I();
      cMIDlet.theInstanceMIDP.setFullScreenMode(true);
   }

   public final void pauseApp()
   {
      cMIDlet.theInstanceMIDP.Z();
   }

   public final void destroyApp(boolean unconditional)
   {
   }

   public static long uid = 2306697437463511041L;
}
