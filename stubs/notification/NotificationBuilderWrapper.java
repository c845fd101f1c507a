/* Bare stand-in for a bundled plugin's internal type (the recorder's state stream handler); only the members that the shared dispatchers touch. */
package notification;

public class NotificationBuilderWrapper {
    public Object eventSink;
}
