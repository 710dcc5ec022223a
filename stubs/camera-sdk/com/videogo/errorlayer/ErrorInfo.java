// Stand-in for the EZVIZ (Hikvision) SDK's error object, com.videogo.errorlayer.ErrorInfo (not served
// on Maven Central). The app only prints it.
package com.videogo.errorlayer;

public class ErrorInfo {
    public int errorCode;
    public String description;

    public ErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() {
        return "ErrorInfo{errorCode=" + errorCode + ", description=" + description + "}";
    }
}
