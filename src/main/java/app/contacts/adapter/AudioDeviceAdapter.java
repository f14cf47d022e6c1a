/*
 * Shows the call audio output devices as icon buttons in a list. A caller first turns the device
 * set into an ordered list with filterAvailableDevices and passes that list to the adapter. Each
 * row is then an ImageButton whose drawable comes from setDeviceIcon. setDeviceIcon is static, so
 * other views can use the same big or small icons.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.portsip.PortSipEnumDefine.AudioDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ng.stn.app.enterprise.R;

public class AudioDeviceAdapter  extends BaseAdapter {

    /**
     * May be null, in which case getCount reports zero rows.
     */
    List<AudioDevice> devices;

    Context context;


    public AudioDeviceAdapter(Context context, List<AudioDevice> devices)
    {
        this.devices=devices;
        this.context=context;

    }

    /**
     * Builds the list in a fixed order (earpiece, speaker, Bluetooth, wired headset) whatever
     * order the set iterates in, so each device keeps a stable position. Devices other than these
     * four are dropped, and a null set gives an empty list. Example: {WIRED_HEADSET, EARPIECE}
     * gives [EARPIECE, WIRED_HEADSET].
     */
    public static List<AudioDevice> filterAvailableDevices(Set<AudioDevice> availableAudioDevices)
    {
        List<AudioDevice> availableDevices=new ArrayList<AudioDevice>();
        if (availableAudioDevices!=null) {
            if (availableAudioDevices.contains(AudioDevice.EARPIECE)){
                availableDevices.add(AudioDevice.EARPIECE);
            }
            if (availableAudioDevices.contains(AudioDevice.SPEAKER_PHONE)){
                availableDevices.add(AudioDevice.SPEAKER_PHONE);
            }
            if (availableAudioDevices.contains(AudioDevice.BLUETOOTH)){
                availableDevices.add(AudioDevice.BLUETOOTH);
            }
            if (availableAudioDevices.contains(AudioDevice.WIRED_HEADSET)){
                availableDevices.add(AudioDevice.WIRED_HEADSET);
            }
        }
        return availableDevices;
    }

    public static void setDeviceIcon(ImageButton button, AudioDevice d,boolean big)
    {
        int resid = R.drawable.call_telephone_receiver_ico;    // 听筒
        // Any enum value the switch does not name falls back to the earpiece icon in the requested
        // size.
        int defaultresid = big?R.drawable.call_telephone_receiver_ico:R.drawable.call_telephone_receiver_smaall_ico;
        switch (d)
        {
            case EARPIECE: // 听筒
            {
                resid= big?R.drawable.call_telephone_receiver_ico:R.drawable.call_telephone_receiver_smaall_ico;
            }
            break;
            case SPEAKER_PHONE: // 外放
            {
                resid= big?R.drawable.call_speaker_ico:R.drawable.call_speaker_small_ico;
            }
            break;
            case WIRED_HEADSET: // 耳机
            {
                resid= big?R.drawable.call_headset_ico:R.drawable.call_headset_small_ico;
            }
            break;
            case BLUETOOTH: // 蓝牙
            {
                resid= big?R.drawable.call_bluetooth_ico:R.drawable.call_bluetooth_small_ico;
            }
            break;
            default:
                resid=defaultresid;
        }
        button.setImageResource(resid);

    }

    @Override
    public int getCount() {
        return devices!=null? devices.size():0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (devices.size()>position)
        {
            return devices.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioDevice d = (AudioDevice) getItem(position);

        // A new button is built on every call and convertView is ignored, so no row view is
        // recycled.
        ImageButton img = new ImageButton(context);
        setDeviceIcon(img, d,false);
        return img;
    }

}
