/*
 * Builds a ticket detail screen entirely in code and keeps it in step with broadcasts. The screen
 * has a toolbar with the contact name, the ticket code, and follower and tag chips; a collapsible
 * bar with status, department and sub-department spinners; a message list; and a bottom reply bar.
 * onCreateView puts the screen inside a drawer layout, which sits in a ViewSwitcher next to a
 * loading view. A ticket id from the activity intent or from showTicketDetail starts a detail
 * request, and the matching "desk_ticketdetail_received" broadcast calls fillData, which reads the
 * ticket from the database and flips the switcher to the detail. Overlays and slide-up reply views
 * are added to parentLayout and tracked by nullable fields, and fragmentKeyDown closes them one at
 * a time.
 */
package com.privalia.outputdesklib;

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
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.privalia.outputdesklib.adapter.TicketMessageAdapter;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.callback.DialogViewCallback;
import com.privalia.outputdesklib.callback.FragmentCallback;
import com.privalia.outputdesklib.callback.MergeListCallback;
import com.privalia.outputdesklib.callback.ReplyViewCallback;
import com.privalia.outputdesklib.callback.TicketMessageCallback;
import com.privalia.outputdesklib.common.ReplyType;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.desknotification.OutputDeskNotification;
import com.privalia.outputdesklib.gui.CCView;
import com.privalia.outputdesklib.gui.ContactTagsView;
import com.privalia.outputdesklib.gui.ContactTicketList;
import com.privalia.outputdesklib.gui.EmailReplyView;
import com.privalia.outputdesklib.gui.HtmlView;
import com.privalia.outputdesklib.gui.MergeTicketListView;
import com.privalia.outputdesklib.gui.MyDrawerLayout;
import com.privalia.outputdesklib.gui.NetworkStatusView;
import com.privalia.outputdesklib.gui.NotesReplyView;
import com.privalia.outputdesklib.gui.OperatorListView;
import com.privalia.outputdesklib.gui.TagsView;
import com.privalia.outputdesklib.model.CannedResponse;
import com.privalia.outputdesklib.model.Department;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdesklib.util.DeskUtil;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.slideanim.SlideUp;
import com.privalia.slideanim.SlideUpBuilder;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.popup.Popup;
import com.privalia.srimaxutility.popup.PopupListView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;
import in.myinnos.awesomeimagepicker.models.Image;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The fragment is its own listener for toolbar menu items, clicks, the message action mode, the
 * attachment popup and text changes. It is also the callback the message adapter and the reply
 * views call back into, so those objects reach its private state through these overrides.
 */
public class Fragment_Detail extends Fragment implements TicketMessageCallback, Toolbar.OnMenuItemClickListener, View.OnClickListener, FragmentCallback, ActionMode.Callback, ReplyViewCallback, Popup.OnPopupListClickListener, TextWatcher {

    /**
     * Ids given to views built in code so that RelativeLayout rules can anchor to them; each id
     * appears in both a setId call and one or more addRule calls, so changing one means changing
     * the others.
     */
    private int ID_TOOLBAR = R.id.util_id_12;
    private int ID_SPINNER_DEPARTMENT = R.id.util_id_11;
    private int ID_MERGE = R.id.util_id_9;
    private int ID_SNOOZE = R.id.util_id_10;
    private int ID_TOPBAR = R.id.util_id_18;
    private int ID_ATTACHMENT = R.id.util_id_19;
    private int ID_CONTACTTAGS = R.id.util_id_20;
    private int ID_NETWORK_STATUS_VIEW = R.id.util_id_21;
    private int ID_CHAT_ATTACHMENTS_INFO = R.id.util_id_22;
    private int ID_SPINNER_SUB_DEPARTMENT = R.id.util_id_23;


    /**
     * Labels shown in the attachment popup and also matched as case labels in onPopupItemClick, so
     * the popup text and the switch must stay identical; being final with literal values makes
     * them usable as case constants.
     */
    private final String PHOTOS = "Photos", ATTACHFILE = "Attach file";
    /**
     * Milliseconds used for overlay entry animations and as the delay before a reply view slides
     * up in showEmailReplyView and showNotesReplyView.
     */
    private final short DURATION_ANIM = 500;

    private Activity activity = null;
    private ActivityCallback activityCallback = null;
    /**
     * Shared singleton for desk state: active ticket, operator flag, drafts stored in preferences,
     * and the saved expanded state of the extra toolbar.
     */
    private OutputDesk outputDesk = null;
    private Resources resources = null;
    private RelativeLayout parentLayout = null;
    private LayoutInflater layoutinflater = null;
    private RelativeLayout.LayoutParams params = null;

    /**
     * Database singleton; fillData reads the ticket from it and refreshMessageOnly reads the
     * message cursor for the current ticketid.
     */
    private DatabaseAdapter dbAdapter = null;
    /**
     * Id of the ticket on screen; null while none is selected, in which case every ticket-filtered
     * broadcast case is skipped and the draft is saved under a null key.
     */
    private String ticketid = null;
    /**
     * Loaded in fillData; click handlers, spinners and most receiver cases dereference it, so they
     * depend on fillData having run for the current ticketid.
     */
    private Ticket ticket = null;
    /**
     * Whether the visitor can receive chat. It decides between chat and email in send, the
     * attachment button and afterTextChanged, and is updated by chatAttributes and the
     * "desk_enable_chat" broadcast.
     */
    private boolean visitor_online = false;
    /**
     * Set by the list scroll listener when the last row is visible; scrollToBottom follows new
     * messages only while this is true, so a user reading older messages is not pulled down.
     */
    private boolean scrollEnd = false;
    /**
     * One-shot flag: when true, the next scrollToBottom scrolls regardless of position and then
     * clears it.
     */
    private boolean forcescroll = false;
    /**
     * Created when the fragment object is constructed, so delayed runnables run on that thread's
     * looper; used to delay showing the reply views.
     */
    private Handler handler = new Handler();
    /**
     * The most recently shown attachment popup; onPopupItemClick compares by identity to make sure
     * a click came from it.
     */
    private PopupListView popup_attachment = null;
    /**
     * Points at the open EmailReplyView or NotesReplyView and is null otherwise.
     * showReplyViewConfirmation dereferences it, which is only reached while a slide view is
     * visible, and the clear methods reset it when the view closes.
     */
    private FragmentDetailCallback fragmentDetailCallback = null;
    /**
     * True until the first refreshMessage of this fragment instance, which scrolls
     * unconditionally; later refreshes scroll only when the user is already at the bottom.
     */
    private boolean refresh_firsttime = true;
    /**
     * Non-null while messages are selected; set in showActionMode and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode = null;
    /**
     * Menu of the action mode. validateActionMenu addresses items by position 0 to 3 (copy,
     * discard, edit, view), so that order must match the menu resource.
     */
    private Menu action_menu = null;
    /**
     * Holds exactly two children, the loading view first and drawerLayout second, so each showNext
     * toggles between them; callers check getCurrentView first to pick a direction.
     */
    private ViewSwitcher viewSwitcher = null;
    private LoadingView loadingView = null;
    /**
     * Dark backdrop created for each reply view; its alpha follows the slide position and it is
     * removed together with the reply view.
     */
    private FrameLayout frameLayout_dim = null;
    private Toolbar toolbar = null;
    private TextView txt_title = null, txt_description = null, txt_tag = null, txt_followers = null;
    private TextView txtview_subject = null;
    private ImageView imgview_merge = null, imgview_snooze = null, imgview_contactags = null, imgview_status = null;
    private ImageView imgview_toolbarother = null;
    private FrameLayout frameLayout_rightsidebutton = null;
    private ImageView imgview_sideviewarrow = null;
    private ContactTicketList contactTicketList = null;
    private RelativeLayout topbar = null;
    private Spinner spinnerSubDepartment = null;
    /**
     * Sub-department names of the ticket's parent department. Position 0 is treated as the parent
     * itself by the sub-department listener, and the field is null when the parent has none.
     */
    private String[] subDepartmentNames;
    /**
     * Index that was last set in code; the sub-department listener compares against it so
     * programmatic selections do not send a department change.
     */
    private int selectedIndexSubDepartment = 0;
    private TextView txtview_typing = null;
    private TextView txtview_sendingattachmentinfo = null;
    /**
     * Slide controller for whichever reply view is open; only one exists at a time, and it is
     * nulled when the view closes.
     */
    private SlideUp slideUp = null;
    private View layout_slideview = null;
    private EmailReplyView emailReplyView = null;
    private NotesReplyView notesReplyView = null;
    private FrameLayout layout_chattoolbar = null;

    /**
     * Page number sent with the next "previous messages" request. fillData resets it to 2 and each
     * header tap increments it after requesting.
     */
    private short pagno;
    private ListView listView = null;
    private ViewSwitcher switcher_header = null;
    private TextView txtview_previousmsg = null;
    private ProgressBar progressBar = null;
    private TicketMessageAdapter ticketMessageAdapter = null;
    private Spinner spinner_department =null;
    /**
     * Department names in spinner order. Position 0 is sent as department id "-1" by the
     * department listener; other positions are mapped back through
     * Department.departmentIdFromName.
     */
    private String departments[]=null;
    /**
     * Spinner position matching the ticket's department; set before setSelection so the selection
     * listener sees no change and sends nothing.
     */
    private short index_department=0;

    /**
     * Client message id of the last email or note sent from a reply view; a close broadcast
     * carrying the same id closes that view. Empty means none is pending.
     */
    private String cmsgid = "";

    private LinearLayout layout_replyOptions = null;
    private ImageView imgview_mailreply = null;
    private ImageView imgview_notesreply = null;
    private ImageView imgview_chatreply = null;

