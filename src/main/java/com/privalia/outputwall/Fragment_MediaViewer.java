package com.privalia.outputwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import backend.PostImageProgressLoader;

import config.OutputWallConfig;

import database.models.PostAttachments;

import org.json.JSONException;
import org.json.JSONObject;

import views.ImageLoadingView;

/**
 * One page of the image viewer: a post photo at full size, zoomable, or the file icon for any
 * other attachment. Its view carries the attachment's file path as transition name, so the tapped
 * thumbnail can grow into it.
 */
public class Fragment_MediaViewer extends Fragment {

    private static final String ARG_ATTACHMENT = "com.privalia.outputwall.attachment";

    /** attachment: one attachment object of a post, as JSON text. */
    public static Fragment_MediaViewer newInstance(String attachment) {
        Bundle args = new Bundle();
        args.putString(ARG_ATTACHMENT, attachment);
        Fragment_MediaViewer fragment = new Fragment_MediaViewer();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageLoadingView view = new ImageLoadingView(getActivity());
        PostAttachments attachment = new PostAttachments();
        try {
            attachment.bind(new JSONObject(getArguments().getString(ARG_ATTACHMENT)));
        } catch (JSONException e) {
            view.setImageResource(R.drawable.icon_post_attachment);
            return view;
        }
        view.setImageTransitionName(attachment.file_path);
        if (attachment.isPhoto()) {
            PostImageProgressLoader.getInstance().DisplayImage(
                    OutputWallConfig.getInstance().getPhotoUrl(attachment.file_path), view);
        } else {
            view.setImageResource(R.drawable.icon_post_attachment);
        }
        return view;
    }
}
