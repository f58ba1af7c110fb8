/*
 * Requests a chat-history archive over XMPP, receives it as a file transfer, unzips it into a
 * cache directory and replays each comma-separated line into one-to-one chats, announcements,
 * group rooms, reactions and poll votes. A single instance, created by initialize, holds the
 * shared state. requestDownloadHistory sends a custom message from a worker thread and waits for a
 * reply whose cmd is "90". setIncomingFileTransfer points the transfer at a file under the cache
 * directory and registers this object as its callback, and downloadStatus starts AsyncUnzip once
 * the transfer reports success. The downloadHistoryResponse field records the current stage, which
 * isDownloading reads, and progress text reaches the optional uiUpdate listener through the
 * handler.
 */
package xmpp;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;

import chats.Acknowledge;
import chats.Announcement;
import chats.Chat;
import chats.ChatLog;
import chats.ChatType;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;

import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.PrivaliaDateUtils;

import database.DataBaseAdapter;

import general.BroadCastUtil;
import general.Unzip;
import general.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import manager.DownloadCallback;

import model.PollVote;
import model.Reaction;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.Fragment_DownloadLog;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.filetransfer.IncomingFileTransferMonitor;

/**
 * Serves both as the packet filter for the reply collector and as the transfer callback, so the
 * same instance is passed to createPacketCollector and to setCallback.
 */
public class DownloadHistory implements PacketFilter,DownloadCallback
{
    /**
     * Stages of a history download, kept in the downloadHistoryResponse field and broadcast to
     * listeners; the trailing numbers match each constant's ordinal.
     */
    public static enum DownloadHistoryResponse
    {
        DOWNLOADHISTORY_FAILED, // 0
        DOWNLOADHISTORY_NOT_FOUND, //1
        DOWNLOADHISTORY_SUCCESSFUL, //2
        DOWNLOADHISTORY_REQUEST, //3
        DOWNLADHISTORY_PROGRESS, //4
        DOWNLOADHISTORY_UNZIP, // 5
        DOWNLOADHISTORY_UNZIP_FAILED, // 6
        DOWNLOADHISTORY_PARSE, //7
        DOWNLOADHISTORY_PARSE_SUCCESSFUL, // 8
        DOWNLOADHISTORY_NONE; // 9

        /**
         * Maps only 0, 1 and 2 back to a stage; any other value, for example 4, returns null
         * rather than DOWNLADHISTORY_PROGRESS.
         */
        static public DownloadHistoryResponse valuefromInt(int value)
        {
            switch (value)
            {
                case 0:
                    return DOWNLOADHISTORY_FAILED;
                case 1:
                    return DOWNLOADHISTORY_NOT_FOUND;
                case 2:
                    return DOWNLOADHISTORY_SUCCESSFUL;
                default:
                    return null;
            }
        }

        /**
         * Gives localized text for failure and not-found, an empty string for success and null for
         * every other stage, so callers must handle a null result.
         */
        static public String stringMessagefromValue(Resources resources,DownloadHistoryResponse response)
        {
            switch (response)
            {
                case DOWNLOADHISTORY_FAILED:
                    return resources.getString(R.string.download_failed);
                case DOWNLOADHISTORY_NOT_FOUND:
                    return resources.getString(R.string.no_chat_history_found_in_server);
                case DOWNLOADHISTORY_SUCCESSFUL:
                    return "";
                default:
                    return null;
            }
        }
    }

