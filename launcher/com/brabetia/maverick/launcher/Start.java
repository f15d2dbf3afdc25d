/*
 * Runs one Robolectric test from a plain main method and reports the result through the exit code.
 * The test follows the activity intents from SplashActivity into MainActivity, passing through
 * FirstActivity when the splash picks it. It then advertises three devices, waits for the scanner
 * and prints the main screen's texts and navigation items before trying to write a PNG.
 */
package com.brabetia.maverick.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetia.maverick.FirstActivity;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.R;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.SplashActivity;
import com.brabetia.maverick.devices.Devices;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from its launcher, as a new user would: the splash screen, the
 * welcome flow, then the main screen with the service running and the device stand-in
 * advertising two probes and a repeater. Prints what the main screen shows and writes a PNG of it.
 */
public class Start {

    /**
     * Each failure's stack trace is printed; the process exits with 1 if any test failed and with
     * 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode is what lets screen.draw below fill the bitmap with real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Host.prepare();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The splash only starts the next activity, and that intent decides whether the
            // welcome flow comes first; otherwise the same intent goes straight to MainActivity.
            if (next.getComponent().getClassName().equals(FirstActivity.class.getName())) {
                FirstActivity first = Robolectric.buildActivity(FirstActivity.class, next).setup().get();
                System.out.println("Welcome flow: " + texts(first.getWindow().getDecorView()));
                // The same button is clicked twice, with the main thread run in between. The
                // intent read after the second click replaces the splash's intent.
                first.findViewById(R.id.firstButton).performClick();
                Host.idle();
                first.findViewById(R.id.firstButton).performClick();
                next = shadowOf(first).getNextStartedActivity();
            }
            // The service is started before MainActivity is built, because startService registers
            // its binder for the component and the activity's bind then finds it.
            ECPInBLEService service = Host.startService();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Host.idle();
            Devices.advertise("C0:11:22:33:44:01", Devices.probe("ST1234", 25, 80, 0));
            Devices.advertise("C0:11:22:33:44:02", Devices.probe("ST5678", 60, 45, 0));
            Devices.advertise("C0:11:22:33:44:03", Devices.repeater("SR01", false, false, 50, true));
            // Waits up to 5000 ms for two probes and at least one repeater. The result is not
            // checked, so a slow scan still prints the screen, just with fewer devices.
            Host.waitFor(() -> service.mScannerViewModel.getScannerState().getDevices().size() == 2
                    && !service.mScannerViewModel.getScannerState().getRepeaters().isEmpty(), 5000);
            Host.idle();

            View screen = main.getWindow().getDecorView();
            System.out.println("Main screen: " + texts(screen));
            BottomNavigationView nav = main.findViewById(R.id.nav_view);
            Menu menu = nav.getMenu();
            StringBuilder pages = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                // The checked item is wrapped in brackets; items Home and Cook with Cook checked
                // give "Home [Cook]" after the trim.
                pages.append(menu.getItem(i).isChecked() ? "[" + menu.getItem(i).getTitle() + "] " : menu.getItem(i).getTitle() + " ");
            }
            System.out.println("Navigation: " + pages.toString().trim());
            try {
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen written to target/main-screen.png");
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                System.out.println("No PNG: " + e);
            }
        }

        private static String texts(View view) {
            StringBuilder sb = new StringBuilder();
            collect(view, sb);
            return sb.toString().trim();
        }

        private static void collect(View view, StringBuilder sb) {
            // A view that is not VISIBLE is skipped with its whole subtree, so children of a GONE
            // group never appear.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Any TextView subclass counts, buttons included. Empty texts are left out, and each
            // kept text is prefixed with "| ".
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append("| ").append(((TextView) view).getText()).append(' ');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), sb);
                }
            }
        }
    }
}
