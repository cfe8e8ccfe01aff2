package com.evrirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/**
 * SDLActivity hosts the game; the static methods below are called from native code and may run on
 * any thread, so shared state is volatile and UI work is posted to the main thread.
 */
public class MuActivity extends SDLActivity {
	// Visible game-surface rectangle, in permyriad of the window height.
	private static volatile int sSurfTopPermyriad = 0;
	private static volatile int sSurfHPermyriad = 10000;

	public static int getSurfaceTop() { return sSurfTopPermyriad; }
	public static int getSurfaceHeight() { return sSurfHPermyriad; }
	
	@Override
	protected String[] getLibraries() {
		// SDL loads these in array order, so SDL2 must come before main, which links against it.
		return new String[]{"SDL2","main"};
	}
	
	// vibrate(ms). No-op if no vibrator is available.
	public static void vibrate(int ms) {
		Context ctx = sCtx;
		if (ctx == null) return;
		// On API 26+ createOneShot throws for ms <= 0; the catch turns that into a no-op.
		try {
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			if (v == null || !v.hasVibrator()) return;
			if (Build.VERSION.SDK_INT >= 26)
				v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
			else
				v.vibrate(ms);
		} catch (Exception ignore) {}
	}
	
	// Bit-packed power state, one call instead of several:
	//   thermalLevel*10000 + lowPower*2000 + charging*1000 + battery%
	// -1 = no context yet. thermalLevel capped at 6; 0 on API<29.
	public static int getPowerState() {
		// Example: thermal 2, saver on, charging, 57% gives 20000 + 2000 + 1000 + 57 = 23057. With
		// no battery reading the last three digits are 999. The largest value is 63999.
		Context ctx = sCtx;
		if (ctx == null) return -1;
		boolean saver = false, charging = false;
		int thermal = 0, batt = 999;  // 999 = no reading
		try {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				saver = pm.isPowerSaveMode();
				if (Build.VERSION.SDK_INT >= 29) thermal = pm.getCurrentThermalStatus();
			}
			BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
			if (bm != null) {
				int c = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				if (c >= 0 && c <= 100) batt = c;
				if (Build.VERSION.SDK_INT >= 23) charging = bm.isCharging();
			}
		} catch (Exception ignore) {}
		// The clamp keeps thermal in one decimal digit, so the other fields can't carry into it.
		if (thermal < 0) thermal = 0;
		if (thermal > 6) thermal = 6;
		return thermal * 10000 + (saver ? 2000 : 0) + (charging ? 1000 : 0) + batt;
	}
	
	// Keyboard height as a fraction of the window height, in permyriad
	// (px / window height * 10000); 0 while no keyboard is shown.
	private static volatile int sKeyboardPermyriad = 0;

	private static volatile View sRoot = null;   // game window decorView
	// Application context, captured in onCreate().
	private static volatile Context sCtx = null;
	// The game window Activity itself, captured in onCreate().
	private static volatile Activity sAct = null;

	private static void measureKeyboard(View root) {
		int kb = 0;
		// A zero height means the root isn't laid out yet; the last published values are kept.
		int rh = root.getHeight();
		if (rh > 0) {
			int h = 0;
			if (Build.VERSION.SDK_INT >= 30) {
				// Only trust the IME inset while the IME is visible.
				android.view.WindowInsets insets = root.getRootWindowInsets();
				if (insets != null && insets.isVisible(android.view.WindowInsets.Type.ime()))
					h = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom;
			} else {
				Rect r = new Rect();
				root.getWindowVisibleDisplayFrame(r);
				h = rh - r.bottom;  // keyboard = root height minus visible bottom
			}
			// Example: rh 2000 gives a threshold of 300 px; an 800 px keyboard gives 800 * 10000 /
			// 2000 = 4000.
			float thresh = rh * 0.15f;  // gate out small blips such as nav-bar swipes
			// The long multiply keeps h * 10000 from overflowing int on very tall windows.
			if (h > thresh) kb = (int)(h * 10000L / rh);
			sKeyboardPermyriad = kb;
			// Surface top and height relative to the window height.
			try {
				View surf = mSurface;
				if (surf != null && surf.getHeight() > 0) {
					int[] loc = new int[2];
					// Screen coordinates are used, so anything above the decor view, such as a
					// status bar, counts toward the top.
					surf.getLocationOnScreen(loc);
					sSurfTopPermyriad = (int)((loc[1] * 10000L) / rh);
					sSurfHPermyriad   = (int)((surf.getHeight() * 10000L) / rh);
				}
			} catch (Throwable t) {}
		}
	}
	
	public static int getKeyboardHeight() {
		View root = sRoot;
		// Re-measure on the UI thread each call; the caller gets the last
		// measured value.
		if (root != null) root.post(new Runnable() {
			@Override public void run() { measureKeyboard(root); }
		});
		return sKeyboardPermyriad;
	}
	
	// ── shared JSON round-trip ──────────────────────────────────────────
	// POSTs JSON and reads a JSON reply off any status; the `error` string
	// carries whatever got rejected.
	private static JSONObject postJson(String url, JSONObject body) throws Exception {
		// Never call on the main thread; it blocks for up to 10 s each to connect and to read.
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("User-Agent", "GameClient-Mobile/" + BuildConfig.VERSION_CODE);
		byte[] out = body.toString().getBytes("UTF-8");
		try (OutputStream o = conn.getOutputStream()) { o.write(out); }
		// Error statuses still carry a JSON body, so the server's error text reaches the caller.
		InputStream is = (conn.getResponseCode() >= 400)
			? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			if (is != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0 && bo.size() < 65536) bo.write(buf, 0, n);
			}
		} finally {
			if (is != null) is.close();
			conn.disconnect();
		}
		String s = bo.toString("UTF-8");
		return s.isEmpty() ? new JSONObject() : new JSONObject(s);
	}
	
	// ── Google sign-in ──────────────────────────────────────────────────
	// Two strategies behind one polling contract:
	//   1) Native sheet via Credential Manager; nothing opens in a browser.
	//   2) Browser fallback (code + poll) when the native sheet can't be used.
	// Cancelling the sheet deliberately does NOT fall back: the user chose
	// not to sign in with Google.
	private static final String API = BuildConfig.PATCHES_URL.replaceAll("/patches/?$", "");
	// WAIT|<code> -> OK|<account>|<ticket>[|1] or ERR|<message>.
	// Read and cleared via googlePoll().
	private static volatile String sGState = "";
	private static volatile int sGRun = 0;  // cancels a superseded/backed-out flow
	
	// Native-sheet bridge. Written off the waiting thread and read by it, so
	// both are volatile; they are reset before the request is posted so the
	// waiting thread can't see a stale result.
	private static volatile String sNToken = null;
	private static volatile int sNWhy = 0;  // 0 fail, 1 ok, 2 cancelled, 3 unavailable/error
	
	public static void googleStart() {
		// Each start takes a new run number; any older flow sees run != sGRun and drops its
		// result.
		final int run = ++sGRun;
		sGState = "WAIT|";
		new Thread(new Runnable() { public void run() {
			// Native sheet first. If it returns 0 (or throws), the code/poll
			// browser flow picks up; a cancellation does not fall back.
			boolean handled = false;
			try { handled = googleNative(run) == 1; } catch (Throwable t) {}
			// The run check keeps a cancelled or superseded flow from opening the browser.
			if (!handled && run == sGRun) googleBrowser(run);
		} }).start();
	}
	
	// Native round trip. Returns 1 if it took the flow to a terminal state
	// (signed in, cancelled, or failed), 0 so the caller can fall back to the
	// browser. OK|/ERR| written to sGState here.
	private static int googleNative(final int run) throws Exception {
		final Activity act = sAct;
		if (act == null) return 0;  // no game window captured, let the browser flow open it
		JSONObject cfg;
		try {
			cfg = postJson(API + "/game/google/nonce", new JSONObject());
		} catch (Exception e) {
			// The browser flow would fail identically, so report it here and
			// skip the fallback.
			sGState = "ERR|Can't reach the server. Check your internet and try again.";
			return 1;
		}
		final String nonce = cfg.optString("nonce", "");
		final String clientId = cfg.optString("clientId", "");
		// Checked after the network call, since the user may have backed out while it ran.
		if (run != sGRun) return 1;
		if (nonce.isEmpty() || !clientId.endsWith(".apps.googleusercontent.com")) {
			// No usable config: show a server error if there is one,
			// otherwise let the browser flow open it.
			if (cfg.has("error")) { sGState = "ERR|" + cfg.optString("error"); return 1; }
			return 0;
		}
		
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// Reset before the sheet is posted, so a result left by an earlier request can't be read
		// as this one's.
		sNToken = null;
		sNWhy = 0;
		act.runOnUiThread(new Runnable() { public void run() {
			try {
				GetGoogleIdOption opt = new GetGoogleIdOption.Builder()
					.setFilterByAuthorizedAccounts(false)
					.setServerClientId(clientId)
					.setNonce(nonce)
					.setAutoSelectEnabled(true)
					.build();
				GetCredentialRequest req = new GetCredentialRequest.Builder()
					.addCredentialOption(opt).build();
				// Each callback runs on a new thread, never on the UI thread the sheet was posted
				// from.
				Executor exec = new Executor() {
					public void execute(Runnable r) { new Thread(r).start(); }
				};
				// This signal is never cancelled; the 180 s latch wait is the only bound on the
				// wait.
				CredentialManager.create(act).getCredentialAsync(act, req,
					new CancellationSignal(), exec,
					new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
					public void onResult(GetCredentialResponse res) {
						try {
							Credential c = res.getCredential();
							if (c instanceof CustomCredential
								&& GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
									.equals(c.getType())) {
								GoogleIdTokenCredential g = GoogleIdTokenCredential
									.createFrom(((CustomCredential)c).getData());
								sNToken = g.getIdToken();
								sNWhy = 1;
							} else sNWhy = 3;
						} catch (Throwable t) { sNWhy = 3; }
						done.countDown();
					}
					public void onError(GetCredentialException e) {
						// Cancellation is terminal; any other error falls
						// back to the browser.
						sNWhy = (e instanceof GetCredentialCancellationException) ? 2 : 3;
						// Type and message only.
						android.util.Log.i("MU", "Google native: "
							+ e.getClass().getSimpleName() + " " + e.getMessage());
						done.countDown();
					}
				});
			} catch (Throwable t) {
				android.util.Log.i("MU", "Google native: can't start " + t);
				sNWhy = 3;  // sheet never appeared - eligible for browser fallback
				done.countDown();
			}
		} });
		
		// A timeout is terminal and does not fall back to the browser.
		if (!done.await(180, TimeUnit.SECONDS)) {
			if (run == sGRun)
				sGState = "ERR|Google sign-in timed out. Please try again.";
			return 1;
		}
		if (run != sGRun) return 1;
		// An empty message after ERR| tells the caller the user cancelled, so nothing needs to be
		// shown.
		if (sNWhy == 2) { sGState = "ERR|"; return 1; }  // cancelled: no browser, nothing to report
		if (sNWhy != 1 || sNToken == null || sNToken.isEmpty()) return 0;  // no credential: browser fallback
		
		// Exchange the credential for a ticket.
		JSONObject r;
		try {
			r = postJson(API + "/game/google/native",
				new JSONObject().put("credential", sNToken));
		} catch (Exception e) {
			sGState = "ERR|Can't reach the server. Check your internet and try again.";
			return 1;
		} finally {
			// Single use - drop the ID token whatever the outcome.
			sNToken = null;
		}
		if (run != sGRun) return 1;
		if (r.optString("status", "").equals("ok")) {
			String account = r.optString("account", "");
			String ticket = r.optString("ticket", "");
			// A trailing |1 means the server reports the account was newly created; only the
			// native path sends it.
			sGState = (account.isEmpty() || ticket.isEmpty())
				? "ERR|Something went wrong. Please try again."
				: "OK|" + account + "|" + ticket
					+ (r.optBoolean("created", false) ? "|1" : "");
		} else sGState = "ERR|" + r.optString("error",
			"Google sign-in failed. Please try again.");
		return 1;
	}
	
	// Code + poll fallback: opens the sign-in page in the browser and polls
	// the server until the flow completes, expires or is cancelled.
	private static void googleBrowser(final int run) {
		// "~" marks the wait before the server has issued a code.
		sGState = "WAIT|~";
		new Thread(new Runnable() { public void run() {
		try {
			JSONObject r = postJson(API + "/game/google/begin", new JSONObject());
			if (run != sGRun) return;
			String code = r.optString("code", "");
			String secret = r.optString("secret", "");
			String url = r.optString("url", "");
			// Only https links are opened in the browser.
			if (code.isEmpty() || secret.isEmpty() || !url.startsWith("https://")) {
				sGState = "ERR|" + r.optString("error",
					"Google sign-in is not available right now.");
				return;
			}
			sGState = "WAIT|" + code;
			// Open the browser AFTER the code is displayed.
			// (FLAG_ACTIVITY_NEW_TASK lets it start from the application
			// context.)
			Context ctx = sCtx;
			if (ctx != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			}
			long deadline = System.currentTimeMillis()
				+ Math.max(60, Math.min(600, r.optInt("expiresIn", 300))) * 1000L;
			while (run == sGRun && System.currentTimeMillis() < deadline) {
				Thread.sleep(2000);
				if (run != sGRun) return;
				JSONObject p;
				try { p = postJson(API + "/game/google/poll",
						new JSONObject().put("secret", secret)); }
				catch (Exception e) { continue; }
				String status = p.optString("status", "");
				if (run != sGRun) return;
				if (status.equals("ok")) {
					String account = p.optString("account", "");
					String ticket = p.optString("ticket", "");
					sGState = (account.isEmpty() || ticket.isEmpty())
						? "ERR|Something went wrong. Please try again."
						: "OK|" + account + "|" + ticket;
					return;
				}
				if (status.equals("expired")) {
					sGState = "ERR|" + p.optString("error",
						"Google sign-in timed out. Please try again.");
					return;
				}
				// pending: keep waiting
			}
			if (run == sGRun) sGState = "ERR|Google sign-in timed out. Please try again.";
		} catch (Exception e) {
			if (run == sGRun) sGState = "ERR|Can't reach the server. Check your internet and try again.";
		}
		} }).start();
	}
	
	// Reads and clears the terminal states in one call so a result is
	// consumed once.
	public static String googlePoll() {
		// OK| and ERR| results are returned once and then cleared; WAIT| results stay put so the
		// caller can keep showing the code.
		String s = sGState;
		// WAIT| and any in-flight state stay put.
		if (s.startsWith("OK|") || s.startsWith("ERR|")) {
			sGState = "";
			return s;
		}
		return s;
	}

	// Backing out abandons the flow: bumping sGRun makes any running flow
	// ignore its result.
	public static void googleCancel() {
		// Clearing the state to "" makes googlePoll return nothing until a new googleStart.
		sGRun++;
		sGState = "";
	}
	
	// ── Live board ──────────────────────────────────────────────────────
	// Fetched on a background thread; only the finished payload crosses
	// back: "GAME-BOARD…" or "ERR".
	private static volatile String sBoard = "";
	private static volatile boolean sBoardBusy = false;
	
	public static void boardStart() {
		// Only one fetch runs at a time; a call made during a fetch is ignored, and that fetch's
		// result still arrives.
		if (sBoardBusy) return;
		sBoardBusy = true;
		sBoard = "";
		new Thread(new Runnable() { public void run() {
			String status = "ERR";
			try {
				HttpURLConnection conn = (HttpURLConnection)
					new URL(API + "/game/board").openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				conn.setRequestProperty("User-Agent",
					"GameClient-Mobile/" + BuildConfig.VERSION_CODE);
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int n;
					// Reading stops once about 250 KB is buffered, so a longer board is cut short.
					try {
						while ((n = is.read(buf)) > 0 && bo.size() < 250_000)
							bo.write(buf, 0, n);
					} finally {
						is.close();
					}
					String body = bo.toString("UTF-8");
					// Non-200 replies and bodies without the GAME-BOARD prefix both become "ERR".
					status = body.startsWith("GAME-BOARD") ? body : "ERR";
				}
				conn.disconnect();
			} catch (Exception e) {}
			// The result is published before busy is cleared. A later boardStart wipes any result
			// boardPoll hasn't taken yet.
			sBoard = status;
			sBoardBusy = false;
		} }).start();
	}
	
	// Always "0" in this build.
	public static String playStore() {
		return "0";
	}
	
	// Reads and clears a finished board payload; "" while none is ready.
	public static String boardPoll() {
		String s = sBoard;
		if (!s.isEmpty()) sBoard = "";
		return s;
	}
	
	// Always "0" in this build.
	public static String playBuild() {
		return "0";
	}
	
	// Kills the process shortly after, from the main thread.
	private static void endProcessSoon() {
		// The kill is posted to the main looper 600 ms later, so work already queued there runs
		// first.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() { android.os.Process.killProcess(android.os.Process.myPid()); }
		}, 600);
	}
	
	// Opens the patcher in a fresh task and ends the game process.
	public static void openUpdate() {
		final Activity a = sAct;
		if (a == null) return;
		a.runOnUiThread(new Runnable() { public void run() {
			try {
				Intent i = new Intent(a, PatchActivity.class);
				// CLEAR_TASK with NEW_TASK starts the patcher as the only activity in its task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				a.startActivity(i);
			} catch (Exception ignore) {}
			// Always end the game, whether or not PatchActivity launched.
			endProcessSoon();
		} });
	}
	
	// Opens the register page in the browser.
	public static void openRegister() {
		Context ctx = sCtx;
		if (ctx == null) return;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://gameserver.example/register.html"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		} catch (Exception ignore) {}
	}
	
	public static void exitGame() {
		final Activity a = sAct;
		if (a == null) {
			// No captured Activity - still end the process.
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		a.runOnUiThread(new Runnable() { public void run() {
			// finishAffinity closes this task's activities before the delayed kill ends the
			// process.
			try { a.finishAffinity(); } catch (Exception ignore) {}
			endProcessSoon();
		} });
	}
	
	// ── one-tap persistent store ────────────────────────────────────────
	// Bridge to OneTapStore; calls are serialized on OT_LOCK.
	private static final Object OT_LOCK = new Object();

	public static String onetap(String op, String a, String b) {
		// Any failure, or no context yet, returns "".
		try {
			// Below API 23 every op except "ok" returns "".
			if (Build.VERSION.SDK_INT < 23) {
				// The store needs API 23+; below that only "ok" answers "0".
				return op.equals("ok") ? "0" : "";
			}
			Context c = sCtx;
			if (c == null) return "";
			synchronized (OT_LOCK) {
				// Null arguments are passed on as "".
				return OneTapStore.run(c, op, a == null ? "" : a, b == null ? "" : b);
			}
		} catch (Throwable t) { return ""; }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard height is read from insets, so the window doesn't
		// resize for the IME.
		try { getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); } catch (Throwable ignore) {}
		final View root = getWindow().getDecorView();
		// The statics are set before the layout listener is added, so the first measurement finds
		// them in place.
		sRoot = root;
		sCtx = getApplicationContext();
		sAct = this;
		root.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() { public void onGlobalLayout() { measureKeyboard(root); } });
	}
}
