/*
 * Both the holder and the PortSipSdk are created eagerly as static fields when the class loads, so
 * every caller shares one engine; isAvailable only checks that field for null.
 */
package contacts;

import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

/**
 * Holds the one SIP engine of the process.
 */
public class AccountStore {
    private static final AccountStore instance = new AccountStore();
    private static final PortSipSdk sipSdk = new PortSipSdk();

    public static AccountStore getInstance() {
        return instance;
    }

    public static PortSipSdk getSipSdk() {
        return sipSdk;
    }

    public boolean isAvailable() {
        return sipSdk != null;
    }

    public void setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        sipSdk.setAudioDevice(device);
    }
}
