// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlNode;

/** A file offered to this user (the server's si offer, WIRE.md section 6) with the fork's flags. */
public class FileTransferRequest {
    private final FileTransferNegotiator negotiator;
    private final IQ offer;
    private final XmlNode si;
    private volatile boolean answered;

    FileTransferRequest(FileTransferNegotiator negotiator, IQ offer) {
        this.negotiator = negotiator;
        this.offer = offer;
        this.si = offer.getChildElement();
    }

    IQ getOffer() {
        return offer;
    }

    synchronized boolean markAnswered() {
        boolean was = answered;
        answered = true;
        return !was;
    }

    private String attr(String name) {
        return si.attr(name);
    }

    private boolean flag(String name) {
        String v = si.attr(name);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    public String getFileName() { return attr("name"); }

    public long getFileSize() {
        try {
            return Long.parseLong(attr("size"));
        } catch (Exception e) {
            return 0L;
        }
    }

    public String getRequestor() { return offer.getFrom(); }
    public String getTo() { return offer.getTo(); }
    public String getStreamID() { return attr("id"); }
    public String getFdescription() { return attr("fdescription"); }
    public boolean getClientUpdate() { return flag("clientupdate"); }
    public boolean getSilent() { return flag("silent"); }
    public String getMessageid() { return attr("messageid"); }
    public boolean getOffline() { return flag("offline"); }
    public String getDt() { return attr("dt"); }
    public String getOrgHash() { return attr("orghash"); }
    public String getHash() { return attr("hash"); }
    public String getRSID() { return attr("rsid"); }
    public boolean isDriveFile() { return flag("drivefile"); }
    public String getPluginId() { return attr("pluginid"); }
    public boolean isDownloadResponse() { return flag("downloadresponse"); }
    public boolean isRetryFile() { return flag("retryfile"); }
    public String getChatroomkey() { return attr("chatroomkey"); }
    public boolean isServerfirst() { return flag("serverfirst"); }
    public boolean isChatRoom() { return flag("chatroom"); }
    public boolean isDownloadLog() { return flag("downloadlog"); }
    public boolean isDownloadRoomProfile() { return flag("downloadroomprofile"); }
    public boolean isDownloadCalendarFile() { return flag("downloadcalendarfile"); }
    public String getEnckey() { return attr("enckey"); }
    public String getDriveVersionKey() { return attr("driveversionkey"); }
    public String getDriveCreatedBy() { return attr("drivecreatedby"); }
    public String getDriveCreatedByName() { return attr("drivecreatedbyname"); }

    boolean isEncrypted() {
        return flag("encrypted");
    }

    /** Takes the offer; the data flows once recieveFile/receiveFile is called. */
    public IncomingFileTransfer accept() {
        return new IncomingFileTransfer(negotiator, this);
    }

    /** Declines the offer (no effect once it was accepted with a receive call). */
    public void reject() {
        if (markAnswered()) negotiator.rejectOffer(this);
    }
}
