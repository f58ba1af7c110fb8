/*
 * Lets the user choose which departments are selected in the calendar settings and saves that
 * choice. AsyncLoadDepartments reads the saved names and every group from the local database into
 * OUMDepartment objects, marking each as selected or not. It fills two lists with the same
 * objects: departments in database order and listDepartment sorted for display. DepartmentAdapter
 * shows listDepartment and toggles the selected flag of the shared objects on click. The save
 * button stays disabled until loading ends; AsyncSave then collects the selected names from
 * departments, stores them and closes the activity.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import calendar.CalendarSettings;

import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Result;

import java.util.ArrayList;
import java.util.Collections;

import model.OUMDepartment;

import viewholder.AddUserCheckableHolder;

public class FragmentLeaveDepartments extends ParentFragment {

    private MyApplication myApplication = null;
    private Activity myActivity = null;

    private LayoutInflater inflater = null;

    private Toolbar toolbar = null;
    /**
     * Both lists hold the same OUMDepartment objects, so a tap in the adapter, which reads
     * listDepartment, changes what AsyncSave sees in departments.
     */
    private ArrayList<OUMDepartment> departments = null;
    private ArrayList<OUMDepartment> listDepartment = null;
    private Button btnSave = null;

    private RecyclerView recyclerView = null;
    private DepartmentAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = getActivity();
        myApplication = (MyApplication) myActivity.getApplication();
        inflater = LayoutInflater.from(myActivity);

        departments = new ArrayList<>();
        listDepartment = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_leave_departments, container, false);

        toolbar = view.findViewById(R.id.layout_leave_departments_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("Department's");


        recyclerView = view.findViewById(R.id.layout_leave_departments_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity, LinearLayoutManager.VERTICAL, false));

        btnSave = view.findViewById(R.id.layout_leave_departments_button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        // Disabled until the load task finishes, so saving cannot run against lists that are still
        // empty.
        btnSave.setEnabled(false);


        setRootView((ViewGroup) view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new AsyncLoadDepartments().execute();
    }

    private void save() {
        new AsyncSave().execute();
    }

    /**
     * Finishes the hosting activity, ending this screen after a save attempt.
     */
    private void close() {
        myActivity.finish();
    }

    private class AsyncSave extends CoroutineAsyncTask<String, Integer, Result> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A transparent loading view covers the screen while saving and is removed in
            // onPostExecute.
            showLoadingTransparentView(myActivity);
        }

        @Override
        public Result doInBackground(String... strings) {

            // Names are gathered in the load order of departments, not in the sorted display
            // order.
            ArrayList<String> selectedDepartment = new ArrayList<>();
            for(OUMDepartment department : departments){
                if(department.selected){
                    selectedDepartment.add(department.name);
                }
            }

            // all departments selected: store the ALL_DEPARTMENT marker instead of each name
            if(selectedDepartment.size() == departments.size()){
                // For example, 5 of 5 selected leaves only the marker; with no departments loaded,
                // 0 equals 0 and the marker is stored as well.
                selectedDepartment.clear();
                selectedDepartment.add(CalendarSettings.ALL_DEPARTMENT);
            }

            return CalendarSettings.getInstance().saveDepartments(selectedDepartment);
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);
            dismissLoadingTransparentView();

            if(result.isSuccess()){
                close();
            }else{
                // On failure the Result data is read as an Exception for its message. The dialog
                // closes the activity whether its button is pressed or it is dismissed.
                String msg = ((Exception)result.getData()).getMessage();
                ActivityUtil.showDialog(myActivity,msg,"Info","Ok",
                        (dialogInterface, i) -> close(),
                        dialogInterface -> close());
            }
        }
    }

    /**
     * Decides the selection from the saved names. If none are saved, every group loads unselected;
     * if the ALL_DEPARTMENT marker is saved, every group loads selected. Otherwise each group is
     * selected when its name is in the saved list.
     */
    private class AsyncLoadDepartments extends CoroutineAsyncTask<String,Integer,Boolean>{

        private ArrayList<OUMDepartment> list = null;

        @Override
        public Boolean doInBackground(String... strings) {

            ArrayList<String> selectedDepartments = CalendarSettings.getInstance().getDepartments();

            if(selectedDepartments.size() == 0){
                loadAllDepartments(false);
            }else if(selectedDepartments.contains(CalendarSettings.ALL_DEPARTMENT)){
                loadAllDepartments(true);
            }else{

                // Each cursor row is bound into a new OUMDepartment; the cursor is closed after
                // the loop, including when it has no rows.
                Cursor cursor = myApplication.getDataBaseAdapter().getAllGroups();
                list = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        OUMDepartment department = new OUMDepartment();
                        department.bind(cursor);
                        department.selected = selectedDepartments.contains(department.name);
                        list.add(department);

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // Every branch sets list, so both lists receive the same objects here.
            departments.addAll(list);
            listDepartment.addAll(list);

            // selected departments first, then by name
            Collections.sort(listDepartment,(x,y) -> {
                // Example: selected "Sales", unselected "Admin" and selected "HR" sort to HR,
                // Sales, Admin.
                if(x.selected && !y.selected){
                    return -1;
                }else if(x.selected == y.selected){
                    return x.name.compareTo(y.name);
                }else{
                    return 1;
                }
            });

            return null;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            adapter = new DepartmentAdapter();
            recyclerView.setAdapter(adapter);
            // The save button is enabled only now, once the lists are filled.
            btnSave.setEnabled(true);
        }


        /**
         * Walks the cursor the same way as the filtered branch but gives every group the one
         * selected value passed in. It sets list for doInBackground to copy.
         */
        private void loadAllDepartments(boolean selected){

            Cursor cursor = myApplication.getDataBaseAdapter().getAllGroups();
            list = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    OUMDepartment department = new OUMDepartment();
                    department.selected = selected;
                    department.bind(cursor);
                    list.add(department);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    private class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Rows reuse the add-user checkable layout, with the avatar hidden in the ViewHolder.
            return new ViewHolder(inflater.inflate(R.layout.layout_add_user, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return listDepartment.size();
        }

        private OUMDepartment getDepartment(int position) {
            return listDepartment.get(position);
        }


        protected class ViewHolder extends RecyclerView.ViewHolder {

            private OUMDepartment department;
            private AddUserCheckableHolder holder;

            public ViewHolder(View itemView) {
                super(itemView);

                holder = new AddUserCheckableHolder(itemView);
                holder.imgViewAvatar.setVisibility(View.GONE);

                // Tapping anywhere on the row toggles the department.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        departmentClicked();
                    }
                });
            }

            protected void bind(int position) {
                // The holder keeps the bound department so a click toggles the one currently
                // shown.
                department = getDepartment(position);
                holder.txtViewName.setText(department.name);
                holder.checkBox.setChecked(department.selected);
            }

            private void departmentClicked() {
                // Flips the flag on the shared object and updates the checkbox directly, without
                // notifying the adapter.
                department.selected = !department.selected;
                holder.checkBox.setChecked(department.selected);
            }
        }
    }
}
