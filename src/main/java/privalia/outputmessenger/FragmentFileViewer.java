/*
 * Shows the files found in the received-files folder and in an older received-files folder, newest
 * first, and lets the user search, open, share and delete them. In picker mode, tapping a file and
 * confirming ends the activity with that file's path as its result. `onActivityCreated` starts
 * `AsyncLoadFiles`, which builds `receivedFileList` with thumbnails in the background; its post
 * step copies that list into `listFiles` and only then creates the adapter. Searching filters
 * `receivedFileList` and applies the result to `listFiles` in place through `setModel`. Deletes
 * update both lists, so `listFiles` and `filesAdapter` must exist before search or delete runs.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.AttachmentType;
import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.OUMFile;
import com.privalia.srimaxutility.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import viewholder.FileRowHolder;

public class FragmentFileViewer extends ParentFragment {

    private Activity myActivity = null;
    private MyApplication myApplication = null;
    private Resources myResources = null;
    private LayoutInflater inflater = null;

    /**
     * Full set of loaded files, newest first; search always filters from this list, so it must
     * keep every file still on disk.
     */
    private ArrayList<OUMFile> receivedFileList = null;
    /**
     * Rows the adapter shows, read directly by `bind` and `getItemCount`; starts as a copy of
     * `receivedFileList` and is then changed in place by search and deletes.
     */
    private ArrayList<OUMFile> listFiles = null;
    /**
     * Switches row taps between opening and sending, and hides one toolbar item.
     */
    private boolean pickerMode = false;

    private Toolbar toolbar = null;
    private MenuItem searchItem = null;
    private TextView txtViewNoFiles = null;
    private RecyclerView recyclerView = null;
    private FilesAdapter filesAdapter = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = getActivity();
        myApplication = (MyApplication) myActivity.getApplication();
        myResources = myActivity.getResources();
        inflater = LayoutInflater.from(myActivity);

        Intent intent = myActivity.getIntent();
        if (intent != null) {
            // Stays false when the launching intent lacks this extra.
            pickerMode = intent.getBooleanExtra("privalia.outputmessenger.pickerMode", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fileviewer, container, false);
        toolbar = view.findViewById(R.id.layout_fileviewer_toolbar);
        toolbar.inflateMenu(R.menu.menu_files);
        // Returns true for every item, so taps on other menu items are consumed without any action
        // here.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_files_deleteall) {
                deleteAllFiles();
            }
            return true;
        });

        // Relies on menu order: the item at index 0 is cast to a `SearchView` action view, so
        // reordering `menu_files` breaks this cast.
        searchItem = toolbar.getMenu().getItem(0);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search Files");
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default `SearchView` handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchFile(newText);
                return true;
            }
        });

        // Hides the menu item at index 1 in picker mode.
        if (pickerMode) {
            toolbar.getMenu().getItem(1).setVisible(false);
        }

        txtViewNoFiles = view.findViewById(R.id.layout_fileviewer_nofiles_txtview);
        recyclerView = view.findViewById(R.id.layout_fileviewer_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.VERTICAL, false));
        // Passes the inflated root to the parent class.
        setRootView((ViewGroup) view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the view exists, because the task's post step sets the adapter
        // on `recyclerView` and retitles `toolbar`.
        AsyncLoadFiles asyncLoadFiles = new AsyncLoadFiles();
        asyncLoadFiles.execute(new String[0]);
    }

    /**
     * Gives the back key to the search box first: an expanded search is collapsed and false is
     * returned; otherwise true is returned and the key is left to the caller.
     */
    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        if (searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
            return false;
        }
        return true;
    }

    private void updateTitle() {
        // Counts the shown rows, so with 3 rows the title reads "Received Files (3)" and with none
        // it has no count.
        int count = listFiles.size();
        if (count != 0) {
            toolbar.setTitle("Received Files (" + count + ")");
        } else {
            toolbar.setTitle("Received Files");
        }
    }

    private void updateDisplay() {
        // Shows the empty-state text instead of the list when there are no rows.
        if (listFiles.size() == 0) {
            txtViewNoFiles.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            txtViewNoFiles.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void deleteAllFiles() {
        String title = "Delete All received files?";
        String positive = myResources.getString(R.string.delete);
        String negative = myResources.getString(R.string.cancel);
        // The dialog callback starts the background delete only after the user confirms.
        ActivityUtil.showConfirmationDialog(myActivity, title, null, positive, negative, (dialog, which) -> {
            AsyncDeleteAll asyncDeleteAll = new AsyncDeleteAll();
            asyncDeleteAll.execute(new String[0]);
        });
    }

    private void searchFile(String query) {
        // Matching is a case-insensitive substring test, so "rep" matches "Report.pdf", and an
        // empty query matches every file, which restores the full list.
        query = query.toLowerCase();
        ArrayList<OUMFile> oumFileList = new ArrayList<>();
        for (OUMFile oumFile : receivedFileList) {
            if (oumFile.filename.toLowerCase().contains(query)) {
                oumFileList.add(oumFile);
            }
        }
        // The filtered list is applied as a diff, not a swap, so the RecyclerView animates only
        // the rows that change.
        filesAdapter.setModel(oumFileList);
    }

    private class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {

        /**
         * Keeps the file from the last bind so click handlers act on whatever row the holder shows
         * now.
         */
        protected class ViewHolder extends RecyclerView.ViewHolder {

            private OUMFile oumFile = null;
            private FileRowHolder fileRowHolder;

            public ViewHolder(View view) {
                super(view);
                fileRowHolder = new FileRowHolder(view);
                view.setBackgroundResource(R.drawable.ripple_listitem_effect);
                // In picker mode a tap asks to send the file; otherwise it opens the file. A long
                // press shows the matching action list.
                view.setOnClickListener(v -> {
                    if (pickerMode) {
                        showSendFileAlert();
                    } else {
                        openFile();
                    }
                });
                view.setOnLongClickListener(v -> {
                    if (pickerMode) {
                        showPickerModeList();
                    } else {
                        showList();
                    }
                    return true;
                });
            }

            protected void bind(int position) {
                // Position indexes `listFiles`, the filtered rows, not `receivedFileList`.
                oumFile = listFiles.get(position);
                fileRowHolder.txtViewName.setText(oumFile.filename);
                fileRowHolder.txtViewSize.setText(oumFile.sizeStringFormat());
                fileRowHolder.imgViewThumb.setImageBitmap(oumFile.bmp);
            }

            private void openFile() {
                // Photos open in the in-app viewer; other files go to an external app through a
                // view intent whose MIME type comes from the file extension.
                if (oumFile.isPhoto()) {
                    ActivityPhotoViewer.openPhoto(myActivity, oumFile.filepath);
                } else {
                    try {
                        Uri uri = FileUtil.fileUri(myActivity, oumFile.file);
                        String mime = FileUtil.getMimeTypeFromFileExtension(uri);
                        Intent intent = FileUtil.getViewIntent();
                        intent.setDataAndType(uri, mime);
                        myActivity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        String message = "Please Install necessary application to Open the file.";
                        ActivityUtil.showDialog(myActivity, message,
                                myResources.getString(R.string.info),
                                myResources.getString(R.string.ok));
                    }
                }
            }

            private void showDeleteAlert() {
                String title = "Delete '" + oumFile.filename + "'";
                String positiveText = myResources.getString(R.string.delete);
                String negativeText = myResources.getString(R.string.cancel);
                ActivityUtil.showConfirmationDialog(myActivity, title, null, positiveText, negativeText, (dialog, which) -> {
                    // The index is read before removal so `notifyItemRemoved` gets the row's old
                    // position; removing from both lists keeps a later search from bringing the
                    // file back.
                    int position = listFiles.indexOf(oumFile);
                    listFiles.remove(oumFile);
                    receivedFileList.remove(oumFile);
                    notifyItemRemoved(position);
                    updateTitle();
                    final File file = oumFile.file;
                    // Deleting the file on disk is posted with no delay, after the list and title
                    // have already been updated.
                    Util.postRunnable(file::delete, 0L);
                });
            }

            private void shareFile() {
                Uri uri = FileUtil.fileUri(myActivity, oumFile.file);
                String mime = FileUtil.getMimeTypeFromFileExtension(uri);
                // Shares one file through `ACTION_SEND` with the content URI as `EXTRA_STREAM`,
                // shown through a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                myActivity.startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_file)));
            }

            private void showList() {
                AlertDialog.Builder builder = new AlertDialog.Builder(myApplication.getMyDialogTheme(myActivity));
                String[] items = {myResources.getString(R.string.share), myResources.getString(R.string.delete)};
                // `which` follows the order of `items`: 0 is share and 1 is delete.
                builder.setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            shareFile();
                            break;
                        case 1:
                            showDeleteAlert();
                            break;
                    }
                });
                builder.show();
            }

            private void showPickerModeList() {
                AlertDialog.Builder builder = new AlertDialog.Builder(myApplication.getMyDialogTheme(myActivity));
                String[] items = {"Open"};
                // The dialog has only one entry, so `which` is ignored.
                builder.setItems(items, (dialog, which) -> openFile());
                builder.show();
            }

            private void showSendFileAlert() {
                AlertDialog.Builder builder = new AlertDialog.Builder(myApplication.getMyDialogTheme(myActivity));
                builder.setTitle(oumFile.filename);
                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFile();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }

            private void sendFile() {
                Intent intent = new Intent();
                // The caller gets the file path under this extra key with `RESULT_OK`, and the
                // activity then finishes.
                intent.putExtra("privalia.outputmessenger.filepath", oumFile.filepath);
                myActivity.setResult(Activity.RESULT_OK, intent);
                myActivity.finish();
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.layout_file_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return listFiles.size();
        }

        /**
         * The three passes run in this order so that afterwards `listFiles` holds exactly
         * `newModels` in the same order. Example: with [a,b,c] and new [c,a], removal leaves
         * [a,c], no additions are needed, and the move pass moves a from 0 to 1, giving [c,a].
         */
        public void setModel(final List<OUMFile> newModels) {
            applyAndAnimateRemovals(newModels);
            applyAndAnimateAdditions(newModels);
            applyAndAnimateMovedItems(newModels);
        }

        private OUMFile removeItem(int position) {
            final OUMFile model = listFiles.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        private void addItem(int position, OUMFile model) {
            listFiles.add(position, model);
            notifyItemInserted(position);
        }

        private void moveItem(int fromPosition, int toPosition) {
            final OUMFile model = listFiles.remove(fromPosition);
            listFiles.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

        private void applyAndAnimateRemovals(List<OUMFile> newModels) {
            // Runs backwards so that removing index i does not shift the items still to be
            // checked.
            for (int i = listFiles.size() - 1; i >= 0; i--) {
                final OUMFile model = listFiles.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<OUMFile> newModels) {
            // After removals the remaining items keep their relative order, so inserting each
            // missing model at its target index places it correctly. Example: [b] with new [a,b,c]
            // becomes [a,b], then [a,b,c]. Presence is tested with `OUMFile.equals`.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final OUMFile model = newModels.get(i);
                if (!listFiles.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<OUMFile> newModels) {
            // Fills target positions from the end, moving each model from wherever it now sits.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final OUMFile model = newModels.get(toPosition);
                final int fromPosition = listFiles.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }
    }

    private class AsyncLoadFiles extends CoroutineAsyncTask<String, Integer, Boolean> {

        public AsyncLoadFiles() {
            // Each new load task replaces `receivedFileList` with a new list as soon as it is
            // constructed, before any background work starts.
            receivedFileList = new ArrayList<>();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The loading overlay stays up until `onPostExecute` dismisses it.
            showLoadingTransparentView(myActivity);
        }

        @Override
        public Boolean doInBackground(String... strings) {
            String folderPath = myApplication.getReceivedFilePath();
            File folder = new File(folderPath);
            // `listFiles` returns null when the folder is missing or cannot be read; hidden
            // entries are skipped.
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });

            // Append the files of the legacy received-files folder
            File oldFolder = myApplication.oldReceivedFileFolder();
            if (oldFolder.exists()) {
                File[] oldFiles = oldFolder.listFiles(pathname -> !pathname.isHidden());
                // Merges the two folders: if the main folder gave null, the old folder's array is
                // used as it is; otherwise, for example 3 main files and 2 old ones, the array
                // grows to 5 and the old files fill indexes 3 and 4.
                if (files == null) {
                    files = oldFiles;
                } else if (oldFiles != null) {
                    files = Arrays.copyOf(files, files.length + oldFiles.length);
                    System.arraycopy(oldFiles, 0, files, files.length - oldFiles.length, oldFiles.length);
                }
            }

            Bitmap bitmap;
            // One dimension value is used for both width and height, so every thumbnail is square.
            int thumbWidth = (int) myResources.getDimension(R.dimen.value_util_40);
            if (files != null && files.length > 0) {
                // Comparing o2 to o1 sorts by last-modified time in descending order, so the
                // newest file comes first.
                Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File file : files) {
                    OUMFile oumFile = new OUMFile(file);
                    // Photos and GIFs are decoded to a thumbnail directly. Other files first try a
                    // video frame; when that gives null, an icon is chosen by extension: doc, pdf,
                    // sheet, zip, or a generic file icon.
                    if (oumFile.isPhoto() || oumFile.isGif()) {
                        oumFile.bmp = BitmapUtil.getThumb(oumFile.filepath, thumbWidth, thumbWidth);
                    } else {
                        bitmap = ThumbnailUtils.createVideoThumbnail(oumFile.filepath, MediaStore.Images.Thumbnails.MINI_KIND);
                        if (bitmap == null) {
                            String ext = oumFile.ext;
                            if (AttachmentType.isDoc(ext)) {
                                bitmap = BitmapFactory.decodeResource(myResources, R.drawable.icon_doc);
                            } else if (AttachmentType.isPdf(ext)) {
                                bitmap = BitmapFactory.decodeResource(myResources, R.drawable.icon_pdf);
                            } else if (AttachmentType.isSheet(ext)) {
                                bitmap = BitmapFactory.decodeResource(myResources, R.drawable.icon_sheet);
                            } else if (AttachmentType.isZip(ext)) {
                                bitmap = BitmapFactory.decodeResource(myResources, R.drawable.icon_zip);
                            } else {
                                bitmap = BitmapFactory.decodeResource(myResources, R.drawable.icon_file_other);
                            }
                        }
                        // Video frames and fallback icons are both scaled to the same square size
                        // as photo thumbnails.
                        oumFile.bmp = BitmapUtil.scaleBitmap(bitmap, thumbWidth, thumbWidth);
                    }
                    receivedFileList.add(oumFile);
                }
            }
            // The result is always null and is not read by `onPostExecute`.
            return null;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dismissLoadingTransparentView();

            // Copying keeps `receivedFileList` whole while search and deletes reshape the shown
            // list.
            listFiles = new ArrayList<>(receivedFileList);
            // The adapter is created only here, so `filesAdapter` is null until the first load
            // finishes.
            filesAdapter = new FilesAdapter();
            recyclerView.setAdapter(filesAdapter);
            updateTitle();
            updateDisplay();
        }
    }

    private class AsyncDeleteAll extends CoroutineAsyncTask<String, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoadingTransparentView(myActivity);
        }

        @Override
        public Boolean doInBackground(String... strings) {
            // Deletes every loaded file, including any that a current search is hiding from the
            // list.
            if (receivedFileList.size() != 0) {
                for (OUMFile oumFile : receivedFileList) {
                    oumFile.delete();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dismissLoadingTransparentView();
            // Both lists are emptied together, and the adapter then redraws from the empty
            // `listFiles`.
            receivedFileList.clear();
            listFiles.clear();
            filesAdapter.notifyDataSetChanged();
            updateTitle();
            updateDisplay();
        }
    }
}
