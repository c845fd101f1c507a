/* Bare stand-in for a bundled plugin's internal type (a coroutine job); only the members that the shared dispatchers touch. */
package x1;

public interface p_2 {
}
