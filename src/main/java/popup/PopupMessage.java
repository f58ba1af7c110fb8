package popup;

import android.os.Parcel;
import android.os.Parcelable;

import chats.ChatType;
import chats.MessageType;

/**
 * A message shown in the new-message popup: who sent it (jabberid, display name), in which chat,
 * the text, its id and kind, and the popup title. It travels in broadcasts as a Parcelable.
 * enableRead marks it seen in the popup, after which its chat is told it was displayed.
 */
public class PopupMessage implements Parcelable {

    private final String jabberid;
    private final String message;
    private final String name;
    private final ChatType chatType;
    private final String messageid;
    private final MessageType messageType;
    private final String popupTitle;
    private boolean read = false;

    public PopupMessage(String jabberid, String message, String name, ChatType chatType,
                        String messageid, MessageType messageType, String popupTitle) {
        this.jabberid = jabberid;
        this.message = message == null ? "" : message;
        this.name = name == null ? "" : name;
        this.chatType = chatType;
        this.messageid = messageid;
        this.messageType = messageType;
        this.popupTitle = popupTitle;
    }

    /** The chat the message belongs to: the sender for one-to-one chats, else the chat's id. */
    public String getChatid() {
        return jabberid;
    }

    public String getJabberid() {
        return jabberid;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getMessageid() {
        return messageid;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public boolean isSingleChat() {
        return chatType == ChatType.SINGLE_CHAT;
    }

    public boolean isGroupChat() {
        return chatType == ChatType.GROUP_CHAT;
    }

    public boolean isRoom() {
        return chatType == ChatType.ROOM;
    }

    public boolean isAnnouncement() {
        return chatType == ChatType.ANNOUNCEMENT;
    }

    /** A file or voice message, shown as "name text". */
    public boolean isFile() {
        return messageType == MessageType.FILE || messageType == MessageType.FILE_REPLY || messageType == MessageType.AUDIO;
    }

    public boolean isRead() {
        return read;
    }

    public void enableRead() {
        read = true;
    }

    protected PopupMessage(Parcel in) {
        jabberid = in.readString();
        message = in.readString();
        name = in.readString();
        chatType = ChatType.values()[in.readInt()];
        messageid = in.readString();
        messageType = MessageType.values()[in.readInt()];
        popupTitle = in.readString();
        read = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jabberid);
        dest.writeString(message);
        dest.writeString(name);
        dest.writeInt(chatType.ordinal());
        dest.writeString(messageid);
        dest.writeInt(messageType.ordinal());
        dest.writeString(popupTitle);
        dest.writeInt(read ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PopupMessage> CREATOR = new Creator<PopupMessage>() {
        @Override
        public PopupMessage createFromParcel(Parcel in) {
            return new PopupMessage(in);
        }

        @Override
        public PopupMessage[] newArray(int size) {
            return new PopupMessage[size];
        }
    };
}