    private Spinner spinner = null;
    /**
     * Status labels in spinner order; indexOfStatus maps a stored status to a position, and the
     * status listener maps a position back through Ticket.getStatusFromString.
     */
    private String tstatus[] = new String[]{"Open", "Progress", "Pending", "Closed", "Spam", "Trash"};

    private EditText editText_message = null;
    /**
     * Starts null, so the first emailAttributes call is not skipped by its equality check.
     */
    private ReplyType replyType;
    private ImageView imgview_send = null;
    private ImageView imgview_replymenu = null;
    private ImageView imgview_attachment = null;

    private TagsView tagsView = null;
    private CCView ccview = null;
    private HtmlView htmlView = null;

    private MergeTicketListView mergeTicketListView = null;
    private ContactTagsView contactTagsView = null;
    private OperatorListView operatorListView = null;
    private NetworkStatusView networkStatusView = null;

    /**
     * Root of the detail side of the switcher; its navigation view holds the contact ticket list
     * drawer.
     */
    private MyDrawerLayout drawerLayout = null;
    private NavigationView navigationView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activityCallback = (ActivityCallback) activity;
        resources = getResources();
        dbAdapter = DatabaseAdapter.getInstance();
        outputDesk = OutputDesk.getInstance();

        value_5 = (short) resources.getDimension(R.dimen.value_util_5);
        value_8 = (short) resources.getDimension(R.dimen.value_util_8);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutinflater = inflater;
        viewSwitcher = new ViewSwitcher(activity);
        loadingView = new LoadingView(activity);
        viewSwitcher.addView(loadingView);

