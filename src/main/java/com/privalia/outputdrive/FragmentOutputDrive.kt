/*
 * Shows one drive's files in a list, with a breadcrumb bar for the folder path, toolbar search,
 * sort and add actions, and a drawer for cache and trash. It also reacts to drive events that
 * arrive as broadcasts. The Drive held in currentDrive owns the file list, active path, breadcrumb
 * views and history stacks. The fragment calls load, forceReload and loadSubDirectory on it, then
 * redraws the RecyclerView and breadcrumb row when a broadcast names the active drive, file or
 * folder. Calls must follow this order: onCreate reads preferences and room names, onCreateView
 * builds views and registers the receiver, then onViewCreated picks the drive and creates the
 * adapter. Opening a file requests a download; the result arrives as a broadcast matched against
 * selectedDriveFile.
 */
package com.privalia.outputdrive

import android.animation.Animator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.privalia.outputdrive.callbacks.FragmentCallback
import com.privalia.outputdrive.general.AsyncCreateFolder
import com.privalia.outputdrive.general.AsyncDelete
import com.privalia.outputdrive.general.AsyncRename
import com.privalia.outputdrive.general.AsyncSave
import com.privalia.outputdrive.general.DriveSortBy
import com.privalia.outputdrive.general.DriveSortType
import com.privalia.outputdrive.general.DriveType
import com.privalia.outputdrive.general.IntentCode
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.outputdrive.util.isFolderNameValid
import com.privalia.outputdrive.util.removeLastDirectoryFromDrivePath
import com.privalia.outputdrive.viewholder.DriveFileHolder
import com.privalia.outputdrive.viewholder.PathViewHolder
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.AnimationUtil
import com.privalia.srimaxutility.EditDialogBox
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.LoadingAlertView
import com.privalia.srimaxutility.MyAnimationAdapter
import com.privalia.srimaxutility.Util
import com.privalia.srimaxutility.server.Server

/**
 * fragmentKeyDown from FragmentCallback undoes an open search or one folder level. It returns true
 * only when the drive is already at its root with no search expanded.
 */
class FragmentOutputDrive : Fragment(), FragmentCallback {
    private val txtDrive = "Drive"
    private val txtLoading = "Loading. . ."
    private val txtNoFiles = "No Files"
    /**
     * Label of the first breadcrumb and prefix of built paths. addPathView and PathView clicks
     * compare names and paths against it to tell the root crumb apart.
     */
    private val txtRoot = "Root"
    private val txtCreate = "Create"
    private val txtCancel = "Cancel"
    private val txtUploadFile = "Upload File"
    private val txtCreateFolder = "Create Folder"
    private val txtDelete = "Delete"
    private val txtClear = "Clear"
    private val txtSortBy = "Sort By"
    private val txtTypeName = "Type name"
    /**
     * Delay in milliseconds for the posts in the rename flow.
     */
    private val timeDelay = 200

    private lateinit var myActivity: Activity
    private lateinit var inflater: LayoutInflater
    private lateinit var handler: Handler
    private val outputDrive by lazy { OutputDrive.getInstance() }
    /**
     * Keys are the room names offered in the project chooser; values are passed as the driveName
     * of a room drive in setupDrive. AsyncProject reassigns it on its background thread.
     */
    private lateinit var mapRooms: Map<String, String>
    private lateinit var driveAdapter: DriveFileAdapter
    private lateinit var horizontalSV: HorizontalScrollView
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutHSVRoot: LinearLayout
    private lateinit var txtViewInfo: TextView
    private lateinit var txtViewName: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Read from the activity intent in onViewCreated. While true, tapping a file offers to return
     * its path to the calling activity instead of opening it.
     */
    private var pickerMode = false

    private lateinit var toolbar: Toolbar
    private lateinit var searchMenuItem: MenuItem
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var actionBarDrawer: ActionBarDrawerToggle

    /**
     * Holds either a DriveType readable name (My, All, SharedToMe) or a key of mapRooms.
     * setupDrive maps it to a drive type.
     */
    private var selectedProjectName = ""
    /**
     * Assigned only in setupDrive. The adapter, scroll listener and broadcast handlers all read it
     * afterwards.
     */
    private lateinit var currentDrive: Drive
    /**
     * Created for each pending download and dismissed by openFile or showError when the matching
     * broadcast arrives.
     */
    private var loadingAlertView: LoadingAlertView? = null
    /**
     * File whose download was last requested. Download broadcasts carrying any other file key are
     * ignored.
     */
    private var selectedDriveFile: DriveFile? = null
    /**
     * Set only by the Download menu action. A matching key makes openFile save the received file
     * instead of opening it.
     */
    private var downloadFileKey: String? = null

    /**
     * Decoded once in onCreate and drawn as an ImageSpan in the detail line of files shared with
     * others.
     */
    private var bmpGroup: Bitmap? = null

