/*
 * Drives a chat-appearance settings screen where the user picks a bubble style, a bubble shadow,
 * incoming and outgoing bubble colors with an optional gradient direction, and a wallpaper, while
 * a three-bubble preview redraws after each change. onCreate builds the color table (listColors
 * plus the key-to-position map mapColorKey), onCreateView wires the views, wallpaper rows and a
 * broadcast receiver, and onActivityCreated attaches the adapters and calls fillData, which loads
 * a ChatTheme and seeds every selection. Each pick, whether a list tap, spinner change, switch
 * toggle, wallpaper row or broadcast, ends in updatePreview, which writes the current choices back
 * into the shared chatTheme and repaints the sample lists and preview bubbles. onPause saves the
 * theme, and fragmentKeyDown uploads it in the background when something changed and client
 * settings are supported.
 */
package privalia.outputmessenger;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appearance.BubbleShadow;
import appearance.BubbleStyle;
import appearance.ChatTheme;
import appearance.ColorItemType;
import appearance.ColorRange;
import appearance.Colors;
import appearance.DrawablePadding;
import appearance.GradientType;
import appearance.WallPaperTheme;

import com.privalia.outputdrive.callbacks.FragmentCallback;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingTransparentAlertView;
import com.privalia.srimaxutility.Result;

import general.AppearanceUtil;
import general.FileUtils;
import general.IntentCode;
import general.OUMWallPaper;
import general.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import panel.LabelView;

import userinterface.OUMSwitch;

import viewholder.AppearanceItemHolder;
import viewholder.ColorColumnHolder;
import viewholder.ColorItemHolder;

public class FragmentChatAppearance extends Fragment implements FragmentCallback
{
    /**
     * Fill color used by the bubble style and shadow adapters for their samples until
     * updatePreview first replaces their colorArray with the selected incoming colors.
     */
    private int COLOR_BUBBLE = Color.parseColor("#BBDEFB");
    /**
     * Delay handed to ActivityUtil.showViewAnimation for every tick-mark fade in this screen; the
     * preview is only redrawn when a fade-in ends, so this value also delays the preview update
     * after a tap.
     */
    private final int TICK_ANIMATION_DELAY = 200;
    /**
     * Maps each plain color key to a two-element array: the column index in listColors and the
     * ColorItemType ordinal of the swatch. initColors fills 21 entries, three per column. fillData
     * looks up the theme's keys here, so a key that is not an entry yields null and the following
     * array access fails.
     */
    private HashMap<String, int[]> mapColorKey;

    private MyApplication myApplication = null;
    private Activity myActivity = null;
    private Resources myResources = null;
    private LayoutInflater inflater = null;
    /**
     * Starts at 0, which equals neither Configuration.ORIENTATION_PORTRAIT (1) nor
     * ORIENTATION_LANDSCAPE (2), so the first configuration change that reports either orientation
     * refreshes the wallpaper.
     */
    private int lastOrientation;

    /**
     * Wraps the inflated layout so the loading overlay from showLoadingTransparentAlertView can be
     * stacked over the whole screen.
     */
    private RelativeLayout rootView;
    /**
     * Color columns built by initColors; a column's index here is its adapter position and the
     * first value stored in mapColorKey for its keys.
     */
    private ArrayList<ColorRange> listColors = null;
    /**
     * Spinner labels. Spinner positions are turned into GradientType with gradientTypeFromInt in
     * updatePreview and back into positions with ordinal() in fillData, so the order of this list
     * has to agree with that mapping.
     */
    private ArrayList<String> listGradient = null;

    /**
     * Created in fillData and read by updatePreview, onPause, fragmentKeyDown and every click
     * handler, so none of them may run before onActivityCreated has finished.
     */
    private ChatTheme chatTheme = null;
    private OUMSwitch viewDefaultStyle = null;

    // Chat Preview Style
    private ImageView imgViewWallPaper = null;
    private FrameLayout frameLayoutLeftPreview = null;
    private TextView txtViewLeft = null;
    private FrameLayout frameLayoutRightPreview = null;
    private TextView txtViewRight = null;
    private FrameLayout frameLayoutLeft2Preview = null;
    private TextView txtViewLeft2 = null;


    // Bubble Style
    private TextView txtViewBubbleStyle = null;
    private RecyclerView recyclerViewBStyle = null;
    private BubbleStyleAdapter bubbleStyleAdapter = null;

    // Bubble Shadow
    private TextView txtViewBubbleShadow = null;
    private RecyclerView recyclerViewBShadow = null;
    private BubbleShadowAdapter bubbleShadowAdapter = null;

    // Incoming
    private TextView  txtViewColorIncoming  = null;
    private RecyclerView recyclerViewColorIncoming  = null;
    private Spinner spinnerIncomingGradient = null;
    private ColorChooserAdapter incomingChooserAdapter = null;
    /**
     * Spinner position last acted on. The listener compares against it so a repeated selection of
     * the same position, including the setSelection calls in fillData, does not redraw the
     * preview.
     */
    private int selectedInComingGradientPosition = 0;

    // Outgoing
    private TextView  txtViewColorOutgoing  = null;
    private RecyclerView recyclerViewColorOutgoing  = null;
    private Spinner spinnerOutgoingGradient = null;
    private ColorChooserAdapter outgoingChooserAdapter = null;
    /**
     * Same role as selectedInComingGradientPosition, for the outgoing spinner.
     */
    private int selectedOutgoingGradientPosition = 0;

    // Wall Paper
    private TextView txtViewWallPaperDefault = null;
    private TextView txtViewWallPaperPhotos = null;
    private TextView txtViewWallPaperSolidColor = null;
    private TextView txtViewWallPaperRemove = null;

    /**
     * Set to true by the default-style switch, the style and shadow taps and the color taps;
     * fragmentKeyDown only uploads the theme while it is true. The wallpaper rows do not set it.
     */
    private boolean modified = false;
    /**
     * Stays null until an upload starts; once set it is never cleared, and fragmentKeyDown treats
     * a non-null value as an upload already under way.
     */
    private LoadingTransparentAlertView loadingTransparentAlertView = null;

