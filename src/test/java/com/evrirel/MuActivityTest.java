/*
 * Calls MuActivity's static game hooks on a freshly set-up activity and checks what each leaves in
 * Robolectric's shadows: the surface and keyboard numbers after layout, the vibrator, the packed
 * power state, the intents started and the process kill. The main looper is advanced by hand with
 * idle, so the kill is observed at exact times after openUpdate or exitGame.
 */
package com.evrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MuActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MuActivity game;

    @Before public void setUp() {
        game = Robolectric.buildActivity(MuActivity.class).setup().get();
        // The killed-process record would otherwise carry over from an earlier test and make
        // wasKilled true too soon.
        ShadowProcess.clearKilledProcesses();
    }

    private void idle(long ms) {
        // Moves the paused main looper's clock on by ms and runs whatever was posted to be due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void layoutPublishesSurfaceAndKeyboardNumbers() {
        View root = game.getWindow().getDecorView();
        View surface = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // A width of -1 is MATCH_PARENT; the surface takes the bottom quarter of the window
        // height.
        surface.setLayoutParams(new FrameLayout.LayoutParams(-1, root.getHeight() / 4, Gravity.BOTTOM));
        idle(10);
        // A quarter of the window at its bottom, in permyriad of the window height.
        assertEquals(2500, MuActivity.getSurfaceHeight(), 30);
        // The top is 10000 - 2500 = 7500 permyriad, and the delta of 30 allows for rounding of
        // pixel sizes; with no keyboard up its height is 0.
        assertEquals(7500, MuActivity.getSurfaceTop(), 30);
        assertEquals(0, MuActivity.getKeyboardHeight());
    }

    @Test public void vibrateReachesTheVibrator() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        MuActivity.vibrate(0);
        // A length of 0 ms must not start the vibrator.
        assertFalse(shadowOf(vibrator).isVibrating());
        MuActivity.vibrate(40);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test public void powerStatePacksThermalSaverChargingAndBattery() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(power).setCurrentThermalStatus(2);
        shadowOf(power).setIsPowerSaveMode(true);
        shadowOf(battery).setIsCharging(true);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        // Thermal status counts ten-thousands, saver and charging together add 3000, and the
        // battery percent fills the last digits: 2*10000 + 3000 + 57 = 23057.
        assertEquals(23057, MuActivity.getPowerState());

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN);
        shadowOf(power).setIsPowerSaveMode(false);
        shadowOf(battery).setIsCharging(false);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.MIN_VALUE);
        // Shutdown thermal status 6 gives 60000, and an unknown capacity (Integer.MIN_VALUE) is
        // expected as 999, so the result is 60999.
        assertEquals(60999, MuActivity.getPowerState());
    }

    @Test public void openUpdateStartsPatcherThenEndsProcess() {
        MuActivity.openUpdate();
        idle(0);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PatchActivity.class.getName(), i.getComponent().getClassName());
        // The flags must be exactly new task plus clear task, so the patcher starts with the
        // game's task cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        idle(599);
        // The process kill is posted for 600 ms after the call: not yet at 599, done at 600.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void exitGameFinishesThenEndsProcess() {
        MuActivity.exitGame();
        idle(0);
        // exitGame finishes the activity at once but kills the process only 600 ms later.
        assertTrue(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(600);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void openRegisterOpensTheBrowser() {
        MuActivity.openRegister();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://gameserver.example/register.html"), i.getData());
    }
}
