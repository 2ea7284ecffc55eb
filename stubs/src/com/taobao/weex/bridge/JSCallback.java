/* Stand-in for the page engine's script callback type: invoke answers once, invokeAndKeepAlive again and again. */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
