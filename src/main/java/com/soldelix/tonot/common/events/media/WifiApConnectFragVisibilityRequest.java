/*
 * Event request whose id is fixed by the constructor and whose public visible field carries the
 * requested visibility, default false.
 */
package com.soldelix.tonot.common.events.media;

import com.soldelix.tonot.sdk.event.Request;

// 请求WifiApConnectFrag是否显示
public class WifiApConnectFragVisibilityRequest extends Request{
    public WifiApConnectFragVisibilityRequest() {
        id = "WifiApConnectFragVisibilityRequest";
    }

    public boolean visible; // 是否可见

}
