/*
 * A function from one object to another, called through invoke.
 */
package functions;

public interface ValueFunction {
    Object invoke(Object value);
}
