/*
 * Shows a form that creates a new reminder or opens an existing one, and lets the user set its
 * title, description, date, action type, repeat rule and shared users. onCreate reads the message
 * id and calendar date from the host intent. onActivityCreated then runs AsyncLoadReminder, which
 * loads or creates the reminder and starts AsyncLoadUsers; that task adds a chip for each shared
 * user, installs the suggestion adapter and finally calls fillData. Every handler works on the
 * single reminder field, which is null until the first task has run. Saving validates the inputs,
 * copies them into the reminder, persists it and finishes the activity after a short delay.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.privalia.outputtaskkotlinlib.ui.DateTimePicker;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.EventCallback;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.server.Server;

import database.DataBaseAdapter;

import general.ReminderAction;
import general.RepeatAction;

import java.util.ArrayList;
import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import notes.Reminder;
import notes.SharedUser;

import org.jivesoftware.smack.util.StringUtils;

import viewholder.AddUserHolder;

/**
 * Reminder editor fragment. The host activity's intent must carry the message id extra for an
 * existing reminder, or leave it out for a new one; the optional calendar date extra only matters
 * for a new reminder.
 */
public class FragmentReminder extends ParentFragment implements EventCallback
{
    /**
     * This value is replaced in onCreate with a pattern whose time part comes from
     * PrivaliaDateUtils.timeFormat.
     */
    private String REMINDER_DATE_DISPLAY_FORMAT = "dd MMM yyyy, hh:mm a, EEE"; //Date Format used

    private MyApplication myApplication = null; //Reference of Application class
    private DataBaseAdapter dbAdapter = null; //Reference of Database adapter to read and write Reminder
    private Activity myActivity = null; //host activity
    private Resources myResources = null; //Resources
    private RelativeLayout parentLayout = null; //root layout of this XML
    private Toolbar toolbar = null; //Toolbar
    private LayoutInflater inflater = null;
    private Reminder reminder = null; //Reminder entity
    /**
     * A null value means a new reminder. This decides whether the delete button and toolbar are
     * shown, how onCreateView wraps the layout and which branch AsyncLoadReminder takes.
     */
    private String messageId = null; //Reminder message id in case open existing event
    private Intent extra = null; //extras
    /**
     * Cleared on the background thread of AsyncLoadReminder when a loaded reminder has expired and
     * does not repeat. It is read on the UI thread by fillData and addUserChip, which only run
     * after that task has finished.
     */
    private boolean editable = true; //false when the reminder is read only

    private EditText editTextName = null;
    private EditText editTextDescription = null;

    private MenuItem menuItemDelete = null;
    private MenuItem menuItemSave = null;

    private RelativeLayout rLayoutDate = null;
    private TextView txtViewDate = null;
    private TextView txtViewLblDate = null;
    private ImageView imgViewCross = null;
    private RelativeLayout rLayoutDatePanel = null;
    private RelativeLayout rLayoutUsers = null;
    private AutoCompleteTextView autoCmpTxtViewUsers = null;
    private ChipGroup chipGroupUsers = null;
    /**
     * Stays null until AsyncLoadUsers finishes, so the auto-complete field offers no suggestions
     * before then.
     */
    private UserSuggestionAdapter userSuggestionAdapter = null;

    private Spinner spinnerAction = null;
    /**
     * Display names for the action spinner. Position 0 is RemindUser; spinner positions are
     * converted to ReminderAction ordinals by adding one.
     */
    private ArrayList<String> listAction = null;
    private ArrayAdapter<String> actionAdapter = null;
    /**
     * Holds the action spinner position (ordinal minus one), or -1 before anything is selected.
     * reminderActionChanged compares against it so the view is only switched when the position
     * really changes.
     */
    private int selectedReminderActionIndex = -1;

    private CheckBox checkBoxRepeat = null;
    private Spinner spinnerRepeat = null;
    private ArrayList<String> listRepeat = null;
    private ArrayAdapter<String> repeatAdapter = null;
    private int selectedRepeatIndex = -1;

    private TextView txtViewInfo = null;

    private Button btnDelete = null;
    private Button btnSave = null;

    //Constructor
    public FragmentReminder()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myActivity = getActivity();
        // The application object supplies the database adapter, avatar caches, display name,
        // night-mode flag and server version used later on.
        myApplication = (MyApplication)myActivity.getApplication();
        myResources = myActivity.getResources();
        dbAdapter = myApplication.getDataBaseAdapter();
        inflater = LayoutInflater.from(myActivity);
        listAction = new ArrayList<String>();
        listAction.add(ReminderAction.RemindUser.userReadableName());
        listAction.add(ReminderAction.RunApplication.userReadableName());
        listAction.add(ReminderAction.OpenWebSite.userReadableName());
        listAction.add(ReminderAction.LogOffComputer.userReadableName());
        listAction.add(ReminderAction.ShutdownComputer.userReadableName());
        listAction.add(ReminderAction.RebootComputer.userReadableName());

