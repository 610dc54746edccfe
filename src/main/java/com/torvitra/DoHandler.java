/*
 * A callback that BaseActivity and BaseFragment use to pass each accepted message to their
 * subclass.
 */
package com.torvitra;

import android.os.Message;

public interface DoHandler {
    void doMessage(Message msg);
}
