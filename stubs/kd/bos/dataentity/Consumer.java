/*
 * Stand-in for the host platform's Consumer: a callback that takes one value.
 */
package kd.bos.dataentity;

public interface Consumer<T> {

    void accept(T t);
}
