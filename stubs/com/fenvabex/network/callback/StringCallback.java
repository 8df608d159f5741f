package com.fenvabex.network.callback;

/**
 * Small working replacement for the maker's network library (com.fenvabex.network): what a
 * request answers, called on the main thread.
 */
public interface StringCallback {
    /** The body of a 2xx answer, as text. */
    void onSuccess(String result);

    /** No answer, or an answer that is not 2xx. */
    void onFailure(Throwable e);
}
