// Stand-in for the LeChange (Dahua) open API, com.lechange.opensdk.api.LCOpenSDK_Api (not served on
// Maven Central): the cloud request the app's Business makes. It answers from the stand-in's
// cloud state (LeChangeLan): whether a device is bound to an account, and whether that is the
// caller's; a request without the account's token is refused.
package com.lechange.opensdk.api;

import com.lechange.opensdk.LeChangeLan;
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot;

public class LCOpenSDK_Api {
    public static CheckDeviceBindOrNot.Response checkDeviceBindOrNot(CheckDeviceBindOrNot request) throws Exception {
        if (request.data.token == null || request.data.token.isEmpty()) throw new Exception("TK1002 token required");
        LeChangeLan.Camera camera = LeChangeLan.bySerial(request.data.deviceId);
        CheckDeviceBindOrNot.Response response = new CheckDeviceBindOrNot.Response();
        response.data.isBind = camera != null && camera.isBound();
        response.data.isMine = response.data.isBind;
        return response;
    }
}