    /**
     * Dispatches each of the nine registered actions to one handler. Every extra is read with !!,
     * so a sender of these actions must include all extras that the action's branch reads.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent == null) return
            when(intent.action) {
                "drive_refresh_files" -> {
                    refresh()
                }

                "drive_status_changed" -> {
                    // Acts only when the driveJid and drivePath extras name the active drive and
                    // its exact active path; see isActiveDrive.
                    statusChanged(intent.getStringExtra("com.privalia.outputdrive.driveJid")!!,
                            intent.getStringExtra("com.privalia.outputdrive.drivePath")!!)
                }

                "drive_file_received" -> {
                    openFile(intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!)
                }

                "drive_file_error" -> {
                    showError(intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!,
                            intent.getStringExtra("com.privalia.outputdrive.message")!!)
                }

                "drive_reload_list" -> {
                    // This overload ignores events for other drives unless the current drive is
                    // the All drive.
                    reload(intent.getStringExtra("com.privalia.outputdrive.driveJid")!!,
                    intent.getStringExtra("com.privalia.outputdrive.drivePath")!!)
                }

                "drive_file_deleted" -> {
                    removeFile(intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!)
                }

                "drive_file_renamed" -> {
                    fileRenamed(intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!,
                    intent.getStringExtra("com.privalia.outputdrive.driveFileName")!!)
                }

                "drive_folder_renamed" -> {
                    folderRenamed(intent.getStringExtra("com.privalia.outputdrive.drivePath")!!,
                    intent.getStringExtra("com.privalia.outputdrive.driveFileName")!!)
                }

                "drive_force_reload" -> {
                    // Reloads the current drive without checking which drive the event is for.
                    reload()
                }
            }
        }
    }

    /**
     * Runs before any view exists, so it only prepares data: the saved project, the room map and
     * the group bitmap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myActivity = requireActivity()
        inflater = LayoutInflater.from(requireActivity())
        handler = Handler(Looper.getMainLooper())
        selectedProjectName = outputDrive.getStringValue("pref_drive_selected_project")
        // With no saved project, the My drive is shown.
        if (selectedProjectName.isEmpty()) {
            selectedProjectName = DriveType.My.readableName()
        }

        mapRooms = outputDrive.getAllRoomNameAndKey()
        bmpGroup = BitmapFactory.decodeResource(myActivity.resources,
            R.drawable.icon_drive_group_min)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater
            .inflate(R.layout.layout_main_outputdrive, container, false)

        toolbar = view.findViewById(R.id.layout_main_outputdrive_toolbar)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        toolbar.setTitleTextAppearance(requireActivity(), R.style.ToolbarTitleTheme)
        toolbar.setSubtitleTextAppearance(requireActivity(), R.style.ToolbarSubtitleTheme)
        // A toolbar tap opens the project chooser. onViewCreated removes this listener in picker
        // mode.
        toolbar.setOnClickListener {
            AsyncProject().execute()
        }

        toolbar.inflateMenu(R.menu.menu_drive_main)
        // Returns true for every item, so the toolbar consumes all menu clicks, including ids not
        // listed here.
        toolbar.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menu_drive_main_add -> {
                    addButtonClicked()
                }

                R.id.menu_drive_main_sort_by -> {
                    sortByClicked()
                }
            }
            true
        }

        // Menu item 0 is taken as the search item. Collapsing it clears the search, resets the
        // breadcrumb to the root and reloads.
        searchMenuItem = toolbar.menu.getItem(0)
        searchMenuItem.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                clearSearch()
                return true
            }

        })

        val searchView = searchMenuItem.actionView as SearchView
        searchView.queryHint = myActivity.resources.getString(R.string.drive_search_file)
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Only a submitted query searches: it is stored on the drive, the breadcrumb drops to
            // the root and the drive reloads. A null query is ignored. onQueryTextChange returns
            // false, so typing alone filters nothing.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if(query != null) {
                    currentDrive.searchValue(query)
                    resetToDriveRoot()
                    reload()
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

        })

        drawerLayout = view.findViewById(R.id.layout_main_outputdrive_drawerlayout)
        actionBarDrawer = ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar,
            R.string.drive_navigation_drawer_open, R.string.drive_navigation_drawer_close)
        actionBarDrawer.setDrawerIndicatorEnabled(true)
        actionBarDrawer.syncState()
        drawerLayout.addDrawerListener(actionBarDrawer)
        val drawerNavigation = view.findViewById<NavigationView>(R.id.nav_view)
        drawerNavigation.inflateMenu(R.menu.menu_drive_main_navigation)
        // The third drawer item is shown only when outputDrive.isHubCake() is true.
        drawerNavigation.menu.getItem(2).isVisible = outputDrive.isHubCake()
        drawerNavigation.setNavigationItemSelectedListener {

            // The drawer closes before the chosen action runs.
            drawerLayout.closeDrawer(GravityCompat.START)

            when(it.itemId) {
                R.id.menu_drive_main_navigation_clearcache -> {
                    clearDriveCache()
                }

                R.id.menu_drive_main_navigation_showcache -> {
                    openCache()
                }

                R.id.menu_drive_main_navigation_trash -> {
                    openTrash()
                }
            }

            true
        }

        horizontalSV = view.findViewById(R.id.layout_main_outputdrive_hscrollview_pathview)
        linearLayoutHSVRoot = view.findViewById(R.id.layout_main_outputdrive_hscrollview_rootview)

        layoutManager = LinearLayoutManager(requireActivity())
        recyclerView = view.findViewById(R.id.layout_main_outputdrive_recyclerview)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        // Loads the next page when the last row becomes visible. With 20 files,
        // findLastVisibleItemPosition() returning 19 equals 20 - 1 and triggers scrollToEnd. The
        // call is posted because RecyclerView rejects adapter notifications made inside a scroll
        // callback.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if(currentDrive.getFilesCount() - 1 ==
                        layoutManager.findLastVisibleItemPosition()) {
                    recyclerView.post {
                        scrollToEnd()
                    }
                }
            }
        })

        txtViewInfo = view.findViewById(R.id.layout_main_outputdrive_txtview_info)
        txtViewName = view.findViewById(R.id.layout_main_outputdrive_txtview_name)

        swipeRefreshLayout =
            view.findViewById(R.id.layout_main_outputdrive_swipeRefresh_layout)
        swipeRefreshLayout.setColorSchemeResources(R.color.util_button_color,
            R.color.colorUtilAccent)

        // The spinner is stopped at once. A pull only reloads when isHubCake() is true; new data
        // then arrives through the status broadcasts.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            if(outputDrive.isHubCake()) reload()
        }

        // The filter lists exactly the actions the receiver's when branches handle. A new action
        // must be added in both places.
        val intentFilter = IntentFilter()
        intentFilter.addAction("drive_refresh_files")
        intentFilter.addAction("drive_status_changed")
        intentFilter.addAction("drive_file_received")
        intentFilter.addAction("drive_file_error")
        intentFilter.addAction("drive_reload_list")
        intentFilter.addAction("drive_file_deleted")
        intentFilter.addAction("drive_file_renamed")
        intentFilter.addAction("drive_folder_renamed")
        intentFilter.addAction("drive_force_reload")

        // Registered once per view creation; onDestroyView unregisters it.
        Util.registerMyReceiver(myActivity, receiver, intentFilter)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.title = txtDrive

        // Read here, not in onCreate, so the toolbar it changes already exists.
        pickerMode = myActivity.intent
            .getBooleanExtra("com.privalia.outputdrive.drivePicker", false)

        // Picker mode hides the drawer toggle, the toolbar project chooser and menu item 1. It
        // takes the drive name from a required intent extra, overriding the saved project.
        if(pickerMode) {
            actionBarDrawer.setDrawerIndicatorEnabled(false)
            toolbar.setOnClickListener(null)
            toolbar.menu.getItem(1).isVisible = false
            selectedProjectName = myActivity.intent
                .getStringExtra("com.privalia.outputdrive.driveName")!!
        }

        setToolbarSubtitle(selectedProjectName)

        // setupDrive must run before the adapter is attached, because getItemCount and
        // getItemViewType read currentDrive.
        setupDrive()

        driveAdapter = DriveFileAdapter()
        recyclerView.adapter = driveAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView, so a recreated view registers the receiver
        // again.
        activity?.unregisterReceiver(receiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The file picker's request code opens the recent activity whatever the result code.
        if (requestCode == IntentCode.REQUEST_FILE_PICKER) {
            ActivityDriveRecent.open(myActivity)
        }
    }

    /**
     * Steps are checked in order. An expanded search collapses first, and its collapse listener
     * resets to the root and reloads. Next, a drive at its root returns true. Otherwise one
     * breadcrumb level is popped. A return of false means this method handled the key.
     */
    override fun fragmentKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if(searchMenuItem.isActionViewExpanded) {
            searchMenuItem.collapseActionView()
            return false
        }

