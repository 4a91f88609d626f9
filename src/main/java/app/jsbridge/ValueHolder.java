/*
 * A mutable box holding one value of type T, null until set.
 */
package app.jsbridge;

public final class ValueHolder<T>
{
    public T value;
}
