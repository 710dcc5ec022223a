// Stand-in for the LeChange (Dahua) open-API bean com.lechange.opensdk.api.bean.CheckDeviceBindOrNot
// (not served on Maven Central): the request object (the account's token and the device id) and its response, whose data tells whether the
// device is bound to a cloud account and whether that account is the caller's.
package com.lechange.opensdk.api.bean;

public class CheckDeviceBindOrNot {
    public RequestData data = new RequestData();

    public CheckDeviceBindOrNot() {
    }

    public static class RequestData {
        public String token;
        public String deviceId;
    }

    public static class Response {
        public ResponseData data = new ResponseData();

        public static class ResponseData {
            public boolean isBind;
            public boolean isMine;
        }
    }
}
