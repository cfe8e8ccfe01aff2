// Stand-in for SDL2's Java side (org.libsdl.app.SDLActivity), which no registry serves. The real
// one loads the native engine (libSDL2, libmain) and runs the game on its own thread; native code
// can't load here, so this only says which libraries it would load and shows the game surface.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    protected static SDLSurface mSurface;

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) System.out.println("SDL stand-in: would load lib" + lib + ".so");
        mSurface = new SDLSurface(this);
        setContentView(mSurface);
    }
}
