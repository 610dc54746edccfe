/*
 * Callback for the outcome of a request: success with a message and typed data, a plain failure,
 * or a token failure.
 */
package com.net;

public interface HttpRequestHandler<E> {
    public void  onSuccess(String msg,E data);
    public void  onFailure(String msg);
    public void  tokenFailure(String msg);
}
