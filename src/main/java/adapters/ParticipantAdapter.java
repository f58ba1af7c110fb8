/*
 * Lists users from a database cursor so they can be chosen as group participants, with typed text
 * narrowing the list through a SQL LIKE filter. Each row's ViewHolder is stored as the view's tag
 * when the view is created, and bindView turns the cursor row into a User and binds it. Users who
 * are already in the group are drawn in the offline colour and cannot be picked, and users in the
 * selected list show a tick. processUserSelection handles a tap: it reports adds and removals to
 * the listener and flips the tick, while the selected list itself is only changed by the caller.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;
import database.messengermodel.User;

import general.UserFormatUtils;
import general.Util;

import java.util.ArrayList;

import privalia.outputmessenger.Fragment_NewGroup;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.AddParticipantHolder;

public class ParticipantAdapter extends CursorAdapter
{
    private MyApplication application                           = null;
    private Context myContext                                   = null;
    private DataBaseAdapter dbAdapter                           = null;
    private LayoutInflater inflater                             = null;
    private ArrayList<String> list_selectedUser                 = null;
    private UserFormatUtils userFormatUtils                     = null;
    private String searchText                                   = "";
    private String msg_info                                     = null;
    private ArrayList<String> existing_userids                  = null;
    private int color_readable;
    private Fragment_NewGroup.MyGroupParticipantListener listener                 = null;

    public ParticipantAdapter(Context context, Cursor c)
    {
        // The false flag turns off auto-requery; new rows come only from a swapped cursor.
        super(context, c, false);

        this.myContext                  = context;
        application                     = (MyApplication) context.getApplicationContext();
        inflater                        = LayoutInflater.from(context);
        list_selectedUser               = new ArrayList<>();
        userFormatUtils                 = UserFormatUtils.getInstance();
        msg_info                        = context.getResources().getString(R.string.already_added_to_the_group);
        color_readable                  = ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.util_textReadableColor);
        dbAdapter                       = application.getDataBaseAdapter();

        setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence value)
            {

                String selection            = null;
                // Empty text leaves the selection null, which goes to getUsers unchanged.
                if(value.length() != 0)
                {
                    /* Escape single quotes so the search text stays inside the SQL literal. */
                    String escaped          = value.toString().replace("'", "''");
                    // The two patterns match names that start with the text or have a later word
                    // starting with it; for "Jo", name like 'Jo%' or name like '% Jo%' matches
                    // both "John" and "Mary Jones".
                    String start            = "'" + escaped + "%'";
                    String oth              = "'" + "% " + escaped +"%'";
                    selection               = "name" + " like " + start + " or " + "name" + " like " + oth ;
                }
                return dbAdapter.getUsers(selection, null);
            }
        });
    }

    public void setSelectedUser(ArrayList<String> list_selectedUser)
    {
        // Kept by reference, so when the caller updates this list in response to the listener, the
        // change shows at the next bind.
        this.list_selectedUser = list_selectedUser;
    }

    public void setExisting_userids(ArrayList<String> existing_userids)
    {
        this.existing_userids = existing_userids;
    }

    public void setMyParticipantListener(Fragment_NewGroup.MyGroupParticipantListener listener)
    {
        this.listener = listener;
    }

    public void setSearchText(String searchText)
    {
        // Only controls the highlighting at bind time; filtering is done separately through the
        // filter provider.
        this.searchText = searchText;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view                           = inflater.inflate(R.layout.layout_add_participant, parent, false);
        // The holder is not kept here; its constructor sets itself as the view's tag, which
        // bindView reads back.
        ViewHolder holder                   = new ViewHolder(view);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder               = (ViewHolder) view.getTag();
        holder.bindView(new User(cursor));
    }

    public class ViewHolder extends AddParticipantHolder
    {
        private Bitmap bitmap_avatar                        = null;
        private User user                                   = null;
        private boolean alreadyAdded                        = false;
        private int defaultColor;


        public ViewHolder(View view)
        {
            super(view);
            view.setTag(this);
        }

        protected void bindView(User user)
        {
            this.user       = user;

            // With no existing_userids set, no user is marked as already added.
            if(existing_userids != null && existing_userids.contains(this.user.userid))
            {
                alreadyAdded        = true;
                defaultColor        = UserFormatUtils.COLOR_OFFLINE;
            }
            else
            {
                alreadyAdded        = false;
                defaultColor        = color_readable;
            }

            // The search text is highlighted inside the name, and the rest of the name uses
            // defaultColor, grey for existing members.
            txtview_name.setText(Util.highlightword(this.user.name, searchText, userFormatUtils.getHighLightColor(), defaultColor));

            bitmap_avatar               = application.getAvatar(this.user.userid);
            imgview_avatar.setImageBitmap(bitmap_avatar);
            // The scale type depends on the avatar height, so it is set after the bitmap is
            // fetched.
            ImageView.ScaleType scaleType = application.getScaleType(bitmap_avatar.getHeight());
            imgview_avatar.setScaleType(scaleType);


            // The tick reflects the selected list as it is when the row is bound.
            if(list_selectedUser.contains(this.user.userid))
            {
                imgview_tick.setVisibility(View.VISIBLE);
            }
            else
            {
                imgview_tick.setVisibility(View.INVISIBLE);
            }
        }
        public void processUserSelection()
        {
            // An existing member only gets a centred toast; nothing is selected or reported.
            if(alreadyAdded)
            {
                ActivityUtil.showToastMessageAsCenter(myContext, msg_info);

            }

            /* If already selected, remove the user from the selected user List. */
            else if(list_selectedUser.contains(user.userid))
            {
                // Selection is toggled based on whether the user's id is in list_selectedUser, so
                // the caller has to keep that list in step with the listener calls.
                setSelected(false);
            }

            /* add the user in the new chat participants */
            else
            {
                setSelected(true);
            }
        }
        /**
         * The listener must be set before any tap reaches this method. The tick changes right
         * away, without waiting for a rebind.
         */
        private void setSelected(boolean isSelected)
        {
            /* Add the user to the participants */
            if(isSelected)
            {
                listener.participantAdded(user.userid, user.name);
                imgview_tick.setVisibility(View.VISIBLE);
            }

            /* Remove the user from the participants */
            else
            {
                listener.participantRemoved(user.userid);
                imgview_tick.setVisibility(View.INVISIBLE);
            }
        }
    }
}
