/*
 * Builds the audio settings screen entirely in code: a navigation bar over a scroll view that
 * holds a master volume slider (0–32), a voice activation slider (0–100), each with a level label,
 * a reset button and a separator, and a tappable call ringtone entry. onCreate caches the host
 * objects and pixel sizes, onCreateView builds the sections top to bottom, and onActivityCreated
 * loads the stored levels into the sliders. Slider drags and resets go straight to
 * myApplication.voiceChat when it exists, but within this class both levels are written to
 * preferences only in onPause. A broadcast with action "Call Ringtone Title" refreshes the
 * ringtone text.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import general.UserFormatUtils;

import panel.Navigationbar;
import panel.ParentLayout;

public class Fragment_AudioSettings extends Fragment implements View.OnClickListener  {
    /**
     * Each id must differ from the others in this layout, because the RelativeLayout BELOW rules
     * find their anchor siblings by these ids.
     */
    private final int ID_NAVBAR = R.id.util_id_2;
    private final int ID_TXTVIEW_MASTERVOLUME = R.id.util_id_3, ID_SEEKBAR_MASTERVOLUME = R.id.util_id_4, ID_TXTVIEW_VOLUMELEVEL = R.id.util_id_5,
            ID_BUTTON_MASTERVOLUMERESET = R.id.util_id_6, ID_MASTERVOLUME_SEPARATOR = R.id.util_id_7;
    private final int ID_TXTVIEW_VOICEACTIVATION = R.id.util_id_8, ID_SEEKBAR_VOICEACTIVATION = R.id.util_id_9, ID_TXTVIEW_VOICELEVEL = R.id.util_id_10,
            ID_BUTTON_VOICEACTIVATIONRESET = R.id.util_id_11, ID_VOICEACTIVATION_SEPARATOR = R.id.util_id_12;
    private final int ID_CALLNOTIFICATION_LABEL = R.id.util_id_13, ID_CALLNOTIFICATION_RINGTONE_LABEL = R.id.util_id_14;
    /**
     * Pixel sizes read from dimension resources; getDimension returns a float, so the cast drops
     * any fraction, e.g. 10.5 px becomes 10.
     */
    private short value_5 = 0, value_10 = 0, value_20 = 0;
    private final int FONT_HEADER = 16;
    private MyApplication myApplication = null;
    private ParentLayout parentlayout = null;
    private Activity activity = null;
    private Resources resources = null;
    /**
     * Shared scratch field: every init method overwrites it with fresh params before building each
     * view, so no two views share one params object.
     */
    private RelativeLayout.LayoutParams params = null;
    private ActivityListener activityListener = null;
    private Navigationbar navbar = null;
    private RelativeLayout childlayout = null;
    private SeekBar seekBar_mastervolume = null;
    private TextView txtview_volume_level = null;
    private SeekBar seekBar_voiceactivation = null;
    private TextView txtview_activationlevel = null, txtview_callringtone = null;
    private String txt_default = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Throws ClassCastException if the host application is not a MyApplication; the next line
        // likewise requires the host activity to implement ActivityListener.
        myApplication = ((MyApplication)activity.getApplication());
        activityListener = (ActivityListener)activity;
        resources = getResources();
        value_5 = (short)resources.getDimension(R.dimen.value_5);
        value_10 = (short)resources.getDimension(R.dimen.value_10);
        value_20 = (short)resources.getDimension(R.dimen.value_20);
        // Suffix appended to a slider label when the slider sits at its default level.
        txt_default = "("+resources.getString(R.string._default)+")";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The init calls must run in this order: each section's views are placed BELOW an id
        // created by the section before, and the ringtone text view must exist before
        // onActivityCreated fills it.
        parentlayout = new ParentLayout(activity);
        initNavigationbar();
        initChildLayout();
        initMasterVolume();
        initVoiceActivationLevel();
        initCallNotifications(inflater);
        IntentFilter filter = new IntentFilter();
        filter.addAction("Call Ringtone Title");
        // Lets the ringtone text be rebuilt whenever this action is broadcast while the view
        // exists; onDestroyView removes the receiver again.
        myApplication.registerMyReceiver(activity, receiver, filter);
        return parentlayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Master volume
        int value = myApplication.intValueForKeyFromPreference("pref_audio_mastervolume");
        // -1 is treated as "no stored value", so the slider falls back to 1, the same value
        // resetMasterVolume and updateVolumeLevel treat as default.
        if(value==-1)
            value = 1;//default
        // A programmatic setProgress reaches the listener with fromUser false, so voiceChat is not
        // adjusted here; the label must therefore be set by the explicit call that follows.
        seekBar_mastervolume.setProgress(value);
        updateVolumeLevel(value);
        //Activation level
        value = myApplication.intValueForKeyFromPreference("pref_audio_voiceactivationlevel");
        // Same -1 fallback as above, with 5 as the voice activation default.
        if(value==-1)
            value = 5;//default
        seekBar_voiceactivation.setProgress(value);
        updateActivationLevel(value);
        updateCallRingtoneText();
    }

    @Override
    public void onPause() {
        // Both slider positions, including values set by the reset buttons, are persisted here, so
        // a change is stored only once the fragment pauses.
        super.onPause();
        //Master volume level
        int volume_level = seekBar_mastervolume.getProgress();
        saveMasterVolume(volume_level);
        //Voice activation level
        int activation_level = seekBar_voiceactivation.getProgress();
        saveVoiceActivationLevel(activation_level);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception from unregistering, for example when the receiver is not registered with
        // this activity, is swallowed so view teardown continues.
        try {
            activity.unregisterReceiver(receiver);
        }catch (Exception e)
        {
        }
    }

    /**
     * Shows the ringtone label on one line and, below it in small detail-coloured text, the chosen
     * ringtone's title, plus " (…)" with the default string when it is the system default
     * ringtone.
     */
    private void updateCallRingtoneText()
    {
        Uri uri = getRingtoneUri();
        Ringtone ringtione = RingtoneManager.getRingtone(activity, uri);
        String ringtone_title = ringtione.getTitle(activity);
        // Local variable that shadows the field of the same name; it stays empty unless the uri
        // matches the system default, so a non-default ringtone shows just its title.
        String txt_default = "";
        if(isDefault(uri))
            txt_default = " ("+resources.getString(R.string._default)+")";
        String detailtext = resources.getString(R.string.ringtone_for_voice_call)+"<br/>"+
                "<small><font color='"+UserFormatUtils.COLOR_DETAILTEXT+"'>"+ringtone_title+txt_default+"</font></small>";
        txtview_callringtone.setText(Html.fromHtml(detailtext));
    }

    /**
     * Resolves the ringtone to show: the uri string stored under the preference key if there is
     * one, otherwise the system's current default ringtone uri.
     */
    private Uri getRingtoneUri()
    {
        String key = "pref_audio_voicecallringtone";
        Uri uri = null;

        String uri_key = myApplication.valueForKeyFromPreference(key);
        if(uri_key!=null)
        {
            uri = Uri.parse(uri_key);
        }
        else
        {
            uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        }
        return uri;
    }

    private boolean isDefault(Uri uri)
    {
        Uri default_uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // Compares the string forms of the two uris; a null on either side counts as not default.
        if(uri!=null && default_uri!=null && uri.toString().equals(default_uri.toString()))
            return true;
        return false;
    }

    /**
     * Handles only the "Call Ringtone Title" action that onCreateView registers; any other action
     * falls through the switch without effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            this.action = intent.getAction();
            switch (this.action)
            {
                case "Call Ringtone Title":
                    updateCallRingtoneText();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the ringtone text view registers this fragment as its click listener; other views
        // use their own listeners.
        if(txtview_callringtone==v)
        {
            final int REQ_RINGTONE = 3000;
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The picker offers a silent entry but hides its own "default" entry, and lists
            // ringtone-type sounds only.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String pref_ringtone_uri = myApplication.valueForKeyFromPreference("pref_audio_voicecallringtone");
            Uri uri = null;
            // Same resolution as getRingtoneUri, so the picker opens with the currently shown
            // ringtone preselected.
            if(pref_ringtone_uri!=null)
                uri = Uri.parse(pref_ringtone_uri);
            else
                uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            // The picker is launched through the host activity's listener with request code 3000,
            // so the picked result is handled outside this class.
            activityListener.open(intent, (short)REQ_RINGTONE);
        }
    }

    /**
     * Formats the volume label against the slider maximum of 32: level 1 gives "1 / 32 " followed
     * by txt_default, level 7 gives "7 / 32".
     */
    private void updateVolumeLevel(int level)
    {
        if(level==1)//default
            txtview_volume_level.setText(level+" / 32 "+txt_default);
        else
            txtview_volume_level.setText(level+" / 32");
    }

    private void updateActivationLevel(int level)
    {
        // Same format against the maximum of 100: level 5 gets the default suffix, level 40 gives
        // "40 / 100".
        if(level==5)//default
            txtview_activationlevel.setText(level+" / 100 "+txt_default);
        else
            txtview_activationlevel.setText(level+" / 100");
    }

    /**
     * Stores the raw slider progress, 0 to 32, under the key onActivityCreated reads back.
     */
    private void saveMasterVolume(int value)
    {
        String key = "pref_audio_mastervolume";
        myApplication.saveToPreference(key, value);
    }

    private void resetMasterVolume()
    {
        // Because setProgress from code does not pass the listener's fromUser check, the label and
        // voiceChat are updated by the explicit calls below; the value is saved later in onPause.
        int value = 1;//Default
        seekBar_mastervolume.setProgress(value);
        updateVolumeLevel(value);
        updateSoundVolume(value);
    }

    private void saveVoiceActivationLevel(int value)
    {
        String key = "pref_audio_voiceactivationlevel";
        myApplication.saveToPreference(key, value);
    }

    private void resetVoiceActivationLevel()
    {
        // Resets to 5 the same way resetMasterVolume resets to 1, updating label and voiceChat
        // directly.
        int value = 5;//Default
        seekBar_voiceactivation.setProgress(value);
        updateActivationLevel(value);
        updateVoiceActivation(value);
    }

    private void updateSoundVolume(int value)
    {
        // voiceChat may be null, in which case only the label changes and the new level takes
        // effect through the saved preference.
        if(myApplication.voiceChat!=null)
            myApplication.voiceChat.adjustSoundVolume(value);
    }

    private void updateVoiceActivation(int value)
    {
        if(myApplication.voiceChat!=null)
            myApplication.voiceChat.adjustVoiceActivationLevel(value);
    }

    private void initNavigationbar()
    {
        navbar = new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);
        parentlayout.addView(navbar);
        navbar.setTitle(resources.getString(R.string.audio));
    }

    private void initChildLayout()
    {
        // The scroll view fills the space under the navigation bar; setFillViewport stretches its
        // content to at least the visible height.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
        ScrollView scrollview = new ScrollView(activity);
        scrollview.setLayoutParams(params);
        scrollview.setFillViewport(true);
        parentlayout.addView(scrollview);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        childlayout = new RelativeLayout(activity);
        childlayout.setLayoutParams(params);
        // Padding on all four sides is applied only when the r_to_l boolean resource is true.
        if(resources.getBoolean(R.bool.r_to_l))
        {
            childlayout.setPadding(value_5, value_5, value_5, value_5);
        }
        scrollview.addView(childlayout);
    }

    private void initMasterVolume()
    {
        //Master volume=========
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = value_10;
        // Both the left margin and the start margin are set, so the header keeps its inset on
        // layouts with or without start/end support.
        params.leftMargin = value_10;
        params.setMarginStart(value_10);
        TextView txtview_mastervolume = new TextView(activity);
        txtview_mastervolume.setLayoutParams(params);
        txtview_mastervolume.setId(ID_TXTVIEW_MASTERVOLUME);
        txtview_mastervolume.setText(resources.getString(R.string.master_volume));
        txtview_mastervolume.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_HEADER);
        txtview_mastervolume.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        txtview_mastervolume.setTypeface(Typeface.DEFAULT_BOLD);
        childlayout.addView(txtview_mastervolume);
        // The same inset is used on both sides, centring the slider between wider margins than the
        // header.
        short left_margin = (short)resources.getDimension(R.dimen.value_30);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_MASTERVOLUME);
        params.setMargins(left_margin, value_20, left_margin, value_20);
        seekBar_mastervolume = new SeekBar(activity);
        seekBar_mastervolume.setLayoutParams(params);
        seekBar_mastervolume.setId(ID_SEEKBAR_MASTERVOLUME);
        // Progress runs from 0 to 32; 1 is the initial and default position.
        seekBar_mastervolume.setMax(32);
        seekBar_mastervolume.setProgress(1);
        seekBar_mastervolume.setOnSeekBarChangeListener(volume_seekbar_changeListener);
        childlayout.addView(seekBar_mastervolume);

        //Volume level text
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_SEEKBAR_MASTERVOLUME);
        params.setMargins(value_10, value_10, value_10, value_10);
        txtview_volume_level = new TextView(activity);
        txtview_volume_level.setLayoutParams(params);
        txtview_volume_level.setId(ID_TXTVIEW_VOLUMELEVEL);
        txtview_volume_level.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        txtview_volume_level.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        childlayout.addView(txtview_volume_level);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_VOLUMELEVEL);
        params.setMargins(value_10, value_10, value_10, value_10);
        Button btn_volume_reset = new Button(activity);
        btn_volume_reset.setLayoutParams(params);
        btn_volume_reset.setId(ID_BUTTON_MASTERVOLUMERESET);
        btn_volume_reset.setText(" "+resources.getString(R.string.reset_volume)+" ");
        btn_volume_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMasterVolume();
            }
        });
        childlayout.addView(btn_volume_reset);
        // The separator is a one-dimension-tall light grey bar that the next section anchors
        // below.
        short separator_height = (short)resources.getDimension(R.dimen.value_1);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separator_height);
        params.addRule(RelativeLayout.BELOW, ID_BUTTON_MASTERVOLUMERESET);
        params.setMargins(0, value_10, 0, value_10);
        View view_separator_mastervolume = new View(activity);
        view_separator_mastervolume.setLayoutParams(params);
        view_separator_mastervolume.setId(ID_MASTERVOLUME_SEPARATOR);
        view_separator_mastervolume.setBackgroundColor(Color.LTGRAY);
        childlayout.addView(view_separator_mastervolume);
    }

    private void initVoiceActivationLevel()
    {
        //Voice activation level=========
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored under the master volume separator, so this section always follows the master
        // volume section.
        params.addRule(RelativeLayout.BELOW, ID_MASTERVOLUME_SEPARATOR);
        params.topMargin = value_10;
        params.leftMargin = value_10;
        params.setMarginStart(value_10);
        TextView txtview_voiceactivation = new TextView(activity);
        txtview_voiceactivation.setLayoutParams(params);
        txtview_voiceactivation.setId(ID_TXTVIEW_VOICEACTIVATION);
        txtview_voiceactivation.setText(resources.getString(R.string.voice_activation_level));
        txtview_voiceactivation.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_HEADER);
        txtview_voiceactivation.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        txtview_voiceactivation.setTypeface(Typeface.DEFAULT_BOLD);
        childlayout.addView(txtview_voiceactivation);
        short left_margin = (short)resources.getDimension(R.dimen.value_30);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_VOICEACTIVATION);
        params.setMargins(left_margin, value_20, left_margin, value_20);
        seekBar_voiceactivation = new SeekBar(activity);
        seekBar_voiceactivation.setId(ID_SEEKBAR_VOICEACTIVATION);
        seekBar_voiceactivation.setLayoutParams(params);
        // Progress runs from 0 to 100, with 5 as the initial and default position.
        seekBar_voiceactivation.setMax(100);
        seekBar_voiceactivation.setProgress(5);
        seekBar_voiceactivation.setOnSeekBarChangeListener(activation_seekbar_changeListener);
        childlayout.addView(seekBar_voiceactivation);

        //Activation level text
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_SEEKBAR_VOICEACTIVATION);
        params.setMargins(value_10, value_10, value_10, value_10);
        txtview_activationlevel = new TextView(activity);
        txtview_activationlevel.setLayoutParams(params);
        txtview_activationlevel.setId(ID_TXTVIEW_VOICELEVEL);
        txtview_activationlevel.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        txtview_activationlevel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        childlayout.addView(txtview_activationlevel);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_TXTVIEW_VOICELEVEL);
        params.setMargins(value_10, value_10, value_10, value_10);
        Button btn_voice_reset = new Button(activity);
        btn_voice_reset.setLayoutParams(params);
        btn_voice_reset.setId(ID_BUTTON_VOICEACTIVATIONRESET);
        btn_voice_reset.setText(" "+resources.getString(R.string.reset_voice_level)+" ");
        btn_voice_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetVoiceActivationLevel();
            }
        });
        childlayout.addView(btn_voice_reset);
        short separator_height = (short)resources.getDimension(R.dimen.value_1);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separator_height);
        params.addRule(RelativeLayout.BELOW, ID_BUTTON_VOICEACTIVATIONRESET);
        params.setMargins(0, value_10, 0, value_10);
        View view_separator_voiceactivation = new View(activity);
        view_separator_voiceactivation.setLayoutParams(params);
        view_separator_voiceactivation.setId(ID_VOICEACTIVATION_SEPARATOR);
        view_separator_voiceactivation.setBackgroundColor(Color.LTGRAY);
        childlayout.addView(view_separator_voiceactivation);
    }

    private void initCallNotifications(LayoutInflater inflater)
    {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored under the voice activation separator, placing call notifications last in the
        // scroll view.
        params.addRule(RelativeLayout.BELOW, ID_VOICEACTIVATION_SEPARATOR);
        params.topMargin = value_10;
        params.leftMargin = value_10;
        params.setMarginStart(value_10);
        TextView txtview_notifications = new TextView(activity);
        txtview_notifications.setLayoutParams(params);
        txtview_notifications.setId(ID_CALLNOTIFICATION_LABEL);
        txtview_notifications.setText(resources.getString(R.string.call_notifications));
        txtview_notifications.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_HEADER);
        txtview_notifications.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        txtview_notifications.setTypeface(Typeface.DEFAULT_BOLD);
        childlayout.addView(txtview_notifications);

        //Ringtone=========
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_CALLNOTIFICATION_LABEL);
        params.setMargins(value_10, value_10, value_10, value_10);
        txtview_callringtone = new TextView(activity);
        txtview_callringtone.setId(ID_CALLNOTIFICATION_RINGTONE_LABEL);
        txtview_callringtone.setLayoutParams(params);
        // The ripple background gives touch feedback, since this text view acts as a button that
        // opens the ringtone picker.
        txtview_callringtone.setBackgroundResource(R.drawable.ripple_listitem_effect);
        // Routes taps to this fragment's onClick, which compares the clicked view to this field.
        txtview_callringtone.setOnClickListener(this);
        txtview_callringtone.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        txtview_callringtone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        childlayout.addView(txtview_callringtone);
    }

    /**
     * Reacts only to user drags: changes made by setProgress in onActivityCreated or the reset
     * methods arrive with fromUser false and are skipped, because those callers update the label
     * and voiceChat themselves.
     */
    private SeekBar.OnSeekBarChangeListener volume_seekbar_changeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser)
            {
                updateVolumeLevel(progress);
                updateSoundVolume(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Same fromUser filter as the volume listener, feeding the label and voiceChat's activation
     * level on every drag step.
     */
    private SeekBar.OnSeekBarChangeListener activation_seekbar_changeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser)
            {
                updateActivationLevel(progress);
                updateVoiceActivation(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
