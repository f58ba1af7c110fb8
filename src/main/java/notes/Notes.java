/*
 * A note entry kept in a local database table and synced. Edits are tracked through modified, and
 * saveNotes writes them on background threads; after each write the note broadcasts a refresh and
 * asks the sync handler to push it by remote id. Shared notes are marked by the userid "0" and
 * carry a shared-user list. loadSharedUsers reads that list from the database, the add and remove
 * methods edit it in memory, and saveSharedUsers writes the changes back. messageid keys every
 * database write, so it must already be set, either generated or read from a cursor.
 */
package notes;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.privalia.srimaxutility.Result;

import database.DataBaseAdapter;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

import xmpp.notes.NotesHandler;

public class Notes extends Entry
{
    public  String messageid = null;
    public  String remoteServerId = "";

    /**
     * Set by setTitle and setDescription on a real change, and cleared by saveNotes before its
     * write starts.
     */
    public  boolean modified =  false;
    protected boolean sharedUserModified = false;

    protected String userid = "";
    /**
     * Row id; 0 means not yet inserted, and only the background insert thread sets it.
     */
    protected long autoid;
    /**
     * Stops saveNotes from starting a second insert while the first background insert may not yet
     * have set autoid.
     */
    private boolean inserting = false;
    private  String role = "";

    private boolean star = false;

    public  boolean deleted = false;
    public  boolean readonly = false;
    public  boolean shareUsers = true;

    /**
     * The working list edited in memory. existingSharedUser below is a snapshot of the rows as
     * loaded, and saveSharedUsers compares the two. Both stay null until loadSharedUsers runs.
     */
    private ArrayList<SharedUser> listSharedUser = null;
    private ArrayList<SharedUser> existingSharedUser = null;

    protected MyApplication myApplication;
    private  final String ANDROID = "android";

    /**
     * A new note: messageid gets a prefix plus two 5-character random strings, and autoid stays 0,
     * so the first save inserts.
     */
    public Notes( MyApplication application)
    {
        this.myApplication = application;
        messageid = "Andy" + StringUtils.randomString(5) + StringUtils.randomString(5);
    }

    /**
     * Loads a stored row by column name. deleted and star are stored as numbers, with non-zero
     * meaning true. Newlines in the description become <br>, so the loaded text differs from what
     * was stored.
     */
    public Notes (MyApplication myApplication, Cursor cursor)
    {
        this.myApplication = myApplication;

        this.type = cursor.getString(cursor.getColumnIndex(Entry.COLUMN_TYPE));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
        this.userid = cursor.getString(cursor.getColumnIndex("userid"));
        this.messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        this.remoteServerId = cursor.getString(cursor.getColumnIndex("remoteserverid"));

        int deleteNumber = cursor.getShort(cursor.getColumnIndex("deleted"));
        this.deleted = deleteNumber != 0;

        this.autoid = cursor.getLong(cursor.getColumnIndex("_id"));

        this.description = this.description.replaceAll("\n","<br>");

        int star  = cursor.getShort(cursor.getColumnIndex("star"));
        this.star = star != 0;
    }

    /**
     * Rebuilds both lists from the database. The current user is renamed "Me" and moved to the
     * front, others keep cursor order, and the snapshot copies the result. With no rows, only a
     * read-only "Me" entry goes into the working list and the snapshot stays empty, so
     * saveSharedUsers would save that entry as new.
     */
    public void  loadSharedUsers()
    {

        DataBaseAdapter dataBaseAdapter = this.myApplication.getDataBaseAdapter();
        String myuserid = dataBaseAdapter.myuserid;

        Cursor cursor = dataBaseAdapter.getEntrySharedUsers(messageid);
        this.listSharedUser = new ArrayList<SharedUser>();
        this.existingSharedUser = new ArrayList<SharedUser>();

        if(cursor.moveToFirst())
        {
            SharedUser mySharedUser = null;

            do
            {
                SharedUser shareduser = new SharedUser(cursor);

                if(shareduser.userId.equals(myuserid))
                {
                    shareduser.name = "Me";
                    mySharedUser = shareduser;
                }
                else
                {
                    this.listSharedUser.add(shareduser);
                }
            }
            while(cursor.moveToNext());

            if(mySharedUser != null)
            {
                this.listSharedUser.add( 0, mySharedUser);
            }
            this.existingSharedUser.addAll(this.listSharedUser);
        }
        else
        {
            this.listSharedUser.add(createMySelfAsSharedUser());
        }

        cursor.close();
    }

