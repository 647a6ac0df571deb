/*
 * Single-method interface that receives a result of type T.
 */
package nz.co.dorravel.dorravel.model.core;

public interface Callback<T> {
    void call(T result);
}
