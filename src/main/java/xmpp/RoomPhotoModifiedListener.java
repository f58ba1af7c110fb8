/*
 * Reacts to room-photo change notifications from the XMPP connection. The listener registers
 * itself as both filter and listener when constructed. For each message with command "114", the
 * body is read as the room's new photo key. The old cached photo is deleted, the room row and chat
 * state get the new key, and RoomAvatar is asked to fetch the new image, passing the room's stored
 * rsid.
 */
package xmpp;

import android.content.ContentValues;
import android.database.Cursor;

import chats.GroupChat;

import database.DataBaseAdapter;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public class RoomPhotoModifiedListener
  implements PacketListener, PacketFilter
{
  private MyApplication myApplication;
  private Message message = null;
  
  public RoomPhotoModifiedListener(MyApplication app, XMPPConnection connection)
  {
    this.myApplication = app;
    connection.addPacketListener(this, this);
  }
  
  /**
   * Accepts only Message packets whose cmd is "114". It also keeps the last message it saw in a
   * field that processPacket does not read.
   */
  public boolean accept(Packet p)
  {
    if ((p instanceof Message))
    {
      this.message = ((Message)p);
      String cmd = this.message.getCmd();
      if ((cmd != null) && (cmd.equals("114"))) {
        return true;
      }
    }
    return false;
  }
  
  public void processPacket(Packet packet)
  {
    Message message = (Message)packet;
    
    String skey = message.getBody();
    if (skey == null) {
      return;
    }
    DataBaseAdapter dataBaseAdapter = this.myApplication.getDataBaseAdapter();
    RoomAvatar roomAvatar = RoomAvatar.getSharedInstance();
    String bareFrom = StringUtils.parseBareAddress(message.getFrom());
    String rsid = null;
    
    String[] cols = { "pkey", "rsid" };
    Cursor cursor = dataBaseAdapter.getRoom(bareFrom, cols);
    // If the room has no row, rsid stays null and there is no old photo to delete.
    if (cursor.moveToFirst())
    {
      String pkey = cursor.getString(0);
      rsid = cursor.getString(1);
      // The old file is removed so the new key does not coexist with a stale image.
      if ((pkey != null) && (!pkey.isEmpty())) {
        roomAvatar.delete(pkey);
      }
    }
    cursor.close();
    
    ContentValues values = new ContentValues();
    values.put("pkey", skey);
    dataBaseAdapter.updateRoom(bareFrom, values);
    
    HashMap<String, String> map_pkeys = new HashMap();
    map_pkeys.put(bareFrom, skey);
    // Queued through RoomAvatar, which sends nothing when the file for skey already exists in the
    // cache.
    roomAvatar.request(map_pkeys, rsid);
    
    GroupChat.updatePhotoKey(this.myApplication, bareFrom, skey);
  }
}
