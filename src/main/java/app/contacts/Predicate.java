/*
 * Single-method test on a value of type T, true when it matches.
 */
package app.contacts;

public interface Predicate<T> {
    public boolean apply(T type);
}
