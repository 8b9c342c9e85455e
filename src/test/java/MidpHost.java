import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game inside MicroEmulator in this JVM, headless, as org.microemu.app.Headless does, on the
 * 128x140 device and with MicroEmulator's own (instrumenting) MIDlet class loader, which the game's
 * resource lookups need. Game classes are reached by reflection through that loader. One host per JVM.
 */
public final class MidpHost implements AutoCloseable {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    public final MIDlet midlet;
    private static volatile String error;
    private static volatile Throwable errorCause;
    /** First exception that escaped a MIDlet thread or the event thread; null if none. */
    public static volatile Throwable uncaught;
    /** What the emulator printed of exceptions it caught itself, e.g. one thrown by the game's paint. */
    public static final StringBuffer printed = new StringBuffer();
    static {
        System.setErr(new java.io.PrintStream(System.err, true) {
            @Override public void println(Object x) {
                if (x instanceof Throwable) printed.append(x).append('\n');
                super.println(x);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
            if (uncaught == null) uncaught = e;
            System.err.println("Uncaught in " + th.getName() + ": " + e);
            e.printStackTrace();
        });
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (level == org.microemu.app.ui.Message.ERROR) { error = title + ": " + text; errorCause = t; }
        });
    }

    /** Starts cMIDlet with the project's JAD on the 128x140 device. */
    public static MidpHost start() {
        return new MidpHost("cMIDlet", "-d", "host/device128x140.xml", "--propertiesjad", "game.jad");
    }

    public MidpHost(String midletClass, String... options) {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        error = null; errorCause = null; uncaught = null;
        Common common = new Common(ctx);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory",
                "--logCallLocation", "false", "-d", DeviceImpl.DEFAULT_LOCATION));
        args.addAll(Arrays.asList(options));
        args.add(midletClass);
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + error, errorCause);
    }

    private DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** Waits until the event thread has handled everything queued so far (keys, paints). */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck or dead", uncaught);
        } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public void press(int key)   { display().keyPressed(key); sync(); }
    public void release(int key) { display().keyReleased(key); sync(); }

    /** Presses a key and holds it until the game has seen it in a frame, then releases it. */
    public void tap(int key) {
        press(key);
        frames(2);
        release(key);
        frames(2);
    }

    /** Waits until the game has drawn n more frames (animTick counts them, modulo 256). */
    public void frames(int n) {
        int start = getInt("GameCanvas.animTick");
        waitUntil(() -> (getInt("GameCanvas.animTick") - start & 0xff) >= n, 5000);
    }

    /** Copy of the emulated screen as last painted. */
    public BufferedImage screenshot() {
        BufferedImage[] out = new BufferedImage[1];
        Display.getDisplay(midlet).callSerially(() -> {
            if (screen.getDisplayImage() == null) return;
            BufferedImage src = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) screen.getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            out[0] = copy;
        });
        sync();
        return out[0];
    }

    /** A class of the game, as the MIDlet's own class loader holds it. */
    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { /* look in the superclass */ }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a field: "GameCanvas.level" (static), or a path such as "GameCanvas.balls.0.x". */
    public Object get(String path) {
        String[] parts = path.split("\\.");
        try {
            Object value = null;
            Class<?> c = type(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].matches("\\d+")) value = java.lang.reflect.Array.get(value, Integer.parseInt(parts[i]));
                else value = field(c, parts[i]).get(value);
                if (value != null) c = value.getClass();
            }
            return value;
        } catch (ReflectiveOperationException e) { throw new RuntimeException(path, e); }
    }

    public int getInt(String path) { return ((Number) get(path)).intValue(); }
    public long getLong(String path) { return ((Number) get(path)).longValue(); }
    public boolean is(String path) { return (Boolean) get(path); }

    /** Writes a field given as in get. */
    public void set(String path, Object v) {
        int dot = path.lastIndexOf('.');
        try {
            Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
            String name = path.substring(dot + 1);
            if (name.matches("\\d+")) java.lang.reflect.Array.set(owner, Integer.parseInt(name), v);
            else field(owner == null ? type(path.substring(0, dot)) : owner.getClass(), name).set(owner, v);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(path, e); }
    }

    /** Calls a static method of a game class by name (the first one with that many arguments). */
    public Object call(String cls, String method, Object... args) {
        return invoke(type(cls), null, method, args);
    }

    /** Calls a method of a game object by name (the first one with that many arguments). */
    public static Object invoke(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> c, Object target, String method, Object... args) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    return call(target == null ? h : h.bindTo(target), args);
                } catch (IllegalAccessException e) { throw new RuntimeException(method, e); }
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + method);
    }

    public int scene() { return getInt("GameCanvas.currentScene"); }

    /** Taps key until cond holds; fails after n taps. */
    public void tapUntil(int key, java.util.function.BooleanSupplier cond, int n) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i == n) throw new AssertionError("not reached after " + n + " taps of " + key + ", scene " + scene());
            tap(key);
        }
    }

    /** Waits for the main menu after the start. */
    public MidpHost toMenu() {
        waitScene(20, 30000);
        frames(2);
        return this;
    }

    /** From the main menu: a new game, through the two story pages, to the world map. */
    public MidpHost newGame() {
        tapUntil(FIRE, () -> scene() == 21, 6);
        return this;
    }

    /** From the world map on an open world: its info page, then its stage, through the hints and the
     *  intro panels, until the ball waits on the paddle for the launch (introStep 1). */
    public MidpHost enterStage() {
        tapUntil(FIRE, () -> scene() == 5 && getInt("GameCanvas.introStep") == 1, 30);
        return this;
    }

    /** Waits until the game shows the given scene. */
    public void waitScene(int scene, long ms) {
        waitUntil(() -> getInt("GameCanvas.currentScene") == scene, ms);
    }

    public static void waitUntil(java.util.function.BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (uncaught != null) throw new AssertionError("game thread died", uncaught);
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + ms + " ms");
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** A method of a game class as a handle, receiver first for an instance method. For a method called more than
     *  15 times: JDK 17's Method.invoke then generates an accessor that the MIDlet's class loader cannot define. */
    public java.lang.invoke.MethodHandle handle(String cls, String method, int args) {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args) {
                m.setAccessible(true);
                try {
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m);
                } catch (IllegalAccessException e) { throw new RuntimeException(method, e); }
            }
        }
        throw new IllegalArgumentException(cls + "." + method);
    }

    /** Calls a handle from handle(); what the method throws comes back unchecked. */
    public static Object call(java.lang.invoke.MethodHandle h, Object... args) {
        try {
            return h.invokeWithArguments(args);
        } catch (RuntimeException | Error e) { throw e; } catch (Throwable e) { throw new RuntimeException(e); }
    }

    /** True if the last painted frame shows text as the game's drawText(g, font, x, y, text, mode) draws it:
     *  every pixel that call inks on a blank image has that colour on the screen. Freezes the game meanwhile. */
    public boolean shows(int font, int x, int y, String text, int mode) {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(128, 140);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 128, 140);
        set("GameCanvas.paused", true);
        sync();
        Object old = get("SpriteSheet.graphics");
        BufferedImage shot = screenshot();
        try {
            set("SpriteSheet.graphics", g);
            call("GameCanvas", "drawText", g, font, x, y, text, mode);
        } finally {
            set("SpriteSheet.graphics", old);
            set("GameCanvas.paused", false);
        }
        int[] px = new int[128 * 140];
        img.getRGB(px, 0, 128, 0, 0, 128, 140);
        int ink = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == 0x123456) continue;
            ink++;
            if ((shot.getRGB(i % 128, i / 128) & 0xffffff) != (px[i] & 0xffffff)) return false;
        }
        return ink > 0;
    }

    /** Ends the MIDlet; fails if the game threw anywhere meanwhile, even where the emulator caught it. */
    @Override public void close() {
        try { MIDletBridge.getMIDletAccess(midlet).destroyApp(true); } catch (Exception e) { /* already gone */ }
        DeviceFactory.getDevice().getInputMethod().dispose();
        if (printed.length() > 0) throw new AssertionError("the game threw: " + printed);
    }
}
