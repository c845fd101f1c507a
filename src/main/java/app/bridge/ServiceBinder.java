/*
 * Binder subclass that declares no members of its own.
 */
package app.bridge;

import android.os.Binder;

public final class ServiceBinder extends Binder {
}
