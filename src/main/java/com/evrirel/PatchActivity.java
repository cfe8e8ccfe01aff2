package com.evrirel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The patcher. Brings the files under the app's files folder up to the server's patch list, then
 * starts the game. It runs in a process of its own, so MuActivity.openUpdate can end the game's.
 */
public class PatchActivity extends Activity {
	// The one status line; tapping it after a failure tries again.
	private TextView mStatus;
	private volatile boolean mBusy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStatus = new TextView(this);
		mStatus.setGravity(Gravity.CENTER);
		mStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { patch(); }
		});
		setContentView(mStatus);
		patch();
	}

	private void show(final String s) {
		runOnUiThread(new Runnable() { public void run() { mStatus.setText(s); } });
	}

	// Fetches {"files":[{"name","md5"}]} and downloads each file that is missing or differs.
	private void patch() {
		if (mBusy) return;
		mBusy = true;
		mStatus.setText("Checking for updates...");
		new Thread(new Runnable() { public void run() {
			try {
				JSONArray files = new JSONObject(new String(get(BuildConfig.PATCHES_URL, null), "UTF-8"))
					.getJSONArray("files");
				for (int i = 0; i < files.length(); i++) {
					JSONObject f = files.getJSONObject(i);
					String name = f.getString("name");
					File dest = new File(getFilesDir(), name);
					if (dest.isFile() && md5(dest).equalsIgnoreCase(f.optString("md5", ""))) continue;
					show("Downloading " + name + " (" + (i + 1) + "/" + files.length() + ")");
					dest.getParentFile().mkdirs();
					get(BuildConfig.PATCH_URL + name, dest);
				}
				show("Starting the game...");
				runOnUiThread(new Runnable() { public void run() {
					startActivity(new Intent(PatchActivity.this, MuActivity.class));
					finish();
				} });
			} catch (Exception e) {
				mBusy = false;
				show("Can't update the game. Check your internet and tap to try again.");
			}
		} }).start();
	}

	// GETs url; the body is written to dest when one is given, else returned.
	private static byte[] get(String url, File dest) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setRequestProperty("User-Agent", "GameClient-Mobile/" + BuildConfig.VERSION_CODE);
		try {
			if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (InputStream is = conn.getInputStream();
				OutputStream o = dest != null ? new FileOutputStream(dest) : bo) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0) o.write(buf, 0, n);
			}
			return bo.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	private static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream is = new FileInputStream(f)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
		}
		return OneTapStore.hex(md.digest());
	}
}
