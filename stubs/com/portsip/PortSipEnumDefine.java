// Stand-in for the constants of the proprietary SIP/media SDK: only the audio devices the app uses.
package com.portsip;

public class PortSipEnumDefine {
    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE, WIRED_HEADSET, BLUETOOTH, NONE
    }
}
