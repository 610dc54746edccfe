package com.util;

/**
 * What a caller does with a server reply: status 1, another status, an HTTP failure, or -1 (log in
 * again).
 */
public interface HttpResultProcess {
    void succeed(String message, String data);

    void failed(String message);

    void error(String message);

    void noLogin(String message);
}
