/*
 * A single-method predicate: test reports whether a value of type T passes.
 */
package co.valvilio;

interface Filter<T> {
    boolean test(T t);
}
