/*
 * Lists the kinds of request error and maps one kind to a message from string resources. The
 * network check comes first and takes priority: with no connection, every kind yields the
 * disconnect message, whatever type was passed.
 */
package com.net;

import android.content.Context;

import com.fenrozo.siping.TorviTra.R;
import com.util.NetworkUtil;

public enum  ErrorType {
    ErrorApiForbidden,
    ErrorNoOnceAndNext,
    ErrorLoginFailure, ErrorJsonFailure, ErrorGetProfileFailure;

    /**
     * Needs a non-null context for both the connectivity check and the resources. With a
     * connection present, a null type would throw when the switch runs.
     */
    public static String errorMessage(Context cxt, ErrorType type) {
        String errorMsg;
        boolean isNetAvailable = NetworkUtil .isNetworkAvailable(cxt);

        if (isNetAvailable == false) {
            errorMsg = cxt.getResources().getString(R.string.error_network_disconnect);
        } else {
            switch (type) {
                case ErrorApiForbidden:
                    errorMsg = cxt.getResources().getString(R.string.error_network_exception);
                    break;
                case ErrorNoOnceAndNext:
                    errorMsg = cxt.getResources().getString(R.string.error_obtain_once);
                    break;
                case ErrorLoginFailure:
                    errorMsg = cxt.getResources().getString(R.string.error_login);
                    break;
                case ErrorGetProfileFailure:
                    errorMsg = cxt.getResources().getString(R.string.error_get_profile);
                    break;
                case ErrorJsonFailure:
                    errorMsg = cxt.getResources().getString(R.string.error_json);
                    break;
                // This branch is reached only by a constant that has no case of its own, and each
                // of the five current constants has one.
                default:
                    errorMsg = cxt.getResources().getString(R.string.error_unknown);
                    break;
            }
        }

        return errorMsg;
    }
}
