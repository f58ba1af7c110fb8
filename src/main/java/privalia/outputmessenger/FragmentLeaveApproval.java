/*
 * Lists the leave requests waiting for the current user's approval and lets the user approve,
 * decline or annotate each one. After the view is made, AsyncLoadLeave fills listTask in the
 * background, first from local pending leaves and then from remote servers. Its post step sets the
 * toolbar count and either attaches ApprovalAdapter or shows the empty-state text. Each row's
 * buttons change the bound Leave and start AsyncApproval, which sends the decision and on success
 * drops the row from listTask and raises syncTask. While syncTask is set, fragmentKeyDown syncs
 * tasks on the local server and on every remote server.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputdrive.callbacks.FragmentCallback;

import com.privalia.outputtaskkotlinlib.Activity_TaskEdit;
import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Leave;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingAlertView;
import com.privalia.srimaxutility.PrivaliaDateUtils;

import dialogbox.InputBox;

import general.Result;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import viewholder.LeaveApprovalItemHolder;

public class FragmentLeaveApproval extends Fragment implements FragmentCallback {

    /**
     * Dialog title used by the note box in addCommand.
     */
    private String TXT_ADD_COMMAND = "Add Command";
    /**
     * Base toolbar title; updateTitle appends the pending count to it.
     */
    private String TXT_APPROVAL = "Approval";

    /**
     * Time pattern from PrivaliaDateUtils; bind uses it to format the start and finish times of
     * permission-type leaves.
     */
    private String timeFormat;
    private MyApplication myApplication = null;
    private Activity myActivity = null;
    private Resources resources = null;
    private LayoutInflater inflater = null;

    /**
     * Shared by the loader, the adapter and AsyncApproval. It starts empty in onCreate so the
     * first updateTitle shows plain "Approval", and AsyncLoadLeave replaces it with the loaded
     * list.
     */
    private ArrayList<Leave> listTask = null;

    private View rootView = null;
    private Toolbar toolbar = null;
    private RecyclerView recyclerView = null;
    private TextView txtViewLeaveRequest;
    private ApprovalAdapter approvalAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity, application, inflater and resources are cached here for the adapter, row
        // holders and tasks, which all run after creation.
        myActivity = getActivity();
        myApplication = (MyApplication) myActivity.getApplication();
        inflater = LayoutInflater.from(myActivity);
        resources = myActivity.getResources();
        listTask = new ArrayList<>();
        timeFormat = PrivaliaDateUtils.timeFormat(myActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_leave_approval, container, false);

        toolbar = view.findViewById(R.id.layout_leave_approval_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_leave_approval);

        // Every menu item on this toolbar goes through this listener. It starts a new leave
        // request for the current user id, or shows the server-update alert when leave origination
        // is not supported, and always reports the click as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (myApplication.isOriginateLeaveSupport()) {
                    Activity_TaskEdit.Common.INSTANCE.originateLeave(myActivity, myApplication.getDataBaseAdapter().myuserid);
                } else {
                    myApplication.showUpdateServerAlert(myActivity);
                }

                return true;
            }
        });

        // One padding value, taken from a dimension resource, is applied to all four sides of the
        // list.
        int padding = (int) resources.getDimension(R.dimen.value_5);

        recyclerView = view.findViewById(R.id.layout_leave_approval_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setPadding(padding, padding, padding, padding);

        txtViewLeaveRequest = view.findViewById(R.id.layout_leave_approval_txtview_norequst);
        txtViewLeaveRequest.setText("No Leave Request.");
        // Hidden until loading finishes; onPostExecute shows it only when no request was found.
        txtViewLeaveRequest.setVisibility(View.GONE);


        // The light grey background is set only outside night mode; in night mode the layout's own
        // background stays.
        if (myApplication.isNightMode() == false) {
            view.setBackgroundColor(Color.parseColor("#e8e8e8"));
        }

        rootView = view;

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is first set from the still-empty list, then the load task refreshes it with
        // the real count.
        updateTitle();
        new AsyncLoadLeave().execute();
    }

    /**
     * Set only after a successful approval or decline, so leaving the screen syncs tasks only when
     * something changed here.
     */
    private boolean syncTask;

    /**
     * When syncTask is set, runs a task sync on the local server and then on each remote server
     * id. It returns false in every case, leaving the key event unconsumed.
     */
    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent keyEvent) {

        if (syncTask) {

            OutputTask outputTask = OutputTask.Companion.getInstance();
            outputTask.syncTask();
            for (String remoteServerId : myApplication.allRemoteServerIdAsList()) {
                outputTask.syncTask(remoteServerId);
            }
        }

        return false;
    }


    /**
     * Builds the toolbar title from the list size; for example, 0 gives "Approval" and 3 gives
     * "Approval (3)".
     */
    private void updateTitle() {

        String title;
        int count = listTask.size();

        if (count == 0) {
            title = TXT_APPROVAL;
        } else {
            title = TXT_APPROVAL + " " + "(" + count + ")";
        }
        toolbar.setTitle(title);
    }

    /**
     * Loads pending leaves off the UI thread and updates the screen in onPostExecute; its Boolean
     * result is always null.
     */
    private class AsyncLoadLeave extends CoroutineAsyncTask<String, Integer, Boolean> {

        @Override
        public Boolean doInBackground(String... strings) {

            OutputTask outputTask = OutputTask.Companion.getInstance();

            // Local pending leaves are fetched by user id, then remote ones fetched by display
            // name are appended to the same list, so local requests come first.
            listTask = outputTask.pendingApprovalLeave(myApplication.getDataBaseAdapter().myuserid);
            listTask.addAll(outputTask.pendingApprovalLeaveFromRemoteServer(myApplication.getMyDisplayName()));

            // resolve creator names in the background before binding
            for (Task task : listTask) {
                task.creatorName();
            }

            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            updateTitle();

            // With no requests, only the empty message is shown and no adapter is attached, so
            // approvalAdapter stays null.
            if (listTask.size() == 0) {
                txtViewLeaveRequest.setVisibility(View.VISIBLE);
            } else {
                txtViewLeaveRequest.setVisibility(View.GONE);
                approvalAdapter = new ApprovalAdapter();
                recyclerView.setAdapter(approvalAdapter);
            }
        }
    }

    /**
     * Reads rows straight from listTask, so every change to that list must be followed by a notify
     * call.
     */
    private class ApprovalAdapter extends RecyclerView.Adapter<ApprovalAdapter.ViewHolder> {

        @Override
        public ApprovalAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ApprovalAdapter.ViewHolder(inflater.inflate(R.layout.layout_leave_approval_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ApprovalAdapter.ViewHolder holder, int position) {
            holder.bind(listTask.get(position));
        }

        @Override
        public int getItemCount() {
            return listTask.size();
        }

        /**
         * Click listeners are set once here and act on the leave field, which bind replaces. After
         * recycling, they act on whichever leave is currently bound.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {

            private LeaveApprovalItemHolder holder;
            private Leave leave;

            public ViewHolder(View itemView) {
                super(itemView);

                holder = new LeaveApprovalItemHolder(itemView);

                holder.imgViewCommand.setOnClickListener(view -> addCommand());
                holder.btnApprove.setOnClickListener(view -> approve());
                holder.btnDecline.setOnClickListener(view -> decline());
            }

            protected void bind(Leave leave) {

                this.leave = leave;

                holder.imgViewAvatar.setImageBitmap(leave.getCreatorAvatar());
                holder.txtViewName.setText(leave.creatorName());
                holder.txtViewRequest.setText(PrivaliaDateUtils.userReadableFormat(myActivity, leave.createdDateAsLocalDateTime()));
                holder.txtViewReason.setText(leave.getDescription());

                holder.txtViewDuration.setText(leave.leaveDuration().readableName());
                holder.txtViewType.setText(leave.leaveTypeName());
                // Colour dot for the leave type, built by getCircleDrawable from the type's colour
                // string.
                holder.viewTypeIndicator.setBackground(getCircleDrawable(leave.leaveTypeColor()));

                String date;

                // Three date layouts: a permission shows one date with its start and finish times;
                // a single day shows the date and its day-off part; anything else shows From and
                // To dates on two lines, each with its own day-off part.
                if (leave.isPermission()) {
                    LocalDateTime startDateTime = leave.startDateAsLocalDateTime();
                    date = PrivaliaDateUtils.userReadableFormat(myActivity, startDateTime, true) + " " + startDateTime.format(DateTimeFormatter.ofPattern(timeFormat));
                    date += " - " + leave.finishDateAsLocalDateTime().format(DateTimeFormatter.ofPattern(timeFormat));
                } else if (leave.isDay()) {
                    date = PrivaliaDateUtils.userReadableFormat(myActivity, leave.startDateAsLocalDateTime(), true);
                    date += " (" + leave.dayOff().userValue() + ")";
                } else {
                    date = "From - " + PrivaliaDateUtils.userReadableFormat(myActivity, leave.startDateAsLocalDateTime(), true);
                    date += " (" + leave.dayOff().userValue() + ")";
                    date += "\n";
                    date += "  To - " + PrivaliaDateUtils.userReadableFormat(myActivity, leave.finishDateAsLocalDateTime(), true);
                    date += " (" + leave.finishDayOff().userValue() + ")";
                }

                holder.txtViewDate.setText(date);

                // The notes line is hidden when the leave has no notes.
                if (leave.getNotes().isEmpty()) {
                    holder.txtViewCommand.setVisibility(View.GONE);
                } else {
                    holder.txtViewCommand.setVisibility(View.VISIBLE);
                    holder.txtViewCommand.setText(leave.getNotes());
                }
            }

            /**
             * Makes an oval filled with the given colour. The string must be a format
             * Color.parseColor accepts, such as "#4CAF50", or parsing throws
             * IllegalArgumentException.
             */
            private GradientDrawable getCircleDrawable(String color) {

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setColor(Color.parseColor(color));
                return gradientDrawable;
            }

            /**
             * Opens an input box prefilled with the current notes: OK saves the trimmed text,
             * Clear saves an empty note, and Cancel does nothing. Both saving buttons call
             * notifyDataSetChanged so the notes line is rebound and shown or hidden.
             */
            private void addCommand() {

                InputBox inputBox = new InputBox(myActivity, TXT_ADD_COMMAND);
                inputBox.setInputText(leave.getNotes());
                inputBox.setOkButton(resources.getString(R.string.ok), (dialogInterface, i) -> {
                    leave.saveComment(inputBox.getInputText().trim());
                    notifyDataSetChanged();
                });
                inputBox.setNeutralButton(resources.getString(R.string.clear), (dialogInterface, i) -> {
                    leave.saveComment("");
                    notifyDataSetChanged();
                });
                inputBox.setCancelButton(resources.getString(R.string.cancel), null);
                inputBox.show(true);
            }

            /**
             * The leave's state is changed locally before sending, so AsyncApproval sends this
             * decision and later reads it through isLeaveApproved for the toast.
             */
            private void approve() {

                leave.approve();
                new AsyncApproval(leave).execute();
            }

            private void decline() {

                leave.decline();
                new AsyncApproval(leave).execute();
            }
        }
    }

    /**
     * Shared progress view, created in AsyncApproval.onPreExecute and dismissed in its
     * onPostExecute.
     */
    private LoadingAlertView loadingAlertView = null;

    private class AsyncApproval extends CoroutineAsyncTask<String, Integer, Result> {

        private Leave leave;

        public AsyncApproval(Leave leave) {
            this.leave = leave;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            loadingAlertView = new LoadingAlertView(myActivity);
            loadingAlertView.show();
        }

        @Override
        public Result doInBackground(String... params) {

            // The send runs off the UI thread; its Result decides between removing the row and
            // showing an error dialog.
            return myApplication.client.sendLeaveApproval(leave);
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);
            loadingAlertView.dismiss();

            if (result.isSuccess()) {

                // tasks are re-synced when leaving the screen
                syncTask = true;

                // The index is taken before removal so notifyItemRemoved gets the row's former
                // position; for example, removing the second of three rows notifies position 1.
                int position = listTask.indexOf(leave);
                listTask.remove(leave);

                approvalAdapter.notifyItemRemoved(position);
                updateTitle();

                String msg = leave.isLeaveApproved() ? "request Approved" : "request Declined";

                ActivityUtil.showToastMessage(myActivity, leave.creatorName() + " " + msg);

            } else {
                // On failure the row stays in the list and the Result's text is shown in an info
                // dialog.
                ActivityUtil.showDialog(myActivity, result.toString(), resources.getString(R.string.info));
            }
        }
    }
}
