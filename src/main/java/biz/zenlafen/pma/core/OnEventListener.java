package biz.zenlafen.pma.core;

/**
 * Receives the outcome of a GlobalAsyncTask on the UI thread.
 */
public interface OnEventListener<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
