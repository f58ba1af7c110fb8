/*
 * Lists holidays with readable dates. The activity only hosts FragmentHolidays, reusing it by tag
 * after recreation. When the fragment's view exists, it runs AsyncLoad. In the background, that
 * task turns each Holiday from LeaveSettings into a DisplayHoliday with a formatted date. Back on
 * the main thread, it copies the results into listDisplayHoliday. It then shows either the
 * no-holidays text or a HolidayAdapter, which reads that same list. The year is printed only for
 * one-time holidays outside the current year.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import leave.Holiday;
import leave.LeaveSettings;

import viewholder.HolidayItemHolder;

public class ActivityHolidays extends BaseActivity
{
    public static void open(Context context)
    {
        Intent intent = new Intent(context, ActivityHolidays.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored by the system after recreation is found here, so it is not added
        // twice.
        FragmentHolidays f1 = (FragmentHolidays) fm.findFragmentByTag("OUM_TAG_LEAVE_HOLIDAYS");
        if (f1 == null)
        {
            f1 = new FragmentHolidays();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, f1, "OUM_TAG_LEAVE_HOLIDAYS");
            ft.commit();
        }
    }

    /**
     * Static and nested, so the framework can recreate it through its no-argument constructor
     * without an outer activity instance.
     */
    public static class FragmentHolidays extends Fragment
    {
        private Activity myActivity = null;
        /**
         * Built from the activity in onCreate and used by HolidayAdapter to inflate rows;
         * onCreateView uses its own parameter instead.
         */
        private LayoutInflater inflater = null;

        private Toolbar toolbar = null;
        private RecyclerView recyclerView = null;

        private TextView txtViewNoHolidays = null;

        /**
         * Backing list for HolidayAdapter; onPostExecute fills it on the main thread before the
         * adapter is attached.
         */
        private ArrayList<DisplayHoliday> listDisplayHoliday = null;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            myActivity = getActivity();
            inflater = LayoutInflater.from(myActivity);

            listDisplayHoliday = new ArrayList<>();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.layout_holidays, container, false);

            toolbar = view.findViewById(R.id.layout_holidays_toolbar);
            toolbar.setTitle(myActivity.getResources().getString(R.string.holidays));
            toolbar.setTitleTextColor(Color.WHITE);

            View view2 = view.findViewById(R.id.layout_holidays_view_container);
            recyclerView = view2.findViewById(R.id.layout_holidays_recyclerView);
            // Lets RecyclerView skip relayout of itself when items change, since its size does not
            // depend on the content.
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager llm = new LinearLayoutManager(myActivity,LinearLayoutManager.VERTICAL,false);
            recyclerView.setLayoutManager(llm);

            txtViewNoHolidays = view2.findViewById(R.id.layout_holidays_txtView_no_holiday);

            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            // Runs after onCreateView, so recyclerView and txtViewNoHolidays are set by the time
            // onPostExecute uses them.
            AsyncLoad task = new AsyncLoad();
            task.execute();
        }

        private class AsyncLoad extends CoroutineAsyncTask<String,Integer,Boolean>
        {
            /**
             * Built only in doInBackground and handed to the UI list in onPostExecute, so the
             * adapter's list is never changed off the main thread.
             */
            private ArrayList<DisplayHoliday> alHoliday = null;

            @Nullable
            @Override
            public Boolean doInBackground(@Nullable String... strings)
            {
                alHoliday = new ArrayList<>();

                // sdf3 parses the stored yyyy-MM-dd text; sdf1 prints day, month and weekday, and
                // sdf2 adds the year.
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM, EEE");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy, EEE");
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
                // The current four-digit year as a string, compared with the start of each
                // yyyy-MM-dd date.
                String year = ""+Calendar.getInstance().get(Calendar.YEAR);

                for(Holiday h : LeaveSettings.getInstance().getMessengerHoliday())
                {
                    DisplayHoliday dh = new DisplayHoliday();
                    dh.name = h.name;

                    String date = h.getValidDate();
                    // If parsing fails, readableDate keeps its default "" and the holiday is still
                    // listed, with its name only.
                    try
                    {
                        // Holidays that repeat every year, and one-time holidays in the current
                        // year, use the short form; a one-time holiday in any other year shows its
                        // year.
                        if(h.everyYear)
                            dh.readableDate = sdf1.format(sdf3.parse(date));
                        else
                        {
                            if(date.startsWith(year))
                                dh.readableDate = sdf1.format(sdf3.parse(date));
                            else
                                dh.readableDate = sdf2.format(sdf3.parse(date));
                        }
                    }
                    catch (Exception e) {}

                    alHoliday.add(dh);
                }
                // The Boolean result is never read, since onPostExecute uses alHoliday directly.
                return null;
            }

            @Override
            public void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                listDisplayHoliday.addAll(alHoliday);
                // With no holidays, the empty-state text is shown and no adapter is ever set.
                if(alHoliday.size() == 0)
                {
                    txtViewNoHolidays.setVisibility(View.VISIBLE);
                }
                else
                {
                    HolidayAdapter adapter = new HolidayAdapter();
                    recyclerView.setAdapter(adapter);
                }
            }
        }

        /**
         * A row model: the holiday's name and its preformatted date, with the date "" when parsing
         * failed.
         */
        private class DisplayHoliday
        {
            private String name;
            protected String readableDate = "";
        }

        private class HolidayAdapter extends RecyclerView.Adapter<ViewHolder>
        {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
            {
                View view = inflater.inflate(R.layout.layout_holidays_item,viewGroup,false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
            {
                // Reads from listDisplayHoliday, which onPostExecute filled before creating this
                // adapter.
                viewHolder.bind(listDisplayHoliday.get(i));
            }

            @Override
            public int getItemCount()
            {
                return listDisplayHoliday.size();
            }
        }

        /**
         * Wraps a HolidayItemHolder built from the row view; bind writes a holiday's name and date
         * into its two text views.
         */
        protected class ViewHolder extends RecyclerView.ViewHolder
        {
            private HolidayItemHolder holder;

            public ViewHolder(@NonNull View itemView)
            {
                super(itemView);
                holder = new HolidayItemHolder(itemView);
            }

            protected void bind(DisplayHoliday displayHoliday)
            {
                holder.txtViewName.setText(displayHoliday.name);
                holder.txtViewDate.setText(displayHoliday.readableDate);
            }
        }
    }
}
