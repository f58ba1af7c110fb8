package xmpp;

import android.util.Log;

import deviceinfo.DeviceProfile;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.VCard;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class DeviceInfoListener implements PacketListener {



    private XMPPConnection connection = null;
    private IQ iq = null;

    private MyApplication app = null;
    private String ram = null, osinfo = null, model = null, bit = null;


    public DeviceInfoListener(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
        connection.addPacketListener(this, new IQTypeFilter(IQ.Type.GET));
    }

    @Override
    public void processPacket(Packet packet) {

        iq = (IQ) packet;
        if (iq instanceof VCard) {
            Log.v("DeviceInfo", "vcard requested");

            try {

                if (ram == null)
                    ram = DeviceProfile.getRamSizeAsString(app);

                if (osinfo == null)
                    osinfo = DeviceProfile.getOSInfoAsString();

                if (model == null)
                    model = DeviceProfile.getDeviceModelAsString();

                if (bit == null) {
                    if (DeviceProfile.is32bit())
                        bit = "32 bit";
                    else
                        bit = "64 bit";
                }

                VCard vCard = new VCard();
                vCard.setType(IQ.Type.RESULT);
                vCard.setField("OS", osinfo);
                vCard.setField("RAM", ram);
                vCard.setField("VERSION", app.getString(R.string.version));
                vCard.setField("OSBIT", bit);
                vCard.setField("ROLE", app.MyRole);
                vCard.setField("NICKNAME", MyInfo.getName());
                vCard.setField("HOSTNAME", model);
                vCard.setField("USERNAME","");
                vCard.setField("PROCESSOR","");

                vCard.send(connection);

            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
