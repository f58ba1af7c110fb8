/*
 * Builds and sends a forward of one chat message, whose time, sender, text or file details arrive
 * as extras on the host activity's intent. The screen has a navigation bar with a send icon, a
 * tappable recipient row, an edit box for an added note, and a read-only preview of the forwarded
 * message. The recipient picker opens as soon as the activity is created, and its result comes
 * back through setToCollections, which refills the shared recipient map. On send, the message is
 * packed into one JSON string, and a background task expands the map into jabber ids and hands
 * that string to each chat or room.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import callbacks.ActivityListener;

import chats.Chat;

import com.privalia.outputdrive.general.OutputDrive;

import database.DataBaseAdapter;

import dialogbox.MessageBox;

import general.Media;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import panel.IconView;
import panel.Navigationbar;

import userinterface.OMEditBox;

public class Fragment_Forwardmessage extends Fragment implements View.OnClickListener
{

    /**
     * View ids given to the navigation bar, send icon and recipient row; onClick uses ID_RECIPIENT
     * to recognise a tap on the recipient row.
     */
    private final short ID_NAVBAR = 2,ID_SEND = 3,ID_RECIPIENT = 4;

    private MyApplication application = null;
    private LinearLayout parentLayout = null,childlayout = null;
    private Activity             activity = null;
    private Resources            resources = null;
    private LinearLayout.LayoutParams    params = null;
    private short               padding_5,value_10;
    /**
     * Recipient map shared by the picker, the recipient row and the background task. Each key is
     * shown as recipient text and each value is a jabber id; an empty value marks a group named by
     * the key, and the key "All" means every stored user.
     */
    private HashMap<String,String> collections = null;
    private ActivityListener    activityListener = null;
    private Intent extra = null;

    /**
     * JSON payload built in onClick and read by AsyncForwardMessage on its worker thread.
     */
    private String forwardmessage = null;

    private Navigationbar navbar = null;
    private IconView      icon_send = null;
    private TextView txtview_forward = null,txtview_recipients = null;
    private OMEditBox editBox = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity          = activity;
        // The cast throws ClassCastException if the host activity does not implement
        // ActivityListener.
        this.activityListener  = (ActivityListener)this.activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (MyApplication)activity.getApplication();

        resources    = getResources();
        // getDimension returns pixels as a float, so the cast to short drops any fraction.
        padding_5    = (short)resources.getDimension(R.dimen.value_5);
        value_10 = (short)resources.getDimension(R.dimen.value_10);
        collections   = new HashMap<>();

        // Kept so fillForwardMessage and onClick can read the message extras long after creation.
        extra = activity.getIntent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentLayout = new LinearLayout(activity);
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        if(!application.isNightMode())
            parentLayout.setBackgroundColor(Color.parseColor("#e3e3e3"));

        // Order sets the vertical stacking: navigation bar, then recipient row, then the frame
        // holding the edit box, label and preview.
        initNavigationBar();
        initRecipientPanel();

        FrameLayout layout = new FrameLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));

        // childlayout must exist before initEditbox, initLabel and initTextView run, because each
        // adds its view to it.
        params = new LinearLayout.LayoutParams(-1,-1);
        childlayout = new LinearLayout(activity);
        childlayout.setLayoutParams(params);
        childlayout.setOrientation(LinearLayout.VERTICAL);
        childlayout.setPadding(value_10,value_10,value_10,value_10);
        layout.addView(childlayout);

        parentLayout.addView(layout);

        // All three children use height 0 with weights 1, 0.1 and 1, so they split the free height
        // about 48%, 5% and 48% (1/2.1, 0.1/2.1, 1/2.1), minus margins.
        initEditbox();
        initLabel();
        initTextView();

        return parentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preview can only be filled now, because fillForwardMessage writes into
        // txtview_forward, which onCreateView creates.
        fillForwardMessage();
        pickUser();
    }

    /**
     * Joins the map keys with ", ". Keys "A" and "B" give "A, B", in whatever order the HashMap
     * iterates, and an empty map clears the row.
     */
    private void fillRecipients()
    {
        String to = "";
        for(Map.Entry<String, String> entry : collections.entrySet())
        {
            if(to.isEmpty())
                to = to+entry.getKey();
            else
                to = to+", "+entry.getKey();
        }

        txtview_recipients.setText(to);
    }


    private void fillForwardMessage()
    {
        // A missing time extra falls back to 0 and is formatted like any other timestamp.
        String timetext = application.getFormattedDate(extra.getLongExtra("privalia.outputmessenger.time",0));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(timetext);
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, timetext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // ALIGN_OPPOSITE puts the time on the end side of the line, which is the right side in
        // left-to-right text.
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,timetext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtview_forward.setText(builder);
        txtview_forward.append("\n");

        /************************** Name ***********************/

        String name = extra.getStringExtra("privalia.outputmessenger.name");
        builder = new SpannableStringBuilder();
        // The name extra must be present; a null name throws at name.length() below.
        builder.append(name);
        builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.colorAccent)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtview_forward.append(builder);
        txtview_forward.append("\n\n");

        /*********************** Message **************************/

        if(extra.getBooleanExtra("privalia.outputmessenger.file",false))
        {
            String path = extra.getStringExtra("privalia.outputmessenger.filepath");

            // A cached thumbnail is used if there is one; otherwise audio files fall back to a
            // bundled music icon.
            Bitmap bitmap = application.getThumbnailCache(path);

            if(bitmap == null && Media.isAudioFile(application,path))
                bitmap = BitmapFactory.decodeResource(resources,R.drawable.icon_file_music);

            builder = new SpannableStringBuilder();
            builder.append(" ");
            // The single space is only a carrier for the image span, which replaces it on screen.
            builder.setSpan(new ImageSpan(activity,bitmap), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String description = extra.getStringExtra("privalia.outputmessenger.fdescription");

            if(description != null && !description.isEmpty())
            {
                builder.append("\n\n");
                builder.append(description);
            }

            // File previews can be taller than the view because of the image and caption, so the
            // text is made scrollable.
            txtview_forward.setMovementMethod(new ScrollingMovementMethod());
            txtview_forward.append(builder);
        }
        else
        {
            String message = extra.getStringExtra("privalia.outputmessenger.msg");

            builder = new SpannableStringBuilder();

            if(extra.getBooleanExtra("privalia.outputmessenger.drivefile",false))
            {
                // For a drive file the message holds a drive path, so only the file name is shown,
                // after a four-space prefix whose first character carries the drive icon.
                message = OutputDrive.Companion.getInstance().fileNameFromDrivePath(message);
                builder.append("    ");
                builder.setSpan(new ImageSpan(activity,BitmapFactory.decodeResource(resources,R.drawable.icon_chat_drive)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            builder.append(message);
            // The span covers only the message text and skips any icon prefix. With the prefix and
            // a 5-character name, the builder length is 9, so the span runs from 4 to 9.
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.util_textReadableColor)), builder.length() - message.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtview_forward.append(builder);
            txtview_forward.append("\n");
        }
    }

    protected void setToCollections(HashMap<String,String> collection)
    {
        // collections is null until onCreate runs, so a result that arrives earlier is dropped.
        if(collections != null)
        {
            collections.clear();
            collections.putAll(collection);
            fillRecipients();
        }
    }

    protected boolean isToCollectionEmpty()
    {
        return collections.isEmpty();
    }

    private void showMessage(String msg)
    {
        MessageBox messageBox = new MessageBox(activity);
        messageBox.hideTitleView();
        messageBox.setMessage(MessageBox.messageboxString(msg));
        messageBox.setOkbutton(resources.getString(R.string.ok), null);
        messageBox.show();
    }

    @Override
    public void onClick(View v) {

        // Checked by reference, since the send icon is the only view held in a field.
        if(v == icon_send)
        {
            // With no recipients nothing is built or sent; only a warning is shown.
            if(collections.isEmpty())
            {
                showMessage(resources.getString(R.string.forward_message_warning));
                return;
            }

            try {
                boolean drivefile = extra.getBooleanExtra("privalia.outputmessenger.drivefile", false);
                boolean isfile = extra.getBooleanExtra("privalia.outputmessenger.file", false);

                JSONObject obj_forwardingmessage = new JSONObject();
                JSONObject obj_usermessages = new JSONObject();

                // Drive files always get IsFile "1" and an empty display name. FileHash, ParentKey
                // and FileID come from the extras whether or not the file flag is also set.
                if (drivefile) {
                    obj_usermessages.put("Displayname", "");
                    obj_usermessages.put("IsDriveFile", "1");
                    obj_usermessages.put("IsFile", "1");
                    obj_usermessages.put("FileHash", extra.getStringExtra("privalia.outputmessenger.filehash"));
                    obj_usermessages.put("ParentKey", extra.getStringExtra("privalia.outputmessenger.parentkey"));
                    obj_forwardingmessage.put("FileID", extra.getStringExtra("privalia.outputmessenger.fileid"));
                } else {
                    obj_usermessages.put("Displayname", extra.getStringExtra("privalia.outputmessenger.name"));
                    obj_usermessages.put("IsFile", isfile ? "1" : "0");
                }

                // The pattern has no zone, so the time is written in the device's default time
                // zone.
                obj_usermessages.put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(extra.getLongExtra("privalia.outputmessenger.time", 0)));
                obj_usermessages.put("Message", Chat.encodeHtml(extra.getStringExtra("privalia.outputmessenger.msg")));

                if (isfile) {
                    obj_usermessages.put("FileHash", extra.getStringExtra("privalia.outputmessenger.filehash"));
                    obj_usermessages.put("ParentKey", extra.getStringExtra("privalia.outputmessenger.parentkey"));

                    /** file_description **/
                    String caption = extra.getStringExtra("privalia.outputmessenger.fdescription");
                    // The caption goes into ChildMessage only when the extra exists, even if it is
                    // empty.
                    if (caption != null)
                        obj_usermessages.put("ChildMessage", caption);

                    /** File id **/

                    obj_forwardingmessage.put("FileID", extra.getStringExtra("privalia.outputmessenger.fileid"));
                }

                /** Adding messages in usermessages[{}] **/
                final JSONArray array = new JSONArray();
                array.put(obj_usermessages);

                /** Adding User messages to the Forwarding message **/
                obj_forwardingmessage.put("UsersMessages", array);
                // The top-level Message is the user's typed note; the forwarded message itself
                // sits in the single-element UsersMessages array.
                obj_forwardingmessage.put("Message", Chat.encodeHtml(editBox.getText().toString()));
                forwardmessage = obj_forwardingmessage.toString();
                new AsyncForwardMessage().execute();
            }
            catch (Exception e)
            {
                // Any JSON failure is only logged, and the background task is not started.
                e.printStackTrace();
            }
        }
        else if(v.getId() == ID_RECIPIENT)
        {
            pickUser();
        }

    }

    /**
     * Opens Activity_Adduser with the current map so it can show the existing choices, together
     * with the host's jabberid extra. The request code is 35.
     */
    private void pickUser()
    {
        Intent intent = new Intent(activity,Activity_Adduser.class);
        intent.putExtra("privalia.outputmessenger.collections",collections);
        intent.putExtra("privalia.outputmessenger.jabberid",activity.getIntent().getStringExtra("privalia.outputmessenger.jabberid"));
        activityListener.open(intent, (short) 35);
    }

    private void initNavigationBar()
    {
        navbar = new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);
        navbar.setTitle(resources.getString(R.string.forward_message));
        parentLayout.addView(navbar);


        // Width comes from a dimension and the height fills the bar (-1); the icon is pinned to
        // the right edge.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((short)resources.getDimension(R.dimen.navigationbar_buttons_width),-1);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        icon_send = new IconView(activity, R.drawable.icon_send_white);
        icon_send.setLayoutParams(params1);
        icon_send.setId(ID_SEND);
        icon_send.setOnClickListener(this);
        navbar.addView(icon_send);

    }

    private void initRecipientPanel()
    {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The whole row is clickable and tagged
        // ID_RECIPIENT, so a tap anywhere on it reopens the picker.
        params = new LinearLayout.LayoutParams(-1,-2);

        LinearLayout view = new LinearLayout(activity);
        view.setLayoutParams(params);
        view.setBackgroundResource(R.drawable.list_selector_holo_light);
        view.setId(ID_RECIPIENT);
        view.setOnClickListener(this);

        params = new LinearLayout.LayoutParams(-2,-2);
        params.topMargin = padding_5;
        params.leftMargin = padding_5;

        TextView textView = new TextView(activity);
        textView.setLayoutParams(params);
        textView.setText(resources.getString(R.string.receiver));
        textView.setTextColor(resources.getColor(R.color.colorAccent));
        textView.setPadding(padding_5,padding_5,padding_5,padding_5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.addView(textView);

        params = new LinearLayout.LayoutParams(-2,-2);
        params.topMargin = padding_5;
        params.leftMargin = padding_5;

        txtview_recipients = new TextView(activity);
        txtview_recipients.setLayoutParams(params);
        txtview_recipients.setLayoutParams(params);
        txtview_recipients.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        txtview_recipients.setPadding(padding_5,padding_5,padding_5,padding_5);
        txtview_recipients.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.addView(txtview_recipients);

        parentLayout.addView(view);

        // The shared params field is cleared after each init so no later view picks up these
        // margins by mistake.
        params = null;
    }



    private void initEditbox()
    {
        params = new LinearLayout.LayoutParams(-1,0);
        params.weight = 1;
        editBox = new OMEditBox(activity);
        editBox.setBackgroundColor(ContextCompat.getColor(activity, R.color.forward_msg_editbox_bgcolor));
        editBox.setLayoutParams(params);
        editBox.setHint(resources.getString(R.string.type_a_message));
        editBox.setGravity(Gravity.TOP);
        editBox.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        childlayout.addView(editBox);

        params = null;
    }

    private void initLabel()
    {
        params = new LinearLayout.LayoutParams(-1,0);
        params.weight = 0.1f;
        params.topMargin = padding_5;

        TextView textView = new TextView(activity);
        textView.setLayoutParams(params);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setText(resources.getString(R.string.forward_message));
        childlayout.addView(textView);

        params = null;
    }

    private void initTextView()
    {
        params = new LinearLayout.LayoutParams(-1,0);
        params.topMargin = padding_5;
        params.weight = 1;

        txtview_forward = new TextView(activity);
        txtview_forward.setLayoutParams(params);
        txtview_forward.setBackgroundColor(ContextCompat.getColor(activity, R.color.forward_msg_editbox_bgcolor));
        txtview_forward.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        txtview_forward.setPadding(value_10, value_10, value_10, value_10);
        txtview_forward.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        childlayout.addView(txtview_forward);

        params = null;
    }


    /**
     * Shows a progress dialog, sends on a worker thread, then dismisses the dialog and closes the
     * screen through the listener. The Boolean result is always false and is not used.
     */
    private class AsyncForwardMessage extends AsyncTask<Void,Void,Boolean>
    {
        private ProgressDialog progressDialog = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity,"","Sending . . .");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The "All" key sends to every user from the database one by one and ignores every
            // other entry in the map.
            if(collections.containsKey("All"))
            {
                Cursor cursor = application.getDataBaseAdapter().getAllUsers(new String[]{"jabberid"});
                if(cursor.moveToFirst())
                {
                    do{
                        sendForwardMessageToJabberId(cursor.getString(0));
                    }while (cursor.moveToNext());
                }
                cursor.close();
            }
            else
            {
                Iterator it = collections.entrySet().iterator();
                DataBaseAdapter adapter = application.getDataBaseAdapter();
                String[] columns = new String[]{"jabberid"};

                // Collecting into a set sends only once to a user reached more than once, for
                // example through a selected group and also by direct selection.
                Set<String> jabberIdSet = new HashSet<>();

                while (it.hasNext())
                {
                    Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
                    String jabberid = entry.getValue();

                    if(jabberid.isEmpty())
                    {
                        // An empty value marks a group: collect every member of it
                        Cursor cursor = adapter.getUsers("usergroup = "+DatabaseUtils.sqlEscapeString(String.valueOf(entry.getKey())),columns);
                        if(cursor.moveToFirst())
                        {
                            do{
                                jabberIdSet.add(cursor.getString(0));
                            }while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    else
                        jabberIdSet.add(jabberid);
                }

                Iterator<String> iterator = jabberIdSet.iterator();
                while (iterator.hasNext())
                {
                    String jabberid = iterator.next();
                    // Jabber ids containing "conference" are treated as rooms; all others are
                    // treated as one-to-one chats.
                    if(jabberid.contains("conference"))
                    {
                        sendForwardMessageToRoom(jabberid);
                    }
                    else
                        sendForwardMessageToJabberId(jabberid);
                }
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            activityListener.close();
        }

        private void sendForwardMessageToJabberId(String jabberid)
        {
            // Reuses the application's open chat for the id or creates one, so a forward also
            // works for a contact with no earlier chat.
            Chat chat = application.getChat(jabberid);
            if(chat == null)
                chat = application.newChat(jabberid);

            chat.sendForwardMessage(forwardmessage);
        }

        private void sendForwardMessageToRoom(String roomjid)
        {
            Chat chat = application.getChat(roomjid);
            if(chat == null)
                chat = application.newRoom(roomjid);

            // A room that is not eligible to send is skipped silently, and the task still finishes
            // normally.
            if(chat.isEligibleToSendMessage())
                chat.sendForwardMessage(forwardmessage);
        }
    }
}
