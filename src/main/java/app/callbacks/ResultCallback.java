/*
 * A single-method callback that receives a Result wrapping a T.
 */
package app.callbacks;

public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