        // Spinner positions are read back as RepeatAction.values()[position] in saveReminder and
        // the repeat listener. This order therefore has to match the enum's declaration order, and
        // updateRepeatItemList re-adds the same entries in the same order.
        listRepeat = new ArrayList<String>();
        listRepeat.add(RepeatAction.DoesNotRepeat.userReadableName());
        listRepeat.add(RepeatAction.Daily.userReadableName());
        listRepeat.add(RepeatAction.WorkingDay.userReadableName());
        listRepeat.add(RepeatAction.Weekly.userReadableName());
        listRepeat.add(RepeatAction.Monthly.userReadableName());
        listRepeat.add(RepeatAction.Annually.userReadableName());

        extra = myActivity.getIntent();
        messageId = extra.getStringExtra("privalia.outputmessenger.notesmessageid");
        // Only the middle time part changes with the device setting. For example, if timeFormat
        // gave "HH:mm", the pattern would become "dd MMM yyyy, HH:mm, EEE".
        REMINDER_DATE_DISPLAY_FORMAT = "dd MMM yyyy, " + PrivaliaDateUtils.timeFormat(myActivity) +", EEE";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        parentLayout = (RelativeLayout) inflater.inflate(R.layout.layout_reminder_input, container, false);
        toolbar = (Toolbar) parentLayout.findViewById(R.id.layout_reminder_input_toolbar);
        editTextName = (EditText)parentLayout.findViewById(R.id.layout_reminder_input_editTextName);
        rLayoutDate = (RelativeLayout)parentLayout.findViewById(R.id.layout_reminder_input_date);
        txtViewLblDate = (TextView)rLayoutDate.findViewById(R.id.layout_task_edit_lbl_date);
        txtViewLblDate.setText(myResources.getString(R.string.task_reminder_date));
        rLayoutDatePanel = (RelativeLayout) rLayoutDate.findViewById(R.id.layout_task_edit_dates);
        txtViewDate = (TextView) rLayoutDate.findViewById(R.id.layout_task_edit_dates_txtview_date);
        // Tapping the date text opens the picker. Read-only mode removes this listener in
        // fillData.
        txtViewDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDateTimePicker();
            }
        });
        imgViewCross = (ImageView) rLayoutDate.findViewById(R.id.layout_task_edit_dates_imgview_cross);
        imgViewCross.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearReminderDate();
            }
        });

        spinnerAction = (Spinner)parentLayout.findViewById(R.id.layout_reminder_input_spinnerAction);
        // This listener also fires when fillData sets the adapter and selection. By then
        // setSpinnerActionSelectedIndex has already stored that position, so reminderActionChanged
        // does nothing for it.
        spinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                reminderActionChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // Returning false hides the keyboard but still lets the spinner handle the touch and open
        // its dropdown.
        spinnerAction.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                ActivityUtil.hideKeyboard(myActivity);
                return false;
            }
        });
        rLayoutUsers = (RelativeLayout) parentLayout.findViewById(R.id.layout_reminder_input_rLayoutUsers);
        autoCmpTxtViewUsers = (AutoCompleteTextView)rLayoutUsers.findViewById(R.id.layout_reminder_input_autoCmpTxtView);
        chipGroupUsers = (ChipGroup)rLayoutUsers.findViewById(R.id.layout_reminder_input_chipGroupUsers);
        autoCmpTxtViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                User u = (User) userSuggestionAdapter.getItem(position);
                // The shared user is keyed by the local part of the jabber id that
                // StringUtils.parseName returns, and is tied to this reminder's message id.
                SharedUser user = new SharedUser(StringUtils.parseName(u.jabberId), reminder.messageid);
                user.name = u.name;
                // Picking yourself passes unless your role is already read (your chip is shown),
                // because you are already in the shared user list. Any other user passes only if
                // not already shared.
                if(user.isMyUserId() ? !reminder.getMe().isRead() : !reminder.containsSharedUser(user))
                {
                    if(user.isMyUserId())
                    {
                        // For the current user no new entry is added. The existing "me" entry gets
                        // the "R" role and is used for the chip, so the chip's tag is the same
                        // object as the one in the reminder's list.
                        reminder.updateMyRole("R");
                        user = reminder.getMe();
                    }
                    else
                    {
                        reminder.addSharedUser(user);
                    }
                    addUserChip(user);
                }
                else
                {
                    ActivityUtil.showToastMessageAsCenter(myActivity, myResources.getString(R.string.already_added));
                }
                // Clears the field after each pick, whether it was added or rejected, so the next
                // name can be typed straight away.
                autoCmpTxtViewUsers.setText("");
            }
        });

        checkBoxRepeat = (CheckBox)parentLayout.findViewById(R.id.layout_reminder_input_checkBoxRepeat);
        checkBoxRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                showRepeatAction(isChecked);
            }
        });
        // The repeat checkbox is hidden and the repeat spinner is always visible. Choosing "does
        // not repeat" in the spinner plays the role of an unchecked box.
        checkBoxRepeat.setVisibility(View.GONE);
        spinnerRepeat = (Spinner)parentLayout.findViewById(R.id.layout_reminder_input_spinnerRepeat);
        repeatAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, listRepeat);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRepeat.setAdapter(repeatAdapter);
        spinnerRepeat.setOnTouchListener((v, event) ->
        {
            ActivityUtil.hideKeyboard(myActivity);
            return false;
        });
        spinnerRepeat.setVisibility(View.VISIBLE);

        editTextDescription = (EditText)parentLayout.findViewById(R.id.layout_reminder_input_editTextDescription);
        txtViewInfo = (TextView) parentLayout.findViewById(R.id.layout_reminder_input_txtViewInfo);
        txtViewInfo.setVisibility(View.GONE);

        btnDelete = (Button)parentLayout.findViewById(R.id.layout_reminder_input_button_delete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteReminder();
            }
        });
        btnSave = (Button)parentLayout.findViewById(R.id.layout_reminder_input_button_save);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveEvent();
                // The broadcast is sent after every tap on Save, whether or not saveEvent
                // succeeded.
                myActivity.sendBroadcast(new Intent("CalendarSaveLastEventPosition"));
            }
        });

        // For a new reminder, the save button takes the whole row: width 0 with weight 1 in a
        // LinearLayout. The inflated layout is wrapped in a fresh RelativeLayout that is also
        // stored in rootView.
        if(messageId == null)
        {
            //In case of a new reminder dont show Delete button
            btnDelete.setVisibility(View.GONE);
            //Set Save button width = complete screen
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) myResources.getDimension(R.dimen.value_util_60), 1.0f);
            btnSave.setLayoutParams(lp);
            //Wrap parentLayout in a new RelativeLayout
            RelativeLayout rootLayout = new RelativeLayout(myActivity);
            rootView = rootLayout;
            //Add parentLayout as child into rootview;
            rootLayout.addView(parentLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            return rootLayout;
        }
        else
        {
            return parentLayout;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // In night mode, the dropdown popups of both spinners and the suggestion list get the
        // spinner background colour so they match the dark theme.
        if(myApplication.isNightMode(myResources))
        {
            int backgroundColor = ContextCompat.getColor(myActivity, R.color.utilSpinnerBg);
            spinnerAction.setPopupBackgroundDrawable(new ColorDrawable(backgroundColor));
            spinnerRepeat.setPopupBackgroundDrawable(new ColorDrawable(backgroundColor));
            autoCmpTxtViewUsers.setDropDownBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
        if(messageId == null)
        {
            toolbar.setVisibility(View.GONE);
        }
        else
        {
            toolbar.setTitle(myResources.getString(R.string.reminder));
            toolbar.setTitleTextColor(Color.WHITE);
        }
        //Start Load Reminder
        AsyncLoadReminder asyncLoadReminder = new AsyncLoadReminder();
        // The calendar date extra only matters for a new reminder; doInBackground ignores it when
        // a message id is given.
        asyncLoadReminder.reminderDate = extra.getStringExtra("privalia.outputmessenger.calendarEventDate");
        asyncLoadReminder.execute(messageId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * When the user backs out of a new RemindUser reminder, deleteRemindUser is posted through
     * Util.postRunnable. The method returns true in every case.
     */
    @Override
    public boolean fragmentKeyDown(int keycode, KeyEvent event)
    {
        if(reminder.isNew() && reminder.isRemindUser())
        {
            Util.postRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    reminder.deleteRemindUser();
                }
            }, 0);
        }
        return true;
    }

    @Override
    public boolean saveEvent()
    {
        return saveReminder();
    }

    /**
     * Runs once the reminder and its shared users are loaded and copies them into the form. The
     * action adapter is only attached here, so the action spinner stays empty until loading ends.
     */
    private void fillData()
    {
        editTextName.setText(reminder.title);
        editTextDescription.setText(reminder.description);
        fillDate(reminder.getReminderDateInMillis());
        actionAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, listAction);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAction.setAdapter(actionAdapter);
        // ReminderAction ordinals are one higher than spinner positions: an ordinal of 1 selects
        // position 0. showView receives the ordinal itself.
        setSpinnerActionSelectedIndex(reminder.getReminderAction().ordinal());
        showView(reminder.getReminderAction().ordinal());
        // A repeating reminder selects its repeat action's ordinal. Any other reminder selects
        // position 0, and only this branch can apply read-only mode, which matches editable being
        // cleared only for expired reminders that do not repeat.
        if(reminder.isRepeat())
        {
            spinnerRepeat.setSelection(reminder.getRepeatAction().ordinal());
        }
        else
        {
            spinnerRepeat.setSelection(0);
            if (!editable)
            {
                //Disable all fields if the reminder is read only
                btnSave.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);

                editTextName.setKeyListener(null);
                editTextDescription.setKeyListener(null);
                autoCmpTxtViewUsers.setVisibility(View.GONE);
                if (reminder.description == null || reminder.description.isEmpty())
                {
                    editTextDescription.setVisibility(View.GONE);
                }
                txtViewDate.setOnClickListener(null);
                imgViewCross.setVisibility(View.GONE);

                // A CLEAR filter with colour 0 blanks the spinner's background drawable. The touch
                // listener below then consumes every touch, so the dropdown can no longer be
                // opened.
                spinnerAction.getBackground().setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.CLEAR));
                spinnerAction.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });

                checkBoxRepeat.setEnabled(false);

                spinnerRepeat.getBackground().setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.CLEAR));
                spinnerRepeat.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });
                ActivityUtil.showToastMessage(myActivity, "Read Only");
            }
        }
        // The repeat listener is attached after the initial setSelection calls above.
        spinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                RepeatAction action = RepeatAction.values()[position];
                validateRepeat(action);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Working-day repeat needs a server at version 2.0.20 or above, checked through
     * Server.isServerVersion2_0_20_And_Above. On an older server, the spinner goes back to the
     * reminder's stored repeat action, or to position 0, after 200 ms.
     */
    private void validateRepeat(RepeatAction action)
    {
        if(action == RepeatAction.WorkingDay && !Server.isServerVersion2_0_20_And_Above(myActivity, myApplication.getServerVersion(), "2.0.20", true))
        {
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                if(reminder.isRepeat())
                {
                    spinnerRepeat.setSelection(reminder.getRepeatAction().ordinal());
                }
                else
                {
                    spinnerRepeat.setSelection(0);
                }
            }, 200);
        }
    }

    /**
     * A value of 0 means no date and leaves the text empty. validate treats empty text as a
     * missing date, so this text is what decides whether a date is set. Dates on today or tomorrow
     * get a "(Today)" or "(Tomorrow)" suffix.
     */
    private void fillDate(long dateInMillis)
    {
        String extra = "";
        if(dateInMillis != 0)
        {
            if(PrivaliaDateUtils.isToday(dateInMillis))
            {
                extra = " " + "(Today)";
            }
            else if(PrivaliaDateUtils.isTomorrow(dateInMillis))
            {
                extra = " " + "(Tomorrow)";
            }
            txtViewDate.setText(PrivaliaDateUtils.formatDate(dateInMillis, REMINDER_DATE_DISPLAY_FORMAT) + extra);
            updateRepeatItemList(dateInMillis);
        }
        else
        {
            txtViewDate.setText("");
        }
    }

    /**
     * Rebuilds the repeat labels so they name the chosen date: weekday name for weekly, month and
     * day for annually. Monthly uses the day of the date one month later; for example, 15 March
     * gives 15 April and the label "15".
     */
    private void updateRepeatItemList(long date)
    {
        String weeklyDay = PrivaliaDateUtils.formatDate(date, "EEEE");
        String dayOfMonth = PrivaliaDateUtils.formatDate(date, "MMMM dd");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.add(Calendar.MONTH, 1);
        String monthlyDate = PrivaliaDateUtils.formatDate(calendar.getTime(), "dd");

        repeatAdapter.clear();
        repeatAdapter.addAll(
                RepeatAction.DoesNotRepeat.userReadableName(),
                RepeatAction.Daily.userReadableName(),
                RepeatAction.WorkingDay.userReadableName(),
                RepeatAction.Weekly.userReadableName(weeklyDay),
                RepeatAction.Monthly.userReadableName(monthlyDate),
                RepeatAction.Annually.userReadableName(dayOfMonth));
    }

    /**
     * Converts the action spinner position to a ReminderAction ordinal: position 0 becomes 1.
     * validate and saveReminder use this value.
     */
    private int getSpinnerSelectedReminderActionIndex()
    {
        return spinnerAction.getSelectedItemPosition()+1;
    }

    /**
     * Stores and selects the spinner position for an ordinal, so ordinal 3 selects position 2, and
     * returns that position.
     */
    private int setSpinnerActionSelectedIndex(int selectedIndex)
    {
        selectedReminderActionIndex = selectedIndex - 1;
        spinnerAction.setSelection(selectedReminderActionIndex);
        return selectedReminderActionIndex;
    }

    /**
     * Shows the loading overlay right away and finishes the host activity 300 ms later.
     * saveReminder and deleteReminder both end this way.
     */
    private void close()
    {
        showLoadingTransparentView(myActivity);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                myActivity.finish();
            }
        },300);
    }

    /**
     * Indexed by ordinal, not by spinner position. RemindMe and RemindUser share the same view,
     * because a loaded RemindMe reminder is turned into RemindUser anyway.
     */
    private void showView(int index)
    {
        ReminderAction action = ReminderAction.values()[index];
        switch (action)
        {
            case RemindMe:
            case RemindUser:
                showReminderView();
                break;
            case RunApplication:
                showRunApplicationView();
                break;
            case OpenWebSite:
                showOpenWebSiteView();
                break;
            case LogOffComputer:
                showLogOffView();
                break;
            case RebootComputer:
                showRebootView();
                break;
            case ShutdownComputer:
                showShutDownView();
                break;
        }
    }

    /**
     * Clears both the text and the stored date. The next picker then opens at now plus ten
     * minutes, and validate rejects a save until a new date is picked.
     */
    private void clearReminderDate()
    {
        txtViewDate.setText("");
        reminder.setReminderDate("");
    }

    private void showRepeatAction(boolean isChecked)
    {
        if(isChecked)
        {
            spinnerRepeat.setVisibility(View.VISIBLE);
        }
        else
        {
            spinnerRepeat.setVisibility(View.GONE);
        }
    }

    private void showDateTimePicker()
    {
        //Start Date Time Picker
        DateTimePicker dateTimePicker = new DateTimePicker(myActivity, myResources.getString(R.string.task_reminder_date), new Function1<Calendar, Unit>()
        {
            @Override
            public Unit invoke(Calendar calendar)
            {
                Calendar presentDate = Calendar.getInstance();
                if(calendar.getTime().after(presentDate.getTime()))
                {
                    //set the event date in reminder GMT format
                    reminder.setReminderDate(Util.LocalToGmt(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss"));
                    fillDate(calendar.getTimeInMillis());
                }
                else
                {
                    ActivityUtil.showToastMessageAsCenter(myActivity, myResources.getString(R.string.task_select_future_date_to_set_a_reminder));
                }
                // The Kotlin Function1 returns Unit; returning null from Java satisfies the
                // signature.
                return null;
            }
        });
        // The picker starts ten minutes from now when no date is set, and otherwise at the stored
        // reminder date.
        Calendar calendar = Calendar.getInstance();
        if(reminder.getReminderUTFDate().isEmpty())
        {
            calendar.add(Calendar.MINUTE, 10);
        }
        else
        {
            calendar.setTimeInMillis(reminder.getReminderDateInMillis());
        }
        dateTimePicker.fillDate(calendar);
        dateTimePicker.show();
    }

    /**
     * The position is compared before the view is switched. showView gets position+1 because it
     * expects a ReminderAction ordinal.
     */
    private void reminderActionChanged(int position)
    {
        if(selectedReminderActionIndex != position)
        {
            selectedReminderActionIndex = position;
            showView(position+1);
        }
    }

    /**
     * Remind views show the users, title and description fields and hide the info text.
     */
    private void showReminderView()
    {
        rLayoutUsers.setVisibility(View.VISIBLE);
        editTextName.setVisibility(View.VISIBLE);
        editTextDescription.setVisibility(View.VISIBLE);
        txtViewInfo.setVisibility(View.GONE);
        editTextDescription.setHint("Description");
    }

    /**
     * Run-application and open-website actions hide the users and title fields and reuse the
     * description field for the path or URL. validate requires that field and clears the title.
     */
    private void showExecutionView()
    {
        rLayoutUsers.setVisibility(View.GONE);
        editTextName.setVisibility(View.GONE);
        txtViewInfo.setVisibility(View.GONE);
        editTextDescription.setVisibility(View.VISIBLE);
    }

    private void showRunApplicationView()
    {
        showExecutionView();
        editTextDescription.setHint("Type application path...");
    }

    private void showOpenWebSiteView()
    {
        showExecutionView();
        editTextDescription.setHint("Type url...");
    }

    /**
     * Log off, shutdown and reboot need no text input. Only an explanatory message is shown, and
     * validate clears both text fields for these actions.
     */
    private void showSystemOperationView()
    {
        rLayoutUsers.setVisibility(View.GONE);
        editTextName.setVisibility(View.GONE);
        editTextDescription.setVisibility(View.GONE);

        txtViewInfo.setVisibility(View.VISIBLE);
    }

    private void showLogOffView()
    {
        showSystemOperationView();
        txtViewInfo.setText("This Option automatically Log Off your computer after remind you 10 seconds by the time you specified.");
    }

    private void showShutDownView()
    {
        showSystemOperationView();
        txtViewInfo.setText("This Option automatically Shut Down your computer after remind you 10 seconds by the time you specified.");
    }

    private void showRebootView()
    {
        showSystemOperationView();
        txtViewInfo.setText("This Option automatically reboot your computer after remind you 10 seconds by the time you specified.");
    }

    /**
     * Waits 500 ms before starting AsyncChangeRemindUserType with the given flag.
     */
    private void enableRemindUserType(boolean value)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                new AsyncChangeRemindUserType().execute(value);
            }
        },500);
    }

    /**
     * The chip's tag holds the SharedUser, and the close handler reads it back. The close icon is
     * only shown when the reminder is editable.
     */
    private void addUserChip(SharedUser user)
    {
        Chip chip = (Chip)inflater.inflate(R.layout.layout_chip, null);
        if(user.isMyUserId())
        {
            chip.setText("Me");
        }
        else
        {
            chip.setText(user.name);
        }
        chip.setTag(user);
        chip.setCloseIconVisible(editable);
        chip.setChipIcon(new BitmapDrawable(myResources, BitmapUtil.getCroppedBitmap(myApplication.getAvatarFromMemCacheForUserId(user.userId))));
        chip.setOnCloseIconClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removal is refused when only one shared user is left, or when two are left and
                // the current user is the owner. In those cases a dialog about the one-user
                // minimum is shown.
                int count = reminder.getSharedUsers().size();
                if(count == 1)
                {
                    ActivityUtil.showDialog(myActivity, myResources.getString(R.string.minimum_one_user_required),null, myResources.getString(R.string.ok));
                }
                else if(count == 2 && reminder.getMe().isOwner())
                {
                    ActivityUtil.showDialog(myActivity, myResources.getString(R.string.minimum_one_user_required),null, myResources.getString(R.string.ok));
                }
                else
                {
                    SharedUser user = (SharedUser)v.getTag();
                    // Removing your own chip changes your role to "O" and marks the shared users
                    // as modified, but keeps your entry in the list (delete=false). Removing
                    // another user's chip drops that user from the reminder.
                    if(user.userId.equals(dbAdapter.myuserid))
                    {
                        user.changeRole("O");
                        reminder.setSharedUsersModified(true);
                        removeChip(chip, false);
                    }
                    else
                    {
                        removeChip((Chip)v);
                    }
                }
            }
        });
        chipGroupUsers.addView(chip);
    }
    /**
     * Fades the chip out over 250 ms. When delete is true, the tagged user is removed from the
     * reminder only once the fade ends, together with the view.
     */
    private void removeChip(Chip chip, boolean delete)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
        alphaAnimation.setDuration(250);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(delete)
                {
                    reminder.removeSharedUser((SharedUser)chip.getTag());
                }
                chipGroupUsers.removeView(chip);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        chip.startAnimation(alphaAnimation);
    }
    private void removeChip(Chip chip)
    {
        removeChip(chip,true);
    }

    /**
     * A missing date fails first. Otherwise the rule depends on the selected action: RemindUser
     * needs a title; run-application and open-website need a description and clear the title;
     * every other action clears both fields. Failures show a toast and return false.
     */
    private boolean validate()
    {
        boolean isValid = true;

        // values()[position+1] can only reach actions in the enum after the first one. These map
        // to the spinner entries in listAction order.
        ReminderAction action = ReminderAction.values()[getSpinnerSelectedReminderActionIndex()];
        if(txtViewDate.getText().toString().isEmpty())
        {
            ActivityUtil.showToastMessageAsCenter(myActivity, myResources.getString(R.string.reminder_date_empty));
            isValid = false;
        }
        else
        {
            switch (action)
            {
                case RemindUser:
                    isValid = isNameValid();
                    break;
                case RunApplication:
                case OpenWebSite:
                    isValid = isDescriptionValid();
                    if (isValid)
                    {
                        editTextName.setText("");
                    }
                    break;
                default:
                    editTextName.setText("");
                    editTextDescription.setText("");
                    break;
            }
        }
        return isValid;
    }

    private boolean isNameValid()
    {
        boolean isValid = true;
        if(editTextName.getText().toString().isEmpty())
        {
            ActivityUtil.showToastMessageAsCenter(myActivity, myResources.getString(R.string.reminder_name_empty));
            isValid = false;
        }
        return isValid;
    }

    private boolean isDescriptionValid()
    {
        boolean isValid = true;
        if(editTextDescription.getText().toString().isEmpty())
        {
            ActivityUtil.showToastMessageAsCenter(myActivity, myResources.getString(R.string.reminder_description_empty));
            isValid = false;
        }
        return isValid;
    }

    /**
     * Nothing happens and false is returned when Util.canScheduleAlarm denies alarm scheduling or
     * validation fails. Otherwise the form values are copied into the reminder, which is saved,
     * and the screen closes.
     */
    private boolean saveReminder()
    {
        if(Util.canScheduleAlarm(myActivity))
        {
            hideKeyboard();
            if (validate())
            {
                reminder.setTitle(editTextName.getText().toString());
                reminder.setDescription(editTextDescription.getText().toString());
                reminder.setReminderAction(getSpinnerSelectedReminderActionIndex());
                RepeatAction repeatAction = RepeatAction.values()[spinnerRepeat.getSelectedItemPosition()];
                // A non-repeating reminder is saved with repeat set to false, while its repeat
                // action field still gets Daily's repeat value.
                if (repeatAction == RepeatAction.DoesNotRepeat)
                {
                    reminder.setRepeat(false);
                    reminder.setRepeatAction(Integer.parseInt(RepeatAction.Daily.getRepeatValue()));
                }
                else
                {
                    reminder.setRepeat(true);
                    reminder.setRepeatAction(Integer.parseInt(repeatAction.getRepeatValue()));
                }
                reminder.saveMessengerReminder();
                close();
                return true;
            }
        }
        return false;
    }

    /**
     * Only after the user confirms is the delete posted through Util.postRunnable and the screen
     * closed. Cancel leaves the reminder untouched.
     */
    private void deleteReminder()
    {
        hideKeyboard();
        ActivityUtil.showConfirmationDialog(myActivity, myResources.getString(R.string.delete_reminder), null, myResources.getString(R.string.delete), myResources.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Util.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reminder.deleteMessengerReminder();
                    }
                }, 0);
                close();
            }
        });
    }


    private void hideKeyboard()
    {
        ActivityUtil.hideKeyboard(myActivity);
    }

    @Override
    public void updateUI()
    {

    }


    //User class to store Name and JabberId of users
    private class User
    {
        protected String name = null;
        protected String jabberId = null;
    }
    /*Adapter used for Shared users*/
    private class UserSuggestionAdapter extends ArrayAdapter
    {
        private ArrayList<User> listUsers = null;
        private ArrayList<User> listSuggestion = null;
        private int myResourceId = 0;

        public UserSuggestionAdapter(Context context, int resource, ArrayList<User> list)
        {
            super(context, resource, list);
            listUsers = new ArrayList<User>(list);
            myResourceId = resource;
            listSuggestion = new ArrayList<User>();
        }

        @Override
        public Filter getFilter()
        {
            return filter;
        }

        private Filter filter = new Filter()
        {
            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                // Selecting a suggestion puts the user's name into the text field; onItemClick
                // then empties it.
                return ((User)resultValue).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                if(constraint != null)
                {
                    listSuggestion = new ArrayList<User>();
                    String str = constraint.toString().toLowerCase();
                    // Typing "me" matches against your own display name, so your entry can be
                    // found that way.
                    if(str.equals("me"))
                    {
                        str = myApplication.getMyDisplayName().toLowerCase();
                    }
                    // Matching is a case-insensitive prefix test on the name. For example, "jo"
                    // matches "John" but not "Bjorn".
                    for(User u : listUsers)
                    {
                        if(u.name.toLowerCase().startsWith(str))
                        {
                            listSuggestion.add(u);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.count = listSuggestion.size();
                    filterResults.values = listSuggestion;
                    return filterResults;
                }
                else
                {
                    // A null constraint returns empty results. publishResults then clears the
                    // adapter without adding anything back.
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                ArrayList<User> list = (ArrayList<User>)results.values;
                clear();
                if(list != null)
                {
                    addAll(list);
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Standard view-holder reuse. A new row creates a holder, which stores itself as the
            // view tag; a recycled row reads the holder back from that tag.
            ViewHolder holder = null;
            if(convertView == null)
            {
                convertView = inflater.inflate(myResourceId, parent, false);
                holder = new ViewHolder(convertView);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            User u = (User) getItem(position);
            holder.bind(u);
            return convertView;
        }

        private class ViewHolder extends AddUserHolder
        {

            public ViewHolder(View itemView)
            {
                super(itemView);
                // The checkbox of the shared row layout is hidden because this list only offers
                // single picks.
                checkBox.setVisibility(View.GONE);
                itemView.setTag(this);
            }

            protected void bind(User u)
            {
                txtViewName.setText(u.name);
                imgViewIcon.setImageBitmap(myApplication.getBitmapFromMemCache(u.jabberId));
            }
        }
    }

    /*Async task used to load users from Local Database*/
    private class AsyncLoadUsers extends AsyncTask<Object ,SharedUser, Boolean>
    {
        private ArrayList<User> listUsers = null;
        @Override
        protected Boolean doInBackground(Object... params)
        {
            String[] columns = {"name", "jabberid"};
            listUsers = new ArrayList<User>();
            // Column indexes 0 and 1 follow the columns array, so index 0 is the name and index 1
            // is the jabber id.
            Cursor cursor = dbAdapter.getAllUsers(columns, "name");
            if(cursor.moveToFirst())
            {
                do
                {
                    User user = new User();
                    user.name = cursor.getString(0);
                    user.jabberId = cursor.getString(1);
                    listUsers.add(user);
                }
                while(cursor.moveToNext());
            }
            cursor.close();
            //Add me into user list
            User user = new User();
            user.name = myApplication.getMyDisplayName();
            user.jabberId = dbAdapter.myjabberid;
            listUsers.add(user);

            for(SharedUser sharedUser : reminder.getSharedUsers())
            {
                //if myuser add to chip group if role is R
                if(sharedUser.isMyUserId())
                {
                    if(sharedUser.isRead())
                    {
                        publishProgress(sharedUser);
                    }
                }
                else
                {
                    // Other users take their display name from the local contact whose parsed
                    // jabber id matches. With no match, the name stays as loaded and the chip is
                    // still published.
                    for(User user1 : listUsers)
                    {
                        String userId = StringUtils.parseName(user1.jabberId);
                        if(sharedUser.userId.equals(userId))
                        {
                            sharedUser.name = user1.name;
                            break;
                        }
                    }
                    publishProgress(sharedUser);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(SharedUser... values)
        {
            // publishProgress hands each user to the UI thread, where the chip is created. All
            // chips therefore exist before onPostExecute calls fillData.
            addUserChip(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            dismissLoadingTransparentView();
            //start userSuggestionAdapter
            userSuggestionAdapter = new UserSuggestionAdapter(myActivity, R.layout.layout_addusers, listUsers);
            autoCmpTxtViewUsers.setAdapter(userSuggestionAdapter);
            // fillData has to wait until this point because it needs the loaded reminder, and the
            // read-only setup depends on editable.
            fillData();
        }
    }
    /*Async task to load Reminder
    * if messageId null new Reminder Else existing Reminder*/
    private class AsyncLoadReminder extends AsyncTask<String, Integer, Boolean>
    {
        //Reminder date passed from calendar
        protected String reminderDate = null;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingTransparentView(myActivity);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // params[0] is the message id. A non-null id loads the stored reminder; null creates a
            // new RemindUser reminder, dated from the calendar extra when one was given.
            if(params[0] != null)
            {
                reminder = dbAdapter.getReminder(params[0]);
                if(reminder.getReminderAction() == ReminderAction.RemindMe)
                {
                    // A stored RemindMe reminder is converted to RemindUser, the only remind entry
                    // the action spinner offers.
                    reminder.changeToRemindUser();
                }
                if(reminder.isReminderExpired() && !reminder.isRepeat())
                {
                    editable = false;
                }
            }
            else
            {
                // Publishes an empty progress update; onProgressUpdate only passes it to the
                // superclass.
                publishProgress(new Integer[0]);
                reminder = new Reminder(myApplication);
                reminder.setReminderAction(ReminderAction.RemindUser.ordinal());
                if(reminderDate != null)
                {
                    reminder.setReminderDate(reminderDate);
                }
            }
            //load all SharedUsers for Reminder
            reminder.loadSharedUsers();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // User loading is chained here, so it always starts after the reminder exists.
            new AsyncLoadUsers().execute();
        }
    }

    /**
     * Shows the loading overlay, waits two seconds on the background thread, then calls
     * enableRemindUser with the given flag and removes the overlay. If the sleep is interrupted,
     * enableRemindUser is still called.
     */
    private class AsyncChangeRemindUserType extends AsyncTask<Boolean, Integer, Boolean>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingTransparentView(myActivity);
        }

        @Override
        protected Boolean doInBackground(Boolean... values)
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException ex)
            {

            }
            reminder.enableRemindUser(values[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            dismissLoadingTransparentView();
        }
    }
}
