/*
 * Checks Google sign-in and the board fetch as the game drives them, through MuActivity's static
 * start, poll and cancel calls against a fresh GameServer per test. Setting the
 * evrirel.google.account property gives the sign-in an account to use; leaving it unset makes the
 * flow open a browser page instead. ShadowCredentialManager.cancel makes the account sheet end as
 * dismissed. Poll results are fields split on |: WAIT| while running, OK| and its fields on
 * success, ERR| with any server text on failure, and an empty string after a cancel.
 */
package com.evrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evrirel.stub.GameServer;
import com.evrirel.stub.ShadowCredentialManager;

import java.io.File;
import java.net.URL;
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

// Google sign-in and the live board, through MuActivity against the server and account stand-ins.
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private File board;

    @Before public void setUp() throws Exception {
        board = tmp.newFile();
        // The board must begin with the GAME-BOARD line; boardArrivesOrErr later rewrites the file
        // without it and expects ERR.
        Files.write(board.toPath(), "GAME-BOARD\n1. alice 100\n".getBytes());
        // Host keeps one port for the whole run, so each test's new server answers at the URLs the
        // app already read.
        server = Host.server(tmp.newFolder(), board);
        Robolectric.buildActivity(MuActivity.class).setup();
    }

    @After public void tearDown() {
        server.stop();
        // System properties and static fields outlive a test in the same JVM, so both are reset
        // here or the next test would inherit an account or a cancelled sheet.
        System.clearProperty("evrirel.google.account");
        ShadowCredentialManager.cancel = false;
    }

    // Polls as the game does until a result other than WAIT| arrives.
    private String result() throws Exception {
        // A one-element array lets the lambda keep the last polled value; if await gives up after
        // 15 s, the caller's assertions fail on that last WAIT| result.
        String[] s = {""};
        Host.await(15000, () -> !(s[0] = MuActivity.googlePoll()).startsWith("WAIT|"));
        return s[0];
    }

    @Test public void nativeSignInMakesTheAccountOnce() throws Exception {
        System.setProperty("evrirel.google.account", "alice@gmail.com");
        MuActivity.googleStart();
        // The first poll right after start must still be a bare WAIT|.
        assertEquals("WAIT|", MuActivity.googlePoll());
        String[] first = result().split("\\|");
        assertEquals(4, first.length);
        assertEquals("OK", first[0]);
        // A successful result is OK, the account name of at most 10 characters, a third field, and
        // 1 in the fourth field when the account was just made.
        assertTrue(first[1].length() <= 10);
        assertEquals("1", first[3]);

        MuActivity.googleStart();
        String[] again = result().split("\\|");
        // The second sign-in of the same account gives three fields, with no created flag, and the
        // same account name.
        assertEquals(3, again.length);
        assertEquals(first[1], again[1]);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void noAccountFallsBackToTheBrowser() throws Exception {
        MuActivity.googleStart();
        Intent[] page = {null};
        Host.await(10000, () -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
        // With no account set, poll gives WAIT| followed by the browser code, so substring(5)
        // leaves only the code: WAIT|A1B2C3 gives A1B2C3.
        String code = MuActivity.googlePoll().substring(5);
        assertTrue(page[0].getDataString().startsWith("https://") && page[0].getDataString().endsWith("/signin/" + code));

        String api = BuildConfig.PATCHES_URL.replace("/patches", "");
        new URL(api + "/signin/" + code + "?account=bob@gmail.com").openStream().close();
        String[] ok = result().split("\\|");
        assertEquals(3, ok.length);
        assertEquals("OK", ok[0]);
    }

    @Test public void cancelledSheetEndsWithoutBrowser() throws Exception {
        System.setProperty("evrirel.google.account", "alice@gmail.com");
        ShadowCredentialManager.cancel = true;
        MuActivity.googleStart();
        // A dismissed sheet must end with a bare ERR| and must not open the browser.
        assertEquals("ERR|", result());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void serverErrorTextReachesTheGame() throws Exception {
        // A lifetime of 0 expires the browser code at once, so the server's expiry text must reach
        // the game unchanged after ERR|.
        server.codeLifetime = 0;
        MuActivity.googleStart();
        assertEquals("ERR|The sign-in code has expired. Please try again.", result());
    }

    @Test public void cancelDropsTheRunningFlow() throws Exception {
        System.setProperty("evrirel.google.account", "alice@gmail.com");
        MuActivity.googleStart();
        MuActivity.googleCancel();
        // The condition never holds, so this just runs the looper for 3 s to let any late result
        // land before the poll.
        Host.await(3000, () -> false);
        assertEquals("", MuActivity.googlePoll());
    }

    @Test public void boardArrivesOrErr() throws Exception {
        String[] s = {""};
        MuActivity.boardStart();
        Host.await(10000, () -> !(s[0] = MuActivity.boardPoll()).isEmpty());
        assertEquals("GAME-BOARD\n1. alice 100\n", s[0]);

        Files.write(board.toPath(), "1. alice 100\n".getBytes());
        MuActivity.boardStart();
        Host.await(10000, () -> !(s[0] = MuActivity.boardPoll()).isEmpty());
        // Without the GAME-BOARD first line the board is refused as ERR, and with the server
        // stopped the fetch also ends as ERR.
        assertEquals("ERR", s[0]);

        server.stop();
        MuActivity.boardStart();
        Host.await(10000, () -> !(s[0] = MuActivity.boardPoll()).isEmpty());
        assertEquals("ERR", s[0]);
    }
}
