/*
 * Shows one row per room from a database cursor: a two-line styled text with the room name and its
 * member count, plus the room avatar. newView inflates the row and creates a RoomViewHolder, which
 * stores itself as the view's tag. bindView later reads that tag, fills the holder from the
 * current cursor row and builds the text. A tap on the icon opens the room profile for whatever
 * room was last bound into that holder. The fields spn, lstmsg and bHolder are scratch space
 * reused by every bindView call.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LineHeightSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import general.UserFormatUtils;

import privalia.outputmessenger.Activity_Room_Profile;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.ChatUserHolder;

import xmpp.RoomAvatar;

/**
 * Rooms Adapter
 */
public class RoomsAdapter extends CursorAdapter {

    private MyApplication app=null;
    private Context myContext=null;
    private LayoutInflater inflater=null;
    private RoomAvatar roomAvatar=null;
    private SpannableStringBuilder spn=null;
    private UserFormatUtils usrformat=null;
    private String lstmsg=null;
    private RoomViewHolder bHolder=null;
    private String txt_member=null,txt_members=null;

    /**
     * Rooms Adapter
     * @param context context
     * @param cur cursor
     */
    public RoomsAdapter(Context context,Cursor cur) {
        // With autoRequery set to false, the adapter does not requery the cursor itself when the
        // data changes, so callers must supply a fresh cursor.
        super(context,cur,false);

        app=(MyApplication)context.getApplicationContext();
        myContext=context;
        inflater= LayoutInflater.from(context);
        usrformat=UserFormatUtils.getInstance(app);
        roomAvatar=RoomAvatar.getSharedInstance();
        // Singular and plural labels are read once here, so bindView can choose between them
        // without a resource lookup per row.
        txt_member=context.getResources().getString(R.string.member);
        txt_members=context.getResources().getString(R.string.members);

    }

    @Override
    public void bindView (View v,Context context,Cursor cur){

        spn=new SpannableStringBuilder();
        bHolder=(RoomViewHolder)v.getTag();
        // The cursor must provide the columns name, key, count, pkey and rsid; the holder keeps
        // these values so the click handler can use key later.
        bHolder.rname=cur.getString(cur.getColumnIndex("name"));
        bHolder.rkey=cur.getString(cur.getColumnIndex("key"));
        bHolder.usercount=cur.getShort(cur.getColumnIndex("count"));
        bHolder.pkey=cur.getString(cur.getColumnIndex("pkey"));
        bHolder.remoteServerId=cur.getString(cur.getColumnIndex("rsid"));
        // This is the offset where the member-count line starts: the name plus its trailing
        // newline. For "Dev" the value is 4, so the name colour covers 0..4 and the count text
        // starts at 4.
        short nameLength=(short)(bHolder.rname.length()+1);
        // Only counts above 1 take the plural label, so 0 and 1 both read "member"; a count of 3
        // gives "3 members".
        if(bHolder.usercount>1) {
            lstmsg=new String(bHolder.usercount +" "+txt_members);
        } else {
            lstmsg=new String(bHolder.usercount +" "+txt_member);
        }
        spn.append(bHolder.rname+"\n");
        spn.append(lstmsg);
        spn.setSpan(usrformat.online_foregroundcolorspan,0,nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(usrformat.fgcspn_persnalmsg,nameLength,nameLength+lstmsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(usrformat.spn_personalmsg_size,nameLength,nameLength+lstmsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span starts at the newline character, not at nameLength, so both lines get the extra
        // 10 px of descent. For "Dev" it runs from 3 to the end.
        spn.setSpan(new CustomLineHeightSpan(10),bHolder.rname.length(),spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bHolder.txtview.setText(spn);
        roomAvatar.displayImage(bHolder.imageview,bHolder.pkey,bHolder.rkey);

        // The scratch fields are cleared after each bind, so they hold no row data between calls.
        spn=null;
        lstmsg=null;
        bHolder=null;
    }

    @Override
    public View newView(Context context,Cursor cur,ViewGroup parent) {
        View v=inflater.inflate(R.layout.layout_child,parent,false);
        //The holder attaches itself to the view as its tag.
        new RoomViewHolder(v);
        return v;
    }

    /**
     * Room ViewHolder
     */
    public class RoomViewHolder extends ChatUserHolder implements View.OnClickListener {

        public String rname = null, rkey = null, remoteServerId = null, admins = null, owners = null, members = null,pkey=null;
        public short usercount = 0;

        /**
         * Room ViewHolder
         * @param v view
         */
        public RoomViewHolder(View v) {
            super(v);
            txtview=(TextView)v.findViewById(R.id.layout_child_name);
            imageview=(ImageView)v.findViewById(R.id.layout_child_icon);
            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Only the icon is clickable; the holder is then stored as the tag that bindView reads
            // back.
            imageview.setOnClickListener(this);
            v.setTag(this);
        }

        @Override
        public void onClick(View v) {
            // rkey is whatever the most recent bindView wrote, so a recycled view opens the room
            // it currently shows.
            Activity_Room_Profile.open(app, myContext, app.getRoom(rkey));
        }
    }

    /**
     * Custom LineHeightSpan
     */
    private class CustomLineHeightSpan implements LineHeightSpan {
        private final int extraGap;
        /**
         * Custom LineHeightSpan
         * @param extraGap extra spacing between line
         */
        public CustomLineHeightSpan(int extraGap) {
            this.extraGap = extraGap;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,int spanstartvertical, int lineHeight,Paint.FontMetricsInt fm) {
            // The extra gap goes into descent and bottom, so it adds space below each affected
            // line and never above it.
            if (fm != null) {
                fm.descent += extraGap;  // Increase space below the text
                fm.bottom += extraGap;
            }
        }
    }
}
