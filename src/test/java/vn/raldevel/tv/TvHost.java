/*
 * The start (README): plays the part of the TV that Robolectric lacks, and no more. It starts the
 * stand-ins of stubs/, gives the device an ANDROID_ID, the package a signing certificate and the
 * active network this machine's loopback address, then starts TvActivity and keeps its main
 * looper running. It prints the phone's URL once pairing is up, reads remote keys from stdin (up,
 * down, left, right, ok, back; end of input stops it) and after each writes the stage, drawn at
 * 1280x720, to target/screen.png. The tests start the TV through start() too.
 */
package vn.raldevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tvapp.TvAppServer;

@RunWith(RobolectricTestRunner.class)
public class TvHost {
    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK);

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(TvHost.class, "host"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static ActivityController<TvActivity> start() throws Exception {
        TvAppServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2d9a7b3e48");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("52414c444556454c")});
        shadowOf(app.getPackageManager()).installPackage(info);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), 8));
        shadowOf(network).setLinkProperties(network.getActiveNetwork(), link);
        return Robolectric.buildActivity(TvActivity.class).setup();
    }

    /** Runs the main looper, its clock kept with the real one, until done holds; 10 s at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !done.getAsBoolean(); ) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void key(TvActivity tv, String name) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYS.get(name)));
    }

    /** Draws the stage at 1280x720 onto canvas. */
    static void draw(TvActivity tv, Canvas canvas) {
        tv.stage.layout(0, 0, 1280, 720);
        tv.stage.draw(canvas);
    }

    @Test
    public void host() throws Exception {
        TvActivity tv = start().get();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
                // the end of input, as below
            }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("RALDEVEL TV is on. Remote keys: up down left right ok back. Screen: target/screen.png");
        boolean paired = false;
        for (long settle = System.nanoTime() + TimeUnit.SECONDS.toNanos(1); ; ) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (!paired && tv.pairing != null) {
                paired = true;
                System.out.println("Phone: " + tv.room.url());
            }
            if ("\u0004".equals(line)) break;
            if (line != null && !KEYS.containsKey(line)) {
                System.out.println("Unknown key: " + line);
            } else if (line != null) {
                key(tv, line);
                settle = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            }
            if (settle != 0 && System.nanoTime() > settle) {
                settle = 0;
                Bitmap image = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(image);
                canvas.drawColor(Color.BLACK);
                draw(tv, canvas);
                try (OutputStream output = new FileOutputStream("target/screen.png")) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
            }
        }
    }
}
