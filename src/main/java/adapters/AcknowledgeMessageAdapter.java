/*
 * Binds cursor rows of messages to list rows that show the time, the text and an acknowledge
 * button. Tapping the button marks the message id as a pending request in the application, swaps
 * the button for a spinning progress view and asks the chat to send the acknowledgement. If the
 * send fails, the mark and the views are rolled back. bindView reads the same pending set, so a
 * redrawn row shows the spinner for as long as the id stays marked. setChat must be called before
 * any tap, because the click handler uses the chat.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chats.Chat;

import circularprogressview.CircularProgressView;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class AcknowledgeMessageAdapter extends CursorAdapter
{
    private MyApplication application = null;
    private LayoutInflater inflater = null;
    private Chat chat = null;

    public AcknowledgeMessageAdapter(Context context, Cursor c)
    {
        // false turns off automatic requery, so the cursor changes only when the caller swaps it.
        super(context, c, false);

        this.inflater = LayoutInflater.from(context);
        this.application = ((MyApplication) context.getApplicationContext());
    }

    public void setChat(Chat chat)
    {
        this.chat = chat;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.layout_acknowledge, parent, false);
        initializeLayout(view);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // newView attached the holder through initializeLayout, so every row view passed in here
        // already carries one.
        ViewHolder holder = (ViewHolder) view.getTag();

        long time = cursor.getLong(cursor.getColumnIndex("time"));
        String message = cursor.getString(cursor.getColumnIndex("message"));

        holder.txtview_time.setText(application.getFormattedDate(time));
        holder.txtview_message.setText(message);
        // The id is stored on the holder so that a later tap acts on the message this recycled row
        // shows now.
        holder.messageid =  cursor.getString(cursor.getColumnIndex("messageid"));

        // Both branches set visibility and animation explicitly, because a recycled row may still
        // show another message's state.
        if(application.isContainsAcknowledgedRequest(holder.messageid))
        {
            //Acknowledge request sent, waiting for the reply
            holder.imgview_ack.setVisibility(View.INVISIBLE);
            holder.circularProgressView.setVisibility(View.VISIBLE);
            holder.circularProgressView.startAnimation();
        }
        else
        {
            //No pending acknowledge request
            holder.imgview_ack.setVisibility(View.VISIBLE);
            holder.circularProgressView.setVisibility(View.GONE);
            holder.circularProgressView.stopAnimation();
        }
    }

    private class ViewHolder implements View.OnClickListener
    {
        private TextView txtview_time = null;
        private TextView txtview_message = null;
        private ImageView imgview_ack = null;
        private CircularProgressView circularProgressView = null;

        protected String messageid = null;

        @Override
        public void onClick(View view)
        {
            // The id is marked pending before the send, so a rebind of this row during the send
            // shows the spinner as well.
            application.addToAcknowledgedRequest(messageid);
            circularProgressView.startAnimation();
            circularProgressView.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);

            // A false return means the request did not go out. The mark is undone and the button
            // restored so the user can tap again.
            if(!chat.sendAcknowledged(messageid))
            {
                application.removeAcknowledgedRequest(messageid);

                circularProgressView.stopAnimation();
                circularProgressView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initializeLayout(View view)
    {
        ViewHolder holder = new ViewHolder();
        holder.txtview_time = (TextView) view.findViewById(R.id.layout_acknowledge_time);
        holder.txtview_message = (TextView) view.findViewById(R.id.layout_acknowledge_message);
        holder.imgview_ack = (ImageView) view.findViewById(R.id.layout_acknowledge_ack);
        holder.circularProgressView = (CircularProgressView) view.findViewById(R.id.layout_acknowledge_cbar);

        // The holder itself is the click listener, so a tap uses the messageid that bindView last
        // wrote.
        holder.imgview_ack.setOnClickListener(holder);

        view.setTag(holder);
    }
}
