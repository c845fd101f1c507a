/* Bare stand-in for a bundled plugin's internal type (a webview reply constant); only the members that the shared dispatchers touch. */
package b1;

public final class ReplyFlags {
    public static int flags;
}
