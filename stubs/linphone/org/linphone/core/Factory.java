// Stand-in for org.linphone.core.Factory (linphone SDK; not served): creates the Core.
package org.linphone.core;

public class Factory {
    private static final Factory sInstance = new Factory();

    public static Factory instance() {
        return sInstance;
    }

    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        return new Core();
    }
}
