/*
 * Single-method callback that receives an IoSession together with a byte array of data for it.
 */
package com.csw.listener;

import org.braletor.connector.bean.IoSession;

public interface OnReceiveListener {
    void onReceive(IoSession ios, byte[] bs);
}
