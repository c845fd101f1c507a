/* Bare stand-in for a Flutter platform view controller used by a bundled plugin branch. */
package io.flutter.plugin.platform;

public class p_2 {
    public void e(boolean enabled) {
    }
}
