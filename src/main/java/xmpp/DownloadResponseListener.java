package xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class DownloadResponseListener implements PacketListener {
	private MyApplication app = null;
	public DownloadResponseListener(MyApplication app) {
		this.app = app;
		app.client.getConnection().addPacketListener(this, new PacketFilter() {
			private Message message = null;

			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {
					message = (Message) packet;
					return message.getCmd() != null
							&& message.getCmd().equals("67");
				} else
					return false;
			}
		});
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		if (message.isDriveFile()) {
			DriveFileDownloadHandler.getInstance().fileNotFound(message.getBody(), message.getFileName());
		}
	}
}
