/*
 * Single-method callback interface, invoked with the IoSession it concerns.
 */
package com.csw.listener;

import org.braletor.connector.bean.IoSession;

public interface OnOpenedListener {
    void onOpened(IoSession ios);
}
