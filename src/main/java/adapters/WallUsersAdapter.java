package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import backend.AvatarLoader;

import com.privalia.outputwall.R;

import database.models.User;

/**
 * Rows of wall users (the User table) in the user row layout: avatar, name and group.
 */
public class WallUsersAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final AvatarLoader avatarLoader;

    public WallUsersAdapter(Context context) {
        // No cursor yet: rows appear once changeCursor hands one over.
        super(context, null, false);
        inflater = LayoutInflater.from(context);
        avatarLoader = AvatarLoader.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_user, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.layout_user_icon);
        holder.name = (TextView) view.findViewById(R.id.layout_user_name);
        holder.group = (TextView) view.findViewById(R.id.layout_user_psnlmsg);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        User user = User.getInstance();
        user.bind(cursor);
        holder.name.setText(user.first_name);
        holder.group.setText(user.group_name);
        avatarLoader.displayAvatar(user.user_id, user.first_name, holder.avatar);
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView group;
    }
}