    public ArrayList<SharedUser> getSharedUsers()
    {
        return  this.listSharedUser;
    }

    /**
     * Marks the note modified only when the text differs; title must not be null, since isEmpty is
     * called on it.
     */
    public void setTitle(String title)
    {

        if(title.isEmpty() && this.title.isEmpty())
        {
            return;
        }

        if(this.title.compareTo(title) == 0)
        {
            return;
        }

        this.title = title;
        this.modified = true;
    }

    public void setDescription(String description)
    {
        if(this.description.compareTo(description) == 0)
        {
            return;
        }

        this.description = description;
        this.modified = true;
    }

    /**
     * Compared case-insensitively: "R" gives read-only with no sharing, "O" gives editable with
     * sharing, and any other role gives editable without sharing.
     */
    public void setRole(String role){
        this.role = role;
        if(this.role.equalsIgnoreCase("R")){
            readonly = true;
            shareUsers = false;
        }
        else if(this.role.equalsIgnoreCase("O")){
            readonly = false;
            shareUsers = true;
        }
        else {
            readonly = false;
            shareUsers = false;
        }


    }
    /**
     * userid "0" marks a shared note; enableSharedNotes sets it, or restores the current user's
     * id.
     */
    public boolean isSharedNotes()
    {
        return this.userid.equals("0");
    }

    public boolean isNew()
    {
        return  this.autoid == 0;
    }

    public void enableSharedNotes(boolean enable)
    {
        if(enable)
        {
            this.userid = "0";
        }
        else
        {
            this.userid = myApplication.getDataBaseAdapter().myuserid;
        }
    }

    /**
     * Returns true only when it starts a write, and an empty note is never saved. A note with
     * autoid 0 is inserted once; further calls return false while inserting is set. Otherwise an
     * update starts only if modified is set. The flag is cleared before the thread runs, so an
     * edit made during the write marks the note modified again.
     */
    public boolean saveNotes()
    {
        if(title.isEmpty() && description.isEmpty()) {
            return false;
        }

        if(this.autoid == 0 )
        {
            if(inserting)
            {
                return false;
            }
            inserting = true;
            modified = false;
            insertNotes();
            return true;
        }

        if(modified)
        {
            modified = false;
            updateNotes();
            return true;
        }

        return false;
    }

    /**
     * Runs on the worker thread after each write: it broadcasts a refresh intent, then asks the
     * sync handler to sync this note by remoteServerId.
     */
    public void synNotes()
    {
        myApplication.sendBroadcast(new Intent("Notes Refresh"));

        NotesHandler.getInstance().syncNotes(remoteServerId);
    }


    /**
     * The fields are read when the thread runs, not when saveNotes was called. An empty userid
     * falls back to the current user, revision stores the REVISON_MODIFIED marker, and the
     * reminder-only columns get empty strings.
     */
    private void insertNotes()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();

                ContentValues cv = new ContentValues();
                cv.put("title", title);
                cv.put("description", description);
                cv.put("messageid", messageid);
                cv.put("deleted", false);
                cv.put("star", isStar());
                cv.put("userid", userid.isEmpty() ? dataBaseAdapter.myuserid : userid);
                cv.put("lastmodifiedby", dataBaseAdapter.myuserid);
                cv.put("lastmodifieddate", System.currentTimeMillis());
                cv.put("revision", REVISON_MODIFIED);

                cv.put(Entry.COLUMN_TYPE, EntryType.NOTES);
                cv.put(Reminder.COLUMN_CREATEDDATE, "");
                cv.put(Reminder.COLUMN_ARG1, "");
                cv.put(Reminder.COLUMN_ARG2, "");
                cv.put(Reminder.COLUMN_MSGFORMAT, "");

                autoid = dataBaseAdapter.insertEntry(cv);

