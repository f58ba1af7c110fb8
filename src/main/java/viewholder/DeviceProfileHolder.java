/*
 * Finds the text and image views of one device profile row once: device name, host name, operating
 * system, last time, active-now label, device picture and key icon. The fields are public, and the
 * code filling the row sets them directly.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class DeviceProfileHolder
{
    public TextView txtViewDevice=null;
    public TextView txtViewHostName =null;

    public TextView txtViewOs =null;
    public TextView txtViewActiveNow =null;
    public TextView txtViewTime =null;

    public ImageView imgViewDevice =null;
    public ImageView imgViewKey =null;

    /**
     * Lookups are by id under root; an id absent from the layout leaves its field null, with no
     * error raised here.
     */
    public DeviceProfileHolder(View root)
    {
        txtViewDevice = root.findViewById(R.id.layout_device_profile_txtview_device);
        txtViewHostName = root.findViewById(R.id.layout_device_profile_txtview_hostname);
        txtViewOs = root.findViewById(R.id.layout_device_profile_txtview_os);
        txtViewTime = root.findViewById(R.id.layout_device_profile_txtview_time);
        txtViewActiveNow = root.findViewById(R.id.layout_device_profile_txtview_activenow);
        imgViewDevice = root.findViewById(R.id.layout_device_profile_imgview_device);
        imgViewKey = root.findViewById(R.id.layout_device_profile_imgview_key);
    }
}
