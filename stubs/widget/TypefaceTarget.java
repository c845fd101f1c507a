/* Bare stand-in for a bundled plugin's internal type (the font loader's target view); only the members that the shared dispatchers touch. */
package widget;

import android.widget.TextView;

public class TypefaceTarget {
    public TextView textView;
}
