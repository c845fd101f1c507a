/* Bare stand-in for a bundled plugin's internal type (the font loader's typeface update); only the members that the shared dispatchers touch. */
package text;

import android.graphics.Typeface;

import java.lang.ref.WeakReference;

import widget.TypefaceTarget;

public class TypefaceUpdate implements Runnable {
    public final WeakReference<?> targetRef;
    public final Typeface typeface;

    public TypefaceUpdate(WeakReference<?> targetRef, Typeface typeface) {
        this.targetRef = targetRef;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        TypefaceTarget target = (TypefaceTarget) targetRef.get();
        if (target != null) {
            target.textView.setTypeface(typeface);
        }
    }
}
