/*
 * Keeps up to three per-account secret codes, each encrypted with AES-GCM under an Android
 * Keystore key, plus a short "never" list of accounts, all in a private SharedPreferences file.
 * Callers use the single entry point run, passing an operation name and hex-encoded arguments, and
 * get back hex, "1"/"0" or an empty string. Each stored record holds account "a", a Base64 blob
 * "p" of IV plus ciphertext, and timestamp "t". Listing and eviction both rank records by "t".
 * Decryption binds the account as associated data, and any record that fails to decrypt is
 * deleted.
 */
package com.evrirel;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class OneTapStore {
    private static final String PREFS = "onetap";
    private static final String KEY = "agusan_onetap_v1";
    private static final int MAX = 3;

    /**
     * Dispatches on op and returns "" for an unknown op; "ok" answers before any stored data is
     * read.
     */
    static String run(Context c, String op, String a, String b) throws Exception {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (op.equals("ok")) return "1";
        JSONArray list = new JSONArray(p.getString("list", "[]"));
        if (op.equals("list")) {
            JSONArray s = sorted(list);
            StringBuilder sb = new StringBuilder();
            // Returns at most MAX accounts, newest first, as comma-separated hex; for example,
            // account "ab" comes out as "6162".
            for (int i = 0; i < s.length() && i < MAX; i++) {
                if (sb.length() > 0) sb.append(',');
                sb.append(hex(s.getJSONObject(i).optString("a", "").getBytes("ISO-8859-1")));
            }
            return sb.toString();
        }
        if (op.equals("oldest")) {
            // Stays "" until the list is full, then names the entry with the smallest "t", which
            // is the one a save for a new account would evict.
            if (list.length() < MAX) return "";
            JSONArray s = sorted(list);
            return hex(s.getJSONObject(s.length() - 1).optString("a", "").getBytes("ISO-8859-1"));
        }

        // Each decoded byte maps to one char under ISO-8859-1, so the length limit counts bytes.
        // Odd-length or non-hex input decodes to empty and the op returns "".
        String acc = new String(unhex(a), "ISO-8859-1");
        if (acc.isEmpty() || acc.length() > 10) return "";
        int idx = find(list, acc);

        if (op.equals("get")) {
            if (idx < 0) return "";
            try {
                // Stored blob: 12-byte IV followed by ciphertext and GCM tag
                byte[] blob = Base64.decode(list.getJSONObject(idx).optString("p", ""), Base64.NO_WRAP);
                // 29 is the 12-byte IV, plus the 16-byte tag, plus at least one byte of code.
                if (blob.length < 29) throw new Exception("short");

                SecretKey key = key(false);
                if (key == null) throw new Exception("no key");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(blob, 0, 12)));
                // The associated data must equal the account bytes used at save, so a blob moved
                // to another account's record fails its tag check.
                cipher.updateAAD(acc.getBytes("ISO-8859-1"));

                byte[] out = cipher.doFinal(blob, 12, blob.length - 12);
                String code = hex(out);
                // Clears the plaintext once its hex copy exists.
                Arrays.fill(out, (byte) 0);
                return code;
            } catch (Exception e) {
                // Any failure, such as a missing key, a bad tag or bad Base64, drops the record so
                // later reads do not retry it.
                list.remove(idx);
                p.edit().putString("list", list.toString()).commit();
                return "";
            }
        }

        if (op.equals("save")) {
            byte[] code = unhex(b);
            if (code.length < 1 || code.length > 10) return "0";

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider generates one, and the check below requires it to
            // be the 12 bytes that get later splits off.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(acc.getBytes("ISO-8859-1"));
            byte[] enc = cipher.doFinal(code);
            Arrays.fill(code, (byte) 0);

            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != 12) return "0";
            byte[] blob = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(enc, 0, blob, iv.length, enc.length);

            JSONObject o = new JSONObject();
            o.put("a", acc);
            o.put("p", Base64.encodeToString(blob, Base64.NO_WRAP));
            o.put("t", System.currentTimeMillis());
            // Removing an existing entry first keeps each account listed once and frees its slot,
            // so re-saving never evicts.
            if (idx >= 0) list.remove(idx);
            // Evicts the smallest "t" until there is room; with t values 5, 9 and 7, the t=5 entry
            // goes.
            while (list.length() >= MAX) {
                int old = 0;
                for (int i = 1; i < list.length(); i++)
                    if (list.getJSONObject(i).optLong("t", 0) < list.getJSONObject(old).optLong("t", 0)) old = i;
                list.remove(old);
            }
            list.put(o);

            // Saving an account takes it off the never list.
            JSONArray never = new JSONArray(p.getString("never", "[]"));
            int n = findStr(never, acc);
            if (n >= 0) never.remove(n);
            // commit writes synchronously, so "1" means both lists were stored.
            return p.edit().putString("list", list.toString()).putString("never", never.toString()).commit() ? "1" : "0";
        }
        if (op.equals("touch")) {
            if (idx < 0) return "0";
            // Bumping "t" moves the account to the front of the list and last in line for
            // eviction.
            list.getJSONObject(idx).put("t", System.currentTimeMillis());
            p.edit().putString("list", list.toString()).commit();
            return "1";
        }
        if (op.equals("forget")) {
            if (idx >= 0) {
                list.remove(idx);
                p.edit().putString("list", list.toString()).commit();
            }
            return "1";
        }
        if (op.equals("never")) {
            JSONArray never = new JSONArray(p.getString("never", "[]"));
            if (findStr(never, acc) < 0) never.put(acc);
            while (never.length() > 20) never.remove(0);
            p.edit().putString("never", never.toString()).commit();
            return "1";
        }
        if (op.equals("isnever")) {
            return findStr(new JSONArray(p.getString("never", "[]")), acc) >= 0 ? "1" : "0";
        }
        return "";
    }

    /**
     * With create false, returns null when the alias has no key. With create true, makes a 256-bit
     * AES key for GCM with no padding that later calls reuse.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before getKey can be queried.
        keyStore.load(null);
        Key key = keyStore.getKey(KEY, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        if (!create) return null;

        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(
                KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    private static int find(JSONArray list, String acc) throws Exception {
        // Returns the first matching index, or -1 when no entry matches.
        for (int i = 0; i < list.length(); i++) if (acc.equals(list.getJSONObject(i).optString("a", ""))) return i;
        return -1;
    }

    private static int findStr(JSONArray list, String acc) throws Exception {
        for (int i = 0; i < list.length(); i++) if (acc.equals(list.optString(i, ""))) return i;
        return -1;
    }

    private static JSONArray sorted(JSONArray in) throws Exception {
        JSONObject[] arr = new JSONObject[in.length()];
        for (int i = 0; i < arr.length; i++) arr[i] = in.getJSONObject(i);
        // Newest first
        Arrays.sort(arr, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                // Reversed arguments sort newest first, and a missing "t" counts as 0, so that
                // entry sorts last.
                return Long.compare(b.optLong("t", 0), a.optLong("t", 0));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : arr) out.put(o);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 255 stops negative bytes from sign-extending, giving two lowercase digits
        // per byte.
        for (byte x : b) sb.append(String.format("%02x", x & 255));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        // Null or odd-length input yields an empty array, as does any non-hex character below;
        // Character.digit accepts either letter case.
        if (s == null || (s.length() & 1) != 0) return new byte[0];
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return new byte[0];
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
