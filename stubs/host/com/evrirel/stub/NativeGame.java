// The start, and the native game's stand-in (libmain is not rebuilt). Under Robolectric, the
// Android host here, it launches the app's launcher activity as a phone would, opens each activity
// of the app that the app starts, and reports what the app hands the host: browser pages,
// vibrations, the process being ended, the patcher's status line. Once the game window is up it
// reads commands on standard input, one a line: a public static method of MuActivity and its
// arguments (onetap save 616c696365 313233, vibrate 40, googlePoll), called from a thread of its
// own as the native code would, printing what the method returns.
package com.evrirel.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrirel.MuActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class NativeGame {
    private volatile boolean gameUp = false, done = false;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(NativeGame.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        Activity top = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        boolean vibrating = false;
        String screen = "";
        Thread game = new Thread(this::readCommands, "SDLThread");
        long quiet = 0;
        while (quiet < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (done) quiet += 20;
            Object content = ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
            if (content instanceof TextView && !screen.equals(((TextView) content).getText().toString()))
                System.out.println("[host] screen: " + (screen = ((TextView) content).getText().toString()));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() == null || !app.getPackageName().equals(i.getComponent().getPackageName())) {
                    System.out.println("[host] browser opens " + i.getDataString());
                    continue;
                }
                System.out.println("[host] activity started: " + i.getComponent().getClassName());
                top = launch(i);
                if (top instanceof MuActivity && !gameUp) {
                    gameUp = true;
                    game.start();
                }
            }
            if (vibrator.isVibrating() != vibrating && (vibrating = !vibrating))
                System.out.println("[host] vibrating " + vibrator.getMilliseconds() + " ms");
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("[host] process ended");
                ShadowProcess.clearKilledProcesses();
            }
        }
    }

    private Activity launch(Intent intent) throws Exception {
        return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private void readCommands() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                Method method = null;
                for (Method m : MuActivity.class.getMethods())
                    if (m.getName().equals(words[0]) && Modifier.isStatic(m.getModifiers())) method = m;
                if (method == null) {
                    if (!words[0].isEmpty()) System.out.println("no such call: " + words[0]);
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = i + 1 < words.length ? words[i + 1] : "";
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(word.isEmpty() ? "0" : word) : word;
                }
                Object result = method.invoke(null, args);
                if (method.getReturnType() != void.class) System.out.println(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        done = true;
    }
}