        if(currentDrive.isRootDirectory()) return true

        removeLastPathView()
        return false
    }

    private fun setToolbarSubtitle(subTitle: String) {
        toolbar.subtitle = subTitle
    }

    /**
     * Switches the fragment to the drive named by selectedProjectName. It reuses a cached Drive
     * when one exists, so a drive keeps its folder and history between selections.
     */
    private fun setupDrive() {

        // Leftover crumbs from the previous drive are cleared before switching.
        if(linearLayoutHSVRoot.childCount != 0) {
            resetToDriveRoot()
        }

        val type: DriveType; val driveName: String
        when (selectedProjectName) {
            DriveType.My.readableName() -> {
                type = DriveType.My; driveName = DriveType.My.readableName()
            }
            DriveType.All.readableName() -> {
                type = DriveType.All; driveName = DriveType.All.readableName()
            }
            DriveType.SharedToMe.readableName() -> {
                type = DriveType.SharedToMe; driveName = type.readableName()
            }
            else -> {
                // Any name that is not a DriveType name must be a key of mapRooms; the !! fails
                // for an unknown name.
                type = DriveType.Room; driveName = mapRooms[selectedProjectName]!!
            }
        }

        // Drives are cached by driveName. Only a newly created room drive gets its remoteServerId
        // before it is added to the cache.
        var drive = Drive.getDrive(driveName)
        if (drive == null) {
            drive = Drive(type, selectedProjectName, driveName)
            if (drive.isRoom()) {
                drive.remoteServerId = outputDrive.remoteServerId(driveName)
            }
            Drive.addDrive(drive)
        }

        currentDrive = drive
        currentDrive.load()
        // A cached drive may still sit in a subfolder. For an active path of Root\Docs, addPaths
        // rebuilds two crumbs.
        if(!currentDrive.isRootDirectory()) addPaths()
    }

    /**
     * Requested shows the loading text; Received and None show the list; other statuses leave the
     * screen unchanged.
     */
    private fun statusChanged(jabberId: String, drivePath: String) {

        if(!isActiveDrive(jabberId, drivePath)) return

        when(currentDrive.driveStatus) {
            Drive.Companion.Status.Requested -> {
                showInfo(txtLoading)
            }
            Drive.Companion.Status.Received -> {
                showList()
            }
            Drive.Companion.Status.None -> {
                showList()
            }
            else -> {

            }
        }
    }

    /**
     * Re-renders all rows. If the drive has no files, the No Files text replaces the list.
     */
    private fun refresh() {
        driveAdapter.notifyDataSetChanged()
        if(currentDrive.getFilesCount() == 0) showInfo(txtNoFiles)
    }

    /**
     * Unlike isActiveDrive, this compares drivePath with Drive.trimRoot of the active path, not
     * the raw active path.
     */
    private fun reload(jabberId: String, drivePath: String) {
        if(!currentDrive.isAll()) {
            if(currentDrive.jabberId != jabberId) return
            val trimmedRoot = Drive.trimRoot(currentDrive.activePath())
            if(trimmedRoot != drivePath) return
        }
        currentDrive.forceReload()
    }

    private fun reload() {
        currentDrive.forceReload()
    }

    /**
     * Both the jabber id and the untrimmed active path must match for a status change to apply.
     */
    private fun isActiveDrive(jabberId: String, drivePath: String): Boolean {
        if(currentDrive.jabberId != jabberId) return false
        if(drivePath != currentDrive.activePath()) return false
        return true
    }

    /**
     * INVISIBLE keeps the list's layout space while the info and name texts cover it.
     */
    private fun showInfo(infoMsg: String) {
        txtViewInfo.visibility = View.VISIBLE
        txtViewName.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE
        txtViewInfo.text = infoMsg
    }

    /**
     * refresh() runs last, so an empty drive switches straight back to the No Files text.
     */
    private fun showList() {
        recyclerView.visibility = View.VISIBLE
        txtViewInfo.visibility = View.INVISIBLE
        txtViewName.visibility = View.INVISIBLE

        txtViewInfo.text = ""
        refresh()
    }

    private fun inActiveDirectoryColor() = Color.GRAY
    private fun activeDirectoryColor() = ContextCompat
        .getColor(myActivity, R.color.colorUtilAccent)

    /**
     * Rebuilds the breadcrumb from the active path split on backslashes. For Root\A\B it adds
     * crumbs with paths Root, Root\A and Root\A\B, and colours only B as active. It pushes empty
     * history stacks for Root and Root\A, so going back pops an entry for each parent. No stack is
     * added for B, the directory whose files are loaded.
     */
    private fun addPaths() {
        currentDrive.clearPaths()
        var initialPath = ""
        val drivePaths = currentDrive.activePath().split("\\")

        val lastIndex = drivePaths.size - 1
        for((index, d) in drivePaths.withIndex()) {

            if(index == 0) initialPath = d
            else initialPath = "${initialPath}\\${d}"

            val pathView = PathView(inflater
                .inflate(R.layout.layout_drive_pathview, linearLayoutHSVRoot, false))

            pathView.path = initialPath
            pathView.txtViewName.text = d
            pathView.txtViewName.setTextColor(if (lastIndex == index)
                activeDirectoryColor() else inActiveDirectoryColor())
            linearLayoutHSVRoot.addView(pathView.view)
            currentDrive.addPathView(pathView)

            if(lastIndex != index) currentDrive.addEmptyHistoryStackAtPath(initialPath)
        }

        horizontalSV.fullScroll(View.FOCUS_RIGHT)
        // The bar height is set directly here, while addPathView animates it open.
        linearLayoutHSVRoot.layoutParams.height = resources
            .getDimension(R.dimen.value_util_50).toInt()
        linearLayoutHSVRoot.requestLayout()
    }

    /**
     * Adds one crumb and makes it the active directory. For a non-root name, pushPath runs before
     * appendDirectory, and setFilesFromHistory later pops that entry with popPath. The Root crumb
     * triggers no load; itemClicked adds the folder crumb right after it, and that crumb's
     * makeLastDirectoryActive() requests the files.
     */
    private fun addPathView(pathName: String) {
        if(pathName != txtRoot) currentDrive.pushPath()
        currentDrive.appendDirectory(pathName)

        val pathView = PathView(inflater
            .inflate(R.layout.layout_drive_pathview, linearLayoutHSVRoot, false))

        // Read after appendDirectory, so the crumb stores the path that includes its own name.
        pathView.path = currentDrive.activePath()
        pathView.txtViewName.text = pathName
        pathView.txtViewName.setTextColor(activeDirectoryColor())

        // Checked before addPathView below, so a count of 0 means the bar is collapsed and must
        // animate open to its full height.
        if(currentDrive.pathViewCount() == 0) {
            AnimationUtil.viewHeightAnimation(linearLayoutHSVRoot, 0, resources.getDimension(
                R.dimen.value_util_50).toInt())
        }
        linearLayoutHSVRoot.addView(pathView.view)
        ActivityUtil.showViewAnimation(pathView.view, true, null, 500)
        // Posted so the scroll runs after the new crumb is laid out and its width is counted.
        horizontalSV.post{
            horizontalSV.fullScroll(View.FOCUS_RIGHT)
        }
        // Greys all earlier crumbs. The new crumb is not yet in the list and keeps its active
        // colour.
        setDisableColorForDirectory()
        currentDrive.addPathView(pathView)
        if(pathName != txtRoot) makeLastDirectoryActive()
    }

    /**
     * With two or fewer crumbs, such as Root plus one folder, going back returns to the drive
     * root. Otherwise the last crumb fades out and its directory is stripped from the active path.
     * Either way, files are then restored from history or requested again.
     */
    private fun removeLastPathView() {
        val pathViews = currentDrive.listPathView
        if(pathViews.size <= 2) {
            resetToDriveRoot()
        }else {
            // The crumb leaves the list at once, but its view is removed from the bar only when
            // the fade-out ends.
            val last = pathViews.removeAt(pathViews.size - 1)
            ActivityUtil.showViewAnimation(last.view, false, object: MyAnimationAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    linearLayoutHSVRoot.removeView(last.view)
                }
            }, 500)
            currentDrive.updateActivePath(removeLastDirectoryFromDrivePath(
                currentDrive.activePath()))
        }

        setDisableColorForDirectory()
        setFilesFromHistory()
    }

    /**
     * A popped history stack restores its cached file list without a server request. With no
     * stack, the directory is loaded again through makeLastDirectoryActive().
     */
    private fun setFilesFromHistory() {
        val stack = currentDrive.popPath()
        if(stack != null) {
            currentDrive.clearFiles()
            currentDrive.addToFiles(stack.list)
            showList()
            makeLastDirectoryActive(false)
        }else {
            makeLastDirectoryActive()
        }
    }

    /**
     * Same as setFilesFromHistory, but popToLast supplies the stack.
     */
    private fun setRootFile() {
        val stack = currentDrive.popToLast()
        if(stack != null) {
            currentDrive.clearFiles()
            currentDrive.addToFiles(stack.list)
            showList()
            makeLastDirectoryActive(false)
        }else {
            makeLastDirectoryActive()
        }
    }

    /**
     * Clears crumbs and collapses the bar, and sets the active path to "". It does not load files;
     * callers reload or restore from history themselves.
     */
    private fun resetToDriveRoot() {
        currentDrive.clearPaths()
        AnimationUtil.viewHeightAnimation(linearLayoutHSVRoot,
            resources.getDimension(R.dimen.value_util_50).toInt(), 0)
        linearLayoutHSVRoot.removeAllViews()
        currentDrive.updateActivePath("")
    }

    private fun setDisableColorForDirectory()
    {
        currentDrive.listPathView.forEach {
            it.txtViewName.setTextColor(inActiveDirectoryColor())
        }
    }

    /**
     * Highlights the last crumb. With request true, the default, it also asks the drive to load
     * that directory.
     */
    private fun makeLastDirectoryActive(request: Boolean = true)
    {
        val list = currentDrive.listPathView
        if(list.size > 0) list[list.size - 1].txtViewName.setTextColor(activeDirectoryColor())

        if(request) currentDrive.loadSubDirectory()
    }

    /**
     * Each call creates a new dialog and replaces the reference, so only the latest one can be
     * dismissed.
     */
    private fun showLoadingView() {
        loadingAlertView = LoadingAlertView(myActivity)
        loadingAlertView?.show()
    }

    private fun dismissLoadingView() {
        loadingAlertView?.dismiss()
    }

    /**
     * Handles the drive_file_received broadcast. It is ignored unless the key matches the file
     * last tapped in itemClicked.
     */
    private fun openFile(fileKey: String) {
        val drvFile = selectedDriveFile ?: return
        if(drvFile.fileKey != fileKey) {
            return
        }

        dismissLoadingView()

        // A pending Download (downloadFileKey set) saves the received file instead of opening it.
        // A pending key for another file is cleared and this file opens as usual.
        if(downloadFileKey != null) {
            if(downloadFileKey == drvFile.fileKey) {
                AsyncSave(myActivity).execute(drvFile)
                downloadFileKey = null
                return
            }
            downloadFileKey = null
        }

        // Photos open in the drive viewer by jabber id and key. Other files open through a view
        // intent for their stored copy.
        if(drvFile.isPhoto()) {
            ActivityDriveFileViewer.open(myActivity, currentDrive.jabberId, drvFile.fileKey)
        }else {
            try {
                val intent = FileUtil.openFile(myActivity, drvFile.storageFile(), false)
                myActivity.startActivity(intent)
            }catch (e: ActivityNotFoundException) {
                ActivityUtil.showDialog(
                    myActivity, "Please Install necessary application to Open the file.",
                    "Info", "Ok")
            }
        }
    }

    /**
     * Applies only to the pending file. It clears a pending download so a later open is not saved
     * by mistake.
     */
    private fun showError(fileKey: String, msg: String) {
        val drvFile = selectedDriveFile ?: return
        if(drvFile.fileKey != fileKey) {
            return
        }

        dismissLoadingView()
        downloadFileKey = null
        ActivityUtil.showDialog(myActivity, msg, "Info")
    }

    /**
     * The list entries map by position: 0 is upload and 1 is create folder.
     */
    private fun addButtonClicked() {
        if(!verifyPermission()) return

        AlertDialog.Builder(myActivity).apply {
            setItems(arrayOf(txtUploadFile, txtCreateFolder)) {_, i ->
                when(i) {
                    0 -> openFilePicker()
                    1 -> createFolder()
                }
            }
        }.create().show()
    }

    /**
     * Preselects the stored choices, with Name and Ascending as defaults. Any stored category
     * other than Name or Date shows as Size, and any type other than Ascending shows as
     * Descending. OK saves both values and reloads; Cancel saves nothing.
     */
    private fun sortByClicked() {
        val view = inflater
            .inflate(R.layout.layout_drive_sortby, null, false)
        val categoryGroup = view
            .findViewById<RadioGroup>(R.id.layout_drive_sortby_radio_group_category)
        val typeGroup = view
            .findViewById<RadioGroup>(R.id.layout_drive_sortby_radio_group_type)

        // This key string must match the one written on the OK path exactly, or the saved category
        // is never read back.
        when(DriveSortBy.sortByFromInt(outputDrive.getIntValue(
            "pref_drive_sortby_category)", DriveSortBy.Name.typeValue()))) {
            DriveSortBy.Name -> {
                categoryGroup.check(R.id.layout_drive_sortby_radio_group_category_name)
            }

            DriveSortBy.Date -> {
                categoryGroup.check(R.id.layout_drive_sortby_radio_group_category_date)
            }

            else -> {
                categoryGroup.check(R.id.layout_drive_sortby_radio_group_category_size)
            }
        }

        when(DriveSortType.sortTypeFromValue(outputDrive.getIntValue(
            "pref_drive_sortby_type", DriveSortType.Ascending.typeValue()))) {
            DriveSortType.Ascending -> {
                typeGroup.check(R.id.layout_drive_sortby_radio_group_type_ascending)
            }

            else -> {
                typeGroup.check(R.id.layout_drive_sortby_radio_group_type_descending)
            }
        }

        AlertDialog.Builder(ActivityUtil.getDialogThemeWrapper(myActivity)).apply {
            setTitle(txtSortBy)
            setView(view)
            setPositiveButton("Ok") { _, _ ->
                val by = when(categoryGroup.checkedRadioButtonId) {
                    R.id.layout_drive_sortby_radio_group_category_name -> {
                        DriveSortBy.Name.typeValue()
                    }

                    R.id.layout_drive_sortby_radio_group_category_date -> {
                        DriveSortBy.Date.typeValue()
                    }

                    else -> {
                        DriveSortBy.Size.typeValue()
                    }
                }

                // Any checked state other than the ascending button, including none, saves
                // Descending.
                val type = if (typeGroup.checkedRadioButtonId ==
                    R.id.layout_drive_sortby_radio_group_type_ascending) {
                    DriveSortType.Ascending.typeValue()
                } else {
                    DriveSortType.Descending.typeValue()
                }

                outputDrive.saveToPreference("pref_drive_sortby_category)", by)
                outputDrive.saveToPreference("pref_drive_sortby_type", type)

                reload()
            }

            setNegativeButton("Cancel", null)
        }.create().show()
    }

    /**
     * Shows a dialog by default, or a toast when showAsToast is true, and returns false whenever
     * the drive's permission is off.
     */
    private fun verifyPermission(showAsToast: Boolean = false): Boolean {
        if(!currentDrive.isPermissionEnabled()) {
            if(showAsToast) {
                ActivityUtil.showToastMessage(myActivity, "Permission denied.")
            }else {
                ActivityUtil.showDialog(myActivity, "Permission denied.", "Info")
            }
            return false
        }

        return true
    }

    /**
     * Upload starts in ActivityDriveRecent for this drive's jabber id.
     */
    private fun openFilePicker() {
        ActivityDriveRecent.open(myActivity, true,
            currentDrive.jabberId)
    }

    /**
     * The name is trimmed. An empty name or one failing isFolderNameValid(maxLength = 500) gets
     * the same Name not valid dialog. Otherwise AsyncCreateFolder receives currentDrive.
     */
    private fun createFolder() {
        val theme = outputDrive.getMyDialogTheme(myActivity)
        val editText = EditText(myActivity)
        AlertDialog.Builder(theme).apply {
            setTitle("New folder")

            val padding = myActivity.resources
                .getDimension(R.dimen.value_util_5).toInt()

            val frameLayout = FrameLayout(myActivity)
            frameLayout.setPadding(padding, padding, padding, padding)
            editText.hint = "Enter the name"
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType
                .TYPE_TEXT_FLAG_CAP_SENTENCES
            frameLayout.addView(editText, LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            setView(frameLayout)
            setPositiveButton(txtCreate) { _, _ ->
                val fName = editText.text.toString().trim()
                if(fName.isNotEmpty()) {
                    if(fName.isFolderNameValid(maxLength = 500)) {
                        AsyncCreateFolder(myActivity, fName).execute(currentDrive)
                    }else {
                        ActivityUtil.showDialog(myActivity, "Name not valid!", "Info")
                    }
                }else {
                    ActivityUtil.showDialog(myActivity, "Name not valid!", "Info")
                }
            }

            setNegativeButton(txtCancel, null)
        }.create().show()

        // Focus and keyboard are posted 200 ms after show() so they act on the displayed dialog.
        Handler(Looper.getMainLooper()).postDelayed({
            editText.requestFocus()
            ActivityUtil.showKeyboard(myActivity, editText)
        }, 200)
    }

    /**
     * When the drive reports more files to fetch, an empty placeholder file is appended.
     * getItemViewType shows it as the loading row. With 20 files, the placeholder goes to index 20
     * and the count becomes 21.
     */
    private fun scrollToEnd() {
        if(currentDrive.loadMoreFiles()) {
            currentDrive.addEmptyToFiles()
            driveAdapter.notifyItemInserted(currentDrive.getFilesCount() - 1)
        }
    }

    /**
     * Unknown keys and files missing from the list are ignored. The index is read before removal
     * so the adapter gets the old position.
     */
    private fun removeFile(fileKey: String) {
        val driveFile = currentDrive.getFile(fileKey) ?: return
        val index = currentDrive.indexOfFiles(driveFile)
        if(index > -1) {
            currentDrive.removeFromFiles(driveFile)
            driveAdapter.notifyItemRemoved(index)
        }
    }

    /**
     * Renames the file object in place and rebinds only its row.
     */
    private fun fileRenamed(fileKey: String, fName: String) {
        val driveFile = currentDrive.getFile(fileKey) ?: return
        driveFile.setNewFileName(fName)
        val index = currentDrive.indexOfFiles(driveFile)
        if(index > -1) {
            driveAdapter.notifyItemChanged(index)
        }
    }

    /**
     * Folders are looked up by path, not by file key.
     */
    private fun folderRenamed(folderPath: String, folderName: String) {
        val driveFile = currentDrive.getFolder(folderPath) ?: return
        driveFile.setNewFolderName(folderName)
        val index = currentDrive.indexOfFiles(driveFile)
        if(index > -1) {
            driveAdapter.notifyItemChanged(index)
        }
    }

    private fun showDeleteAlert(driveFile: DriveFile) {

        val theme = outputDrive.getMyDialogTheme(myActivity)
        AlertDialog.Builder(theme).apply {
            setTitle(txtDelete)
            // The prompt names the stored file name. The row is only removed later, by removeFile.
            setMessage("${driveFile.storageFileName()}?")
            setPositiveButton(txtDelete) { _, _ ->
                AsyncDelete(myActivity).execute(driveFile)
            }

            setNegativeButton(txtCancel, null)
        }.create().show()
    }

    private fun clearDriveCache() {
        val theme = outputDrive.getMyDialogTheme(myActivity)
        AlertDialog.Builder(theme).apply {
            setTitle("Clear Cache")
            setMessage("Document cache will be cleared.")
            setPositiveButton(txtClear) { _, _ ->
                AsyncClearCache().execute()
            }

            setNegativeButton(txtCancel, null)
        }.create().show()
    }

    private fun openUpload() {
        ActivityDriveRecent.open(myActivity)
    }

    private fun openCache() {
        ActivityDriveCache.open(myActivity)
    }

    /**
     * My and room drives open their own trash. All and SharedToMe use the My drive's readable name
     * as both jabber id and header.
     */
    private fun openTrash() {
        val jabberId: String
        val headerText: String
        if(currentDrive.isMy() || currentDrive.isRoom()) {
            jabberId = currentDrive.jabberId
            headerText = currentDrive.name
        }else {
            jabberId = DriveType.My.readableName()
            headerText = DriveType.My.readableName()
        }

        ActivityTrash.open(myActivity, jabberId, headerText)
    }

    private fun validDriveServer(): Boolean {
        return Server.isServerVersion2_0_20_And_Above(myActivity,
            outputDrive.serverVersion(),"2.0.20", true)
    }

    private fun openSharedUsers(driveFile: DriveFile) {
        if(!Server.isServerVersion2_0_20_And_Above(myActivity,
            outputDrive.serverVersion(),"2.0.20", true)) return
        ActivitySharedUsers.open(myActivity, currentDrive.jabberId,
            driveFile.fileKey, driveFile.fileName)
    }

    /**
     * Prefills the current name and selects the part to edit. For a folder that is the whole name.
     * For a file it is the length returned by Util.stripExtension, so if that returns report for
     * report.pdf, characters 0 to 6 are selected. Invalid or empty input shows the alert, which is
     * posted after timeDelay like the rename itself.
     */
    private fun showRename(driveFile: DriveFile) {
        val theme = outputDrive.getMyDialogTheme(myActivity)
        val editDialog = EditDialogBox(theme, myActivity, "Rename")
        val editText = editDialog.getEditText()
        editText.hint = txtTypeName

        editDialog.setPositiveButton(myActivity.resources.getString(R.string.drive_rename)) {_, _ ->
            val text = editText.text.toString().trim()
            if(text.isEmpty()) showRenameAlert()
            else if(!text.isFolderNameValid(maxLength = 500)) showRenameAlert()
            else {
                handler.postDelayed({
                    AsyncRename(myActivity, text).execute(driveFile)
                }, timeDelay.toLong())
            }
        }

        editDialog.setNegativeButton(txtCancel, null)
        editDialog.show()

        val fileName: String; val selectionLength: Int
        if(driveFile.isFolder()) {
            fileName = driveFile.folderName
            selectionLength = fileName.length
        }else {
            fileName = driveFile.fileName
            selectionLength = Util.stripExtension(fileName).length
        }

        editText.setText(fileName)
        // Posted after timeDelay so the selection applies once the dialog is on screen.
        handler.postDelayed({
            editText.setSelection(0, selectionLength)
        }, timeDelay.toLong())
    }

    private fun showRenameAlert() {
        handler.postDelayed({
            ActivityUtil.showDialog(myActivity, "Name not valid!", "Info")
        }, timeDelay.toLong())
    }

    private fun openVersions(driveFile: DriveFile) {
        if(!validDriveServer()) return
        ActivityVersions.open(myActivity, currentDrive.jabberId, driveFile.fileKey,
            driveFile.fileName)
    }

    /**
     * Passing false keeps the breadcrumb and skips the reload. itemClicked does this when opening
     * a folder from results, then builds the path itself.
     */
    private fun clearSearch(resetToRoot: Boolean = true) {
        currentDrive.clearSearch()
        if (resetToRoot) {
            resetToDriveRoot()
            reload()
        }
    }

    /**
     * Rows come straight from currentDrive by position. Placeholder entries marked emptyFile use
     * the loading layout; all others use the file layout.
     */
    private inner class DriveFileAdapter :
        RecyclerView.Adapter<DriveFileAdapter.ViewHolder>() {

        private var viewTypeItem = 0
        private val viewTypeLoading = 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if(viewType == viewTypeLoading) {
                val view2 = inflater
                    .inflate(R.layout.layout_drive_loading_item, parent, false)
                LoadingViewHolder(view2)
            }else {
                val view1 = inflater
                    .inflate(R.layout.layout_drive_file, parent, false)
                FileViewHolder(view1)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return currentDrive.getFilesCount()
        }

        override fun getItemViewType(position: Int): Int {
            val driveFile = currentDrive.getFile(position)
            return if(driveFile.emptyFile) viewTypeLoading else viewTypeItem
        }

        /**
         * Both row kinds share bind(position), so onBindViewHolder needs no type check.
         */
        abstract inner class ViewHolder : RecyclerView.ViewHolder {

            constructor(itemView: View) : super(itemView)
            abstract fun bind(position: Int)
        }

        /**
         * Row clicks run itemClicked after a 200 ms post; the option icon opens the popup menu.
         */
        inner class FileViewHolder : ViewHolder {

            private val driveFileHolder: DriveFileHolder

            constructor(itemView: View) : super(itemView) {
                driveFileHolder = DriveFileHolder(itemView)
                itemView.setBackgroundResource(R.drawable.util_ripple_listitem_effect)
                itemView.setOnClickListener {
                    handler.postDelayed({itemClicked()}, 200)
                }
                driveFileHolder.imgViewOption.setOnClickListener {
                    showOptions(it)
                }
            }

            /**
             * Reassigned on every bind, so click and menu handlers act on whichever file the row
             * shows now.
             */
            private lateinit var driveFile: DriveFile
            private lateinit var spn: SpannableStringBuilder

            /**
             * Folders show their name. While a search is active, they also show a detail line
             * built from txtRoot and directoryPathInServer(). Files show size and, when not the
             * user's own, readableRole after a dash.
             */
            override fun bind(position: Int) {
                driveFile = currentDrive.getFile(position)
                if(driveFile.isFolder()) {
                    driveFileHolder.txtViewName.text = driveFile.folderName
                    if(currentDrive.searchValue().isNotEmpty()) {
                        val txtViewDetail = driveFileHolder.txtViewDetail
                        txtViewDetail.visibility = View.VISIBLE
                        txtViewDetail.text = "$txtRoot\\${driveFile.directoryPathInServer()}"
                    }else {
                        driveFileHolder.txtViewDetail.visibility = View.GONE
                    }
                }else {
                    driveFileHolder.txtViewName.text = driveFile.fileName
                    spn = SpannableStringBuilder()
                    // The group icon appears only for a file that is not a room file, is shared
                    // with others, and is viewed outside a shared drive.
                    if(driveFile.isRoomFile() ||
                            !driveFile.sharedWithOthers() ||
                            currentDrive.isShared()) {
                        spn.append("${driveFile.sizeToString()}")
                    }else {
                        // The ten spaces appended next are covered by the bitmap as one span;
                        // bmpGroup is set in onCreate.
                        val imageSpan = ImageSpan(myActivity, bmpGroup!!)
                        spn.append("          ", imageSpan,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spn.append(" ${driveFile.sizeToString()}")
                    }

                    if(!driveFile.isMyFile()) {
                        spn.append(" - ${driveFile.readableRole()}")
                    }


                    driveFileHolder.txtViewDetail.text = spn
                    driveFileHolder.txtViewDetail.visibility = View.VISIBLE
                }

                driveFileHolder.imgViewThumb.setImageResource(driveFile.miniThumb)
            }

            /**
             * Folders and files take different paths. Tapping a folder in search results leaves
             * the search and jumps to its full path. Otherwise tapping a folder at the root adds
             * the Root crumb before the folder crumb. In picker mode a file tap asks to share it
             * and returns its path, name and modified date to the caller. Any other file tap
             * starts a download whose result arrives as a broadcast.
             */
            private fun itemClicked(forceOpen: Boolean = false) {
                if(driveFile.isFolder()) {

                    if(currentDrive.searchValue().isNotEmpty()) {
                        clearSearch(false)
                        // With subFolder A\B the active path becomes Root\A\B, and addPaths builds
                        // three crumbs.
                        val dirPath = "${txtRoot}\\${driveFile.subFolder}"
                        currentDrive.updateActivePath(dirPath)

                        addPaths()
                        makeLastDirectoryActive(true)
                        return
                    }

                    if(currentDrive.isRootDirectory()) addPathView(txtRoot)

                    addPathView(driveFile.folderName)
                } else if(!forceOpen && pickerMode) {
                    ActivityUtil.showConfirmationDialog(myActivity,
                    "Share to '${myActivity.intent
                        .getStringExtra("com.privalia.outputdrive.displayName")!!}'",
                    driveFile.fileName, "Share Link", txtCancel) { _, _ ->
                        myActivity.setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("com.privalia.outputdrive.drivePath", driveFile.path())
                            putExtra("com.privalia.outputdrive.driveFileName", driveFile.fileName)
                            putExtra("com.privalia.outputdrive.modifiedDate",
                                driveFile.modifiedDate)
                        })
                        myActivity.finish()
                    }
                }else {
                    // Watching on the local copy stops before the download replaces it, and the
                    // file is remembered so openFile and showError can match the reply.
                    outputDrive.stopWatching(driveFile.storageFile().absolutePath)
                    selectedDriveFile = driveFile
                    outputDrive.downloadDriveFile(driveFile)
                    showLoadingView()
                }
            }

            /**
             * Builds the menu from titles. Open needs isHubCake(). Folders get Rename with
             * isHubCake(). Every file gets Download, and own files or qualifying room files get
             * Shared Users, Rename and Versions with isHubCake(). Delete depends only on
             * isPermissionToDelete(). Clicks are dispatched by comparing titles.
             */
            private fun showOptions(view: View) {
                val popupMenu = PopupMenu(myActivity, view)
                val menu = popupMenu.menu
                // This local resource string shadows the class's txtDelete constant; the menu uses
                // the resource text, and showDeleteAlert uses the constant.
                val txtDelete = myActivity.resources.getString(R.string.drive_delete)
                val txtDownload = myActivity.resources.getString(R.string.drive_download)
                val txtSharedUsers = myActivity.resources.getString(R.string.drive_shared_users)
                val txtRename = myActivity.resources.getString(R.string.drive_rename)
                val txtVersions = myActivity.resources.getString(R.string.drive_versions)
                val txtOpen = myActivity.resources.getString(R.string.drive_open)

                if(outputDrive.isHubCake()) menu.add(txtOpen)

                when {
                    driveFile.isFolder() -> {
                        if(outputDrive.isHubCake()) menu.add(txtRename)
                    }

                    else -> {
                        menu.add(resources.getString(R.string.drive_download))
                        if(driveFile.isMyFile()) {
                            if(outputDrive.isHubCake()) {
                                menu.add(txtSharedUsers)
                                menu.add(txtRename)
                                menu.add(txtVersions)
                            }
                        } else if(driveFile.isRoomFile()) {
                            // Room files can be managed by their creator, an owner, an admin or a member with room rights
                            if((driveFile.isCreatedByMe() ||
                                driveFile.role.isOwner() || outputDrive.isRoleAdmin() ||
                                (driveFile.role.isNone() && outputDrive
                                    .haveRightsInRoom(driveFile.validJabberId())))) {
                                if(outputDrive.isHubCake()) {
                                    menu.add(txtSharedUsers)
                                    menu.add(txtRename)
                                    menu.add(txtVersions)
                                }
                            }
                        }
                    }
                }

                if(driveFile.isPermissionToDelete()) menu.add(txtDelete)

                popupMenu.setOnMenuItemClickListener {
                    when(it.title) {

                        txtOpen -> {
                            // Open runs after a 500 ms post.
                            handler.postDelayed({itemClicked(true)}, 500)
                        }

                        txtDownload -> {
                            // The key is set before itemClicked(true) so the received file is
                            // saved rather than opened.
                            downloadFileKey = driveFile.fileKey
                            itemClicked(true)
                        }

                        txtDelete -> {
                            showDeleteAlert(driveFile)
                        }

                        txtSharedUsers -> {
                            openSharedUsers(driveFile)
                        }

                        txtRename -> {
                            showRename(driveFile)
                        }

                        txtVersions -> {
                            openVersions(driveFile)
                        }
                    }

                    true
                }

                popupMenu.show()
            }
        }

        /**
         * Placeholder row for the next page; its layout needs no data.
         */
        inner class LoadingViewHolder : ViewHolder {

            constructor(itemView: View) : super(itemView)
            override fun bind(position: Int) {
                //do nothing
            }
        }
    }

    /**
     * One breadcrumb item. path holds the full path up to and including this crumb, and a click
     * returns to that directory.
     */
    private inner class PathView(view: View)
        : PathViewHolder(view) {

        var path = ""

        init {
            view.setOnClickListener {
                pathViewClicked()
            }
        }

        /**
         * A click on the active crumb does nothing. The Root crumb resets the bar and restores the
         * popToLast stack. Any other crumb drops every crumb after it, with its history entry,
         * then restores its own files. With crumbs Root, A, B, C, tapping A removes B and C.
         */
        private fun pathViewClicked() {
            if(currentDrive.activePath() == path) return

            if(path == txtRoot) {
                resetToDriveRoot()
                setRootFile()
            } else {

                val pathViewIndex = currentDrive.indexOfPathView(this)
                val pathViews = currentDrive.listPathView
                val toBeRemove = arrayListOf<PathView>()
                for(i in (pathViewIndex + 1) until pathViews.size) {
                    // The cast holds because addPaths and addPathView only add PathView instances
                    // to listPathView.
                    val pV = pathViews[i] as PathView
                    toBeRemove.add(pV)
                    linearLayoutHSVRoot.removeView(pV.view)
                    currentDrive.removeHistoryFile(pV.path)
                }

                // The list is trimmed after the loop so the indices used inside it stay valid.
                pathViews.removeAll(toBeRemove)
                currentDrive.updateActivePath(path)
                setFilesFromHistory()
            }
        }
    }

    /**
     * Shows a loading dialog, fetches room names in the background, then offers the chooser. The
     * chosen name is saved to preferences and the fragment switches drives through setupDrive.
     */
    private inner class AsyncProject : CoroutineAsyncTask<String, Int, Boolean>() {

        private lateinit var loadingAlertView: LoadingAlertView
        private lateinit var arrayNames: Array<String>

        override fun onPreExecute() {
            super.onPreExecute()

            loadingAlertView = LoadingAlertView(requireActivity())
            loadingAlertView.show()
        }

        override fun doInBackground(vararg params: String?): Boolean {
            // Rooms are fetched again on each toolbar tap, so setupDrive later looks names up in
            // fresh data.
            mapRooms = outputDrive.getAllRoomNameAndKey()

            val roomNames = mapRooms.keys.toMutableList<String>()
            // The three fixed drives go first, then room names. Rooms named X and Y give My, All,
            // SharedToMe, X, Y, using each type's readable name.
            roomNames.add(0, DriveType.My.readableName())
            roomNames.add(1, DriveType.All.readableName())
            roomNames.add(2, DriveType.SharedToMe.readableName())

            arrayNames = roomNames.toTypedArray()

            try {
                // The background thread pauses 500 ms before the chooser appears; an interruption
                // is ignored.
                Thread.sleep(500)
            }catch (e: Exception) {

            }

            return true
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            loadingAlertView.dismiss()

            AlertDialog.Builder(requireActivity()).apply {

                // -1 preselects no entry. Choosing one closes the dialog at once.
                setSingleChoiceItems(arrayNames as Array<CharSequence?>, -1) { dialog, which ->
                    dialog.dismiss()
                    selectedProjectName = arrayNames[which]

                    setToolbarSubtitle(selectedProjectName)

                    outputDrive.saveToPreference(
                        "pref_drive_selected_project", selectedProjectName)

                    setupDrive()
                }

            }.create().show()
        }
    }

    /**
     * Any exception from clearing the cache yields false, which shows no message. Only success
     * shows a toast.
     */
    private inner class AsyncClearCache : CoroutineAsyncTask<String, Int, Boolean>() {
        override fun doInBackground(vararg params: String?): Boolean {
            return try {
                outputDrive.clearDriveCache()
                true
            }catch (e: Exception) {
                false
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            if(result != null) {
                if(result) {
                    ActivityUtil.showToastMessage(myActivity, "Document cache cleared.")
                }
            }
        }
    }
}