                synNotes();
            }
        }).start();
    }

    /**
     * Writes only the title, description and modifier fields, matched by messageid; star and
     * userid stay as stored.
     */
    private void updateNotes()
    {
        new Thread(new Runnable()
        {

            public void run()
            {

                DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
                ContentValues cv = new ContentValues();
                cv.put("title", title);
                cv.put("description", description);
                cv.put("lastmodifiedby", dataBaseAdapter.myuserid);
                cv.put("lastmodifieddate", System.currentTimeMillis());
                cv.put("revision", REVISON_MODIFIED);
                dataBaseAdapter.updateEntry(cv, messageid);
                synNotes();
            }
        }).start();
    }

    /**
     * Soft delete: the row stays, flagged deleted with the modified revision, and is then synced.
     */
    public void deleteNote()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
                ContentValues contentValues = new ContentValues();
                contentValues.put("deleted", true);
                contentValues.put("revision", REVISON_MODIFIED);
                dataBaseAdapter.updateEntry(contentValues, messageid);
                synNotes();
            }
        }).start();
    }

    public void setSharedUsersModified(boolean modified)
    {
        this.sharedUserModified = modified;
    }

    public void addSharedUser(SharedUser shareduser)
    {

        setSharedUsersModified(true);
        this.listSharedUser.add(shareduser);
    }


    public void removeSharedUser(SharedUser shareduser)
    {
        setSharedUsersModified(true);
        this.listSharedUser.remove(shareduser);
    }

    /**
     * Matches by userId, whereas removeSharedUser relies on ArrayList.remove, which uses
     * SharedUser's equals.
     */
    public boolean containsSharedUser(SharedUser sharedUser)
    {
        for(SharedUser user : this.listSharedUser)
        {
            if(user.userId.equals(sharedUser.userId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves a read-only entry for the current user straight to the database;
     * createMySelfAsSharedUser below only builds one in memory.
     */
    protected void addMySelfAsSharedUser()
    {
        SharedUser user = new SharedUser(this.myApplication.getDataBaseAdapter().myuserid,messageid);
        user.role = "R";
        user.save();
    }

    protected SharedUser createMySelfAsSharedUser()
    {
        SharedUser user = new SharedUser(this.myApplication.getDataBaseAdapter().myuserid,messageid);
        user.role = "R";
        user.name = "Me";
        return  user;
    }

    /**
     * For each working-list user, a userId match in the snapshot removes that snapshot entry and
     * updates it only for the current user. A user with no match is saved as new. Whatever is left
     * in the snapshot was removed from the working list, so it is deleted. The snapshot is
     * consumed by this pass.
     */
    public void saveSharedUsers()
    {
        SharedUser existingUser = null;

        for(SharedUser user : this.listSharedUser)
        {
            existingUser = null;

            for(SharedUser eUser : this.existingSharedUser)
            {
                // Null-safe userId comparison, so two null ids count as a match.
                if(user.userId == null ? eUser.userId == null : user.userId.equals(eUser.userId))
                {
                    existingUser = eUser;
                    break;
                }
            }

            if(existingUser != null)
            {
                if(user.isMyUserId())
                {
                    user.update();
                }

                this.existingSharedUser.remove(existingUser);
            }
            else
            {
                user.save();
            }
        }

        for(SharedUser eUser : this.existingSharedUser)
        {
            eUser.delete();
        }
    }

    /**
     * Clears the snapshot and deletes every shared-user row for this messageid; the working list
     * is kept.
     */
    public void deleteSharedUser()
    {
        this.existingSharedUser.clear();
        myApplication.getDataBaseAdapter().deleteSharedUsers(messageid);
    }

    public  boolean isRemoteServer()
    {
        return myApplication.isRemoteServerIdValid(remoteServerId);
    }

    public  boolean isStar()
    {
        return  star;
    }

    public void setStar( boolean star)
    {
        this.star = star;
    }

    /**
     * Calls the client first and writes the star locally only when the call succeeds. For shared
     * notes, it also writes the star to the current user's shared-user row. The result is returned
     * either way.
     */
    public Result syncStar()
    {
        Result result = myApplication.client.makeStarNotes(messageid,this.isStar(),this.isSharedNotes());
        if(result.isSuccess())
        {
            DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
            ContentValues contentValues = new ContentValues();
            contentValues.put("star", isStar());
            dataBaseAdapter.updateEntry(contentValues, messageid);

            if(this.isSharedNotes())
            {
                contentValues = new ContentValues();
                contentValues.put("star", isStar());
                dataBaseAdapter.updateEntrySharedUsers(contentValues, messageid, dataBaseAdapter.myuserid, remoteServerId);
            }


        }
        return result;
    }

    public enum Mode
    {
        None,
        Add,
        Edit;

        /**
         * Maps 0, 1 and 2 to None, Add and Edit; any other value gives None.
         */
        public static Mode modeFromValue(int mode)
        {
            switch (mode)
            {
                case 0 : return  None;
                case 1 : return  Add;
                case 2 : return  Edit;
                default: return  None;
            }
        }
    }
}
