/*
 * Runs the one-tap store through MuActivity.onetap, whose first argument names the operation and
 * whose account and code arguments are hex strings. Results are strings: 1 for success, an empty
 * string for no entry or a refused account, 0 for a refused code, and comma-joined accounts,
 * newest first, for list. The test installs the in-memory AndroidKeyStore provider before the
 * activity is set up, and saves move Robolectric's clock on so entries get distinct times.
 */
package com.evrirel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.evrirel.stub.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The one-tap store through MuActivity.onetap, with the phone's keystore stood in for.
@RunWith(RobolectricTestRunner.class)
public class OneTapStoreTest {
    private static final String ALICE = "616c696365", BOB = "626f62", CAROL = "6361726f6c", DAVE = "64617665";

    @Before public void setUp() {
        AndroidKeyStoreProvider.install();
        Robolectric.buildActivity(MuActivity.class).setup();
    }

    // Saves with the clock moved on, so each entry is newer than the last.
    private String save(String account, String code) {
        SystemClock.sleep(10);
        return MuActivity.onetap("save", account, code);
    }

    @Test public void saveThenGet() {
        // ok gives 1 once the keystore provider is installed.
        assertEquals("1", MuActivity.onetap("ok", null, null));
        assertEquals("1", save(ALICE, "313233"));
        assertEquals("313233", MuActivity.onetap("get", ALICE, null));
    }

    @Test public void listNewestFirstAndFourthSaveEvictsOldest() {
        save(ALICE, "31");
        save(BOB, "32");
        // With only two entries saved there is no oldest to name; it appears once three are
        // stored.
        assertEquals("", MuActivity.onetap("oldest", "", ""));
        save(CAROL, "33");
        assertEquals(CAROL + "," + BOB + "," + ALICE, MuActivity.onetap("list", "", ""));
        assertEquals(ALICE, MuActivity.onetap("oldest", "", ""));

        SystemClock.sleep(10);
        // Touching ALICE makes it the newest again, so DAVE's save evicts BOB instead: the list
        // becomes DAVE, ALICE, CAROL and BOB's get gives empty.
        assertEquals("1", MuActivity.onetap("touch", ALICE, ""));
        save(DAVE, "34");
        assertEquals(DAVE + "," + ALICE + "," + CAROL, MuActivity.onetap("list", "", ""));
        assertEquals("", MuActivity.onetap("get", BOB, ""));
        assertEquals("1", MuActivity.onetap("forget", DAVE, ""));
        assertEquals(ALICE + "," + CAROL, MuActivity.onetap("list", "", ""));
    }

    @Test public void entryCopiedUnderAnotherAccountFailsAndIsDeleted() throws Exception {
        save(ALICE, "31");
        save(BOB, "32");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("onetap", Context.MODE_PRIVATE);
        JSONArray list = new JSONArray(prefs.getString("list", "[]"));
        // Overwrites the p value of the first stored entry with the second's; ALICE's get must
        // then fail with empty and remove that entry, while BOB's still reads back.
        list.getJSONObject(0).put("p", list.getJSONObject(1).getString("p"));
        prefs.edit().putString("list", list.toString()).commit();

        assertEquals("", MuActivity.onetap("get", ALICE, ""));
        assertEquals(BOB, MuActivity.onetap("list", "", ""));
        assertEquals("32", MuActivity.onetap("get", BOB, ""));
    }

    @Test public void saveTakesAccountOffNeverList() {
        assertEquals("1", MuActivity.onetap("never", ALICE, ""));
        assertEquals("1", MuActivity.onetap("isnever", ALICE, ""));
        save(ALICE, "31");
        // A save takes the account off the never list, so isnever turns from 1 to 0.
        assertEquals("0", MuActivity.onetap("isnever", ALICE, ""));
    }

    @Test public void badHexAndSizesAreRefused() {
        for (String account : new String[] {"616", "zz", "", "3132333435363738393031"})
            assertEquals(account, "", save(account, "31"));
        for (String code : new String[] {"313", "zz", "", "3132333435363738393031"})
            assertEquals(code, "0", save(ALICE, code));
        assertEquals("", MuActivity.onetap("list", "", ""));
    }
}
