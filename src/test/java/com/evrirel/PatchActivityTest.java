/*
 * Runs PatchActivity against a GameServer serving a temporary patch folder of three files and
 * checks that only missing or different files are downloaded before MuActivity starts. A second
 * test stops the server first, expects the failure text on the status line, then brings the server
 * back on the same port and taps the line to retry.
 */
package com.evrirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrirel.stub.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private File patches;

    @Before public void setUp() throws Exception {
        patches = tmp.newFolder();
        Files.write(new File(patches, "same.txt").toPath(), "same".getBytes());
        new File(patches, "data").mkdir();
        Files.write(new File(patches, "data/changed.bin").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(patches, "missing.txt").toPath(), "new".getBytes());
        // No board file is given; these tests never fetch the board.
        server = Host.server(patches, null);
    }

    @After public void tearDown() { if (server != null) server.stop(); }

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher intent must name PatchActivity, so patching always runs before the
        // game.
        assertEquals(PatchActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(PatchActivity.class, launcher).setup().get();
    }

    @Test public void patchesMissingAndChangedFilesOnlyThenOpensGame() throws Exception {
        File same = new File(app.getFilesDir(), "same.txt");
        Files.write(same.toPath(), "same".getBytes());
        // same.txt matches the served file, so it must be skipped; the set time of 1000 would
        // change if it were rewritten.
        same.setLastModified(1000);
        new File(app.getFilesDir(), "data").mkdir();
        // The local changed.bin holds {9} where the server has {1, 2, 3}, so its MD5 differs and
        // it must be downloaded; missing.txt is absent locally.
        Files.write(new File(app.getFilesDir(), "data/changed.bin").toPath(), new byte[] {9});

        Activity patcher = launch();
        Intent[] started = new Intent[1];
        Host.await(10000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MuActivity.class.getName(), started[0].getComponent().getClassName());
        // The patcher must finish after starting the game, so Back does not return to it.
        assertTrue(patcher.isFinishing());
        assertEquals(1000, same.lastModified());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "data/changed.bin").toPath()));
        assertEquals("new", new String(Files.readAllBytes(new File(app.getFilesDir(), "missing.txt").toPath())));
    }

    @Test public void serverDownShowsFailureAndTapTriesAgain() throws Exception {
        server.stop();
        Activity patcher = launch();
        // The status line is the content view's only child.
        TextView line = (TextView) ((ViewGroup) patcher.findViewById(android.R.id.content)).getChildAt(0);
        Host.await(10000, () -> line.getText().toString().startsWith("Can't"));
        assertEquals("Can't update the game. Check your internet and tap to try again.", line.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The new server takes the same port, since Host fixed it for the run; the tap runs patch
        // again only because the failure cleared the busy flag.
        server = Host.server(patches, null);
        line.performClick();
        Intent[] started = new Intent[1];
        Host.await(10000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MuActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