        parentLayout = new RelativeLayout(activity);
        parentLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.desk_color_ticketdetail));


        initialize(inflater);
        initializeReplyOptionItems();

        // Inflated with a null parent, so the root's layout params come only from the switcher it
        // is added to.
        drawerLayout = (MyDrawerLayout) inflater.inflate(R.layout.layout_desk_ticketdetail_drawerlayout, null);

        FrameLayout frameLayout = (FrameLayout) drawerLayout.findViewById(R.id.layout_desk_ticketdetail_drawerlayout_framelayout);
        frameLayout.addView(parentLayout);

        // Only onDrawerOpened does anything: it tells the contact ticket list that its drawer is
        // now showing.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                contactTicketList.toggleDrawer();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // Added after the loading view, so the switcher starts on the loading view until fillData
        // flips it.
        viewSwitcher.addView(drawerLayout);
        // Drawer
        contactTicketList = new ContactTicketList(activity);
        navigationView = (NavigationView) drawerLayout.findViewById(R.id.layout_desk_ticketdetail_drawerlayout_navview);
        navigationView.addView(contactTicketList.getLayout(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        // Registering Receiver
        IntentFilter filter = new IntentFilter();
        // Every action added here needs a matching case in the receiver; an action without one is
        // received and ignored.
        filter.addAction("desk_ticketdetail_received");
        filter.addAction("desk_ticketsatus_changed");
        filter.addAction("desk_refresh_ticketmessages");
        filter.addAction("desk_refresh_ticketmessages_notscroll");
        filter.addAction("desk_stopheaderloading");
        filter.addAction("desk_tag_saved");
        filter.addAction("desk_cc_saved");
        filter.addAction("desk_department_saved");
        filter.addAction("desk_enable_chat");
        filter.addAction("desk_emailreply_close");
        filter.addAction("desk_emailreply_infomessage");
        filter.addAction("desk_internalnotes_close");

        filter.addAction("desk_show_typing");

        filter.addAction("desk_update_cc_count");
        filter.addAction("desk_update_tag_count");

        filter.addAction("desk_broadcast_networkstatus");
        filter.addAction("desk_update_file_transfer_count");

        filter.addAction("desk_broadcast_forceclose");
        Util.registerMyReceiver(activity, receiver, filter);
        return viewSwitcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ticketid = activity.getIntent().getStringExtra("com.privalia.outputdesklib.ticketid");
        if (ticketid == null) {
            loadingView.showInfo("Select Ticket from Ticket List");
        } else {
            loadingView.showLoadingProgress();
            layout_replyOptions.setVisibility(View.INVISIBLE);
            layout_replyOptions.setAlpha(0);
            OutputDeskHandler.getInstance().requestTicketDetail(ticketid);
        }
        topbar.setVisibility(View.GONE);
        if (!outputDesk.isOperator()) {
            imgview_notesreply.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any notification for the ticket being viewed when the screen returns to the
        // front; ticketid may still be null here.
        OutputDeskNotification.getInstance().clearNotification(ticketid);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveTypedMessage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {

        }
        contactTicketList.deInitialize();
        saveTypedMessage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the email reply view, if open, needs its layout manager rebuilt after rotation.
        if (emailReplyView != null) emailReplyView.resetLayoutManager();
    }

    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
            return false;
        } else if (tagsView != null) {
            // The overlay is animated out first, and removeTagsView runs only when the animation
            // ends, so the field stays non-null and this branch keeps winning until then.
            ActivityUtil.showViewAnimation(tagsView, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeTagsView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }, 200);
            return false;
        } else if (ccview != null) {

            ActivityUtil.showViewAnimation(ccview, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeCCView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }, 200);
            return false;
        } else if (mergeTicketListView != null) {
            removeMergeTicketListViewWithAnimation();
            return false;
        } else if (contactTagsView != null) {
            removeContactTagsViewWithAnimation();
            return false;
        } else if (operatorListView != null) {
            removeOperatorListViewWithAnimation();
            return false;
        } else if (htmlView != null) {
            ActivityUtil.showViewAnimation(htmlView, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeHtmlView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }, 200);
            return false;
        } else if (layout_replyOptions.getVisibility() == View.VISIBLE) {
            hideReplyMenu();
            return false;
        } else if (slideUp != null && slideUp.isVisible()) {
            // showReplyViewConfirmation returns true when it has opened a discard dialog;
            // otherwise nothing was typed and the slide closes at once.
            if (!showReplyViewConfirmation()) closeSlide();
        } else if (actionMode != null) {
            closeActionMode();
            return false;
        } else {
            outputDesk.setActiveTicket(null);
            return true;
        }
        return false;
    }

    @Override
    public void showAttachmentViewer(Intent intent, ImageView wrappedImageView, String url) {
        Activity_Desk_ImageViewer.start(getActivity(), intent, wrappedImageView, url);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_desk_tmessagelist_drawer) {
            hideKeyboard();
            drawerLayout.openDrawer(navigationView);
        } else if (itemId == R.id.menu_desk_tmessagelist_operator) {
            showOperatorListView();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == txt_tag) {
            // -1 is MATCH_PARENT, so each overlay fills parentLayout; adding it last puts it on
            // top of the detail.
            params = new RelativeLayout.LayoutParams(-1, -1);
            tagsView = new TagsView(activity, ticketid);
            tagsView.setLayoutParams(params);
            // Tag and follower overlays start from the ticket's stored values, so a ticket must
            // already be loaded.
            tagsView.setJsonString(ticket.tags);
            parentLayout.addView(tagsView);
            ActivityUtil.showViewAnimation(tagsView, true, null, DURATION_ANIM);
        } else if (v == txt_followers) {
            params = new RelativeLayout.LayoutParams(-1, -1);
            ccview = new CCView(activity, ticketid);
            ccview.setLayoutParams(params);
            ccview.setCCS(ticket.cc);
            parentLayout.addView(ccview);
            ActivityUtil.showViewAnimation(ccview, true, null, DURATION_ANIM);
        } else if (v == imgview_send) {
            send();
        } else if (v == imgview_replymenu) {
            showReplyMenu();
        } else if (v == imgview_mailreply) {
            showEmailReplyView("");
        } else if (v == imgview_notesreply) {
            showNotesReplyView();
        } else if (v == imgview_chatreply) {
            if (visitor_online) chatAttributes();
            else ActivityUtil.showToastMessageAsCenter(activity, "Visitor not Online!");
            hideReplyMenu();
        } else if (v == imgview_attachment) {
            // With the visitor online the attachment popup opens; otherwise the current text is
            // offered as an email reply.
            if (isVisitor_online()) showAttachment();
            else showEmailReplyViewConfirmation(editText_message.getText().toString());
        } else if (v == imgview_merge) {
            // The merge list opens only when the ticket has related tickets; with a count of 0 an
            // info dialog is shown.
            if (ticket.otherticketcnt == 0) {
                ActivityUtil.showDialog(activity, "Tickets not releated to Merge with " + ticket.ticket_code, "Info");
            } else {
                showMergeTicketListView();
            }
        } else if (v == imgview_contactags) {
            showContactTagsView();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_desk_messageaction, menu);
        action_menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_desk_messageaction_copy) {
            ticketMessageAdapter.copySelectedMessage();
        } else if (itemId == R.id.menu_desk_messageaction_discard) {
            // Discard
            ActivityUtil.showConfirmationDialog(activity, fragmentDetailCallback != null ? fragmentDetailCallback.getWarningMessage() : resources.getString(R.string.desk_discard_email_reply), null, "Discard", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ticketMessageAdapter.discardTicketMessage();
                }
            });
        } else if (itemId == R.id.menu_desk_messageaction_edit) {
            TicketMessage ticketMessage = ticketMessageAdapter.getTicketMessageIfSingleSelected();
            closeActionMode();
            if (ticketMessage != null) {
                ticketMessage.discardMessage();
                showEmailReplyView(ticketMessage.content);
            }
        } else if (itemId == R.id.menu_desk_messageaction_view) {
            ticketMessageAdapter.openEmailInSeparateView();
            closeActionMode();
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        action_menu = null;
        ticketMessageAdapter.clearAllSelected();
        imgview_toolbarother.setVisibility(View.VISIBLE);
    }

    @Override
    public void showActionMode() {
        actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
        if (topbar.getVisibility() == View.VISIBLE) showExtraToolbar();
        imgview_toolbarother.clearAnimation();
        imgview_toolbarother.setVisibility(View.INVISIBLE);
    }

    @Override
    public void closeActionMode() {
        actionMode.finish();
    }

    @Override
    public void showHtmlView(String html) {
        params = new RelativeLayout.LayoutParams(-1, -1);
        htmlView = new HtmlView(activity);
        htmlView.setLayoutParams(params);
        parentLayout.addView(htmlView);
        htmlView.setHtml(html);
        ActivityUtil.showViewAnimation(htmlView, true, null, DURATION_ANIM);
    }

    @Override
    public void validateActionMenu(short viewcnt) {
        try {
            TicketMessage ticketMessage = ticketMessageAdapter.getTicketMessageIfSingleSelected();
            if (viewcnt > 1) {
                action_menu.getItem(0).setVisible(true); // Copy
                action_menu.getItem(1).setVisible(false); // Discard
                action_menu.getItem(2).setVisible(false); // Edit
                action_menu.getItem(3).setVisible(false); // View
            } else {
                action_menu.getItem(0).setVisible(true); // Copy
                if (ticketMessage.isMailReply()) action_menu.getItem(3).setVisible(true); // View
                else action_menu.getItem(3).setVisible(false); // View

                if (ticketMessage.isMailReply() && TicketMessage.SendStatus.fromValue(ticketMessage.sendstatus) == TicketMessage.SendStatus.Local) {
                    action_menu.getItem(1).setVisible(true); // Discard
                    action_menu.getItem(2).setVisible(true); // Edit
                } else {
                    action_menu.getItem(1).setVisible(false); // Discard
                    action_menu.getItem(2).setVisible(false); // Edit
                }
            }
            actionMode.setTitle(viewcnt + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendEmail(String content, ArrayList<DeskFile> fileCollection, boolean sendmail) {
        TicketMessage ticketMessage = ticket.send(content, ReplyType.REPLY_EMAIL, fileCollection, sendmail);
        cmsgid = ticketMessage.cmsgid;
    }

    @Override
    public void sendNotes(String content) {
        TicketMessage ticketMessage = ticket.send(content, ReplyType.REPLY_NOTES);
        cmsgid = ticketMessage.cmsgid;
    }

    @Override
    public void onPopupItemClick(Popup popup, short position, String txt) {
        if (popup == popup_attachment) {
            switch (txt) {
                case PHOTOS: {
                    showMultiPhotoPicker();
                }
                break;
                case ATTACHFILE: {
                    openDefaultPicker();
                }
                break;
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() % 5 == 0) {
            if (isVisitor_online()) {
                ticket.typingMessage();
            }
        }
    }

    // -------------------------------------- Public Functions -----------------------------------------------------------------------------------\\
    public void showTicketDetail(String ticketid) {
        if (viewSwitcher.getCurrentView() != loadingView) {
            viewSwitcher.showNext();
            forceRemoveAccessoryView();
        }
        activity.getIntent().putExtra("com.privalia.outputdesklib.ticketid", ticketid);
        this.ticketid = ticketid;
        loadingView.showLoadingProgress();
        layout_replyOptions.setVisibility(View.INVISIBLE);
        layout_replyOptions.setAlpha(0);
        OutputDeskHandler.getInstance().requestTicketDetail(this.ticketid);
    }

    private void fillData() {

        if (OutputDesk.deskStatus != DeskLogin.Status.TicketsLoaded) updateNetworkStatusView();
        else networkStatusView.forceHide();

        if (viewSwitcher.getCurrentView() != drawerLayout) viewSwitcher.showNext();
        // Page 2 is the first page requested by the "previous messages" header.
        pagno = 2;
        ticket = dbAdapter.getTicket(ticketid);
        OutputDesk.getInstance().setActiveTicket(ticket);
        txt_title.setText(ticket.from_name);
        txt_description.setText(ticket.getcTicketCode());

        /**Fill ticket subject**/
        txtview_subject.setText(ticket.subject);

        refreshWhenLoad();
        // The status listener compares the chosen status with ticket.status, so this programmatic
        // selection sends no request.
        spinner.setSelection(indexOfStatus(ticket.status)); // Fill Status
        fillTagCount();
        fillCcCount();

        updateDepartmentSpinner(); // Fill Department

        // Starts each ticket in chat mode; send turns a chat reply to an offline visitor into an
        // email offer.
        chatAttributes();
        parentLayout.clearFocus();
        // Restores the draft saved under this ticket id; setting text also runs afterTextChanged.
        editText_message.setText(outputDesk.getStringFromPref(ticketid));

        contactTicketList.fillData(ticket);
        // The first toolbar menu item's icon shows whether the ticket has an assignee; the reply
        // bar is hidden for a merged ticket.
        MenuItem item = toolbar.getMenu().getItem(0);
        if (ticket.assignee.isEmpty()) {
            item.setIcon(R.drawable.icon_desk_user_add);
        } else {
            item.setIcon(R.drawable.icon_desk_user);
        }
        if (ticket.mergedwith.isEmpty()) {
            layout_chattoolbar.setVisibility(View.VISIBLE);
        } else {
            layout_chattoolbar.setVisibility(View.INVISIBLE);
        }

        if (outputDesk.isDetailExpanded() && topbar.getVisibility() != View.VISIBLE) showExtraToolbar();
    }

    /**
     * Null until fillData has loaded a ticket.
     */
    protected Ticket getTicket() {
        return ticket;
    }


    /**
     * Clears the selection everywhere it is stored: the active ticket and the intent extra. If the
     * detail is showing, overlays are dropped and the loading view is shown with empty text.
     */
    public void closeDetailView() {
        outputDesk.setActiveTicket(null);
        activity.getIntent().removeExtra("com.privalia.outputdesklib.ticketid");
        if (viewSwitcher.getCurrentView() != loadingView) {
            forceRemoveAccessoryView();
            viewSwitcher.showNext();
            loadingView.showInfo("");
        }
    }

    /**
     * Removes every open overlay. The reply menu is then
     * hidden and any visible slide view is dropped without animation.
     */
    private void forceRemoveAccessoryView() {
        if (tagsView != null) removeTagsView();
        if (ccview != null) removeCCView();
        if (htmlView != null) removeHtmlView();
        if (mergeTicketListView != null) removeMergeTicketListView();
        if (contactTagsView != null) removeContactTagsView();
        if (operatorListView != null) removeOperatorListView();

        // removeSlideView acts only on a visible slide, so a reply view that exists but is hidden
        // is left in place.
        layout_replyOptions.setVisibility(View.INVISIBLE);
        removeSlideView();
    }

    /**
     * Keeps the online flag and the green status dot in step; GONE lets the ticket code move left
     * into the dot's space.
     */
    private void setVisitor_online(boolean visitor_online) {
        this.visitor_online = visitor_online;
        if (visitor_online) imgview_status.setVisibility(View.VISIBLE);
        else imgview_status.setVisibility(View.GONE);
    }

    /**
     * Picks chat attributes when the visitor is online, otherwise email.
     */
    private void fillInputBoxAttributes() {
        visitor_online = Ticket.isVisitorOnline(ticket.from_id);
        if (visitor_online) chatAttributes();
        else emailAttributes();
    }

    /**
     * Chip text by count: 0 gives " Follower ", 1 gives " Follower (1) ", 3 gives " Followers (3)
     * "; the spaces pad the chip background.
     */
    private void fillCcCount() {
        if (ticket != null) {
            int count = ticket.getCCCount();
            if (count == 0) txt_followers.setText(" Follower ");
            else if (count == 1) txt_followers.setText(" Follower (" + count + ") ");
            else txt_followers.setText(" Followers (" + count + ") ");
        }
    }

    /**
     * Same pattern as the follower chip: 0 gives " Tag ", 1 gives " Tag (1) ", 4 gives " Tags (4)
     * ".
     */
    private void fillTagCount() {
        if (ticket != null) {
            int count = ticket.getTagCount();
            if (count == 0) txt_tag.setText(" Tag ");
            else if (count == 1) txt_tag.setText(" Tag (" + count + ") ");
            else txt_tag.setText(" Tags (" + count + ") ");
        }
    }

    /**
     * Returns early when already in email mode, so the hint is not reset and the reply button does
     * not pulse again.
     */
    private void emailAttributes() {
        if (replyType == ReplyType.REPLY_EMAIL) return;
        editText_message.setHint("Email Reply");
        replyType = ReplyType.REPLY_EMAIL;
        DeskUtil.pulse(imgview_replymenu, 500);
    }

    /**
     * Re-reads the online state for the ticket's sender, then switches to chat mode even if the
     * visitor is offline; send handles the offline case.
     */
    private void chatAttributes() {
        setVisitor_online(Ticket.isVisitorOnline(ticket.from_id));
        editText_message.setHint("Chat Reply");
        replyType = ReplyType.REPLY_CHAT;
        DeskUtil.pulse(imgview_replymenu, 500);
    }

    private void notesAttributes() {
        editText_message.setHint("Internal Notes");
        replyType = ReplyType.REPLY_NOTES;
        DeskUtil.pulse(imgview_replymenu, 500);
    }

    /**
     * Swaps in fresh messages, then scrolls: the first call of the fragment's life scrolls at
     * once, and later calls go through scrollToBottom, which only follows when the user is at the
     * bottom.
     */
    private void refreshMessage() {
        refreshMessageOnly();
        if (refresh_firsttime) {
            scrollToBottom(0);
            refresh_firsttime = false;
        } else {
            scrollToBottom();
        }
    }

    /**
     * Replaces the adapter's cursor with a fresh query of this ticket's messages without moving
     * the list.
     */
    private void refreshMessageOnly() {
        ticketMessageAdapter.changeCursor(dbAdapter.getAllTicketMessage(ticketid));
    }

    /**
     * Used on ticket load, so it scrolls to the newest message regardless of where the list was.
     */
    private void refreshWhenLoad() {
        refreshMessageOnly();
        scrollToBottom(0);
    }

    /**
     * The list has one header view, so adapter item k sits at list position k + 1. Selecting
     * getCount() therefore lands on the last message: with 10 messages, position 10 is the last
     * row. Exceptions are printed, not thrown.
     */
    private Runnable runnable_scrolltobottom = new Runnable() {
        @Override
        public void run() {
            try {
                listView.setSelection(ticketMessageAdapter.getCount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posting runs the scroll after the pending layout, so the new rows exist when it is selected.
     */
    private void forceScrollToBottom() {
        listView.post(runnable_scrolltobottom);
    }

    private void scrollToBottom(int delay) {
        listView.postDelayed(runnable_scrolltobottom, delay);
    }

    /**
     * Scrolls when the user was already at the last row, and additionally once when forcescroll is
     * set.
     */
    private void scrollToBottom() {
        try {
            if (scrollEnd) forceScrollToBottom();
            if (forcescroll) {
                forceScrollToBottom();
                forcescroll = false;
            } // Force Scroll
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header switcher has two children, so showNext toggles; each branch checks the current
     * child first so repeated calls do not flip it back.
     */
    private void showHeaderLoading(boolean show) {
        if (show) {
            if (switcher_header.getCurrentView() != progressBar) {
                switcher_header.showNext();
            }
            progressBar.setIndeterminate(true);
        } else {
            if (switcher_header.getCurrentView() != txtview_previousmsg) {
                switcher_header.showNext();
            }
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so Photos is listed above Attach file. The negative y
     * offset lifts the popup above the attachment button, by the value_util_150 dimension, instead
     * of dropping below it.
     */
    private void showAttachment() {
        PopupListView popupListView = new PopupListView(activity, null);
        popupListView.setOnPopupListClickListener(this);
        LinkedHashMap<String, Integer> hashMap = new LinkedHashMap<>();
        hashMap.put(PHOTOS, 0);
        hashMap.put(ATTACHFILE, 0);
        popupListView.setItems(hashMap);
        popupListView.hideIconView();
        popupListView.showAsDropDown(imgview_attachment, 0, -((short) resources.getDimension(R.dimen.value_util_150)));
        popup_attachment = popupListView;
    }

    /**
     * Started from the activity, so the result with request code 503 goes to the host activity;
     * getFileCollection converts that result. At most 5 images can be picked.
     */
    private void showMultiPhotoPicker() {
        Intent intent = new Intent(activity, AlbumSelectActivity.class);
        intent.putExtra("limit", 5);
        activity.startActivityForResult(intent, 503);
    }

    /**
     * Any MIME type and several files may be picked; the result arrives at the host activity under
     * request code 504.
     */
    private void openDefaultPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, 504);
    }

    /**
     * The menu must be visible before it slides in; when the slide ends, the mail and notes
     * buttons pulse once.
     */
    private void showReplyMenu() {
        layout_replyOptions.setVisibility(View.VISIBLE);
        DeskUtil.slideIn(layout_replyOptions, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.Pulse).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(new AccelerateDecelerateInterpolator()).playOn(imgview_mailreply);
                YoYo.with(Techniques.Pulse).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(new AccelerateDecelerateInterpolator()).playOn(imgview_notesreply);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, 500);
    }

    /**
     * The menu becomes INVISIBLE only after the slide-out ends, so fragmentKeyDown still sees it
     * as visible during the animation.
     */
    private void hideReplyMenu() {
        DeskUtil.slideOut(layout_replyOptions, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layout_replyOptions.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, 200, 200);
    }

    /**
     * Converts the stored status to its label and searches tstatus; an unknown status falls back
     * to position 0, "Open".
     */
    private int indexOfStatus(String status) {
        String s = Ticket.getStatusString(status);
        for (short i = 0; i < tstatus.length; i++) {
            if (tstatus[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A broadcast without a status leaves the ticket's status unchanged.
     */
    private void setTicketStatus(String status) {
        if (status != null) {
            ticket.status = status;
        }
    }

    /**
     * Used by the follower, department and chat-enable broadcast cases to filter by ticket.
     */
    private boolean validateTicketid(String tid) {
        // A null tid never matches, nor does any tid while no ticket is selected.
        if (tid != null && tid.equals(ticketid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the ticket's department name in the spinner list; no match selects position 0.
     * index_department is set before setSelection so the listener sends nothing. The
     * sub-department spinner is then rebuilt for the parent department.
     */
    private void updateDepartmentSpinner()
    {
        String dname= Department.nameFromDepartmentId(ticket.department_pid);
        index_department=0;
        for(int i1=0;i1<departments.length;i1++)
        {
            if(departments[i1].equals(dname))
            {
                index_department=(short) i1;
                break;
            }
        }
        spinner_department.setSelection(index_department);

        // Sub Department
        updateSubDepartment(Department.getParentDepartmentForId(ticket.department_pid));
    }

    /**
     * The parameter shadows the departments field. With sub-departments, a new adapter is set and
     * the ticket's sub-department is searched from position 1, because position 0 stands for the
     * parent. There is no break, so the last match wins, and an empty sub-department id selects 0.
     * Otherwise the spinner is emptied and hidden.
     */
    private void updateSubDepartment(Department departments)
    {
        if(departments!=null && departments.hasSubDepartments())
        {
            subDepartmentNames=departments.allSubDepartmentNames();
            ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,R.layout.layout_desk_spinneritem,subDepartmentNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSubDepartment.setAdapter(adapter);

            // Set Selection
            String subdname= Department.nameFromDepartmentId(ticket.subDepartmentId());
            selectedIndexSubDepartment =0;
            if(!ticket.subDepartmentId().isEmpty()) {
                for (int i1 = 1; i1 < subDepartmentNames.length; i1++) {
                    if (subDepartmentNames[i1].equals(subdname)) {
                        selectedIndexSubDepartment = i1;
                    }
                }
            }
            // selectedIndexSubDepartment is updated first, so the listener treats this selection
            // as no change.
            spinnerSubDepartment.setSelection(selectedIndexSubDepartment);
            spinnerSubDepartment.setVisibility(View.VISIBLE);
        }else{
            selectedIndexSubDepartment =0;
            subDepartmentNames=null;
            spinnerSubDepartment.setAdapter(null);
            spinnerSubDepartment.setVisibility(View.GONE);
        }
    }

    // Send Information
    private void send() {
        String msg = editText_message.getText().toString();
        if (!msg.isEmpty()) {
            if (!isVisitor_online() && replyType == ReplyType.REPLY_CHAT) {
                showEmailReplyViewConfirmation(msg);
            } else {
                // Auto Send to chat reply
                if (visitor_online && replyType == ReplyType.REPLY_EMAIL) {
                    ActivityUtil.showConfirmationDialog(activity, "Visitor Online, Send via Chat", null, "Send", "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            replyType = ReplyType.REPLY_CHAT;
                            ticket.send(msg, replyType);
                        }
                    });
                } else {
                    ticket.send(msg, replyType);
                }
            }
            editText_message.setText("");
        }
    }

    /**
     * Called by the host with picked files. Online, the files go out as a chat message on a
     * background thread so the send does not block the UI. Offline, the current text is offered as
     * an email instead, and the files are not sent here.
     */
    public void sendAttachment(final ArrayList<DeskFile> collection) {
        if (isVisitor_online()) {
            new Thread() {
                @Override
                public void run() {
                    ticket.send("", ReplyType.REPLY_CHAT, collection, false);
                }
            }.start();
        } else {
            showEmailReplyViewConfirmation(editText_message.getText().toString());
        }
    }

    /**
     * On Ok, the email reply view opens with msg as its starting text.
     */
    private void showEmailReplyViewConfirmation(final String msg) {
        ActivityUtil.showConfirmationDialog(activity, "Visitor Offline, Send via Email", null, "Ok", "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEmailReplyView(msg);
            }
        });
    }

    /**
     * Updates the online flag and tells the operator the new state with a centered toast.
     */
    private void setEnableChat(boolean enable) {
        setVisitor_online(enable);
        String txt = "Visitor Offline";
        if (enable) txt = "Visitor Online";
        ActivityUtil.showToastMessageAsCenter(activity, txt);
    }

    private boolean isVisitor_online() {
        return visitor_online;
    }

    /**
     * Converts the image picker's result, read from the "images" extra, into DeskFile objects by
     * path, keeping the picker's order.
     */
    public static ArrayList<DeskFile> getFileCollection(Intent data) {
        ArrayList<Image> imageList1 = data.getParcelableArrayListExtra("images");
        ArrayList<DeskFile> deskfiles = new ArrayList<>();
        for (Image uri : imageList1) {
            deskfiles.add(new DeskFile(uri.path));
        }
        return deskfiles;
    }

    /**
     * Both overloads forward to the email reply view, so they must only be called while it is
     * open.
     */
    public void refreshEmailAttachment(ArrayList<DeskFile> collection) {
        emailReplyView.refreshAttachment(collection);
    }

    public void refreshEmailAttachment(DeskFile deskFile) {
        emailReplyView.refreshAttachment(deskFile);
    }

    /**
     * Returns true when the reply view has content and a discard dialog was shown; closing then
     * happens only if the user confirms.
     */
    private boolean showReplyViewConfirmation() {
        if (fragmentDetailCallback.isContentTyped()) {
            ActivityUtil.showConfirmationDialog(activity, "Discard Email Reply ?", null, "Discard", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeSlide();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Clears cmsgid first, so a close broadcast for a message sent earlier does not act on a view
     * that is already going away. The view objects are removed only after the hide animation ends.
     */
    private void closeSlide() {
        clearCMSGID();
        slideUp.hide(new Runnable() {
            @Override
            public void run() {
                if (emailReplyView != null) closeEmailReplyView();
                else if (notesReplyView != null) closeNotesReplyView();
            }
        });
    }

    private void clearCMSGID() {
        cmsgid = "";
    }

    // EMAIL VIEW
    private void showEmailReplyView(String msg) {
        hideReplyMenu();
        activityCallback.showLoadingAletView();
        initializeEmailView();
        fragmentDetailCallback = emailReplyView;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                emailReplyView.setText(msg);
                slideUp.show();
                activityCallback.dismissLoadingAlertView();
            }
        }, DURATION_ANIM);
    }

    /**
     * Removes both the reply layout and its backdrop, then nulls every field tied to the slide so
     * a new one can be built.
     */
    private void closeEmailReplyView() {
        parentLayout.removeView(emailReplyView.getParentLayout());
        parentLayout.removeView(frameLayout_dim);
        parentLayout.clearFocus();
        clearEmailReplyViewObject();
    }

    private void clearEmailReplyViewObject() {
        frameLayout_dim = null;
        slideUp = null;
        emailReplyView = null;
        fragmentDetailCallback = null;
    }

    // NOTES VIEW
    private void showNotesReplyView() {
        hideReplyMenu();
        activityCallback.showLoadingAletView();
        initializeNotesView();
        fragmentDetailCallback = notesReplyView;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideUp.show();
                activityCallback.dismissLoadingAlertView();
            }
        }, DURATION_ANIM);
    }

    private void closeNotesReplyView() {
        parentLayout.removeView(notesReplyView.getParentLayout());
        parentLayout.removeView(frameLayout_dim);
        parentLayout.clearFocus();
        clearNotesReplyViewObject();
    }

    private void clearNotesReplyViewObject() {
        frameLayout_dim = null;
        slideUp = null;
        notesReplyView = null;
        fragmentDetailCallback = null;
    }


    /**
     * Routes progress text from the email broadcast to the email reply view, which must be open.
     */
    private void showProgressText(String txt) {
        emailReplyView.showProgressText(txt);
    }

    /**
     * Stored under ticketid, so switching tickets keeps a separate draft for each.
     */
    private void saveTypedMessage() {
        OutputDesk.getInstance().saveToPreference(ticketid, editText_message.getText().toString());
    }

    /**
     * Shows the typing text kept on the ticket; does nothing before a ticket is loaded.
     */
    private void setTypingMessage() {
        if (ticket != null) txtview_typing.setText(ticket.getTypingMessage());
    }

    private void hideKeyboard() {
        ActivityUtil.hideKeyboard(activity);
    }

    /**
     * Each remove method detaches its overlay and nulls the field, which is what fragmentKeyDown
     * and forceRemoveAccessoryView check.
     */
    private void removeCCView() {
        parentLayout.removeView(ccview);
        parentLayout.clearFocus();
        ccview = null;
    }

    private void removeTagsView() {
        parentLayout.removeView(tagsView);
        parentLayout.clearFocus();
        tagsView = null;
    }

    /**
     * Hides without animation, then tears down whichever reply view exists; a hidden slide is left
     * alone.
     */
    private void removeSlideView() {
        if (slideUp != null && slideUp.isVisible()) {
            slideUp.hideImmediately(new Runnable() {
                @Override
                public void run() {
                    if (emailReplyView != null) closeEmailReplyView();
                    else if (notesReplyView != null) closeNotesReplyView();
                }
            });
        }
    }

    private void removeHtmlView() {
        parentLayout.removeView(htmlView);
        htmlView = null;
    }

    /**
     * The merge list is deinitialized as well as detached before its field is nulled.
     */
    private void removeMergeTicketListView() {
        parentLayout.removeView(mergeTicketListView);
        parentLayout.clearFocus();
        mergeTicketListView.deinitialize();
        mergeTicketListView = null;
    }

    /**
     * Keeps the view until the exit animation ends, then removes it; the contact tag and operator
     * variants below follow the same pattern.
     */
    private void removeMergeTicketListViewWithAnimation() {
        ActivityUtil.showViewAnimation(mergeTicketListView, false, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeMergeTicketListView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, 200);
    }

    private void removeContactTagsView() {
        parentLayout.removeView(contactTagsView);
        parentLayout.clearFocus();
        contactTagsView = null;
    }

    private void removeContactTagsViewWithAnimation() {
        ActivityUtil.showViewAnimation(contactTagsView, false, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeContactTagsView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, 200);
    }

    private void removeOperatorListView() {
        parentLayout.removeView(operatorListView);
        parentLayout.clearFocus();
        operatorListView = null;
    }

    private void removeOperatorListViewWithAnimation() {
        ActivityUtil.showViewAnimation(operatorListView, false, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeOperatorListView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, 200);
    }

    /**
     * Called by the host with a chosen canned response; requires the email reply view to be open.
     */
    public void pickedCannedResponse(String message) {
        emailReplyView.setCannedResponse(CannedResponse.getCannedResponse(message));
    }

    /**
     * Rotates the toggle button 180 degrees around its center; fillAfter keeps the end angle, and
     * forceLoad makes the turn instant.
     */
    private void toolbarOtherButtonRotateAnimation(boolean expand, boolean forceLoad) {
        if (expand) {
            Animation animation = new RotateAnimation(0.0f, -180.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(forceLoad ? 0 : 100);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            imgview_toolbarother.startAnimation(animation);
        } else {
            Animation animation = new RotateAnimation(-180.0f, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(forceLoad ? 0 : 100);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            imgview_toolbarother.startAnimation(animation);
        }
    }

    /**
     * Same half-turn as the toggle button, over 500 ms, for the side view arrow.
     */
    private void sideViewArrowRotateAnimation(boolean open) {
        if (open) {
            final Animation animation = new RotateAnimation(0.0f, -180.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            imgview_sideviewarrow.startAnimation(animation);
        } else {
            final Animation animation = new RotateAnimation(-180.0f, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            imgview_sideviewarrow.startAnimation(animation);
        }
    }


    /**
     * The merge list can close itself through its callback, which runs the same animated removal
     * as the back key.
     */
    private void showMergeTicketListView() {
        params = new RelativeLayout.LayoutParams(-1, -1);
        mergeTicketListView = new MergeTicketListView(activity, ticket, new MergeListCallback() {
            @Override
            public void dismissView() {
                removeMergeTicketListViewWithAnimation();
            }
        });
        mergeTicketListView.setLayoutParams(params);
        parentLayout.addView(mergeTicketListView);
        ActivityUtil.showViewAnimation(mergeTicketListView, true, null, DURATION_ANIM);
    }

    /**
     * Filled from the ticket's contact tags and shown with the standard entry animation.
     */
    private void showContactTagsView() {
        contactTagsView = new ContactTagsView(activity, ticket);
        contactTagsView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        contactTagsView.setContent(ticket.contacttags);
        parentLayout.addView(contactTagsView);
        ActivityUtil.showViewAnimation(contactTagsView, true, null, DURATION_ANIM);
    }

    /**
     * Hides the keyboard first so the operator list is not covered; it closes itself through its
     * callback.
     */
    private void showOperatorListView() {
        hideKeyboard();
        operatorListView = new OperatorListView(activity, ticket, new DialogViewCallback() {
            @Override
            public void dismissView() {
                removeOperatorListViewWithAnimation();
            }
        });
        operatorListView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        parentLayout.addView(operatorListView);
        ActivityUtil.showViewAnimation(operatorListView, true, null, DURATION_ANIM);
    }

    /**
     * Hands the banner to the shared desk object, which sets it from the current network state.
     */
    private void updateNetworkStatusView() {
        outputDesk.updateNetworkState(networkStatusView);
    }

    /**
     * A null count hides the line; otherwise it reads, for example, "Sending attachment " followed
     * by the count string.
     */
    private void updateFileTransferInfo() {
        String cnt = Ticket.getTicketChatAttachmentsCount(ticketid);
        if (cnt != null) {
            txtview_sendingattachmentinfo.setVisibility(View.VISIBLE);
            txtview_sendingattachmentinfo.setText("Sending attachment " + cnt);
        } else {
            txtview_sendingattachmentinfo.setVisibility(View.INVISIBLE);
        }
    }

    // Toggles the extra toolbar below the main toolbar and moves the toggle button with it
    private void showExtraToolbar() {
        if (topbar.getVisibility() != View.VISIBLE) {
            params = new RelativeLayout.LayoutParams(-2, -2);
            // The toggle button is anchored to the bottom of the visible bar, either the extra bar
            // or the toolbar, and the negative bottom margin makes it hang below that edge.
            // Rotation goes with the direction.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, ID_TOPBAR);
            params.leftMargin = (short) resources.getDimension(R.dimen.value_util_5);
            params.bottomMargin = -((short) resources.getDimension(R.dimen.value_util_25));
            imgview_toolbarother.setLayoutParams(params);
            topbar.setVisibility(View.VISIBLE);
            toolbarOtherButtonRotateAnimation(true, false);
        } else {
            params = new RelativeLayout.LayoutParams(-2, -2);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, ID_TOOLBAR);
            params.leftMargin = (short) resources.getDimension(R.dimen.value_util_5);
            params.bottomMargin = -((short) resources.getDimension(R.dimen.value_util_25));
            imgview_toolbarother.setLayoutParams(params);
            topbar.setVisibility(View.GONE);
            toolbarOtherButtonRotateAnimation(false, false);
        }
    }

    //-------------------------------------- Initialize -----------------------------------------------------------------------------------------------\\
    private short value_5;
    /**
     * Pixel sizes set in onCreate and used throughout layout building for margins and padding.
     */
    private short value_8;

    /**
     * Builds parentLayout as a RelativeLayout: toolbar, extra bar, network banner, subject, bottom
     * reply bar, typing and attachment lines, then the message list. The toggle button is added
     * last, so it is drawn above the list.
     */
    private void initialize(LayoutInflater inflater) {
        params = new RelativeLayout.LayoutParams(-1, -2);
        toolbar = (Toolbar) inflater.inflate(R.layout.layout_toolbar, null);
        toolbar.setLayoutParams(params);
        // Setting the id here lets the extra bar and the toggle button anchor to the toolbar.
        toolbar.setId(ID_TOOLBAR);
        toolbar.inflateMenu(R.menu.menu_desk_tmessagelist);
        toolbar.setOnMenuItemClickListener(this);
        initializeToolbarLayout();

        View view = new View(activity);
        view.setBackgroundColor(Color.GREEN);
        toolbar.addView(view, -1, (int) resources.getDimension(R.dimen.value_util_50));

        parentLayout.addView(toolbar);

        initializeTopIcons();
        initializeNetworkStatusView();


        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.BELOW, R.id.util_id_4);
        params.setMargins(value_5, (short) resources.getDimension(R.dimen.value_util_8), value_5, value_5);
        txtview_subject = new TextView(activity);
        txtview_subject.setTextColor(Color.BLACK);
        txtview_subject.setLayoutParams(params);
        txtview_subject.setId(R.id.util_id_13);
        txtview_subject.setGravity(Gravity.CENTER_VERTICAL);
        txtview_subject.setPadding(value_5, value_5, value_5, value_5);
        txtview_subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        txtview_subject.setVisibility(View.GONE);
        parentLayout.addView(txtview_subject);

        // Initialize Chatoolbar
        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        layout_chattoolbar = new FrameLayout(activity);
        layout_chattoolbar.setLayoutParams(params);
        layout_chattoolbar.setMinimumHeight((short) resources.getDimension(R.dimen.value_util_50));
        layout_chattoolbar.setId(R.id.util_id_14);
        layout_chattoolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.desk_color_ticketdetail));
        layout_chattoolbar.setPadding(value_8, value_5, value_8, value_8);
        parentLayout.addView(layout_chattoolbar);

        initializeChatToolbar();

        // Typing view
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ABOVE, R.id.util_id_14);
        params.leftMargin = value_8;
        txtview_typing = new TextView(activity);
        txtview_typing.setId(R.id.util_id_16);
        txtview_typing.setLayoutParams(params);
        parentLayout.addView(txtview_typing);

        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ABOVE, R.id.util_id_14);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = value_8;
        txtview_sendingattachmentinfo = new TextView(activity);
        txtview_sendingattachmentinfo.setLayoutParams(params);
        txtview_sendingattachmentinfo.setId(ID_CHAT_ATTACHMENTS_INFO);
        txtview_sendingattachmentinfo.setVisibility(View.INVISIBLE);
        parentLayout.addView(txtview_sendingattachmentinfo);


        //---------------------------------------------
        params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(RelativeLayout.BELOW, ID_NETWORK_STATUS_VIEW);
        // R.id.util_id_16 is set on both the typing line and the reply menu button. RelativeLayout
        // only resolves rules among its own children, so here it refers to the typing line, and
        // inside the reply bar to the button.
        params.addRule(RelativeLayout.ABOVE, R.id.util_id_16);
        listView = new ListView(activity);
        listView.setLayoutParams(params);
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        // Normal transcript mode lets the list follow new rows only when its last row is already
        // visible.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a touch scroll hides the keyboard and the reply menu so they do not
                // cover the messages.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                    hideReplyMenu();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // getAdapter returns the header-wrapping adapter, whose count includes the
                    // header. With 10 messages the count is 11 and the last position is 10.
                    // Errors, for example before an adapter exists, are ignored.
                    if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1) {
                        scrollEnd = true;
                    } else {
                        scrollEnd = false;
                    }
                } catch (Exception e) {

                }
            }
        });


        switcher_header = (ViewSwitcher) inflater.inflate(R.layout.layout_desk_loadmoremessages, null);
        txtview_previousmsg = (TextView) switcher_header.findViewById(R.id.layout_desk_loadmoremessage_txtview);
        progressBar = (ProgressBar) switcher_header.findViewById(R.id.layout_desk_loadmoremessage_progressbar);
        listView.addHeaderView(switcher_header);
        // Each tap shows the spinner and requests page pagno, then increments it: the first tap
        // after fillData asks for 2, the next for 3. "desk_stopheaderloading" switches the header
        // back.
        txtview_previousmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeaderLoading(true);
                OutputDeskHandler.getInstance().requestMoreMessages(ticket.ticket_id, ticket.src, pagno);
                pagno++;
            }
        });

        // Starts with no cursor; refreshMessageOnly supplies one once a ticket is loaded.
        ticketMessageAdapter = new TicketMessageAdapter(activity, null);
        ticketMessageAdapter.ticketMessageCallback = this;
        listView.setAdapter(ticketMessageAdapter);

        parentLayout.addView(listView);
        initializeOtherButton();
    }

    /**
     * Builds a two-line block inside the toolbar: the contact name, then a row of status dot,
     * ticket code, follower chip and tag chip chained left to right. The value_util_1 dimension is
     * used as the chips' vertical padding.
     */
    private void initializeToolbarLayout() {
        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        short callImageWidth = (short) resources.getDimension(R.dimen.value_util_1);


        RelativeLayout textholdingLayout = new RelativeLayout(activity);
        textholdingLayout.setPadding(value_5, value_5, value_5, value_5);
        textholdingLayout.setLayoutParams(params);

        toolbar.addView(textholdingLayout);

        // Title
        params = new RelativeLayout.LayoutParams(-1, -2);
        txt_title = new TextView(activity);
        txt_title.setId(R.id.util_id_5);
        txt_title.setLayoutParams(params);
        txt_title.setTextColor(Color.WHITE);
        txt_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txt_title.setSingleLine(true);
        textholdingLayout.addView(txt_title);

        // Description
        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.BELOW, R.id.util_id_5);
        params.topMargin = value_5;
        RelativeLayout holdingLayout = new RelativeLayout(activity);
        holdingLayout.setLayoutParams(params);
        textholdingLayout.addView(holdingLayout);

        // Online Status
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = value_5;
        imgview_status = new ImageView(activity);
        imgview_status.setLayoutParams(params);
        imgview_status.setId(R.id.util_id_17);
        imgview_status.setImageResource(R.drawable.icon_desk_status_online);
        imgview_status.setVisibility(View.GONE);

        holdingLayout.addView(imgview_status);
        // Description Text View
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.util_id_17);
        params.addRule(RelativeLayout.END_OF, R.id.util_id_17);
        txt_description = new TextView(activity);
        txt_description.setLayoutParams(params);
        txt_description.setId(R.id.util_id_6);
        txt_description.setTextColor(Color.WHITE);
        txt_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        holdingLayout.addView(txt_description);


        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.util_id_6);
        params.leftMargin = value_5;
        params.setMarginStart(value_5);
        txt_followers = new TextView(activity);
        txt_followers.setLayoutParams(params);
        txt_followers.setBackgroundResource(R.drawable.desk_tagsselector);
        txt_followers.setId(R.id.util_id_7);
        txt_followers.setTextColor(Color.WHITE);
        txt_followers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt_followers.setText(" Follower ");
        txt_followers.setPadding(value_5, callImageWidth, value_5, callImageWidth);
        txt_followers.setOnClickListener(this);
        holdingLayout.addView(txt_followers);


        // Tag Text View
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.util_id_7);
        params.leftMargin = value_5;
        params.setMarginStart(value_5);
        txt_tag = new TextView(activity);
        txt_tag.setLayoutParams(params);
        txt_tag.setId(R.id.util_id_8);
        txt_tag.setBackgroundResource(R.drawable.desk_tagsselector);
        txt_tag.setTextColor(Color.WHITE);
        txt_tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt_tag.setText(" Tag ");
        txt_tag.setPadding(value_5, callImageWidth, value_5, callImageWidth);
        txt_tag.setOnClickListener(this);
        holdingLayout.addView(txt_tag);
    }

    /**
     * Builds the extra bar: status spinner on the right, department spinner on the left, then
     * snooze (hidden), merge and contact icons after it. The sub-department spinner goes below,
     * hidden until needed.
     */
    private void initializeTopIcons() {
        short iconsize = (short) resources.getDimension(R.dimen.value_util_25);
        float height = resources.getDimension(R.dimen.value_util_50);


        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.BELOW, ID_TOOLBAR);
        topbar = new RelativeLayout(activity);
        topbar.setLayoutParams(params);
        topbar.setId(ID_TOPBAR);
        topbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorUtilPrimary));
        topbar.setPadding(value_5, 0, value_5, (short) resources.getDimension(R.dimen.value_util_10));
        parentLayout.addView(topbar);

        // Adding Icons --------------------------------------------------------------------------------------------------------------------------------------------------

        // Status Spinner
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.setMargins(value_8, value_8, value_5, value_5);
        spinner = new Spinner(activity);
        spinner.setId(R.id.util_id_4);
        spinner.setLayoutParams(params);
        spinner.setBackgroundResource(R.drawable.icon_desk_spinner_background_btn_w);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection equal to the current status sends nothing, which is what happens
                // when fillData sets the position. Otherwise a loading alert is shown and a status
                // change is requested; "desk_ticketsatus_changed" dismisses the alert.
                String tstatus = Ticket.getStatusFromString(Fragment_Detail.this.tstatus[position]);
                if (tstatus.equals(ticket.status)) {

                } else {
                    activityCallback.showLoadingAletView();
                    OutputDeskHandler.getInstance().sendStatus(ticket.status, tstatus, ticketid);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.layout_desk_spinneritem, tstatus);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        topbar.addView(spinner);


        // Department
        params = new RelativeLayout.LayoutParams((short)resources.getDimension(R.dimen.value_util_150), -2);
        params.setMargins(value_5,value_8,value_5,value_5);
        spinner_department=new Spinner(activity);
        spinner_department.setId(ID_SPINNER_DEPARTMENT);
        spinner_department.setLayoutParams(params);
        spinner_department.setBackgroundResource(R.drawable.icon_desk_spinner_background_btn_w);
        spinner_department.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int i, long id) {
                // Only a real change sends anything. The request runs after a 2000 ms delay, with
                // position 0 sent as "-1" and others mapped to ids. "desk_department_saved"
                // dismisses the loading alert and refreshes both spinners.
                if(index_department!=i) {
                    activityCallback.showLoadingAletView();
                    Util.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            String dpid="-1";
                            if(i!=0)
                            {
                                dpid= Department.departmentIdFromName(departments[i]);
                            }
                            OutputDeskHandler.getInstance().sendDepartment(ticketid, dpid);
                        }
                    },2000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayList<String> dList = Department.getAllDepartmentName();
        String _d[] = new String[]{};
        // toArray with an empty array allocates a new array of the list's size.
        departments = dList.toArray(_d);
        ArrayAdapter<String> _adapter = new ArrayAdapter<>(activity, R.layout.layout_desk_spinneritem, departments);
        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_department.setAdapter(_adapter);
        topbar.addView(spinner_department);

        // Snooze
        params = new RelativeLayout.LayoutParams(iconsize, iconsize);
        params.addRule(RelativeLayout.BELOW, R.id.util_id_12);
        params.addRule(RelativeLayout.RIGHT_OF, ID_SPINNER_DEPARTMENT);
        params.addRule(RelativeLayout.END_OF, ID_SPINNER_DEPARTMENT);
        params.setMargins(value_5, value_5, value_5, value_5);
        imgview_snooze = new ImageView(activity);
        imgview_snooze.setLayoutParams(params);
        imgview_snooze.setId(ID_SNOOZE);
        imgview_snooze.setImageResource(R.drawable.icon_desk_snooze);
        imgview_snooze.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgview_snooze.setVisibility(View.GONE);
        topbar.addView(imgview_snooze);

        // Merge
        params = new RelativeLayout.LayoutParams(iconsize, iconsize);
        params.addRule(RelativeLayout.RIGHT_OF, ID_SNOOZE);
        params.addRule(RelativeLayout.END_OF, ID_SNOOZE);
        params.setMargins(value_5, value_8, value_5, value_5);
        imgview_merge = new ImageView(activity);
        imgview_merge.setLayoutParams(params);
        imgview_merge.setId(ID_MERGE);
        imgview_merge.setImageResource(R.drawable.icon_desk_merge);
        imgview_merge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgview_merge.setBackgroundResource(R.drawable.util_ripple_button_effect);
        imgview_merge.setOnClickListener(this);
        topbar.addView(imgview_merge);

        // Contacts
        params = new RelativeLayout.LayoutParams(iconsize, iconsize);
        params.addRule(RelativeLayout.RIGHT_OF, ID_MERGE);
        params.addRule(RelativeLayout.END_OF, ID_MERGE);
        params.setMargins(value_5, value_8, value_5, value_5);
        imgview_contactags = new ImageView(activity);
        imgview_contactags.setLayoutParams(params);
        imgview_contactags.setId(ID_CONTACTTAGS);
        imgview_contactags.setImageResource(R.drawable.icon_desk_contactstag);
        imgview_contactags.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgview_contactags.setOnClickListener(this);
        topbar.addView(imgview_contactags);

        // Sub Department
        params = new RelativeLayout.LayoutParams((short)resources.getDimension(R.dimen.value_util_150), -2);
        params.setMargins(value_5,value_8,value_5,value_5);
        params.addRule(RelativeLayout.BELOW,ID_SPINNER_DEPARTMENT);
        spinnerSubDepartment=new Spinner(activity);
        spinnerSubDepartment.setId(ID_SPINNER_SUB_DEPARTMENT);
        spinnerSubDepartment.setLayoutParams(params);
        spinnerSubDepartment.setBackgroundResource(R.drawable.icon_desk_spinner_background_btn_w);
        spinnerSubDepartment.setVisibility(View.GONE);
        spinnerSubDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int i, long id) {
                // Position 0 sends the parent department id, so choosing it moves the ticket back
                // to the parent; other positions send the chosen sub-department's id, posted with
                // no delay.
                if(selectedIndexSubDepartment!=i) {
                    activityCallback.showLoadingAletView();
                    Util.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            String dpid=null;
                            if(i==0)
                            {
                                dpid=ticket.parentDepartmentId();
                            }else{
                                dpid= Department.departmentIdFromName(subDepartmentNames[i]);
                            }
                            OutputDeskHandler.getInstance().sendDepartment(ticketid, dpid);
                        }
                    },0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        topbar.addView(spinnerSubDepartment);
    }


    /**
     * The banner sits below the extra bar, and the message list is anchored below it.
     */
    private void initializeNetworkStatusView() {
        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.BELOW, ID_TOPBAR);
        networkStatusView = new NetworkStatusView(activity);
        networkStatusView.setLayoutParams(params);
        networkStatusView.setId(ID_NETWORK_STATUS_VIEW);
        parentLayout.addView(networkStatusView);
    }

    private void initializeOtherButton() {
        float height = resources.getDimension(R.dimen.value_util_25);
        this.params = new RelativeLayout.LayoutParams(-2, -2);
        this.params.addRule(RelativeLayout.ALIGN_BOTTOM, ID_TOOLBAR);
        this.params.leftMargin = (short) resources.getDimension(R.dimen.value_util_5);
        this.params.bottomMargin = -((short) resources.getDimension(R.dimen.value_util_25));
        imgview_toolbarother = new ImageView(activity);
        imgview_toolbarother.setLayoutParams(this.params);
        imgview_toolbarother.setImageResource(R.drawable.icon_desk_detail_otherbutton);
        imgview_toolbarother.setPadding(value_8, value_8, value_8, value_8);
        // Each tap toggles the extra bar and saves whether it is now visible, so fillData restores
        // that state for the next ticket.
        imgview_toolbarother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtraToolbar();
                outputDesk.saveDetailExpanded(topbar.getVisibility() == View.VISIBLE);
            }
        });
        parentLayout.addView(imgview_toolbarother);
    }

    /**
     * Lays out the reply bar: reply menu on the left, send on the right, attachment left of send,
     * and the text box between them. The box grows to six lines and reports edits to this
     * fragment.
     */
    private void initializeChatToolbar() {
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.desk_chat_toolbar_bg));
        relativeLayout.setPadding(value_5, value_5, value_5, value_5);
        layout_chattoolbar.addView(relativeLayout, -1);
        short iconwidth = (short) resources.getDimension(R.dimen.value_util_40);

        params = new RelativeLayout.LayoutParams(iconwidth, iconwidth);
        imgview_replymenu = new ImageView(activity);
        imgview_replymenu.setLayoutParams(params);
        imgview_replymenu.setId(R.id.util_id_16);
        imgview_replymenu.setBackgroundResource(R.drawable.util_ripple_button_effect);
        imgview_replymenu.setScaleType(ImageView.ScaleType.CENTER);
        imgview_replymenu.setOnClickListener(this);
        imgview_replymenu.setImageResource(R.drawable.icon_desk_overflowreply);
        relativeLayout.addView(imgview_replymenu);

        // Send
        params = new RelativeLayout.LayoutParams(iconwidth, iconwidth);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        imgview_send = new ImageView(activity);
        imgview_send.setId(R.id.util_id_15);
        imgview_send.setLayoutParams(params);
        imgview_send.setImageResource(R.drawable.icon_desk_send_dark);
        imgview_send.setScaleType(ImageView.ScaleType.CENTER);
        imgview_send.setBackgroundResource(R.drawable.util_ripple_button_effect);
        imgview_send.setOnClickListener(this);
        relativeLayout.addView(imgview_send);

        // Attachment
        params = new RelativeLayout.LayoutParams(iconwidth, iconwidth);
        params.addRule(RelativeLayout.LEFT_OF, R.id.util_id_15);
        imgview_attachment = new ImageView(activity);
        imgview_attachment.setLayoutParams(params);
        imgview_attachment.setId(ID_ATTACHMENT);
        imgview_attachment.setBackgroundResource(R.drawable.util_ripple_button_effect);
        imgview_attachment.setOnClickListener(this);
        imgview_attachment.setScaleType(ImageView.ScaleType.CENTER);
        imgview_attachment.setImageResource(R.drawable.icon_desk_chatattachment);
        relativeLayout.addView(imgview_attachment);

        // Editext
        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.LEFT_OF, ID_ATTACHMENT);
        params.addRule(RelativeLayout.START_OF, ID_ATTACHMENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.util_id_16);
        params.addRule(RelativeLayout.END_OF, R.id.util_id_16);
        params.leftMargin = value_5;
        params.rightMargin = value_5;
        params.setMarginStart(value_5);
        params.setMarginEnd(value_5);
        editText_message = new EditText(activity);
        editText_message.setLayoutParams(params);
        editText_message.setBackgroundResource(0);
        editText_message.setMaxLines(6);
        editText_message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText_message.setFocusable(true);
        editText_message.setFocusableInTouchMode(true);
        editText_message.addTextChangedListener(this);
        relativeLayout.addView(editText_message);
    }

    /**
     * The reply options float above the reply bar and start invisible; non-operators lose the
     * notes button in onActivityCreated.
     */
    private void initializeReplyOptionItems() {
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ABOVE, R.id.util_id_14);
        params.bottomMargin = value_5;
        params.leftMargin = value_5;
        params.setMarginStart(value_5);
        layout_replyOptions = new LinearLayout(activity);
        layout_replyOptions.setLayoutParams(params);
        layout_replyOptions.setBackgroundResource(R.drawable.icon_desk_replymenu_bg);
        layout_replyOptions.setVisibility(View.INVISIBLE);
        parentLayout.addView(layout_replyOptions);

        short size = (short) resources.getDimension(R.dimen.value_util_40);
        // Mail
        params = new RelativeLayout.LayoutParams(size, size);
        imgview_mailreply = new ImageView(activity);
        imgview_mailreply.setLayoutParams(params);
        imgview_mailreply.setScaleType(ImageView.ScaleType.CENTER);
        imgview_mailreply.setBackgroundResource(R.drawable.util_ripple_button_effect);
        imgview_mailreply.setImageResource(R.drawable.icon_desk_mailreply);
        imgview_mailreply.setOnClickListener(this);
        layout_replyOptions.addView(imgview_mailreply);

        // Notes
        params = new RelativeLayout.LayoutParams(size, size);
        params.leftMargin = value_5;
        imgview_notesreply = new ImageView(activity);
        imgview_notesreply.setLayoutParams(params);
        imgview_notesreply.setScaleType(ImageView.ScaleType.CENTER);
        imgview_notesreply.setBackgroundResource(R.drawable.util_ripple_button_effect);
        imgview_notesreply.setImageResource(R.drawable.icon_desk_notesreply);
        imgview_notesreply.setOnClickListener(this);
        layout_replyOptions.addView(imgview_notesreply);
    }

    /**
     * Starts fully transparent and is added before the reply view, so it sits under the sliding
     * panel and over the detail.
     */
    private void initializeDimView() {
        params = new RelativeLayout.LayoutParams(-1, -1);
        frameLayout_dim = new FrameLayout(activity);
        frameLayout_dim.setLayoutParams(params);
        frameLayout_dim.setAlpha(0f);
        frameLayout_dim.setBackgroundColor(Color.parseColor("#bf000000"));
        frameLayout_dim.setFitsSystemWindows(true);
        parentLayout.addView(frameLayout_dim);
    }

    /**
     * Builds the backdrop, then the email view. The SlideUp starts hidden at the bottom and
     * accepts drag gestures. Backdrop alpha is 1 - percent/100: 0 gives 1.0, 25 gives 0.75, and
     * 100 gives 0.
     */
    private void initializeEmailView() {
        initializeDimView();

        emailReplyView = new EmailReplyView(activity, layoutinflater, this);
        layout_slideview = emailReplyView.getParentLayout();
        parentLayout.addView(layout_slideview);
        View parent = layout_slideview.findViewById(R.id.slideView);
        slideUp = new SlideUpBuilder(parent).withListeners(new SlideUp.Listener.Events() {
            @Override
            public void onSlide(float percent) {
                frameLayout_dim.setAlpha(1 - (percent / 100));
            }

            @Override
            public void onVisibilityChanged(int percent) {
            }
        }).withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withGesturesEnabled(true)
                .withSlideFromOtherView(toolbar)
                .build();
        slideUp.setHideKeyboardWhenDisplayed(true);
    }

    /**
     * Same construction as the email view, using the notes layout's slide view.
     */
    private void initializeNotesView() {
        initializeDimView();

        notesReplyView = new NotesReplyView(activity, layoutinflater, this);
        layout_slideview = notesReplyView.getParentLayout();
        parentLayout.addView(layout_slideview);
        View parent = layout_slideview.findViewById(R.id.layout_desk_slide_up_notesview_slideview);
        slideUp = new SlideUpBuilder(parent).withListeners(new SlideUp.Listener.Events() {
            @Override
            public void onSlide(float percent) {
                frameLayout_dim.setAlpha(1 - (percent / 100));
            }

            @Override
            public void onVisibilityChanged(int percent) {
            }
        }).withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withGesturesEnabled(true)
                .withSlideFromOtherView(toolbar)
                .build();
        slideUp.setHideKeyboardWhenDisplayed(true);
    }

    /**
     * Implemented by the reply views that are assigned to fragmentDetailCallback. isContentTyped
     * decides whether closing needs confirmation, and getWarningMessage supplies the discard
     * dialog text.
     */
    public interface FragmentDetailCallback {
        boolean isContentTyped();

        String getWarningMessage();
    }

    /**
     * action and tid are reused across calls instead of being locals. Cases keyed by ticket id act
     * only for the ticket on screen; the count, typing, network, transfer and force-close cases
     * act for any broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        private String tid = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            switch (action) {
                case "desk_ticketdetail_received":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    // equals is called on tid, so these ticket-filtered broadcasts are ignored
                    // while no ticket is selected.
                    if (tid != null && tid.equals(ticketid)) fillData();
                    break;
                // Stores the new status and refreshes messages, then dismisses the loading alert
                // shown by the status spinner.
                case "desk_ticketsatus_changed":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (tid != null && tid.equals(ticketid)) {
                        setTicketStatus(intent.getStringExtra("com.privalia.outputdesklib.ticketstatus"));
                        refreshMessageOnly();
                        activityCallback.dismissLoadingAlertView();
                    }
                    break;
                // Refreshes and may scroll; the "notscroll" variant below only refreshes.
                case "desk_refresh_ticketmessages":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (tid != null && tid.equals(ticketid)) refreshMessage();
                    break;
                case "desk_refresh_ticketmessages_notscroll":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (tid != null && tid.equals(ticketid)) refreshMessageOnly();
                    break;
                case "desk_stopheaderloading":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (tid != null && tid.equals(ticketid)) showHeaderLoading(false);
                    break;
                case "desk_tag_saved":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (tid != null && tid.equals(ticketid)) {
                        // The tags overlay is refreshed only if it is still open.
                        if (tagsView != null) tagsView.setListItems(ticket.tags);
                        fillTagCount();
                    }
                    break;
                // Recounts without a ticket check; fillTagCount itself skips when no ticket is
                // loaded.
                case "desk_update_tag_count":
                    fillTagCount();
                    break;
                case "desk_cc_saved":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (validateTicketid(tid)) {
                        // The follower overlay is refreshed only if it is still open.
                        if (ccview != null) ccview.setCCS(ticket.cc);
                        fillCcCount();
                        ActivityUtil.showToastMessageAsCenter(activity, "Saved");
                    }
                    break;
                case "desk_update_cc_count":
                    fillCcCount();
                    break;
                // Rebuilding both spinners here puts their guard indices back in step with the
                // saved department.
                case "desk_department_saved":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (validateTicketid(tid)) {
                        activityCallback.dismissLoadingAlertView();
                        updateDepartmentSpinner();
                        ActivityUtil.showToastMessageAsCenter(activity, "Saved");
                    }
                    break;
                case "desk_enable_chat":
                    tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if (validateTicketid(tid)) {
                        setEnableChat(intent.getBooleanExtra("com.privalia.outputlib.ticketchatenable", false));
                    }
                    break;
                // Closes the email view only when the broadcast's message id matches the one
                // stored by sendEmail; after closeSlide cleared it, nothing matches.
                case "desk_emailreply_close":
                    String cmsg = intent.getStringExtra("com.privalia.outputlib.ticket_cmsgid");
                    if (cmsg != null && cmsgid.equals(cmsg)) {
                        closeEmailReplyView();
                    }
                    break;
                case "desk_emailreply_infomessage":
                    showProgressText(intent.getStringExtra("com.privalia.outputdesklib.infomessage"));
                    break;
                // Same id match as the email case, for the notes view.
                case "desk_internalnotes_close":
                    cmsg = intent.getStringExtra("com.privalia.outputlib.ticket_cmsgid");
                    if (cmsgid != null && cmsgid.equals(cmsg)) {
                        closeNotesReplyView();
                    }
                    break;
                case "desk_show_typing":
                    setTypingMessage();
                    break;
                case "desk_broadcast_networkstatus":
                    updateNetworkStatusView();
                    break;
                case "desk_update_file_transfer_count":
                    updateFileTransferInfo();
                    break;
                // Finishes the host activity; onDestroyView then unregisters this receiver and
                // saves the draft.
                case "desk_broadcast_forceclose":
                    activity.finish();
                    break;
            }
        }
    };

}
