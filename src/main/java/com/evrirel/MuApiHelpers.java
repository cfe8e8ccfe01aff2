/*
 * Puts four single platform calls behind static methods that callers reach through one class; each
 * method passes its arguments straight through and returns the platform result unchanged.
 */
package com.evrirel;

import android.media.AudioDeviceInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.view.PointerIcon;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

// Thin wrappers around calls from newer API levels.
public final class MuApiHelpers {

	public static int deviceId(AudioDeviceInfo d) {
		return d.getId();
	}

	/**
	 * Returns the builder without building it, so the caller adds any further key options and
	 * calls build().
	 */
	public static KeyGenParameterSpec.Builder newKeyGenBuilder(String alias, int purposes) {
		return new KeyGenParameterSpec.Builder(alias, purposes);
	}

	public static void setPointerIcon(SDLSurface surface, PointerIcon icon) {
		surface.setPointerIcon(icon);
	}

	public static boolean isInMultiWindow(SDLActivity a) {
		return a.isInMultiWindowMode();
	}
}
