/*
 * A task that takes no argument and returns a value, such as Done.
 */
package functions;

public interface Action {
    Object run();
}
