package com.privalia.outputdesklib.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.models.Attachment;
import com.privalia.outputdesklib.loader.ImageProgressLoader;
import com.privalia.outputdesklib.views.DeskImageLoadingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One viewer page per attachment of a message. entityid and postedon must be set before the pages
 * are made, since the attachment URLs are built from them.
 */
public class MediaPagerAdapter extends FragmentStatePagerAdapter {
    private final JSONArray attachments;
    public String entityid = "";
    public String postedon = "";

    public MediaPagerAdapter(FragmentManager fm, JSONArray attachments) {
        super(fm);
        this.attachments = attachments;
    }

    @Override
    public Fragment getItem(int position) {
        return MediaFragment.newInstance(attachments.optJSONObject(position), entityid, postedon);
    }

    @Override
    public int getCount() {
        return attachments.length();
    }

    /**
     * A photo is loaded full size with a progress bar; any other file shows its type icon.
     */
    public static class MediaFragment extends Fragment {
        private static final String ARG_ATTACHMENT = "com.privalia.outputdesklib.attachment";
        private static final String ARG_ENTITYID = "com.privalia.outputdesklib.ticketentityid";
        private static final String ARG_POSTEDON = "com.privalia.outputdesklib.ticketmessagepostedon";

        public static MediaFragment newInstance(JSONObject attachment, String entityid, String postedon) {
            Bundle args = new Bundle();
            args.putString(ARG_ATTACHMENT, attachment == null ? "{}" : attachment.toString());
            args.putString(ARG_ENTITYID, entityid);
            args.putString(ARG_POSTEDON, postedon);
            MediaFragment fragment = new MediaFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            DeskImageLoadingView view = new DeskImageLoadingView(getActivity());
            Bundle args = getArguments();
            Attachment attachment = new Attachment();
            try {
                attachment.bind(new JSONObject(args.getString(ARG_ATTACHMENT)));
            } catch (JSONException e) {
                view.setImageResource(R.drawable.icon_desk_file);
                return view;
            }
            view.setImageTransitionName(attachment.filename);
            if (attachment.isPhoto()) {
                ImageProgressLoader.getInstance().DisplayImage(
                        attachment.attachmentUrl(args.getString(ARG_ENTITYID), args.getString(ARG_POSTEDON)), view);
            } else if (attachment.isPdf()) {
                view.setImageResource(R.drawable.icon_preview_pdf);
            } else if (attachment.isDoc()) {
                view.setImageResource(R.drawable.icon_preview_doc);
            } else if (attachment.isSheet()) {
                view.setImageResource(R.drawable.icon_preview_sheet);
            } else if (attachment.isZip()) {
                view.setImageResource(R.drawable.icon_preview_zip);
            } else {
                view.setImageResource(R.drawable.icon_desk_file);
            }
            return view;
        }
    }
}