    /**
     * Grabs the activity, application, resources and inflater once and builds the color table;
     * initColors has to run here because the color adapters created in onActivityCreated read
     * listColors for their item count and bindings.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myActivity = getActivity();
        myApplication = (MyApplication) myActivity.getApplication();
        myResources = getResources();
        inflater = LayoutInflater.from(myActivity);
        initColors();

        // Labels are added in GradientType order None, Left, Right, Top, Bottom, Diagonally,
        // giving positions 0 to 5 that the spinners report back to updatePreview.
        listGradient = new ArrayList<>();
        listGradient.add(GradientType.None.userReadableName());
        listGradient.add(GradientType.Left.userReadableName());
        listGradient.add(GradientType.Right.userReadableName());
        listGradient.add(GradientType.Top.userReadableName());
        listGradient.add(GradientType.Bottom.userReadableName());
        listGradient.add(GradientType.Diagonally.userReadableName());
    }

    /**
     * Finds every view, builds the wallpaper rows and registers the preview receiver, then returns
     * the layout wrapped in rootView. Adapters are attached later in onActivityCreated, so the
     * lists stay empty until then.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; it is added to rootView at the end of this
        // method instead.
        View v = inflater.inflate(R.layout.layout_chat_appearance, container, false);
        Toolbar toolbar = v.findViewById(R.id.layout_chat_appearance_toolbar);
        toolbar.setTitleTextAppearance(myActivity, R.style.ToolbarTitleTheme);
        toolbar.setTitle(myResources.getString(R.string.chat_appearance));

        // Default style
        viewDefaultStyle = v.findViewById(R.id.layout_chat_appearance_default_style_view);
        viewDefaultStyle.setTextGravity(Gravity.CENTER);
        viewDefaultStyle.setText(myResources.getString(R.string.bubble_default_style));

        // Preview
        imgViewWallPaper = v.findViewById(R.id.layout_chat_appearance_wallpaper_imageview);
        frameLayoutLeftPreview = v.findViewById(R.id.layout_chat_appearance_preview_left_frameLayout);
        txtViewLeft = v.findViewById(R.id.layout_chat_appearance_preview_left_txtview);
        frameLayoutLeft2Preview = v.findViewById(R.id.layout_chat_appearance_preview_left2_frameLayout);
        txtViewLeft2 = v.findViewById(R.id.layout_chat_appearance_preview_left2_txtview);
        frameLayoutRightPreview = v.findViewById(R.id.layout_chat_appearance_preview_right_frameLayout);
        txtViewRight = v.findViewById(R.id.layout_chat_appearance_preview_right_txtview);

        // Bubble Style
        txtViewBubbleStyle = v.findViewById(R.id.layout_chat_appearance_bubbleStyle_txtView);
        txtViewBubbleStyle.setTypeface(Typeface.DEFAULT_BOLD);
        recyclerViewBStyle = v.findViewById(R.id.layout_chat_appearance_bubbleStyle_recyclerView);
        // The lists keep a fixed size, and each list scrolls horizontally through its samples.
        recyclerViewBStyle.setHasFixedSize(true);
        recyclerViewBStyle.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.HORIZONTAL, false));

        // Bubble Shadow
        txtViewBubbleShadow = v.findViewById(R.id.layout_chat_appearance_bubbleShadow_txtView);
        txtViewBubbleShadow.setTypeface(Typeface.DEFAULT_BOLD);
        recyclerViewBShadow = v.findViewById(R.id.layout_chat_appearance_bubbleShadow_recyclerView);
        recyclerViewBShadow = v.findViewById(R.id.layout_chat_appearance_bubbleShadow_recyclerView);
        recyclerViewBShadow.setHasFixedSize(true);
        recyclerViewBShadow.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.HORIZONTAL, false));
        // The shadow title and list start hidden; onActivityCreated makes them visible only on
        // Android 10 and above. The shadow adapter is still created and read on older versions.
        txtViewBubbleShadow.setVisibility(View.GONE);
        recyclerViewBShadow.setVisibility(View.GONE);

        // Incoming
        txtViewColorIncoming = v.findViewById(R.id.layout_chat_appearance_incoming_color_txtView);
        txtViewColorIncoming.setTypeface(Typeface.DEFAULT_BOLD);
        recyclerViewColorIncoming = v.findViewById(R.id.layout_chat_appearance_incoming_color_recyclerView);
        recyclerViewColorIncoming.setHasFixedSize(true);
        recyclerViewColorIncoming.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.HORIZONTAL, false));
        spinnerIncomingGradient = v.findViewById(R.id.layout_chat_appearance_incoming_color_gradient_spinner);
        // Redraws only when the user lands on a position different from the stored one; the stored
        // position is then used by updatePreview to pick the incoming gradient. This listener does
        // not set modified.
        spinnerIncomingGradient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(position != selectedInComingGradientPosition)
                {
                    selectedInComingGradientPosition = position;
                    updatePreview();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Outgoing
        txtViewColorOutgoing = v.findViewById(R.id.layout_chat_appearance_outgoing_color_txtView);
        txtViewColorOutgoing.setTypeface(Typeface.DEFAULT_BOLD);
        recyclerViewColorOutgoing = v.findViewById(R.id.layout_chat_appearance_outgoing_color_recyclerView);
        recyclerViewColorOutgoing.setHasFixedSize(true);
        recyclerViewColorOutgoing.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.HORIZONTAL, false));
        spinnerOutgoingGradient = v.findViewById(R.id.layout_chat_appearance_outgoing_color_gradient_spinner);
        spinnerOutgoingGradient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(position != selectedOutgoingGradientPosition)
                {
                    selectedOutgoingGradientPosition = position;
                    updatePreview();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Wall Paper
        LinearLayout wallPaperContainer = v.findViewById(R.id.layout_chat_appearance_wallpaper_linearlayout);
        // Every wallpaper row uses the same LayoutParams: full width, a height from value_util_50
        // and a top margin from value_util_5.
        int wallPaperItemHeight = (int) myResources.getDimension(R.dimen.value_util_50);
        int topMargin = (int) myResources.getDimension(R.dimen.value_util_5);
        ((TextView) wallPaperContainer.findViewById(R.id.layout_chat_appearance_wallpaper_txtview)).setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, wallPaperItemHeight);
        layoutParams.topMargin = topMargin;

        // Default color
        LabelView labelViewDefault = new LabelView(inflater);
        labelViewDefault.setText(myResources.getString(R.string.default_chatbackground_color));
        // Resets the wallpaper through OUMWallPaper and redraws at once; the Remove row below does
        // the same two steps.
        labelViewDefault.getLayout().setOnClickListener(v1 -> {
            OUMWallPaper.getInstance().saveToDefault();
            updatePreview();
        });
        wallPaperContainer.addView(labelViewDefault.getLayout(), layoutParams);

        // Photos
        LabelView labelViewPhotos = new LabelView(inflater);
        labelViewPhotos.setText(myResources.getString(R.string.photos));
        // Opens the application's photo picker; the chosen image comes back through
        // onActivityResult with REQUEST_CODE_WALLPAPER_PICKER.
        labelViewPhotos.setOnClickListener(v3 -> startActivityForResult(myApplication.getPhotoPickerIntent(), IntentCode.REQUEST_CODE_WALLPAPER_PICKER));
        wallPaperContainer.addView(labelViewPhotos.getLayout(), layoutParams);

        // Solid Color
        LabelView labelView = new LabelView(inflater);
        labelView.setText(myResources.getString(R.string.solidcolor));
        // Opens another screen without redrawing here; this fragment redraws when a
        // "chatAppearanceUpdatePreview" broadcast reaches the receiver registered below.
        labelView.setOnClickListener(v3 -> Activity_SolidColor.start(myActivity));
        wallPaperContainer.addView(labelView.getLayout(), layoutParams);

        // Light
        LabelView labelLight = new LabelView(inflater);
        labelLight.setText(myResources.getString(R.string.light));
        labelLight.setOnClickListener(v3 -> ActivityWallPaper.start(myActivity));
        wallPaperContainer.addView(labelLight.getLayout(), layoutParams);

        // Dark
        LabelView labelDark = new LabelView(inflater);
        labelDark.setText(myResources.getString(R.string.dark));
        // Same wallpaper screen as the Light row, with WallPaperTheme.Dark passed in.
        labelDark.setOnClickListener(v3 -> ActivityWallPaper.start(myActivity, WallPaperTheme.Dark));
        wallPaperContainer.addView(labelDark.getLayout(), layoutParams);

        // Remove
        LabelView labelRemove = new LabelView(inflater);
        labelRemove.setText(myResources.getString(R.string.remove));
        labelRemove.setOnClickListener(v3 -> {
            OUMWallPaper.getInstance().saveToDefault();
            updatePreview();
        });
        wallPaperContainer.addView(labelRemove.getLayout(), layoutParams);

        // Action
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("chatAppearanceUpdatePreview");
        myApplication.registerMyReceiver(myActivity, receiver, intentFilter);

        rootView = new RelativeLayout(myActivity);
        rootView.addView(v, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return rootView;
    }

    /**
     * Sets the sample texts, attaches one adapter per list, fills both gradient spinners and
     * finally calls fillData, which needs all of these in place before it seeds selections and
     * draws the first preview.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        txtViewLeft.setText("Hey! How's work going?");
        txtViewRight.setText("Great! I am really happy to work in this new project.");
        txtViewLeft2.setText("That sounds good.");

        // Incoming and outgoing colors use two separate ColorChooserAdapter instances: they share
        // listColors but keep their own selected column and swatch.
        bubbleStyleAdapter = new BubbleStyleAdapter();
        bubbleShadowAdapter = new BubbleShadowAdapter();
        incomingChooserAdapter = new ColorChooserAdapter();
        outgoingChooserAdapter = new ColorChooserAdapter();

        recyclerViewBStyle.setAdapter(bubbleStyleAdapter);
        recyclerViewBShadow.setAdapter(bubbleShadowAdapter);
        recyclerViewColorIncoming.setAdapter(incomingChooserAdapter);
        recyclerViewColorOutgoing.setAdapter(outgoingChooserAdapter);

        // Reveals the shadow options hidden in onCreateView, only when Util.isAndroid10AndAbove()
        // is true.
        if(Util.isAndroid10AndAbove())
        {
            txtViewBubbleShadow.setVisibility(View.VISIBLE);
            recyclerViewBShadow.setVisibility(View.VISIBLE);
        }

        // Two ArrayAdapters over the same label list, one per spinner, with the platform's simple
        // spinner layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(myActivity,
                android.R.layout.simple_spinner_item, listGradient);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIncomingGradient.setAdapter(adapter);

        ArrayAdapter<String> adapterOutgoing = new ArrayAdapter<>(myActivity,
                android.R.layout.simple_spinner_item, listGradient);
        adapterOutgoing.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOutgoingGradient.setAdapter(adapterOutgoing);
        fillData();
    }

    /**
     * Saves the theme on every pause, changed or not, then broadcasts "chatResetChatTheme".
     * chatTheme has to exist by then, which holds once onActivityCreated has run.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        chatTheme.save();
        myApplication.sendBroadcast(new Intent("chatResetChatTheme"));
    }

    /**
     * Returns false when this fragment takes charge of the key: an upload is already running
     * (overlay present) or one is started now. It returns true when client settings are not
     * supported or nothing was modified. An upload shows the overlay, calls chatTheme.send() off
     * the UI thread, then on the UI thread finishes the activity on success, or shows an error
     * dialog whose button finishes it.
     */
    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent keyEvent)
    {
        if(myApplication.isClientSettingsSupport())
        {
            if(modified)
            {
                if(loadingTransparentAlertView != null)
                    return false;

                showLoadingTransparentAlertView();
                // The network send runs through postRunnable with no delay; only the Result is
                // handed back, and all view work happens inside runOnUiThread.
                com.privalia.srimaxutility.Util.postRunnable(new Runnable() {
                    @Override
                    public void run()
                    {
                        final Result result = chatTheme.send();
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if(result.isSuccess())
                                {
                                    myActivity.finish();
                                }
                                else
                                    ActivityUtil.showErrorDialog(
                                            myActivity, result,
                                            myResources.getString(R.string.info),
                                            myResources.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    myActivity.finish();
                                                }
                                            }
                                    );
                            }
                        });
                    }
                }, 0L);
                // Returning false here as well means the key press that started the upload is not
                // passed on, and neither is any later one, since the overlay field stays set.
                return false;
            }
        }
        return true;
    }

    /**
     * Undoes the registerMyReceiver call from onCreateView. Any exception is swallowed; the
     * platform throws IllegalArgumentException when the receiver is not registered.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try
        {
            myActivity.unregisterReceiver(receiver);
        }
        catch (Exception e) {}
    }


    /**
     * Both branches do the same thing: the wallpaper is redrawn only when the orientation has
     * actually switched. For example portrait (1) to landscape (2) gives 2 != 1 and refreshes,
     * while a change that keeps landscape does not. lastOrientation is updated on every call,
     * including undefined orientations.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Check if the orientation is horizontal
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(newConfig.orientation != lastOrientation)
                updateWallPaper();
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if(newConfig.orientation != lastOrientation)
                updateWallPaper();
        }
        lastOrientation = newConfig.orientation;
    }

    /**
     * Handles only an OK result from the wallpaper picker with non-null data. The picked URI is
     * turned into a file path with FileUtils and passed as an absolute path to Activity_WallPaper;
     * other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == IntentCode.REQUEST_CODE_WALLPAPER_PICKER && resultCode == Activity.RESULT_OK)
        {
            if(data != null)
            {
                FileUtils fileUtils = FileUtils.getInstance();
                File wallPaper = new File(fileUtils.getRealPathFromURI(data.getData()));
                Activity_WallPaper.start(myActivity, wallPaper.getAbsolutePath());
            }
        }
    }

    /**
     * Builds a fresh ChatTheme and copies its state into the switch, both bubble lists, both color
     * lists and both spinners, then draws the preview once. It must run after the adapters and
     * spinner adapters exist, which is why onActivityCreated calls it last.
     */
    private void fillData()
    {
        chatTheme = new ChatTheme();
        viewDefaultStyle.setSwitchOn(chatTheme.defaultStyleEnabled);
        // The listener is attached after setSwitchOn, so the seeded value does not pass through it
        // and loading does not mark the screen modified.
        viewDefaultStyle.setSwitchOnOffListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                chatTheme.defaultStyleEnabled = isChecked;
                updatePreview();
                setModified(true);
            }
        });

        // Enum ordinals double as adapter positions; styleFromInt and shadowFromInt turn them back
        // when the adapters report their selection.
        bubbleStyleAdapter.selectedIndex = chatTheme.bubbleStyle.ordinal();
        bubbleShadowAdapter.selectedIndex = chatTheme.bubbleShadow.ordinal();

        // Resolves the stored key to a column and swatch. For example "color14" maps to {1, Medium
        // ordinal}, so the outgoing list selects column 1's medium swatch, with the ordinal turned
        // back through ColorItemType.fromInt.
        int[] posType = mapColorKey.get(chatTheme.getOutgoingValidColorKey());
        outgoingChooserAdapter.selectedIndex = posType[0];
        outgoingChooserAdapter.selectedColorItemType = ColorItemType.fromInt(posType[1]);

        int[] posType2 = mapColorKey.get(chatTheme.getIncomingValidColorKey());
        incomingChooserAdapter.selectedIndex = posType2[0];
        incomingChooserAdapter.selectedColorItemType = ColorItemType.fromInt(posType2[1]);

        // The stored position is set before setSelection, so when the spinner reports the
        // selection its listener sees an equal position and skips the redraw; the single
        // updatePreview at the end draws everything.
        GradientType gradientType = chatTheme.getOutgoingColorGradientType();
        selectedOutgoingGradientPosition = gradientType.ordinal();
        spinnerOutgoingGradient.setSelection(selectedOutgoingGradientPosition);

        GradientType inType =  chatTheme.getIncomingColorGradientType();
        selectedInComingGradientPosition =  inType.ordinal();
        spinnerIncomingGradient.setSelection(selectedInComingGradientPosition);
        updatePreview();
    }

    /**
     * Rounded rectangle with the same radius on all eight corner values and equal padding on all
     * sides. padding and radius are dimension resource ids resolved to pixels, and color is a
     * color int.
     */
    private ShapeDrawable createShapeDrawable(int color, int padding, int radius)
    {
        int dynamicPadding = (int) myResources.getDimension(padding);
        int shapeRadius = (int) myResources.getDimension(radius);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(
                new float[]{shapeRadius,shapeRadius,shapeRadius,shapeRadius,shapeRadius,shapeRadius,shapeRadius,shapeRadius},
                null,
                null));
        shapeDrawable.setPadding(dynamicPadding, dynamicPadding, dynamicPadding, dynamicPadding);
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    /**
     * Same shape as the three-argument version, but with fixed value_util_20 padding, a
     * value_util_30 radius and a red fill.
     */
    private ShapeDrawable createShapeDrawable()
    {
        int padding = (int) myResources.getDimension(R.dimen.value_util_20);
        int radius = (int) myResources.getDimension(R.dimen.value_util_30);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(
                new float[]{radius,radius,radius,radius,radius,radius,radius,radius},
                null,
                null));
        shapeDrawable.setPadding(padding, padding, padding, padding);
        shapeDrawable.getPaint().setColor(Color.RED);
        return shapeDrawable;
    }

    /**
     * Builds a one-layer rounded background whose paint casts a shadow. backgroundColor and
     * shadowColor are color resource ids, cornerRadius and elevation are dimension ids. The shadow
     * blur is a third of the radius, and the vertical offset dy and the extra padding follow
     * shadowGravity. For elevation 7 px and Gravity.TOP, top padding is 14, bottom 7 and dy is
     * -7/3 = -2, since Java truncates toward zero. The layer is inset by elevation horizontally
     * and twice elevation vertically to leave room for the shadow.
     */
    public static Drawable generateBackgroundWithShadow(
            View v, int backgroundColor, int cornerRadius, int shadowColor,int elevation, int shadowGravity)
    {
        float cornerRadiusDP = v.getContext().getResources().getDimension(cornerRadius);
        int elevationDP = (int) v.getContext().getResources().getDimension(elevation);
        int colorShadow = ContextCompat.getColor(v.getContext(), shadowColor);
        int colorBackground = ContextCompat.getColor(v.getContext(), backgroundColor);

        float[] outerRadius = new float[] { cornerRadiusDP, cornerRadiusDP,
                cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP,
                cornerRadiusDP, cornerRadiusDP };

        Paint mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setShadowLayer(cornerRadiusDP, 0, 0, Color.TRANSPARENT);

        Rect mRect = new Rect();
        mRect.left = elevationDP;
        mRect.right = elevationDP;
        // Gravity.CENTER gives an even shadow. Gravity.TOP pads the top twice and lifts the shadow
        // up. Any other gravity, bottom included, pads the bottom twice and pushes the shadow
        // down.
        int dy;
        // Extra padding and shadow offset on the side the shadow falls
        switch (shadowGravity)
        {
            case Gravity.CENTER:
                mRect.top = elevationDP;
                mRect.bottom = elevationDP;
                dy = 0;
                break;

            case Gravity.TOP:
                mRect.top = elevationDP * 2;
                mRect.bottom = elevationDP;
                dy = -elevationDP / 3;
                break;

            default:
                mRect.top = elevationDP;
                mRect.bottom = elevationDP * 2;
                dy = elevationDP / 3;
                break;
        }
        ShapeDrawable mDrawable = new ShapeDrawable();
        mDrawable.setPadding(mRect);
        mDrawable.getPaint().setColor(colorBackground);
        mDrawable.getPaint().setShadowLayer(cornerRadiusDP / 3, 0, dy, colorShadow);
        // The view is switched to a software layer so the paint's shadow layer is drawn around the
        // shape as well as for text. This changes how the passed view renders from now on, not
        // just this drawable.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, mDrawable.getPaint());
        mDrawable.setShape(new RoundRectShape(outerRadius, null, null));

        // The inset shrinks the shape inside the view's bounds. With elevation 7 px that is 7 px
        // left and right and 14 px top and bottom, which keeps the blurred shadow inside the
        // drawable area.
        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[] { mDrawable });
        layerDrawable.setLayerInset(0, elevationDP, elevationDP * 2,
                elevationDP, elevationDP * 2);
        return layerDrawable;
    }

    /**
     * Like generateBackgroundWithShadow, but the fill is a hex string parsed with
     * Color.parseColor, which throws IllegalArgumentException on a malformed string. Padding is
     * value_util_20 left and right and the drawablePadding dimension top and bottom, whatever the
     * gravity. The blur is only a twenty-first of the corner radius, so a 21 px radius gives a 1
     * px blur; gravity still sets dy.
     */
    public static Drawable generateRoundedBackgroundWithShadow(
            View v, String backgroundColor, int cornerRadius, int shadowColor,int elevation, int drawablePadding, int shadowGravity)
    {
        float cornerRadiusDP = v.getContext().getResources().getDimension(cornerRadius);
        int elevationDP = (int) v.getContext().getResources().getDimension(elevation);
        int colorShadow = ContextCompat.getColor(v.getContext(), shadowColor);
        int colorBackground = Color.parseColor(backgroundColor);
        int paddingTopBottom = (int)v.getContext().getResources().getDimension(drawablePadding);
        int paddingLeftRight = (int)v.getContext().getResources().getDimension(R.dimen.value_util_20);
        float[] outerRadius = new float[] { cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP,
                cornerRadiusDP, cornerRadiusDP };

        Paint mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setShadowLayer(cornerRadiusDP, 0, 0, Color.TRANSPARENT);

        int dy;
        switch (shadowGravity)
        {
            case Gravity.CENTER:
                dy = 0;
                break;

            case Gravity.TOP:
                dy = -elevationDP / 3;
                break;

            default:
                dy = elevationDP / 3;
                break;
        }
        ShapeDrawable mDrawable = new ShapeDrawable();
        mDrawable.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        mDrawable.getPaint().setColor(colorBackground);
        mDrawable.getPaint().setShadowLayer(cornerRadiusDP / 21, 0, dy, colorShadow);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, mDrawable.getPaint());
        mDrawable.setShape(new RoundRectShape(outerRadius, null, null));

        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[] { mDrawable });
        layerDrawable.setLayerInset(0, elevationDP, elevationDP * 2,
                elevationDP, elevationDP * 2);
        return layerDrawable;
    }

    /**
     * Same inputs and padding as generateRoundedBackgroundWithShadow, with a wider blur of a
     * radius divided by 8 (16 px radius gives 2 px) and an inset of twice the elevation on every
     * side, so a 5 px elevation leaves 10 px around the bubble for the darker shadow.
     */
    public static Drawable generateRoundedBackgroundWithDarkShadow(
            View v, String backgroundColor, int cornerRadius, int shadowColor,int elevation, int drawablePadding, int shadowGravity)
    {
        float cornerRadiusDP = v.getContext().getResources().getDimension(cornerRadius);
        int elevationDP = (int) v.getContext().getResources().getDimension(elevation);
        int colorShadow = ContextCompat.getColor(v.getContext(), shadowColor);
        int colorBackground = Color.parseColor(backgroundColor);
        int paddingTopBottom = (int)v.getContext().getResources().getDimension(drawablePadding);
        int paddingLeftRight = (int)v.getContext().getResources().getDimension(R.dimen.value_util_20);
        float[] outerRadius = new float[] { cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP,
                cornerRadiusDP, cornerRadiusDP };

        Paint mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setShadowLayer(cornerRadiusDP, 0, 0, Color.TRANSPARENT);

        int dy;
        switch (shadowGravity)
        {
            case Gravity.CENTER:
                dy = 0;
                break;

            case Gravity.TOP:
                dy = -elevationDP / 3;
                break;

            default:
                dy = elevationDP / 3;
                break;
        }
        ShapeDrawable mDrawable = new ShapeDrawable();
        mDrawable.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        mDrawable.getPaint().setColor(colorBackground);
        mDrawable.getPaint().setShadowLayer(cornerRadiusDP / 8, 0, dy, colorShadow);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, mDrawable.getPaint());
        mDrawable.setShape(new RoundRectShape(outerRadius, null, null));

        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[] { mDrawable });
        layerDrawable.setLayerInset(0, elevationDP * 2, elevationDP * 2,
                elevationDP * 2, elevationDP * 2);

        return layerDrawable;
    }

    /**
     * Stacks two layers with the same insets: the shadowed shape filled with backgroundColor, then
     * a gradient with two fixed colors on top, taken from R.drawable.chat_appearance. That
     * resource must be a GradientDrawable or the cast fails. The top layer covers the fill, so the
     * passed color mostly shows through the shadow.
     */
    public static Drawable generateRoundedBackgroundWithDarkShadowGradient(
            View v, String backgroundColor, int cornerRadius, int shadowColor,int elevation, int drawablePadding, int shadowGravity)
    {
        float cornerRadiusDP = v.getContext().getResources().getDimension(cornerRadius);
        int elevationDP = (int) v.getContext().getResources().getDimension(elevation);
        int colorShadow = ContextCompat.getColor(v.getContext(), shadowColor);
        int colorBackground = Color.parseColor(backgroundColor);
        int paddingTopBottom = (int)v.getContext().getResources().getDimension(drawablePadding);
        int paddingLeftRight = (int)v.getContext().getResources().getDimension(R.dimen.value_util_20);
        float[] outerRadius = new float[] { cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP };

        Paint mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setShadowLayer(cornerRadiusDP, 0, 0, Color.TRANSPARENT);

        int dy;
        switch (shadowGravity)
        {
            case Gravity.CENTER:
                dy = 0;
                break;

            case Gravity.TOP:
                dy = -elevationDP / 3;
                break;

            default:
                dy = elevationDP / 3;
                break;
        }
        ShapeDrawable mDrawable = new ShapeDrawable();
        mDrawable.getPaint().setColor(colorBackground);
        mDrawable.getPaint().setShadowLayer(cornerRadiusDP / 8, 0, dy, colorShadow);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, mDrawable.getPaint());
        mDrawable.setShape(new RoundRectShape(outerRadius, null, null));
        int gradientColor[] = {Color.parseColor("#F9A825"), Color.parseColor("#FFD600")};
        // mutate() gives this call its own drawable state, so changing the corner radius and
        // colors does not alter other users of the same resource.
        GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.chat_appearance).mutate();
        gradientDrawable.setCornerRadius(cornerRadiusDP);
        gradientDrawable.setColors(gradientColor);

        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[] { mDrawable, gradientDrawable });
        layerDrawable.setLayerInset(0, elevationDP, elevationDP * 2,
                elevationDP, elevationDP * 2);
        layerDrawable.setLayerInset(1, elevationDP, elevationDP * 2,
                elevationDP, elevationDP * 2);
        return layerDrawable;
    }

    /**
     * Two rounded layers: a fixed dark fill underneath and the given color with padding on top.
     * The top layer is inset 10 px at the bottom only, so a 10 px strip of the dark fill shows
     * along the lower edge.
     */
    private LayerDrawable embossedBorder(
            View v, String backgroundColor, int cornerRadius, int shadowColor,int elevation, int drawablePadding, int shadowGravity)
    {
        float cornerRadiusDP = v.getContext().getResources().getDimension(cornerRadius);
        int elevationDP = (int) v.getContext().getResources().getDimension(elevation);
        int colorShadow = ContextCompat.getColor(v.getContext(), shadowColor);
        int colorBackground = Color.parseColor(backgroundColor);
        int paddingTopBottom = (int)v.getContext().getResources().getDimension(drawablePadding);
        int paddingLeftRight = (int)v.getContext().getResources().getDimension(R.dimen.value_util_20);
        float[] outerRadius = new float[] { cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP, cornerRadiusDP };

        // Background
        ShapeDrawable mBackGroundDrawable = new ShapeDrawable();
        mBackGroundDrawable.getPaint().setColor(Color.parseColor("#263238"));
        mBackGroundDrawable.getPaint().setAntiAlias(true);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, mBackGroundDrawable.getPaint());
        mBackGroundDrawable.setShape(new RoundRectShape(outerRadius, null, null));

        // Foreground
        mBackGroundDrawable.setShape(new RoundRectShape(outerRadius, null, null));
        ShapeDrawable mForeGroundDrawable = new ShapeDrawable();
        mForeGroundDrawable.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        mForeGroundDrawable.setShape(new RoundRectShape(outerRadius, null, null));
        mForeGroundDrawable.getPaint().setColor(colorBackground);
        mBackGroundDrawable.getPaint().setAntiAlias(true);

        // Make Layers
        Drawable[] layers = new Drawable[2];
        layers[0] = mBackGroundDrawable;
        layers[1] = mForeGroundDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, 0, 10);
        return layerDrawable;
    }

    /**
     * Builds a top-to-bottom gradient from hexColor to white. If the hex string cannot be parsed,
     * a flat gradient of one fixed color is used instead and the stack trace is printed. On top
     * sits a red layer with a 6 px light-gray stroke inset 6 px on each side, so the first layer
     * shows only as a 6 px rim around it. Corner radii are 2 px.
     */
    private LayerDrawable setLayerShadow(String hexColor)
    {
        GradientDrawable gradient1;
        try
        {
            int hexColorInt = Color.parseColor(hexColor);
            int colors[] = {hexColorInt, Color.parseColor("#FFFFFF")};
            gradient1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
            gradient1.setCornerRadius(2);
        }catch (Exception e)
        {
            int colors[] = {Color.parseColor("#419ED9"), Color.parseColor("#419ED9")};
            gradient1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
            gradient1.setCornerRadius(2);
            e.printStackTrace();
        }

        // Border color
        int colors[] = {Color.RED, Color.RED};
        int shadowPadding = (int) myResources.getDimension(R.dimen.value_util_20);
        GradientDrawable mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR,colors);
        mGradientDrawable.setCornerRadius(2);
        mGradientDrawable.setStroke(6, Color.parseColor("#D8D8D8"));

        Drawable[] layers = new Drawable[2];
        layers[0] = gradient1;
        layers[1] = mGradientDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        layerDrawable.setLayerInset(1, 6, 6, 6, 6);
        return layerDrawable;
    }

    /**
     * Builds seven color columns, each with dark, medium and light Colors, and gives every Colors
     * five gradient keys formed by adding "-gright", "-gleft", "-gtop", "-gbottom" or
     * "-gdiagonally" to its key. Each column's three plain keys go into mapColorKey with the
     * column's list index, so the numbers in the put calls must follow the add order. Only plain
     * keys are entries; gradient keys are not.
     */
    private void initColors()
    {
        mapColorKey = new HashMap<>();
        listColors = new ArrayList<>();

        ColorRange color0 = new ColorRange();
        color0.colorDark = new Colors("color7");
        color0.colorDark.addGradient(GradientType.Right, "color7-gright");
        color0.colorDark.addGradient(GradientType.Left, "color7-gleft");
        color0.colorDark.addGradient(GradientType.Top, "color7-gtop");
        color0.colorDark.addGradient(GradientType.Bottom, "color7-gbottom");
        color0.colorDark.addGradient(GradientType.Diagonally, "color7-gdiagonally");

        color0.colorMedium = new Colors("color13");
        color0.colorMedium.addGradient(GradientType.Right, "color13-gright");
        color0.colorMedium.addGradient(GradientType.Left, "color13-gleft");
        color0.colorMedium.addGradient(GradientType.Top, "color13-gtop");
        color0.colorMedium.addGradient(GradientType.Bottom, "color13-gbottom");
        color0.colorMedium.addGradient(GradientType.Diagonally, "color13-gdiagonally");

        color0.colorLight = new Colors("color1");
        color0.colorLight.addGradient(GradientType.Right, "color1-gright");
        color0.colorLight.addGradient(GradientType.Left, "color1-gleft");
        color0.colorLight.addGradient(GradientType.Top, "color1-gtop");
        color0.colorLight.addGradient(GradientType.Bottom, "color1-gbottom");
        color0.colorLight.addGradient(GradientType.Diagonally, "color1-gdiagonally");
        listColors.add(color0);
        mapColorKey.put("color7", new int[]{0, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color13", new int[]{0, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color1", new int[]{0, ColorItemType.Light.ordinal()});

        ColorRange color1 = new ColorRange();
        color1.colorDark = new Colors("color8");
        color1.colorDark.addGradient(GradientType.Right, "color8-gright");
        color1.colorDark.addGradient(GradientType.Left, "color8-gleft");
        color1.colorDark.addGradient(GradientType.Top, "color8-gtop");
        color1.colorDark.addGradient(GradientType.Bottom, "color8-gbottom");
        color1.colorDark.addGradient(GradientType.Diagonally, "color8-gdiagonally");

        color1.colorMedium = new Colors("color14");
        color1.colorMedium.addGradient(GradientType.Right, "color14-gright");
        color1.colorMedium.addGradient(GradientType.Left, "color14-gleft");
        color1.colorMedium.addGradient(GradientType.Top, "color14-gtop");
        color1.colorMedium.addGradient(GradientType.Bottom, "color14-gbottom");
        color1.colorMedium.addGradient(GradientType.Diagonally, "color14-gdiagonally");

        color1.colorLight = new Colors("color2");
        color1.colorLight.addGradient(GradientType.Right, "color2-gright");
        color1.colorLight.addGradient(GradientType.Left, "color2-gleft");
        color1.colorLight.addGradient(GradientType.Top, "color2-gtop");
        color1.colorLight.addGradient(GradientType.Bottom, "color2-gbottom");
        color1.colorLight.addGradient(GradientType.Diagonally, "color2-gdiagonally");
        listColors.add(color1);
        mapColorKey.put("color8", new int[]{1, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color14", new int[]{1, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color2", new int[]{1, ColorItemType.Light.ordinal()});

        ColorRange color2 = new ColorRange();
        color2.colorDark = new Colors("color9");
        color2.colorDark.addGradient(GradientType.Right, "color9-gright");
        color2.colorDark.addGradient(GradientType.Left, "color9-gleft");
        color2.colorDark.addGradient(GradientType.Top, "color9-gtop");
        color2.colorDark.addGradient(GradientType.Bottom, "color9-gbottom");
        color2.colorDark.addGradient(GradientType.Diagonally, "color9-gdiagonally");

        color2.colorMedium = new Colors("color15");
        color2.colorMedium.addGradient(GradientType.Right, "color15-gright");
        color2.colorMedium.addGradient(GradientType.Left, "color15-gleft");
        color2.colorMedium.addGradient(GradientType.Top, "color15-gtop");
        color2.colorMedium.addGradient(GradientType.Bottom, "color15-gbottom");
        color2.colorMedium.addGradient(GradientType.Diagonally, "color15-gdiagonally");

        color2.colorLight = new Colors("color3");
        color2.colorLight.addGradient(GradientType.Right, "color3-gright");
        color2.colorLight.addGradient(GradientType.Left, "color3-gleft");
        color2.colorLight.addGradient(GradientType.Top, "color3-gtop");
        color2.colorLight.addGradient(GradientType.Bottom, "color3-gbottom");
        color2.colorLight.addGradient(GradientType.Diagonally, "color3-gdiagonally");
        listColors.add(color2);
        mapColorKey.put("color9", new int[]{2, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color15", new int[]{2, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color3", new int[]{2, ColorItemType.Light.ordinal()});

        ColorRange color3 = new ColorRange();
        color3.colorDark = new Colors("color10");
        color3.colorDark.addGradient(GradientType.Right, "color10-gright");
        color3.colorDark.addGradient(GradientType.Left, "color10-gleft");
        color3.colorDark.addGradient(GradientType.Top, "color10-gtop");
        color3.colorDark.addGradient(GradientType.Bottom, "color10-gbottom");
        color3.colorDark.addGradient(GradientType.Diagonally, "color10-gdiagonally");

        color3.colorMedium = new Colors("color16");
        color3.colorMedium.addGradient(GradientType.Right, "color16-gright");
        color3.colorMedium.addGradient(GradientType.Left, "color16-gleft");
        color3.colorMedium.addGradient(GradientType.Top, "color16-gtop");
        color3.colorMedium.addGradient(GradientType.Bottom, "color16-gbottom");
        color3.colorMedium.addGradient(GradientType.Diagonally, "color16-gdiagonally");

        color3.colorLight = new Colors("color4");
        color3.colorLight.addGradient(GradientType.Right, "color4-gright");
        color3.colorLight.addGradient(GradientType.Left, "color4-gleft");
        color3.colorLight.addGradient(GradientType.Top, "color4-gtop");
        color3.colorLight.addGradient(GradientType.Bottom, "color4-gbottom");
        color3.colorLight.addGradient(GradientType.Diagonally, "color4-gdiagonally");
        listColors.add(color3);
        mapColorKey.put("color10", new int[]{3, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color16", new int[]{3, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color4", new int[]{3, ColorItemType.Light.ordinal()});

        ColorRange color4 = new ColorRange();
        color4.colorDark = new Colors("color11");
        color4.colorDark.addGradient(GradientType.Right, "color11-gright");
        color4.colorDark.addGradient(GradientType.Left, "color11-gleft");
        color4.colorDark.addGradient(GradientType.Top, "color11-gtop");
        color4.colorDark.addGradient(GradientType.Bottom, "color11-gbottom");
        color4.colorDark.addGradient(GradientType.Diagonally, "color11-gdiagonally");

        color4.colorMedium = new Colors("color17");
        color4.colorMedium.addGradient(GradientType.Right, "color17-gright");
        color4.colorMedium.addGradient(GradientType.Left, "color17-gleft");
        color4.colorMedium.addGradient(GradientType.Top, "color17-gtop");
        color4.colorMedium.addGradient(GradientType.Bottom, "color17-gbottom");
        color4.colorMedium.addGradient(GradientType.Diagonally, "color17-gdiagonally");

        color4.colorLight = new Colors("color5");
        color4.colorLight.addGradient(GradientType.Right, "color5-gright");
        color4.colorLight.addGradient(GradientType.Left, "color5-gleft");
        color4.colorLight.addGradient(GradientType.Top, "color5-gtop");
        color4.colorLight.addGradient(GradientType.Bottom, "color5-gbottom");
        color4.colorLight.addGradient(GradientType.Diagonally, "color5-gdiagonally");
        listColors.add(color4);
        mapColorKey.put("color11", new int[]{4, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color17", new int[]{4, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color5", new int[]{4, ColorItemType.Light.ordinal()});

        ColorRange color5 = new ColorRange();
        color5.colorDark = new Colors("color20");
        color5.colorDark.addGradient(GradientType.Right, "color20-gright");
        color5.colorDark.addGradient(GradientType.Left, "color20-gleft");
        color5.colorDark.addGradient(GradientType.Top, "color20-gtop");
        color5.colorDark.addGradient(GradientType.Bottom, "color20-gbottom");
        color5.colorDark.addGradient(GradientType.Diagonally, "color20-gdiagonally");

        color5.colorMedium = new Colors("color21");
        color5.colorMedium.addGradient(GradientType.Right, "color21-gright");
        color5.colorMedium.addGradient(GradientType.Left, "color21-gleft");
        color5.colorMedium.addGradient(GradientType.Top, "color21-gtop");
        color5.colorMedium.addGradient(GradientType.Bottom, "color21-gbottom");
        color5.colorMedium.addGradient(GradientType.Diagonally, "color21-gdiagonally");

        color5.colorLight = new Colors("color19");
        color5.colorLight.addGradient(GradientType.Right, "color19-gright");
        color5.colorLight.addGradient(GradientType.Left, "color19-gleft");
        color5.colorLight.addGradient(GradientType.Top, "color19-gtop");
        color5.colorLight.addGradient(GradientType.Bottom, "color19-gbottom");
        color5.colorLight.addGradient(GradientType.Diagonally, "color19-gdiagonally");
        listColors.add(color5);
        // Column 5 holds color20, color21 and color19. ColorHolder.bind checks positions 3, 4 and
        // 5 to choose tick icons, so moving columns changes which icons they get.
        mapColorKey.put("color20", new int[]{5, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color21", new int[]{5, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color19", new int[]{5, ColorItemType.Light.ordinal()});

        ColorRange color6 = new ColorRange();
        color6.colorDark = new Colors("color12");
        color6.colorDark.addGradient(GradientType.Right, "color12-gright");
        color6.colorDark.addGradient(GradientType.Left, "color12-gleft");
        color6.colorDark.addGradient(GradientType.Top, "color12-gtop");
        color6.colorDark.addGradient(GradientType.Bottom, "color12-gbottom");
        color6.colorDark.addGradient(GradientType.Diagonally, "color12-gdiagonally");

        color6.colorMedium = new Colors("color18");
        color6.colorMedium.addGradient(GradientType.Right, "color18-gright");
        color6.colorMedium.addGradient(GradientType.Left, "color18-gleft");
        color6.colorMedium.addGradient(GradientType.Top, "color18-gtop");
        color6.colorMedium.addGradient(GradientType.Bottom, "color18-gbottom");
        color6.colorMedium.addGradient(GradientType.Diagonally, "color18-gdiagonally");

        color6.colorLight = new Colors("color6");
        color6.colorLight.addGradient(GradientType.Right, "color6-gright");
        color6.colorLight.addGradient(GradientType.Left, "color6-gleft");
        color6.colorLight.addGradient(GradientType.Top, "color6-gtop");
        color6.colorLight.addGradient(GradientType.Bottom, "color6-gbottom");
        color6.colorLight.addGradient(GradientType.Diagonally, "color6-gdiagonally");
        listColors.add(color6);
        mapColorKey.put("color12", new int[]{6, ColorItemType.Dark.ordinal()});
        mapColorKey.put("color18", new int[]{6, ColorItemType.Medium.ordinal()});
        mapColorKey.put("color6", new int[]{6, ColorItemType.Light.ordinal()});
    }

    /**
     * Reads the selected Colors and gradient for each side. With gradient None the bubble gets a
     * single-color array, the Colors' text color and its colorKey; otherwise the GradientColor
     * supplies colors, text color and key. Both keys are written into chatTheme. The style and
     * shadow samples are then repainted with the incoming colors and tick icon, and their
     * selections copied into chatTheme. Last, the preview shows either the default bubbles or the
     * chosen ones. chatTheme is updated even while the default style is on.
     */
    private void updatePreview()
    {
        Colors incomeColor = incomingChooserAdapter.getSelected();
        int[] colors;
        int txtColor;
        String gradientIncoming;
        GradientType incomingGradient = GradientType.gradientTypeFromInt(selectedInComingGradientPosition);
        // Example: incoming column 1, medium swatch, spinner at None gives colors = {color14's
        // bgColor} and the theme stores that Colors' own colorKey rather than a gradient key.
        if(incomingGradient == GradientType.None)
        {
            colors = new int[]{incomeColor.bgColor};
            txtColor = incomeColor.txtColor;
            gradientIncoming = incomeColor.colorKey;
        }
        else
        {
            Colors.GradientColor gradientColor = incomeColor.getGradientColor(incomingGradient);
            colors = gradientColor.colors;
            txtColor = gradientColor.txtColor;
            gradientIncoming = gradientColor.gradientKey;
        }
        chatTheme.setIncomingColorKey(gradientIncoming);

        Colors outgoingColor = outgoingChooserAdapter.getSelected();
        int[] colorsOutgoing;
        int txtColorOutgoing;
        String gradientOutgoing;
        GradientType outgoingGradient = GradientType.gradientTypeFromInt(selectedOutgoingGradientPosition);
        if(outgoingGradient == GradientType.None)
        {
            colorsOutgoing = new int[]{outgoingColor.bgColor};
            txtColorOutgoing = outgoingColor.txtColor;
            gradientOutgoing = outgoingColor.colorKey;
        }
        else
        {
            Colors.GradientColor gradientColor = outgoingColor.getGradientColor(outgoingGradient);
            colorsOutgoing = gradientColor.colors;
            txtColorOutgoing = gradientColor.txtColor;
            gradientOutgoing = gradientColor.gradientKey;
        }
        chatTheme.setOutgoingColorKey(gradientOutgoing);

        // The style and shadow samples always show the incoming color and gradient; the outgoing
        // choice only affects the right-hand preview bubble.
        bubbleStyleAdapter.colorArray = colors;
        bubbleStyleAdapter.gradientType = incomingGradient;
        bubbleStyleAdapter.colorItemType = incomingChooserAdapter.selectedColorItemType;
        // notifyDataSetChanged rebinds every sample, and each bind also resets the adapter's
        // lastSelected holder to whichever holder shows the selected position.
        bubbleStyleAdapter.notifyDataSetChanged();

        bubbleShadowAdapter.colorArray = colors;
        bubbleShadowAdapter.gradientType = incomingGradient;
        bubbleShadowAdapter.colorItemType = incomingChooserAdapter.selectedColorItemType;
        bubbleShadowAdapter.notifyDataSetChanged();

        // Update Chat Theme
        chatTheme.bubbleStyle = bubbleStyleAdapter.getSelected();
        chatTheme.bubbleShadow = bubbleShadowAdapter.getSelected();

        if(chatTheme.defaultStyleEnabled)
        {
            defaultPreviewStyle();
        }
        else
        {
            // Custom preview: wallpaper from the theme, then both left bubbles drawn with the
            // incoming colors and the right bubble with the outgoing ones, all three using the
            // same selected style and shadow.
            chatTheme.setUpWallPaper(myResources, imgViewWallPaper);
            frameLayoutLeftPreview.setBackground(AppearanceUtil.createDrawable(myActivity, colors, bubbleStyleAdapter.getSelected(), bubbleShadowAdapter.getSelected(), incomingGradient));
            txtViewLeft.setTextColor(txtColor);

            frameLayoutLeft2Preview.setBackground(AppearanceUtil.createDrawable(myActivity, colors, bubbleStyleAdapter.getSelected(), bubbleShadowAdapter.getSelected(), incomingGradient));
            txtViewLeft2.setTextColor(txtColor);

            frameLayoutRightPreview.setBackground(AppearanceUtil.createDrawable(myActivity, colorsOutgoing, bubbleStyleAdapter.getSelected(), bubbleShadowAdapter.getSelected(), outgoingGradient));
            txtViewRight.setTextColor(txtColorOutgoing);
        }
    }

    /**
     * Called on an orientation switch; it redraws only the wallpaper and only while the default
     * style is off.
     */
    private void updateWallPaper()
    {
        if(!chatTheme.defaultStyleEnabled)
        {
            chatTheme.setUpWallPaper(myResources, imgViewWallPaper);
        }
    }

    /**
     * Ignores every chosen color, style and shadow: the text takes the readable color resource and
     * the bubbles fixed white and green drawables, while the wallpaper still comes from the theme.
     */
    private void defaultPreviewStyle()
    {
        chatTheme.setUpWallPaper(myResources, imgViewWallPaper);
        int color = ContextCompat.getColor(myActivity, R.color.util_textReadableColor);
        txtViewLeft.setTextColor(color);
        txtViewLeft2.setTextColor(color);
        txtViewRight.setTextColor(color);
        frameLayoutLeftPreview.setBackgroundResource(R.drawable.icon_bubble_youwhite);
        frameLayoutLeft2Preview.setBackgroundResource(R.drawable.icon_bubble_youwhite);
        frameLayoutRightPreview.setBackgroundResource(R.drawable.icon_bubble_me_green);
    }

    /**
     * Any tap on a style, shadow or color sample turns the switch off and clears the theme flag,
     * so the next updatePreview shows the custom bubbles.
     */
    private void disableDefaultStyle()
    {
        viewDefaultStyle.setSwitchOn(false);
        chatTheme.defaultStyleEnabled = false;
    }

    private void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * Covers the whole screen with a loading view; the non-null field is what stops
     * fragmentKeyDown from starting a second upload.
     */
    private void showLoadingTransparentAlertView()
    {
        loadingTransparentAlertView = new LoadingTransparentAlertView(myActivity);
        rootView.addView(loadingTransparentAlertView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Lists one sample per BubbleStyle value, drawn with the colors, gradient and swatch type that
     * updatePreview pushes in. selectedIndex is the chosen style's ordinal, and
     * lastSelectedViewHolder tracks the holder showing the tick so its tick can fade out when
     * another sample is tapped.
     */
    private class BubbleStyleAdapter extends RecyclerView.Adapter<BubbleStyleAdapter.BubbleViewHolder>
    {
        protected int selectedIndex = 0;
        private BubbleViewHolder lastSelectedViewHolder = null;

        protected int colorArray[] = new int[]{COLOR_BUBBLE};
        protected GradientType gradientType = GradientType.None;
        protected ColorItemType colorItemType = ColorItemType.Dark;

        @NonNull
        @Override
        public BubbleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new BubbleViewHolder(inflater.inflate(R.layout.layout_chat_appearance_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BubbleViewHolder holder, int position)
        {
            holder.bind(position);
        }

        @Override
        public int getItemCount()
        {
            return BubbleStyle.values().length;
        }

        public BubbleStyle getSelected()
        {
            return BubbleStyle.styleFromInt(selectedIndex);
        }

        private class BubbleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private AppearanceItemHolder holder = null;
            protected int position = 0;

            BubbleViewHolder(@NonNull View itemView)
            {
                super(itemView);
                holder = new AppearanceItemHolder(itemView);
                holder.imgViewTickMark.setVisibility(View.GONE);
                holder.viewBubble.setOnClickListener(this);
            }

            /**
             * Stores the position for onClick, draws the sample in that position's style without
             * padding, and shows the tick only on the selected position. On dark swatches the tick
             * uses the white icon and on medium or light swatches the checked icon, so it stays
             * visible against the fill.
             */
            protected void bind(int position)
            {
                this.position = position;
                holder.viewBubble.setBackground(AppearanceUtil.createDrawable(myActivity, colorArray, BubbleStyle.styleFromInt(this.position), gradientType, DrawablePadding.None));
                if(selectedIndex == this.position)
                {
                    holder.imgViewTickMark.setVisibility(View.VISIBLE);
                    lastSelectedViewHolder = this;
                }
                else
                    holder.imgViewTickMark.setVisibility(View.GONE);
                if(colorItemType == ColorItemType.Dark)
                    holder.imgViewTickMark.setImageResource(R.drawable.icon_messenger_tickmark_white);
                else
                    holder.imgViewTickMark.setImageResource(R.drawable.icon_messenger_solidcolor_checked);
            }

            /**
             * Fades out the old tick only if its holder still shows the selected position, which
             * guards against a recycled holder now bound elsewhere. It then records the new
             * selection and fades the new tick in. modified is set at once, but updatePreview, and
             * with it chatTheme.bubbleStyle, waits until the fade-in ends.
             */
            @Override
            public void onClick(View v)
            {
                if(lastSelectedViewHolder != null && lastSelectedViewHolder.position == selectedIndex)
                    ActivityUtil.showViewAnimation(lastSelectedViewHolder.holder.imgViewTickMark, false, null, TICK_ANIMATION_DELAY);
                disableDefaultStyle();
                selectedIndex = position;
                holder.imgViewTickMark.setVisibility(View.VISIBLE);
                ActivityUtil.showViewAnimation(holder.imgViewTickMark, true, new MyAnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        updatePreview();
                    }
                }, TICK_ANIMATION_DELAY);
                lastSelectedViewHolder = this;
                setModified(true);
            }
        }
    }

    /**
     * Same pattern as BubbleStyleAdapter over BubbleShadow values, but every sample is drawn in
     * BubbleStyle.Default so only the shadow differs between items.
     */
    private class BubbleShadowAdapter extends RecyclerView.Adapter<BubbleShadowAdapter.BubbleShadowHolder>
    {
        private int selectedIndex = 0;
        private BubbleShadowHolder lastSelectedShadowHolder = null;

        protected int colorArray[] = new int[]{COLOR_BUBBLE};
        protected GradientType gradientType = GradientType.None;
        protected ColorItemType colorItemType = ColorItemType.Dark;

        @NonNull
        @Override
        public BubbleShadowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new BubbleShadowHolder(inflater.inflate(R.layout.layout_chat_appearance_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BubbleShadowHolder holder, int position)
        {
            holder.bind(position);
        }

        @Override
        public int getItemCount()
        {
            return BubbleShadow.values().length;
        }

        protected BubbleShadow getSelected()
        {
            return BubbleShadow.shadowFromInt(selectedIndex);
        }

        private class BubbleShadowHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private AppearanceItemHolder holder;
            protected int position = 0;

            public BubbleShadowHolder(@NonNull View itemView)
            {
                super(itemView);
                holder = new AppearanceItemHolder(itemView);
                hideTickMark();
                holder.viewBubble.setOnClickListener(this);
            }

            /**
             * The tick is hidden here through alpha rather than visibility, so it keeps its layout
             * space; onClick then sets it visible and animates it in.
             */
            protected void bind(int position)
            {
                this.position = position;
                holder.viewBubble.setBackground(AppearanceUtil.createDrawable(
                        myActivity, colorArray, BubbleStyle.Default,
                        BubbleShadow.shadowFromInt(this.position),
                        gradientType));

                if(position == selectedIndex)
                {
                    showTickMark();
                    lastSelectedShadowHolder = this;
                }
                else
                {
                    hideTickMark();
                }
                if(colorItemType == ColorItemType.Dark)
                    holder.imgViewTickMark.setImageResource(R.drawable.icon_messenger_tickmark_white);
                else
                    holder.imgViewTickMark.setImageResource(R.drawable.icon_messenger_solidcolor_checked);

            }

            /**
             * Mirrors the style adapter's click: fade the old tick if its holder still shows the
             * selection, store the new index, fade in, and redraw only when the fade-in ends,
             * which is also when chatTheme.bubbleShadow is updated.
             */
            @Override
            public void onClick(View v)
            {
                if(lastSelectedShadowHolder != null && lastSelectedShadowHolder.position == selectedIndex)
                    ActivityUtil.showViewAnimation(lastSelectedShadowHolder.holder.imgViewTickMark, false, null, TICK_ANIMATION_DELAY);
                disableDefaultStyle();
                selectedIndex = position;
                holder.imgViewTickMark.setVisibility(View.VISIBLE);
                ActivityUtil.showViewAnimation(holder.imgViewTickMark, true, new MyAnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        updatePreview();
                    }
                }, TICK_ANIMATION_DELAY);
                lastSelectedShadowHolder = this;
                setModified(true);
            }

            private void hideTickMark()
            {
                holder.imgViewTickMark.setAlpha(0.0f);
            }

            private void showTickMark()
            {
                holder.imgViewTickMark.setAlpha(1.0f);
            }
        }
    }

    /**
     * Lists one column per entry of listColors, each with dark, medium and light swatches. The
     * selection is the pair of selectedIndex (column) and selectedColorItemType (swatch), and
     * getSelected returns that column's Colors for that type. fillData seeds the pair and
     * updatePreview reads it.
     */
    private class ColorChooserAdapter extends RecyclerView.Adapter<ColorChooserAdapter.ColorHolder>
    {
        private int selectedIndex = 0;
        private ColorItemType selectedColorItemType = ColorItemType.Dark;

        private ColorHolder lastSelectedColorHolder = null;

        @NonNull
        @Override
        public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new ColorHolder(inflater.inflate(R.layout.layout_chat_appearance_color_column, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ColorHolder holder, int position)
        {
            holder.bind(position);
        }

        @Override
        public int getItemCount()
        {
            return listColors.size();
        }

        public Colors getSelected()
        {
            return listColors.get(selectedIndex).getColorFromType(selectedColorItemType);
        }

        private class ColorHolder extends RecyclerView.ViewHolder
        {
            private ColorRange colorRange = null;
            private ColorColumnHolder holder;
            private int position;

            /**
             * Each swatch listener returns early when that exact swatch is already selected.
             * Otherwise it fades out the old tick, stores column and type, fades in the new tick
             * (which turns the default style off) and marks the screen modified. The preview
             * redraws when the fade-in ends.
             */
            public ColorHolder(@NonNull View itemView)
            {
                super(itemView);
                holder = new ColorColumnHolder(itemView);
                holder.hideAllTickMark();
                holder.colorItemHolderDark.viewColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(isValidItemType(ColorItemType.Dark))
                            return;
                        hideTickMark();
                        selectedIndex = position;
                        selectedColorItemType = ColorItemType.Dark;
                        showAnimatedCheckMark(holder.colorItemHolderDark);
                        setModified(true);
                    }
                });
                holder.colorItemHolderMedium.viewColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(isValidItemType(ColorItemType.Medium))
                            return;
                        hideTickMark();
                        selectedIndex = position;
                        selectedColorItemType = ColorItemType.Medium;
                        showAnimatedCheckMark(holder.colorItemHolderMedium);
                        setModified(true);
                    }
                });
                holder.colorItemHolderLight.viewColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(isValidItemType(ColorItemType.Light))
                            return;
                        hideTickMark();
                        selectedIndex = position;
                        selectedColorItemType = ColorItemType.Light;
                        showAnimatedCheckMark(holder.colorItemHolderLight);
                        setModified(true);
                    }
                });
            }

            /**
             * Paints the three swatches as circles from their background colors and shows the tick
             * only on the column holding the selection. Tick icons depend on position: the dark
             * swatch gets the white tick except in column 5, the medium swatch gets it only in
             * columns 3 and 4, and the light swatch keeps its layout default.
             */
            private void bind(int position)
            {
                this.position = position;
                colorRange = listColors.get(position);
                holder.colorItemHolderDark.viewColor.setBackground(AppearanceUtil.createCircleDrawable(colorRange.colorDark.bgColor));
                holder.colorItemHolderMedium.viewColor.setBackground(AppearanceUtil.createCircleDrawable(colorRange.colorMedium.bgColor));
                holder.colorItemHolderLight.viewColor.setBackground(AppearanceUtil.createCircleDrawable(colorRange.colorLight.bgColor));

                if(selectedIndex == position)
                {
                    holder.setSelectedItem(selectedColorItemType);
                    lastSelectedColorHolder = this;
                }
                else
                    holder.hideAllTickMark();

                if(this.position != 5)
                    holder.colorItemHolderDark.imgViewTickMark.setImageResource(R.drawable.icon_messenger_tickmark_white);
                else
                    holder.colorItemHolderDark.imgViewTickMark.setImageResource(R.drawable.icon_messenger_solidcolor_checked);

                if(this.position == 3 || this.position == 4)
                    holder.colorItemHolderMedium.imgViewTickMark.setImageResource(R.drawable.icon_messenger_tickmark_white);
                else
                    holder.colorItemHolderMedium.imgViewTickMark.setImageResource(R.drawable.icon_messenger_solidcolor_checked);
            }

            /**
             * Fades out the previous tick only when the remembered holder still shows the selected
             * column, so a holder recycled onto another column is left alone.
             */
            private void hideTickMark()
            {
                if(lastSelectedColorHolder != null && lastSelectedColorHolder.position == selectedIndex)
                    hideAnimatedCheckMark(lastSelectedColorHolder.holder.getColorItemHolderFromType(selectedColorItemType));
            }

            /**
             * Claims the last-selected slot for this holder and fades the tick in; updatePreview
             * runs when the animation ends, so the bubbles change after the tick appears.
             */
            private void showAnimatedCheckMark(ColorItemHolder itemHolder)
            {
                disableDefaultStyle();
                lastSelectedColorHolder = this;
                itemHolder.imgViewTickMark.setVisibility(View.VISIBLE);
                ActivityUtil.showViewAnimation(itemHolder.imgViewTickMark, true, new MyAnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        updatePreview();
                    }
                }, TICK_ANIMATION_DELAY);
            }

            /**
             * After the fade-out the tick is set to GONE, so bind and later fades start from a
             * hidden view.
             */
            private void hideAnimatedCheckMark(ColorItemHolder itemHolder)
            {
                ActivityUtil.showViewAnimation(itemHolder.imgViewTickMark, false, new MyAnimationAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        itemHolder.imgViewTickMark.setVisibility(View.GONE);
                    }
                }, TICK_ANIMATION_DELAY);

            }

            /**
             * True when this holder's column and the given swatch type are already the selection;
             * the click listeners return early in that case.
             */
            private boolean isValidItemType(ColorItemType colorItemType)
            {
                return selectedIndex == position && selectedColorItemType == colorItemType;
            }
        }
    }

    /**
     * Redraws the preview when the "chatAppearanceUpdatePreview" broadcast registered in
     * onCreateView arrives; the filter admits no other action, and any other action would be
     * ignored here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "chatAppearanceUpdatePreview":
                    updatePreview();
                    break;
            }
        }
    };

    /**
     * Empty AnimatorListener, so the tick animations above only override onAnimationEnd.
     */
    private class MyAnimationAdapter implements Animator.AnimatorListener
    {

        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {}

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }
}