    /**
     * Called by the file-transfer monitor. The stage is recorded first; on Successful the unzip is
     * posted to the handler so the AsyncTask is created and executed on the handler's thread.
     * Waiting changes no stage and only updates the text.
     */
    @Override
    public void downloadStatus(Object sender, final FileStatus downloadStatus)
    {
        switch (downloadStatus)
        {
            case Successful:
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_SUCCESSFUL);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A second Successful report replaces the earlier task with a fresh one
                        // rather than running two side by side.
                        if(asyncUnzip != null)
                            asyncUnzip.cancel(true);
                        asyncUnzip = new AsyncUnzip();
                        asyncUnzip.execute();
                    }
                });
                break;
            case Receiving:
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLADHISTORY_PROGRESS);
                break;
            case Canceled:
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_FAILED);
                break;
        }
        // With no listener attached only the stage changes, which is enough for isDownloading and
        // getDownloadHistoryResponse to reflect it.
        if(uiUpdate == null)
            return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(downloadStatus == FileStatus.Successful)
                {
                    uiUpdate.setProgressbarIntermediate(true);
                    uiUpdate.updateProgressInfo("Unziping . . .");
                } else if(downloadStatus == FileStatus.Waiting)
                {
                    uiUpdate.updateProgressInfo("Waiting . . .");
                } else if(downloadStatus == FileStatus.Receiving)
                {
                    uiUpdate.setProgressbarIntermediate(false);
                    uiUpdate.updateProgressInfo("Downloading . . .");
                } else if(downloadStatus == FileStatus.Canceled)
                {
                    uiUpdate.showMessage("Download chat log failed, please try again!");
                    uiUpdate.resetUI();
                }
            }
        });
    }


    /**
     * Progress goes to the UI through the handler; the listener is checked when the runnable runs,
     * not when it is posted.
     */
    @Override
    public void downloadProgress(final int progress)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
               if(uiUpdate != null)
                   uiUpdate.updateProgress(progress);
            }
        });
    }

    /**
     * Must be called before getInstance, which otherwise returns null; each call replaces the
     * previous instance and all of its state.
     */
    public static void initialize(MyApplication myApplication)
    {
        downloadHistory = new DownloadHistory(myApplication);
    }

    public static DownloadHistory getInstance()
    {
        return downloadHistory;
    }

    private static DownloadHistory downloadHistory;
    private MyApplication myApplication;
    /**
     * Direction codes from the third column of a log line: S for sent by this user, R for
     * received; isIncoming compares with MSG_INCOMING ignoring case.
     */
    private final String MSG_OUTGOING = "S";
    private final String MSG_INCOMING = "R";
    /**
     * The log marks an empty field with a pair of double quotes, so fields are compared against
     * this two-character text.
     */
    private final String EMPTYSTRING = "\"\"";
    private IncomingFileTransferMonitor incomingFileTransfer = null;
    private Fragment_DownloadLog.DownloadHistoryUIUpdate uiUpdate = null;
    private Handler handler = null;
    /**
     * The downloaded archive; the previous one is deleted whenever a new transfer is attached, and
     * doInBackground deletes it after unzipping.
     */
    private File file_chatlog = null;
    /**
     * Set by requestDownloadHistory and read later by AsyncUnzip to decide which stored chats to
     * wipe and which log lines to skip.
     */
    private ChatType downloadChatType;
    private DownloadHistoryResponse downloadHistoryResponse = null;
    private FileCache fileCache = null;
    private String logPath = null;

    private AsyncUnzip asyncUnzip = null;

    /**
     * The Handler binds to the Looper of the thread that runs this constructor, which is where
     * every posted UI update and the unzip start will run. The stage starts as NONE, and logPath
     * is the FileCache directory named "DownloadLog".
     */
    public DownloadHistory(MyApplication myApplication)
    {
        this.myApplication = myApplication;
        handler = new Handler();
        downloadHistoryResponse = DownloadHistoryResponse.DOWNLOADHISTORY_NONE;
        fileCache = new FileCache(myApplication,"DownloadLog");

        logPath = fileCache.getCacheDirPath();
    }

    private void setDownloadHistoryResponse(DownloadHistoryResponse downloadHistoryResponse)
    {
        this.downloadHistoryResponse = downloadHistoryResponse;
    }

    public DownloadHistoryResponse getDownloadHistoryResponse()
    {
        return downloadHistoryResponse;
    }

    /**
     * Runs on a new thread because nextResult blocks. A null roomkey leaves out the rooms
     * attribute. Every path ends with a broadcast of the outcome through BroadCastUtil.
     */
    public void requestDownloadHistory(final int month, final String roomkey, ChatType downloadChatType)
    {
        this.downloadChatType = downloadChatType;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                PacketCollector collector = null;
                try
                {
                    final XMPPConnection connection = myApplication.client.getConnection();
                    // Without an authenticated session the failure is broadcast, but the stored
                    // stage is left unchanged.
                    if (!connection.isAuthenticated())
                    {
                        BroadCastUtil.getInstance().sendDownloadLogRequestResponse(DownloadHistoryResponse.DOWNLOADHISTORY_FAILED);
                        return;
                    }

                    // The request is a custom-type message with mt "5" and cmd "90"; accept
                    // matches the reply by the same cmd.
                    final Message message = new Message();
                    message.setType(Message.Type.custom);
                    message.setFrom(connection.getUser());
                    message.setMt("5");
                    message.setCmd("90");

                    HashMap<String, String> attributes = new HashMap<>();
                    attributes.put("month", month + "");
                    String rooms = roomkey;
                    if (rooms != null)
                    {
                        attributes.put("rooms", rooms);
                    }
                    message.setAttribute(attributes);
                    // The collector is created before the send is scheduled, so a reply cannot
                    // arrive before collection starts; the packet goes out after 500 ms from a
                    // one-shot Timer that cancels itself.
                    collector = connection.createPacketCollector(DownloadHistory.this);
                    setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_REQUEST);
                    final Timer timer = new Timer();
                    timer.schedule(
                            new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    connection.sendPacket(message);
                                    timer.cancel();
                                }
                            },
                            500
                    );
                    // Blocks this worker thread until a packet passes accept(), meaning a Message
                    // whose cmd is "90", or up to RESPONSE_TIME_OUT: no reply is a failure (catch below).
                    Packet result = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
                    // A timeout becomes an exception so the catch block below sets the FAILED
                    // stage.
                    if (result == null) throw new Exception("Response TimeOut");
                    DownloadHistoryResponse downloadHistoryResponse = processPacket(result);
                    // Not-found resets the stage to NONE so isDownloading turns false; on success
                    // the stored stage stays REQUEST until the transfer reports through
                    // downloadStatus.
                    if (downloadHistoryResponse == DownloadHistoryResponse.DOWNLOADHISTORY_NOT_FOUND)
                        setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_NONE);
                    collector.cancel();
                    BroadCastUtil.getInstance().sendDownloadLogRequestResponse(downloadHistoryResponse);
                }
                catch (Exception e)
                {
                    // Failures here are logged, and listeners are told the request failed.
                    e.printStackTrace();
                    if (collector != null)
                        collector.cancel();
                    setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_FAILED);
                    BroadCastUtil.getInstance().sendDownloadLogRequestResponse(DownloadHistoryResponse.DOWNLOADHISTORY_FAILED);
                }
            }
        });
        thread.start();
    }

    /**
     * Accepts only Message packets whose cmd is exactly "90"; a missing cmd is rejected rather
     * than compared.
     */
    @Override
    public boolean accept(Packet packet)
    {
        if(packet instanceof Message)
        {
            Message message = (Message)packet;
            if(message.getCmd() != null && message.getCmd().equals("90"))
                return true;
        }

        return false;
    }


    /**
     * An empty body means the server has no history; any non-empty body counts as success and is
     * not otherwise read here. A null body throws, which the catch in requestDownloadHistory turns
     * into FAILED.
     */
    public DownloadHistoryResponse processPacket(Packet packet)
    {
        Message message = (Message)packet;
        String downloadURL = message.getBody();
        if(downloadURL.isEmpty())
            return DownloadHistoryResponse.DOWNLOADHISTORY_NOT_FOUND;
        return DownloadHistoryResponse.DOWNLOADHISTORY_SUCCESSFUL;
    }

    /**
     * Only the final name part of the offered file name is kept, so for "logs/a.zip" the archive
     * is written as logPath/a.zip. The transfer object must already hold its request, since
     * getFileTransferRequest is read straight away.
     */
    public void setIncomingFileTransfer(IncomingFileTransferMonitor incomingFileTransfer)
    {
        this.incomingFileTransfer = incomingFileTransfer;
        if(file_chatlog != null)
            file_chatlog.delete();
        String fileName = new File(this.incomingFileTransfer.getFileTransferRequest().getFileName()).getName();
        this.file_chatlog = new File(logPath  , fileName);
        this.incomingFileTransfer.setFile(file_chatlog);
        incomingFileTransfer.setCallback(this);
    }

    public void setUiUpdate(Fragment_DownloadLog.DownloadHistoryUIUpdate uiUpdate)
    {
        this.uiUpdate = uiUpdate;
    }

    /**
     * True for every stage except the idle NONE and the three end stages checked here, so REQUEST,
     * SUCCESSFUL, PROGRESS, UNZIP and PARSE all count as busy.
     */
    public boolean isDownloading()
    {
        return downloadHistoryResponse != DownloadHistoryResponse.DOWNLOADHISTORY_NONE
                && downloadHistoryResponse != DownloadHistoryResponse.DOWNLOADHISTORY_FAILED
                && downloadHistoryResponse != DownloadHistoryResponse.DOWNLOADHISTORY_PARSE_SUCCESSFUL
                && downloadHistoryResponse != DownloadHistoryResponse.DOWNLOADHISTORY_UNZIP_FAILED;
    }

    /**
     * Progress is published as three shorts: a code, the current file number and the total number
     * of files.
     */
    private class AsyncUnzip extends AsyncTask<Void, Short, Short>
    {
        /**
         * Outcome codes returned by doInBackground and read in onPostExecute; CODE_UNZIPSUCCESSFUL
         * is also the first progress value.
         */
        private final short CODE_UNZIPFAILED = 1;
        private final short CODE_UNZIPSUCCESSFUL = 2;
        private final short CODE_PARSEFAILED = 3;
        private final short CODE_PARSESUCCESSFUL = 4;


        /**
         * Taken from myApplication.chatusers when the task is built; parseFile looks up chats here
         * by JID to decide whether to reuse or create one.
         */
        private HashMap<String, Chat> chats = null;
        private short currentFile;
        private short totalFiles;
        /**
         * Set when any file throws an IOException; it turns the final code into CODE_PARSEFAILED
         * even though the stage still ends as PARSE_SUCCESSFUL.
         */
        private boolean parseFailed;

        public AsyncUnzip()
        {
            chats = myApplication.chatusers;
        }

        @Override
        protected void onPreExecute()
        {
            // The UNZIP stage is set only when a listener is attached; otherwise the stage stays
            // SUCCESSFUL until doInBackground moves it to PARSE.
            if(uiUpdate != null)
            {
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_UNZIP);
                uiUpdate.updateProgressInfo("Unziping . . .");
            }
        }

        @Override
        protected Short doInBackground(Void... voids)
        {
            Short response = -1;
            String sourcePath = file_chatlog.getAbsolutePath();
            // The archive is extracted into a folder named after it, so logPath/a.zip unzips into
            // logPath/a/.
            String destinationpath = logPath + File.separator + Util.stripExtension(file_chatlog.getName()) + File.separator;

            Unzip unZip = new Unzip(sourcePath, destinationpath);
            if(unZip.unzip())
            {
                publishProgress(CODE_UNZIPSUCCESSFUL, currentFile, totalFiles);
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_PARSE);
                // A flat archive replaces all stored one-to-one chats and announcements, or all
                // group chats, depending on the requested type. An archive with subdirectories
                // instead clears each room separately in parseSubDirectoryFile.
                if(!unZip.subDirectoryFound)
                {
                    if(downloadChatType == ChatType.SINGLE_CHAT)
                        myApplication.getDataBaseAdapter().deleteSingleChatAndAnnouncement();
                    else
                        myApplication.getDataBaseAdapter().deleteGroupChat();
                }

                File file = new File(destinationpath);
                // Counts every entry, so three entries show 1/3, 2/3 and 3/3 in turn; in
                // subdirectory mode plain files are counted but skipped.
                totalFiles = (short)file.listFiles().length;
                currentFile = 1;
                for (File f : file.listFiles())
                {
                    publishProgress(CODE_UNZIPSUCCESSFUL, currentFile, totalFiles);
                    if(unZip.subDirectoryFound)
                    {
                        if(f.isDirectory())
                            parseSubDirectoryFile(f);
                    } else
                    {
                        parseFile(f,null);
                    }
                    currentFile++;
                }
                // deleteFile removes everything inside the extracted folder, and then the emptied
                // folder itself is deleted.
                deleteFile(file);
                file.delete();
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_PARSE_SUCCESSFUL);
                response = parseFailed ? CODE_PARSEFAILED : CODE_PARSESUCCESSFUL;
            }
            else
            {
                setDownloadHistoryResponse(DownloadHistoryResponse.DOWNLOADHISTORY_UNZIP_FAILED);
                response = CODE_UNZIPFAILED;
            }
            // The archive is deleted whether or not the unzip succeeded.
            file_chatlog.delete();
            return response;
        }

        /**
         * Depth-first: a subdirectory is emptied before it is deleted, because File.delete does
         * not remove a non-empty directory. The folder passed in is left for the caller to delete.
         */
        private void deleteFile(File file)
        {
            for (File f : file.listFiles())
            {
                if(f.isDirectory())
                    deleteFile(f);
                f.delete();
            }
        }

        /**
         * The directory name is used as the room JID. The room's stored messages and in-memory log
         * state are cleared before its files are replayed, and roomJId is passed on so parseFile
         * adds every line to this room.
         */
        private void parseSubDirectoryFile(File file)
        {
            String  roomJId =  file.getName();
            myApplication.getDataBaseAdapter().deleteRoomMessagesForJabberId(roomJId);
            GroupChat groupChat = myApplication.getRoom(roomJId);
            groupChat.resetAllLogFile();
            groupChat.removeBottomLogMessageId();
            groupChat.messageInfo.clearAll();
            groupChat.resetHeaderDateUpdate();

            for (File f : file.listFiles())
            {
                parseFile(f,roomJId);
            }
        }

        /**
         * Runs on the UI thread; only CODE_UNZIPSUCCESSFUL updates are shown, the rest are
         * ignored.
         */
        @Override
        protected void onProgressUpdate(Short... values)
        {
            if(uiUpdate == null)
                return;
            short value = values[0];
            switch (value) {
                case CODE_UNZIPSUCCESSFUL:
                    // Runs on the UI thread and shows the counters sent with this update.
                    uiUpdate.updateProgressInfo(values[1] + "/" + values[2] + " Parsing . . .");
                    break;
            }
        }

        /**
         * Each outcome shows its own message and the UI is reset afterwards; nothing is shown when
         * no listener is attached.
         */
        @Override
        protected void onPostExecute(Short value)
        {
            if(uiUpdate == null)
                return;
            switch (value)
            {
                case CODE_UNZIPFAILED:
                    uiUpdate.showMessage("Unzip failed, Please try again!");
                    break;
                case CODE_PARSEFAILED:
                    uiUpdate.showMessage("Parse failed, try again!");
                    break;
                case CODE_PARSESUCCESSFUL:
                    uiUpdate.showMessage("Downloaded Chat History successfully.");
                    break;
            }
            uiUpdate.resetUI();
        }

        /**
         * Reads one log file line by line and writes each line into the matching chat at the top
         * of its log. An error on a single line is caught inside the loop, so one bad line does
         * not stop the file; only an IOException makes the result false and sets parseFailed.
         */
        private boolean parseFile(File file,String roomJId)
        {
            InputStream inputStream = null;
            BufferedReader reader = null;
            String jabberId;String direction;String name;String body;String message = null;
            String id;
            SimpleDateFormat simpleDateFormatGMT;
            String groupRoomJId; String groupJabberId;
            String myname = myApplication.getMyDisplayName();
            ChatType chatType = null;
            String[] tokens;
            Chat chat;
            DataBaseAdapter dataBaseAdapter;
            boolean parseResult = false;
            boolean isincoming;
            boolean isvoicecall;
            boolean isedit;
            boolean isremoved;
            boolean issystemmessage;
            boolean isfile;
            long filetimeStamp;
            MessageInfo messageInfo;
            MessageType messageType = null;
            String mymessage;
            String [] getString;

            try
            {
                inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                dataBaseAdapter= myApplication.getDataBaseAdapter();
                simpleDateFormatGMT = Util.getGMTDateFormat();
                groupJabberId = null;
                if(roomJId != null) {
                    chat = myApplication.getRoom(roomJId);
                }
                else
                {
                    chat = null;
                }

                // The file name without its extension, with "01" appended, is read as yyyyMMdd, so
                // a name holding year and month gives the first day of that month; it is the
                // fallback timestamp for lines whose own date does not parse.
                String filedate = Util.stripExtension(file.getName()) + "01";

                String fmt = "yyyyMMdd";

               long time_file = Util.millisFromString(filedate, fmt);


                while((line = reader.readLine()) != null)
                {
                    // Commas inside fields are stored as ">C>", so splitting on commas gives one
                    // token per column. String.split drops trailing empty tokens, so a line can
                    // have fewer tokens than columns, which is why several checks test
                    // tokens.length first.
                    tokens = line.split(",");
                    // Reactions and poll votes are checked before everything else and stored on
                    // their own, never as chat messages; a line flagged as both is treated as a
                    // reaction.
                    if(isReaction(tokens))
                    {
                       processReaction(tokens,simpleDateFormatGMT);
                    }
                    else if(isPollVote(tokens))
                    {
                        processPollVote(tokens,simpleDateFormatGMT);
                    }
                    else
                    {
                        // a broken line is reported and skipped
                        try
                        {
                            // With no room given, the target chat is chosen from each line's
                            // columns; inside a room directory the chat was fixed above and
                            // chatType stays as it was.
                            if(roomJId == null)
                            {
                                // Column 8 marks a group line: column 7 holds the room JID, and
                                // column 1 is resolved to a JID through the database.
                                if (isGroupChat(tokens))
                                {
                                    // Lines of the type that was not requested are skipped;
                                    // continue moves to the next line of the same file.
                                    if (downloadChatType == ChatType.SINGLE_CHAT) {
                                        continue;
                                    }
                                    chatType = ChatType.GROUP_CHAT;
                                    groupRoomJId = tokens[7];
                                    if (chats.containsKey(groupRoomJId))
                                    {
                                        chat = chats.get(groupRoomJId);
                                    } else {
                                        chat = myApplication.newGroupChat(groupRoomJId);
                                    }
                                    groupJabberId = dataBaseAdapter.getJabberid(tokens[1]);
                                } else
                                {
                                    if (downloadChatType == ChatType.GROUP_CHAT)
                                    {
                                        continue;
                                    }

                                    // Column 10 separates announcements from one-to-one lines; an
                                    // announcement line also needs column 11 and the sender
                                    // checked just below.
                                    if (tokens[10].equals("1"))
                                    {
                                        // only announcements sent by others are kept
                                        if (tokens[11].equals(EMPTYSTRING) || !tokens[11].equals("A")
                                                || tokens[1].equals(dataBaseAdapter.myuserid))
                                        {
                                            continue;
                                        }
                                        chatType = ChatType.ANNOUNCEMENT;
                                    } else
                                    {
                                        chatType = ChatType.SINGLE_CHAT;
                                    }
                                    // The user id is turned into a JID through the database, or
                                    // with makeFullJabberid when it is unknown. Announcements get
                                    // their own id from makeAnnouncementId, so they are kept apart
                                    // from the same user's one-to-one chat.
                                    jabberId = tokens[1];
                                    groupJabberId = dataBaseAdapter.getJabberid(jabberId);
                                    if (groupJabberId == null)
                                        groupJabberId = XmppClient.makeFullJabberid(jabberId);
                                    if (chatType == ChatType.ANNOUNCEMENT)
                                        groupJabberId = Announcement.makeAnnouncementId(groupJabberId);
                                    // Lines whose user column holds this user's own id go to the
                                    // self chat from getMychat.
                                    if (jabberId.equals(dataBaseAdapter.myuserid))
                                    {
                                        chat = myApplication.getMychat();
                                    } else if (chats.containsKey(groupJabberId)) {
                                        chat = chats.get(groupJabberId);
                                    } else {
                                        if (chatType == ChatType.ANNOUNCEMENT) {
                                            chat = myApplication.newAnnouncement(groupJabberId);
                                        } else {
                                            chat = myApplication.newChat(groupJabberId);
                                        }
                                        // A newly created chat loads its last-message info from
                                        // the database and is forced into the recent list, so the
                                        // newer-than check further down compares against stored
                                        // values.
                                        dataBaseAdapter.fillLastMessageInfo(chat);
                                        chat.forceAddToRecent();
                                    }
                                }
                            }

                            // Columns 16, 17 and 28 flag edited, removed and system lines.
                            isedit = tokens[16].equals("1");
                            isremoved = tokens[17].equals("1");
                            issystemmessage = tokens[28].equals("1");
                            if (issystemmessage && chatType == ChatType.ROOM) {
                                continue;
                            }
                            // Every system line is treated as a voice-call record and saved
                            // through saveVoiceCallMessage below.
                            isvoicecall = issystemmessage;

                            id = tokens[4];
                            try
                            {
                                // Column 0 is parsed as a GMT timestamp; if it does not parse, the
                                // first day of the file's month is used instead.
                                filetimeStamp = simpleDateFormatGMT.parse(tokens[0].trim()).getTime();
                            } catch (ParseException e)
                            {
                                filetimeStamp = time_file;
                            }

                            // S lines are shown as "Me". R lines in a flat one-to-one log take
                            // their name from the database by JID, and otherwise from column 3.
                            // Any other code takes column 3 and counts as incoming unless it
                            // equals this user's display name.
                            direction = tokens[2];
                            if (direction.equals("S"))
                            {
                                name = "Me";
                                isincoming = false;
                            } else if (direction.equals("R"))
                            {
                                if (chatType != ChatType.GROUP_CHAT && roomJId == null)
                                {
                                    name = dataBaseAdapter.getName(groupJabberId);
                                } else {
                                    name = tokens[3];
                                }
                                isincoming = true;
                            } else {
                                name = tokens[3];
                                isincoming = !name.equals(myname);
                            }
                            // The body's encoded commas, line breaks and double quotes are
                            // restored, so "a>C>b" becomes "a,b".
                            body = tokens[5];
                            body = body.replace(">C>", ",");
                            body = body.replace(">CRLF>", "\n");
                            body = body.replace(">DOQS>", "\"");
                            isfile = tokens[9].equals("1");
                            // isempty holds true when column 30 exists and is not the empty
                            // marker; in that case getJsonmessage holds that column, a kind code
                            // compared further down with "2", "4" and "5".
                            boolean isempty = tokens.length >= 31 ? !tokens[30].equals(EMPTYSTRING) : false;
                            String getJsonmessage = isempty ? tokens[30] : null;
                            // For an edit with a kind code, a body that is not valid JSON drops
                            // the code, while a valid one supplies the preview text from its
                            // "Message" key. The edit is logged at the top, and the chat preview
                            // changes only if its last message has this id.
                            if (isedit) {
                                if (getJsonmessage != null) {
                                    if (!Util.isJSONValid(body)) {
                                        getJsonmessage = null;
                                    } else {
                                        HashMap<String, String> parse = Chat.parseJSonMessage(body);
                                        String msg = parse.get("Message");
                                        message = msg;
                                    }
                                } else {
                                    message = body;
                                }

                                chat.editedEvent(id, body, isincoming, ChatLog.LOG_TOP, getJsonmessage);

                                messageInfo = chat.getLastMessageInfo();
                                if (messageInfo.getMessageid().equals(id)) {
                                    messageInfo.setMessage(Chat.makeEditedMessage(message));
                                    messageInfo.setMessageMode(MessageMode.EDITED);
                                }
                            }
                            else if (isremoved) {
                                chat.editedEvent(id, "", isincoming, ChatLog.LOG_TOP, getJsonmessage);
                                messageInfo = chat.getLastMessageInfo();
                                if (messageInfo.getMessageid().equals(id)) {
                                    messageInfo.setMessage(Chat.REMOVED_MSG_FULL_FORM);
                                    messageInfo.setMessageMode(MessageMode.REMOVED);
                                }
                            }

                            else
                            {
                                // A new message is written at the top of the chat log, since older
                                // history is inserted above what is already loaded; the preview is
                                // compared afterwards.
                                messageInfo = chat.getLastMessageInfo();
                                mymessage = "";
                                if (isfile)
                                {
                                    // A file line may carry a caption in column 35, decoded like
                                    // the body. The body is split by filemessageinfo, whose first
                                    // item is used as the file name and to build the local path,
                                    // and the file is saved with Successful status.
                                    if (tokens.length >= 36 && !tokens[35].equals(EMPTYSTRING))
                                    {
                                        mymessage = tokens[35];
                                        mymessage = mymessage.replace(">C>", ",");
                                        mymessage = mymessage.replace(">CRLF>", "\n");
                                        mymessage = mymessage.replace(">DOQS>", "\"");
                                    }
                                    getString = Util.filemessageinfo(body);
                                    chat.saveFileInfo
                                            (
                                                    name,
                                                    getString[0],
                                                    myApplication.getFullPathForFile(getString[0]),
                                                    getString[1],
                                                    id,
                                                    filetimeStamp,
                                                    isincoming,
                                                    false,
                                                    (short)FileStatus.Successful.ordinal(),
                                                    ChatLog.LOG_TOP,
                                                    mymessage,
                                                    ""

                                            );
                                    message = getString[0];
                                    messageType = MessageType.FILE;
                                } else if (isvoicecall)
                                {
                                    chat.saveVoiceCallMessage(body, id, name, isincoming, filetimeStamp, ChatLog.LOG_TOP);
                                    messageType = MessageType.MESSAGE_VOICECALL;
                                    message = body;
                                } else
                                {
                                    // One-to-one chats and announcements use the chat saveMessage,
                                    // and can also attach column 13 when it is not the empty
                                    // marker. Rooms and group chats use the group variant with
                                    // status DELIVERD_TO_SERVER.
                                    if (!chat.isRoom() && !chat.isGroupChat())
                                    {
                                        chat.saveMessage
                                                (
                                                        body,
                                                        name,
                                                        isincoming,
                                                        false,
                                                        filetimeStamp,
                                                        id,
                                                        false,
                                                        ChatLog.LOG_TOP,
                                                        false,
                                                        getJsonmessage,
                                                        Acknowledge.NONE,
                                                        false
                                                );

                                        if (!tokens[13].equals(EMPTYSTRING))
                                            chat.saveAttachment(tokens[13], id, filetimeStamp, isincoming, null);
                                    } else {
                                        chat.castToGroupChat().saveMessage
                                                (

                                                        body,
                                                        name,
                                                        isincoming,
                                                        false,
                                                        filetimeStamp,
                                                        id,
                                                        false,
                                                        ChatLog.LOG_TOP,
                                                        false,
                                                        getJsonmessage,
                                                        Acknowledge.NONE,
                                                        MessageStatus.DELIVERD_TO_SERVER,
                                                        false,
                                                        ""

                                                );
                                    }
                                    messageType = MessageType.MESSAGE;
                                    // No code or "5" keeps a plain message. "4" marks a poll and
                                    // keeps the raw body. Any other code takes the preview text
                                    // from the body's "Message" key, or an empty string if parsing
                                    // fails, and "2" also marks a video conference. Only the
                                    // preview gets this extracted text; the saved message keeps
                                    // the raw body.
                                    if (getJsonmessage != null && !getJsonmessage.equals("5"))
                                    {
                                        if (getJsonmessage.equals("4"))
                                        {
                                            messageType = MessageType.MESSAGE_POLL;
                                        } else
                                        {
                                            try {
                                                HashMap<String, String> parse = Chat.parseJSonMessage(body);
                                                body = parse.get("Message");
                                            } catch (Exception e) {
                                                body = "";
                                            }
                                            if (getJsonmessage.equals("2"))
                                                messageType = MessageType.MESSAGE_VIDEO_CONFERENCE;
                                        }
                                    }
                                    message = body;
                                }
                                // The preview is replaced only by a strictly newer line, so a line
                                // with the same time as the current preview leaves it unchanged.
                                // History lines are marked read, with DISPLAYED for one-to-one
                                // chats and DELIVERD_TO_SERVER for rooms and groups.
                                if (filetimeStamp > messageInfo.getTime()) {
                                    chat.updateMessageid(id);
                                    messageInfo.clearAll();
                                    messageInfo.setType(messageType);
                                    messageInfo.setIsYou(isincoming);
                                    messageInfo.setMessage(message);
                                    messageInfo.setIsLeft(false);
                                    messageInfo.setIsUnread(false);
                                    messageInfo.setTime(filetimeStamp);
                                    messageInfo.setName(name);
                                    messageInfo.setMessageid(id);
                                    messageInfo.setMessageMode(MessageMode.NONE);
                                    if (chat.isRoom() || chat.isGroupChat())
                                        messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);
                                    else
                                        messageInfo.setMessageStatus(MessageStatus.DISPLAYED);

                                    // Links the preview to the id of the message most recently
                                    // stored in the chat.
                                    messageInfo.setId(chat.getLastMessageId());
                                }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
                // parseResult becomes true once the whole file has been read, even if some lines
                // failed inside the loop.
                reader.close();
                inputStream.close();
                parseResult = true;
            }catch (IOException e)
            {
                parseResult = false;
                // This makes the task end with CODE_PARSEFAILED while the other files are still
                // parsed.
                parseFailed = true;
            }

             return parseResult;
        }
    }

    /**
     * Case-insensitive, so "r" counts as incoming as well as "R".
     */
    private boolean isIncoming(String dir){
       return dir.equalsIgnoreCase(MSG_INCOMING) ;
    }

    /**
     * Column 41 flags a reaction; a line with fewer than 43 tokens, including one shortened by
     * dropped trailing empty fields, returns false instead of throwing.
     */
    private boolean isReaction(String[] array){
        return array.length >= 43 && array[41].equals("1");
    }

    /**
     * Column 43 flags a poll vote and needs at least 44 tokens.
     */
    private boolean isPollVote(String[] array){
        return array.length >= 44 && array[43].equals("1");
    }

    /**
     * Column 8 is read without a length check; a shorter line throws, and the per-line catch in
     * parseFile skips it.
     */
    private boolean isGroupChat(String[] tokens){
        return tokens[8].equals("1") ;
    }

    private  boolean isEmpty(String data){
        return data.equals(EMPTYSTRING);
    }

    /**
     * An unparsable date leaves the timestamp at 0. The user id comes from column 1 for incoming
     * lines and from this user's own id for outgoing ones, and is empty when column 1 is the empty
     * marker; an empty id makes update validate by name instead.
     */
    private void processReaction(String[] tokens, SimpleDateFormat simpleDateFormatGMT){
        Reaction reaction = new Reaction();
        long timestamp = 0;
        try {
            timestamp = simpleDateFormatGMT.parse(tokens[0].trim()).getTime();
        }catch (Exception e){
        }

        String userId = "";
        String Name = "";
        String messageid = "";
        String parsedMsg = "";

        // For example, column 1 "u7" with direction R gives "u7", with direction S gives this
        // user's id, and the empty marker gives "".
        userId = ! isEmpty(tokens[1])  ? (isIncoming(tokens[2])  ? tokens[1] :  this.myApplication.getDataBaseAdapter().myuserid ) : userId;
        Name = tokens[3];
        Name = isEmpty(Name) ? "" : Name;
        messageid = tokens[4];
        parsedMsg = tokens[5];
        parsedMsg = isEmpty(parsedMsg) ? "" :parsedMsg;

        PrivaliaDateUtils.formatDate(timestamp, "yyyy-MM-dd HH:mm:ss");

        reaction.reaction = parsedMsg;
        reaction.userId = userId;
        reaction.name = Name;
        reaction.date = timestamp+"";
        reaction.messageId = messageid;

        if(userId.isEmpty()) {
            reaction.update(Reaction.Validation.NAME);
        }else{
            reaction.update(Reaction.Validation.USER_ID);
        }

    }

    /**
     * Works like processReaction, but the vote text in column 5 also has its ">C>" markers turned
     * back into commas, so "a>C>b" is stored as "a,b".
     */
    private void processPollVote(String[] tokens, SimpleDateFormat simpleDateFormatGMT){
        PollVote pollVote = new PollVote();
        long timestamp = 0;
        try {
            timestamp = simpleDateFormatGMT.parse(tokens[0].trim()).getTime();
        }catch (Exception e){
        }

        String userId = "";
        String Name = "";
        String messageid = "";
        String parsedMsg = "";

        userId = ! isEmpty(tokens[1])  ? (isIncoming(tokens[2])  ? tokens[1] :  this.myApplication.getDataBaseAdapter().myuserid ) : userId;
        Name = tokens[3];
        Name = isEmpty(Name) ? "" : Name;
        messageid = tokens[4];
        parsedMsg = tokens[5];
        parsedMsg = isEmpty(parsedMsg) ? "" : parsedMsg.replace(">C>", ",");

        pollVote.messageId = messageid;
        pollVote.vote = parsedMsg;
        pollVote.userId = userId;
        pollVote.name = Name;
        pollVote.date = timestamp+"";

        if(userId.isEmpty()) {
            pollVote.update(PollVote.Validation.NAME);
        }else{
            pollVote.update(PollVote.Validation.USER_ID);
        }

    }
}
