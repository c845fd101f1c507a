/* Bare stand-in for a bundled plugin's internal type (the font loader's typeface update); only the members that the shared dispatchers touch. */
package text;

import android.graphics.Typeface;

import java.lang.ref.WeakReference;

public class TypefaceUpdate implements Runnable {
    public TypefaceUpdate(WeakReference<?> targetRef, Typeface typeface) {
    }

    @Override
    public void run() {
    }
}
