/*
 * Shows and edits the list of users a drive file is shared with. The activity adds the fragment
 * once, under a fixed tag, into a container built in code. The fragment reads the drive id, file
 * key and file name from the intent that open() builds. When the view is created, a background
 * task resolves the drive and file, gathers candidate users for the autocomplete box and requests
 * the current shared users; for a room file that has none, it seeds the creator and the room's
 * admins and owners as owners. Adding a user, removing one or changing a role first edits the
 * file's shared-user list, then uploads it in the background, and updates the on-screen rows only
 * in the upload's completion callback.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.general.Role
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.model.DriveSharedUser
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.outputdrive.viewholder.DriveSharedUserHolder
import com.privalia.outputdrive.viewholder.DriveUserHolder
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BaseActivity
import com.privalia.srimaxutility.Util

import java.util.Locale

internal class ActivitySharedUsers : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is built in code and given a fixed id so that the fragment transaction
        // below can target it without a layout file.
        val container = FrameLayout(this).also { it.id = R.id.util_id_2 }
        setContentView(container)
        val fragment: Fragment?
        val fragmentManager = supportFragmentManager
        val tag = "TAG_DRIVE_SHARED_USERS"
        // After the activity is recreated, the fragment manager restores the fragment still
        // registered under this tag, so looking it up first keeps a second copy from being added.
        fragment = fragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            val frag = FragmentSharedUsers()
            fragmentManager.beginTransaction().add(R.id.util_id_2, frag, tag).commit()
        }
    }

    /**
     * Most fields are lateinit. The views are set in onCreateView, while drive and driveFile are
     * set only by AsyncRequest's background step, so anything touching them must run after that
     * step has assigned them.
     */
    class FragmentSharedUsers : ParentFragment() {

        private lateinit var rootView: RelativeLayout
        private lateinit var autoCompleteTextView: AutoCompleteTextView
        private lateinit var recyclerView: RecyclerView
        private lateinit var txtViewNoUser: TextView
        private lateinit var txtViewInfo: TextView
        private lateinit var inflater: LayoutInflater
        private lateinit var suggestionAdapter: UserSuggestionAdapter
        private lateinit var recyclerAdapter: SharedUserAdapter
        private lateinit var toolbar: Toolbar
        private lateinit var driveFile: DriveFile
        private lateinit var drive: Drive
        /**
         * Set from the intent extra during AsyncRequest and then used to look up driveFile.
         */
        private var fileKey: String = ""
        private val outputDrive: OutputDrive by lazy { OutputDrive.instance }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            myActivity = requireActivity()
            inflater = LayoutInflater.from(myActivity)
        }

        override fun onCreateView(
            layoutInflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            rootView = layoutInflater.inflate(
                R.layout.layout_drive_sharedusers,
                container,
                false
            ) as RelativeLayout
            toolbar = rootView.findViewById(R.id.layout_drive_sharedusers_toolbar)
            setRootView(rootView)

            autoCompleteTextView =
                rootView.findViewById(R.id.layout_drive_sharedusers_autocompletetxtview)
            autoCompleteTextView.threshold = 1
            // Picking a suggestion clears the box and tries to add the user to the file. The row
            // is inserted at position 0 only after AsyncSave's upload finishes. A false return
            // from addSharedUser is reported as already added. suggestionAdapter exists only after
            // AsyncRequest's onPostExecute.
            autoCompleteTextView.setOnItemClickListener { parent, view, position, id ->
                autoCompleteTextView.setText(null)
                val item = suggestionAdapter.getItem(position) as DriveSharedUser
                if (driveFile.addSharedUser(item)) {
                    AsyncSave {
                        sharedUserList.add(0, item)
                        recyclerAdapter.notifyItemInserted(0)
                        setNoSharedUsersVisibility()
                    }.execute()
                } else {
                    ActivityUtil.showCustomToast(
                        myActivity,
                        rootView,
                        "Already added."
                    )
                }
            }

            recyclerView = rootView.findViewById(R.id.layout_drive_sharedusers_recyclerview)
            // Item changes never resize the RecyclerView itself, so it can skip relayout of its
            // own bounds.
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager =
                LinearLayoutManager(myActivity, LinearLayoutManager.VERTICAL, false)

            txtViewNoUser = rootView.findViewById(R.id.layout_drive_sharedusers_txtview)
            // This stays hidden until the shared-user count is known, so the empty message does
            // not flash while loading.
            txtViewNoUser.visibility = View.INVISIBLE

            txtViewInfo = rootView.findViewById(R.id.layout_drive_sharedusers_txtview_info)
            return rootView
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val fileName = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveFileName")
            toolbar.title = fileName
            toolbar.subtitle = "Shared Users"

            recyclerAdapter = SharedUserAdapter()
            recyclerView.adapter = recyclerAdapter

            // This runs after the adapter is attached, because sharedUsersReceived in
            // onPostExecute notifies recyclerAdapter.
            AsyncRequest().execute()
        }

        /**
         * This is the pool of candidates for the autocomplete filter. It is filled on the
         * background thread and read by performFiltering, and this class only ever appends to it.
         */
        var listUser: MutableList<DriveSharedUser> = mutableListOf()

        private inner class AsyncRequest : CoroutineAsyncTask<String, Int, Result<Boolean>>() {

            override fun onPreExecute() {
                super.onPreExecute()
                showLoadingTransparentView(myActivity)
            }

            // Resolves the drive and file, builds the candidate pool, and requests the shared
            // users. The request's Result is returned unchanged, so a failure reaches
            // onPostExecute as a dialog.
            override fun doInBackground(vararg p0: String?): Result<Boolean> {
                // The !! throws if the intent was not built by open() with this extra.
                val driveJid = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveJid")!!

                // An unknown drive ends the task early with a failure and leaves drive and
                // driveFile unassigned.
                drive = Drive.getDrive(driveJid) ?: return Result.failure(Exception())

                val key = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!
                fileKey = key

                driveFile = drive.getFile(fileKey)!!
                // For the user's own file, every known user is a candidate. For any other file,
                // only the room's users plus the "All" entry are candidates, and the "All" entry
                // is the 'All' type named in the info text.
                if (driveFile.isMyFile()) {
                    listUser.addAll(OutputDrive.instance.getAllDriveSharedUser())
                } else {
                    val l1 = OutputDrive.instance.getRoomSharedUser(driveFile.roomKey())
                    l1.add(DriveSharedUser.createAllSharedUser())
                    listUser.addAll(l1)
                }

                val result = driveFile.requestSharedUsers()
                if (result.isSuccess) {
                    // Seeding happens only after a successful request, for a room file with no
                    // shared users. The added owners are stored only in driveFile's list; they are
                    // uploaded when a later AsyncSave runs.
                    if (driveFile.isRoomFile()) {
                        if (driveFile.haveSharedUsers() == false) {
                            // No shared users yet: add the creator and the room's admins and
                            // owners as owners.
                            if (driveFile.isRemoteServer()) {
                                // On a remote server the creator and each admin/owner carry a
                                // display name. Each array row is read as the user id at index 0
                                // and the name at index 1.
                                driveFile.addSharedUser(
                                    DriveSharedUser.createSharedUser(
                                        driveFile.createdBy,
                                        Role.Owner,
                                        driveFile.createdName
                                    )
                                )
                                val listJA = OutputDrive.instance.getAllAdminAndOwnerDetails(driveFile.roomKey())
                                for (array in listJA) {
                                    // If a row throws while being read, it is skipped, and the
                                    // remaining rows are still added.
                                    try {
                                        driveFile.addSharedUser(
                                            DriveSharedUser.createSharedUser(
                                                array.getInt(0),
                                                Role.Owner,
                                                array.getString(1)
                                            )
                                        )
                                    } catch (ex: Exception) {
                                    }
                                }
                            } else {
                                // Otherwise the creator and the admins/owners are added by id
                                // alone, with no display name.
                                driveFile.addSharedUser(
                                    DriveSharedUser.createSharedUser(
                                        driveFile.createdBy,
                                        Role.Owner,
                                    )
                                )
                                val listS = OutputDrive.instance.getAllAdminAndOwnerForRoom(driveFile.roomKey())
                                for (str in listS) {
                                    driveFile.addSharedUser(
                                        DriveSharedUser.createSharedUser(
                                            str.toInt(),
                                            Role.Owner
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                return result
            }

            // A null result only dismisses the loader. For any non-null result, the suggestion
            // adapter is created here, once listUser has been filled on the background thread.
            override fun onPostExecute(result: Result<Boolean>?) {
                super.onPostExecute(result)
                dismissLoadingTransparentView()
                if (result != null) {
                    suggestionAdapter = UserSuggestionAdapter(R.layout.layout_drive_user)
                    autoCompleteTextView.setAdapter(suggestionAdapter)
                    // The isInitialized check is needed because driveFile stays unassigned when
                    // the drive lookup failed before it was set.
                    if (this@FragmentSharedUsers::driveFile.isInitialized && driveFile.isRoomFile()) {
                        txtViewInfo.setText(
                            Util.htmlText(
                                "&#8226; By default, all members will have read permission, add user(s) to change the permission.<br/>" +
                                "&#8226; Type - 'All' will set same permission for all users<br/>" +
                                "&#8226; Setting permissions for individual user will have first priority.<br/>"
                            )
                        )
                        txtViewInfo.visibility = View.VISIBLE
                    } else {
                        txtViewInfo.visibility = View.GONE
                    }

                    if (result.isSuccess) {
                        sharedUsersReceived()
                    } else {
                        ActivityUtil.showDialog(
                            myActivity,
                            result.exceptionOrNull()!!.localizedMessage,
                            "Info"
                        )
                    }
                }
            }
        }

        /**
         * These are the rows the RecyclerView shows. sharedUsersReceived replaces this list, and
         * the AsyncSave completion callbacks insert, remove or refresh entries in it to match each
         * saved change.
         */
        private var sharedUserList: ArrayList<DriveSharedUser> = ArrayList()

        /**
         * Runs only after a successful request. It swaps in the file's list and then refreshes
         * every row, because the whole list may differ.
         */
        private fun sharedUsersReceived() {
            sharedUserList = driveFile.allSharedUser()
            setNoSharedUsersVisibility()
            recyclerAdapter.notifyDataSetChanged()
        }

        /**
         * INVISIBLE rather than GONE keeps the layout stable when the message is toggled.
         */
        private fun setNoSharedUsersVisibility() {
            if (sharedUserList.size == 0) {
                txtViewNoUser.visibility = View.VISIBLE
            } else {
                txtViewNoUser.visibility = View.INVISIBLE
            }
        }

        /**
         * Shows the loader, uploads driveFile's shared-user list, and then runs completion on the
         * main thread. doInBackground always returns true, and the result is not checked before
         * completion runs.
         */
        private inner class AsyncSave(val completion: () -> Unit) :
            CoroutineAsyncTask<String, Int, Boolean>() {

            override fun onPreExecute() {
                super.onPreExecute()
                showLoadingTransparentView(myActivity)
            }

            override fun doInBackground(vararg p0: String?): Boolean {
                driveFile.uploadSharedUsers()
                return true
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                dismissLoadingTransparentView()
                completion.invoke()
            }
        }

        /**
         * Binds sharedUserList rows. Each row can open the role menu or delete its user.
         */
        private inner class SharedUserAdapter :
            RecyclerView.Adapter<SharedUserAdapter.ViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = inflater.inflate(R.layout.layout_drive_sharedusers_row, parent, false)
                return ViewHolder(view)
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.bind(position)
            }

            override fun getItemCount(): Int {
                return sharedUserList.size
            }

            /**
             * Gives ViewHolder lambdas a path from the captured adapter back to the fragment's
             * current sharedUserList.
             */
            private fun outerFragment(): FragmentSharedUsers {
                return this@FragmentSharedUsers
            }

            /**
             * sharedUser is assigned in bind, so the click listeners set up in init act on
             * whichever user this recycled row last showed.
             */
            private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

                private val holder: DriveSharedUserHolder
                private lateinit var sharedUser: DriveSharedUser

                init {
                    holder = DriveSharedUserHolder(view)
                    view.setBackgroundResource(R.drawable.util_ripple_listitem_effect)

                    view.setOnClickListener {
                        // The file's creator keeps their role: a tap only shows a toast and never
                        // opens the menu.
                        if (sharedUser.userId == driveFile.createdBy) {
                            ActivityUtil.showCustomToast(
                                myActivity,
                                rootView,
                                "Restricted to Change Permission"
                            )
                            return@setOnClickListener
                        }
                        showPermissionDialog(it)
                    }

                    holder.imgViewDelete.setBackgroundResource(R.drawable.util_ripple_button_effect)
                    holder.imgViewDelete.setOnClickListener {
                        removeSharedUser()
                    }
                }

                /**
                 * The delete icon is always shown for non-room files. For a room file it is hidden
                 * for the current user, for the creator, and for any user with rights in the room.
                 * For example, with myUserid "7", a row for user 7 has no delete icon even if
                 * another user created the file.
                 */
                fun bind(position: Int) {
                    sharedUser = sharedUserList[position]
                    holder.txtViewName.text = sharedUser.name
                    holder.imgViewAvatar.setImageBitmap(sharedUser.bmpAvatar)
                    holder.txtViewRole.text = sharedUser.role.userReadable()

                    holder.imgViewDelete.visibility = if (driveFile.isRoomFile()) {
                        // myUserid is a string, so it is converted before being compared with the
                        // numeric userId.
                        if (sharedUser.userId == outputDrive.myUserid.toInt()) {
                            View.GONE
                        } else if (sharedUser.userId == driveFile.createdBy) {
                            View.GONE
                        } else {
                            val b = outputDrive.haveRightsInRoomForUserId(
                                driveFile.roomKey(),
                                sharedUser.userId.toString()
                            )
                            if (b) View.GONE else View.VISIBLE
                        }
                    } else {
                        View.VISIBLE
                    }
                }

                /**
                 * The user is removed from driveFile first so that the upload sends the reduced
                 * list. The on-screen index is looked up before removal, so notifyItemRemoved gets
                 * the row's old position.
                 */
                private fun removeSharedUser() {
                    driveFile.removeSharedUser(sharedUser)
                    AsyncSave {
                        val i = sharedUserList.indexOf(sharedUser)
                        sharedUserList.remove(sharedUser)
                        notifyItemRemoved(i)
                        setNoSharedUsersVisibility()
                    }.execute()
                }

                /**
                 * Menu items are matched by their title text, and the Owner choice is offered only
                 * when the drive is a room.
                 */
                private fun showPermissionDialog(view: View) {
                    val readTitle = Role.Read.userReadable()
                    val writeTitle = Role.Write.userReadable()
                    val ownerTitle = Role.Owner.userReadable()
                    val popupMenu = PopupMenu(myActivity, view)
                    popupMenu.menu.add(readTitle)
                    popupMenu.menu.add(writeTitle)
                    if (drive.isRoom()) popupMenu.menu.add(ownerTitle)
                    popupMenu.setOnMenuItemClickListener {
                        if (it.title == readTitle) {
                            changePermission(Role.Read)
                        } else if (it.title == writeTitle) {
                            changePermission(Role.Write)
                        } else if (it.title == ownerTitle) {
                            changePermission(Role.Owner)
                        }
                        return@setOnMenuItemClickListener true
                    }
                    popupMenu.show()
                }

                /**
                 * The role is set on the object at once, but the row is redrawn only after the
                 * upload. Its position is looked up again at that point, because the list may have
                 * shifted in the meantime.
                 */
                private fun changePermission(role: Role) {
                    sharedUser.role = role
                    val adapter = this@SharedUserAdapter
                    AsyncSave {
                        adapter.notifyItemChanged(
                            adapter.outerFragment().sharedUserList.indexOf(sharedUser)
                        )
                    }.execute()
                }
            }
        }

        /**
         * Suggestions come from listUser. The filter keeps this adapter's contents equal to the
         * latest matches.
         */
        inner class UserSuggestionAdapter(private val mLayoutResourceId: Int) :
            ArrayAdapter<DriveSharedUser>(
                myActivity, mLayoutResourceId
            ) {

            /**
             * This list is reused across filter runs and is cleared at the start of each one.
             * Each run hands a snapshot of it to publishResults, which copies that into the
             * adapter's own list.
             */
            var suggestion: ArrayList<DriveSharedUser> = arrayListOf()

            /**
             * Standard view recycling: a new row stores its DriveUserHolder in the view's tag, and
             * a reused row takes it back from there.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View
                val holder: DriveUserHolder
                if (convertView == null) {
                    view = inflater.inflate(mLayoutResourceId, parent, false) as View
                    holder = DriveUserHolder(view)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = convertView.tag as DriveUserHolder
                }

                val driveUser: DriveSharedUser = this.getItem(position) as DriveSharedUser
                holder.txtView.text = driveUser.name
                holder.imgView.setImageBitmap(driveUser.bmpAvatar)

                return view
            }

            override fun getFilter(): Filter {
                return object : Filter() {
                    /**
                     * A chosen suggestion is turned into the user's name for the text box, but the
                     * item click listener clears the box right after.
                     */
                    override fun convertResultToString(resultValue: Any?): CharSequence {
                        return (resultValue as DriveSharedUser).name
                    }

                    /**
                     * Matching is a case-insensitive prefix test. For example, "an" matches "Anna"
                     * but not "Joanna". A null constraint becomes "", which every name matches.
                     */
                    override fun performFiltering(constraint: CharSequence?): FilterResults {
                        val str = constraint?.toString()?.lowercase(Locale.ROOT) ?: ""
                        suggestion.clear()

                        for (driveUser in listUser) {
                            val name = driveUser.name.lowercase(Locale.ROOT)
                            if (name.startsWith(str)) {
                                suggestion.add(driveUser)
                            }
                        }
                        val filterResults = FilterResults()
                        // A copy is handed out because suggestion is cleared at the start of the
                        // next filtering run.
                        filterResults.values = ArrayList(suggestion)
                        filterResults.count = suggestion.size
                        return filterResults
                    }

                    override fun publishResults(
                        constraint: CharSequence?,
                        results: FilterResults?
                    ) {
                        // Runs on the main thread and replaces the adapter's items with the
                        // snapshot. A null results object leaves the current items in place.
                        if (results != null) {
                            val slist =
                                (results.values) as ArrayList<DriveSharedUser>
                            clear()
                            addAll(slist)
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Starts ActivitySharedUsers with the three extras that the fragment reads. The key
         * strings must match the ones used in onViewCreated and AsyncRequest.
         */
        internal fun open(
            activity: Activity,
            driveJabberId: String,
            fileKey: String,
            fileName: String
        ) {
            val intent = Intent(activity, ActivitySharedUsers::class.java).apply {
                putExtra("com.privalia.outputdrive.driveFileKey", fileKey)
                putExtra("com.privalia.outputdrive.driveFileName", fileName)
                putExtra("com.privalia.outputdrive.driveJid", driveJabberId)
            }
            activity.startActivity(intent)
        }
    }
}
