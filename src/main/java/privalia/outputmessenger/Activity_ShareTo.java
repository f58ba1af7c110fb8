/*
 * Receives content that other apps share through ACTION_SEND or ACTION_SEND_MULTIPLE intents and
 * stores it on the application object: file paths go in app.selected_filePaths, text in
 * app.selectedtext and the chosen recipient in app.selected_jabberid. It then opens Activity_list
 * so the user can choose a recipient, and finishes itself. onCreate reads the intent extras and,
 * after a short delay on a Handler, sends streams to setFilePath and plain text to handleText, or
 * closes when neither is present. Paths that resolve inside the app's own data directory are
 * refused. initTopbar and initViewPager build a top bar with a toggleable search box and a tabbed
 * pager, and typed search text goes to the current ShareFragment.
 */
package privalia.outputmessenger;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.Util;

import dialogbox.MessageBox;

import general.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import panel.IconView;
import panel.ParentLayout;

import pushtimer.PushTimer;

import tabs.ShareAdapter;
import tabs.ShareFragment;
import tabs.ShareListener;

import userinterface.OMEditBox;

import viewpager.PagerSlidingTabStrip;

public class Activity_ShareTo extends FragmentActivity implements ViewPager.OnPageChangeListener, ShareListener, View.OnClickListener, TextWatcher {

    /**
     * TOTAL_FILE caps how many URIs one ACTION_SEND_MULTIPLE share may carry. The ID_ constants
     * are view ids that RelativeLayout rules (LEFT_OF, RIGHT_OF, BELOW) use as anchors.
     */
    private final short TOTAL_FILE=100;
    private final short ID_TOBBAR=2;
    private final short ID_IMG=3;
    private final short ID_PAGER_TAB=4;
    private final short ID_PAGER=5;
    private final short ID_LABEL=6;
    private final short ID_SEARCH=7;
    private final short ID_EDITBOX=8;

    private MyApplication app=null;
    private Resources resources=null;
    /**
     * params is scratch space, reassigned for each view built in initTopbar and initViewPager.
     * params_show and params_hide are the two layouts swapped onto the search box.
     */
    private RelativeLayout.LayoutParams params=null,params_show=null,params_hide=null;

    private ViewPager vPager=null;
    private PagerSlidingTabStrip pagertab=null;
    private ParentLayout parentlayout=null;
    private InputMethodManager inputmanager=null;
    private Handler handler=null;
    /**
     * extra is the launching intent and bundle holds its extras. setFilePath, handleText,
     * parseFile and setJabberId read both later, so onCreate must assign them before any of those
     * run.
     */
    private Intent extra=null;
    private Bundle bundle=null;
    private ShareAdapter sAdapter=null;
    /**
     * Holds the fragment of the selected page. Only onPageSelected assigns it, and
     * afterTextChanged sends search text to it.
     */
    private ShareFragment sFragment=null;

    private ImageView imgview=null;
    private TextView txtview=null;
    private IconView view_search=null;
    private OMEditBox editbox_search=null;

    public Activity_ShareTo() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app=(MyApplication)getApplication();
        resources=getResources();
        inputmanager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        handler=new Handler();

        extra=getIntent();
        // getExtras returns null when the intent has no extras; the first branch below handles
        // that case.
        bundle=extra.getExtras();

        parentlayout=new ParentLayout(this);
        setContentView(parentlayout);

        // Both layouts anchor the search box left of the search icon (ID_SEARCH) with the same
        // value_5 margins. They differ only in width: MATCH_PARENT when shown, WRAP_CONTENT when
        // hidden.
        params_show=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_show.addRule(RelativeLayout.LEFT_OF,ID_SEARCH);
        params_show.leftMargin=(short)resources.getDimension(R.dimen.value_5);
        params_show.topMargin=(short)resources.getDimension(R.dimen.value_5);

        params_hide=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_hide.addRule(RelativeLayout.LEFT_OF,ID_SEARCH);
        params_hide.leftMargin=(short)resources.getDimension(R.dimen.value_5);
        params_hide.topMargin=(short)resources.getDimension(R.dimen.value_5);

        // With no extras, or with neither EXTRA_STREAM nor EXTRA_TEXT, the activity closes after
        // 1000 ms. A stream or text share first calls PushTimer.stop(app) and is then processed
        // after 2000 ms. EXTRA_STREAM is checked first, so a share carrying both keys is handled
        // as a file.
        if (bundle == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            },1000);

        }else if(bundle.containsKey(Intent.EXTRA_STREAM)){
            PushTimer.stop(app);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFilePath();
                }
            }, 2000);

        }else if(bundle.containsKey(Intent.EXTRA_TEXT)){
            PushTimer.stop(app);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleText();
                }
            }, 2000);

        }else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            }, 1000);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


    }

    /**
     * The hidden state uses INVISIBLE, not GONE, so any state other than VISIBLE counts as hidden.
     */
    private boolean isSearchVisible(){
        if(editbox_search.getVisibility()==View.VISIBLE){
            return true;
        }

        return false;
    }

    /**
     * The label and icon are set to GONE so the MATCH_PARENT box can take their space. Focus and
     * the keyboard are requested right after the box becomes visible.
     */
    private void showSearchPanel(){
        editbox_search.setVisibility(View.VISIBLE);
        editbox_search.setLayoutParams(params_show);
        editbox_search.setHint("Search User");
        showKeyboard();

        txtview.setVisibility(View.GONE);
        imgview.setVisibility(View.GONE);
    }

    /**
     * Clearing the text fires afterTextChanged with an empty value, which calls
     * sFragment.refresh() to restore the unfiltered list. The visibility change and keyboard hide
     * are left to runnable, posted 2 ms later.
     */
    private void hideSearchPanel(){
        editbox_search.setLayoutParams(params_hide);
        editbox_search.setHint("");
        editbox_search.setText("");
        editbox_search.setLayoutParams(params_hide);
        handler.postDelayed(runnable,2);
    }

    /**
     * Second half of hideSearchPanel. It sets the box to INVISIBLE, the state onClick checks,
     * hides the keyboard using the box's window token, and shows the label and icon again.
     */
    private Runnable runnable = new Runnable(){
        public void run() {
            editbox_search.setVisibility(View.INVISIBLE);
            hideKeyboard();

            txtview.setVisibility(View.VISIBLE);
            imgview.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Focus is requested first because showSoftInput with SHOW_IMPLICIT acts on the view that has
     * focus.
     */
    private void showKeyboard(){
        editbox_search.requestFocus();
        inputmanager.showSoftInput(editbox_search,InputMethodManager.SHOW_IMPLICIT);

    }

    private void hideKeyboard(){
        inputmanager.hideSoftInputFromWindow(editbox_search.getWindowToken(),0);
    }

    /**
     * Clears any earlier selection. For ACTION_SEND, the single EXTRA_STREAM URI is resolved by
     * the first matching case: a contact URI is parsed through FileUtils; a private file URI is
     * refused; a valid, readable path from app.getFileDetail is added as is; anything else is
     * copied through parseFile. On success Activity_list opens, on failure a not-supported toast
     * shows, and in both cases close() runs at the end.
     */
    private void setFilePath(){
        app.selected_filePaths.clear();
        boolean _sucess=false;

        if (extra.getAction().equals(Intent.ACTION_SEND)) {
            Uri fileUri = (Uri)bundle.getParcelable(Intent.EXTRA_STREAM);

            // A contact URI counts as a success only when FileUtils.parseContact returns a path
            // that FileUtil.isValidPath accepts.
            if (Util.isContactUri(fileUri)) {
                FileUtils futils=FileUtils.getInstance();
                String filepath=futils.parseContact(fileUri);
                if(FileUtil.isValidPath(filepath)){
                    app.selected_filePaths.add(filepath);
                    _sucess=true;
                }

            }else if(isPrivateUri(fileUri)){
                _sucess=false;

            }else{
                try{
                    String filepath=app.getFileDetail(fileUri);
                    // The private-directory check runs before the readability check, so a readable
                    // file inside the app's data directory is still refused.
                    if(isPrivateFile(filepath)){
                        _sucess=false;

                    }else if(FileUtil.isValidPath(filepath) && FileUtil.canRead(filepath)){
                        app.selected_filePaths.add(filepath);
                        _sucess=true;

                    }else{
                        _sucess=parseFile(fileUri);
                    }

                }catch (Exception ex){
                    // Any exception while resolving the path falls back to copying the content
                    // through parseFile, which decides whether the share succeeds.
                    _sucess=parseFile(fileUri);
                }

            }

            if(_sucess){
                showMainActivity();

            }else{
                showToast(resources.getString(R.string.tranfer_content_not_supported));
            }

        }else if (extra.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> fileUris =bundle.getParcelableArrayList(Intent.EXTRA_STREAM);

            // Example: 101 URIs exceed TOTAL_FILE (100), so only a toast shows and nothing is
            // added; 100 URIs are accepted. Either way, control falls through to close() below.
            if(fileUris.size()>TOTAL_FILE){
                showToast("can not share more than " +TOTAL_FILE +" media items.");

            }else{
                try{
                    // Private URIs and private paths are skipped without notice. The value
                    // parseFile returns is not used here, so showMainActivity runs whenever the
                    // loop ends without an exception.
                    for (Uri fileUri1 : fileUris) {
                        if(isPrivateUri(fileUri1)){
                            continue;
                        }
                        String filepath=app.getFileDetail(fileUri1);
                        if(isPrivateFile(filepath)){
                            continue;
                        }
                        if(FileUtil.isValidPath(filepath) && FileUtil.canRead(filepath)){
                            app.selected_filePaths.add(filepath);
                        }else{
                            parseFile(fileUri1);
                        }
                    }

                }catch (Exception ex){
                    // One failing entry drops the whole batch: a toast, then close and return.
                    // Paths added before the failure stay in app.selected_filePaths.
                    showToast(resources.getString(R.string.tranfer_content_not_supported));
                    close();
                    return;
                }

                showMainActivity();
            }
        }

        // Reached on every path except the early return above, so the activity finishes once it
        // has handed off.
        close();
    }

    /**
     * Shows a long toast centered on the screen.
     */
    private void showToast(String message){
        Toast toast=Toast.makeText(this,message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Only the text/plain type is forwarded. The text goes into app.selectedtext, and a null extra
     * leaves the earlier value in place; Activity_list then opens. Any other type just closes.
     */
    private void handleText(){
        if (extra.getType().equals("text/plain")) {
            String shareText = extra.getStringExtra(Intent.EXTRA_TEXT);

            if (shareText != null) {
                app.selectedtext=shareText;
            }

            showMainActivity();
        }

        close();
    }

    /**
     * Copies the URI's content into a new file. FileUtils.getRandomFileName names it from the
     * extension that app.getMimeTypeFromFileExtension derives. The returned path is added and true
     * is returned. It returns false, adding nothing, when the intent has no type or no extension
     * is found.
     */
    private boolean parseFile(Uri fileUri){
        boolean _return=false;
        FileUtils futils=null;

        if (extra.getType() != null) {
            futils=FileUtils.getInstance();
            String ext=app.getMimeTypeFromFileExtension(fileUri);

            if(ext!=null){
                String filename=futils.getRandomFileName(ext);
                String filepath=futils.parseFile(fileUri,filename);
                app.selected_filePaths.add(filepath);
                _return=true;
            }
        }

        return _return;
    }

    /**
     * Compares canonical paths so symlinks and ".." segments resolve before the prefix test.
     * Appending File.separator stops a sibling from matching: with datadir "/d/app",
     * "/d/app/files/a" matches but "/d/appx/a" does not. A null or empty path gives false; an
     * IOException from canonicalization gives true.
     */
    private boolean isPrivateFile(String filepath){
        if(filepath==null || filepath.isEmpty()){
            return false;
        }
        try{
            String datadir=new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path=new File(filepath).getCanonicalPath();
            return path.equals(datadir) || path.startsWith(datadir+File.separator);
        }catch (IOException ex){
            return true;
        }
    }

    /**
     * Only file: scheme URIs are checked by path here. Other schemes are checked later through the
     * path that app.getFileDetail resolves.
     */
    private boolean isPrivateUri(Uri uri){
        return uri!=null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && isPrivateFile(uri.getPath());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Empty text restores the full list with refresh(); any other text filters by it. sFragment
     * must already be set by onPageSelected.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if(editable.toString().isEmpty()){
            sFragment.refresh();

        }else{
            sFragment.refresh(editable.toString());
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Makes the selected page's fragment the search target and bolds that tab's label while
     * un-bolding the other. Only indices 0 and 1 change fonts; any other index only updates
     * sFragment.
     */
    @Override
    public void onPageSelected(int i) {
        sFragment=(ShareFragment)sAdapter.getItem(i);

        switch (i){
            case 0:
                pagertab.getFirstLable().setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                TextView txt=(TextView)pagertab.getTabFromIndex((short)1);
                txt.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
                break;

            case 1:
                TextView view=(TextView)pagertab.getTabFromIndex((short)i);
                view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                pagertab.getFirstLable().setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
                break;
        }
    }

    /**
     * The box is INVISIBLE at start and after hiding, VISIBLE while shown, so each click of the
     * search icon alternates between the two panels.
     */
    @Override
    public void onClick(View v) {
        if(editbox_search.getVisibility()==View.INVISIBLE){
            showSearchPanel();

        }else{
            hideSearchPanel();
        }
    }

    /**
     * Builds the white top bar: a share icon, a label to its right, a search icon aligned right,
     * and the search box placed left of that icon. The box uses params_show and params_hide, so
     * onCreate must build those before this runs.
     */
    private void initTopbar(){
        short padding=(short)resources.getDimension(R.dimen.value_5);

        RelativeLayout layout=new RelativeLayout(this);
        RelativeLayout.LayoutParams _params=
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (short)resources.getDimension(R.dimen.navigationbar_height));
        layout.setLayoutParams(_params);
        layout.setBackgroundColor(Color.WHITE);
        layout.setId(ID_TOBBAR);
        layout.setPadding(padding,padding,padding,padding);
        parentlayout.addView(layout);

        short img_w_h=(short)resources.getDimension(R.dimen.photo_size);
        params=new RelativeLayout.LayoutParams(img_w_h,img_w_h);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        imgview=new ImageView(this);
        imgview.setLayoutParams(params);
        imgview.setId(ID_IMG);
        imgview.setScaleType(ImageView.ScaleType.CENTER);
        imgview.setImageResource(R.drawable.icon_share);

        layout.addView(imgview);

        params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF,ID_IMG);
        params.leftMargin=padding;
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        txtview=new TextView(this);
        txtview.setLayoutParams(params);
        txtview.setId(ID_LABEL);
        txtview.setText("Select User or Room");
        txtview.setTextColor(resources.getColor(R.color.theme));
        txtview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

        layout.addView(txtview);

        short img_search_w=(short)resources.getDimension(R.dimen.navigationbar_buttons_width);

        // The search icon has a fixed width from navigationbar_buttons_width, and
        // ALIGN_PARENT_RIGHT pins it to the right edge.
        params=new RelativeLayout.LayoutParams(img_search_w,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        view_search=new IconView(this,R.drawable.icon_search_dark);
        view_search.setLayoutParams(params);
        view_search.setId(ID_SEARCH);
        view_search.setOnClickListener(this);

        layout.addView(view_search);

        editbox_search=new OMEditBox(this);
        editbox_search.setId(ID_EDITBOX);
        editbox_search.setSingleLine(true);
        // Single line, no suggestions, sentences capitalized, and a Done action on the keyboard.
        editbox_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editbox_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editbox_search.addTextChangedListener(this);
        // Starts INVISIBLE, the state onClick treats as hidden.
        editbox_search.setVisibility(View.INVISIBLE);
        editbox_search.setLayoutParams(params_hide);

        layout.addView(editbox_search);


    }

    /**
     * Places a 48dp tab strip below the top bar and a ViewPager below the strip that fills the
     * rest. This activity is registered as the page-change listener on both the pager and the
     * strip.
     */
    private void initViewPager(){
        params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics()));
        params.addRule(RelativeLayout.BELOW,ID_TOBBAR);

        LayoutInflater inflater=LayoutInflater.from(this);
        pagertab=(PagerSlidingTabStrip)inflater.inflate(R.layout.pagertab,null);
        pagertab.showIndicator=false;
        pagertab.setLayoutParams(params);
        pagertab.setId(ID_PAGER_TAB);
        pagertab.setDividerColor(Color.WHITE);
        pagertab.setUnderlineColor(Color.WHITE);
        pagertab.setTextColorResource(R.color.theme_center_color);
        pagertab.setIndicatorColorResource(R.color.theme);
        pagertab.setAllCaps(false);
        pagertab.setShouldExpand(true);
        // Converts 15dp to pixels for the current display and truncates the result to a short.
        short txtsize=(short)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        pagertab.setTextSize(txtsize);

        parentlayout.addView(pagertab);

        params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,ID_PAGER_TAB);

        vPager=new ViewPager(this);
        vPager.setLayoutParams(params);
        vPager.setId(ID_PAGER);
        vPager.setBackgroundColor(Color.WHITE);
        vPager.setOnPageChangeListener(this);
        int pagemargin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,getResources().getDisplayMetrics());
        vPager.setPageMargin(pagemargin);

        parentlayout.addView(vPager);

        // ShareAdapter supplies the pages. onPageSelected takes sFragment from it by page index.
        sAdapter=new ShareAdapter(app,getSupportFragmentManager());

        vPager.setAdapter(sAdapter);
        pagertab.setViewPager(vPager);
        pagertab.setOnPageChangeListener(this);

    }

    /**
     * Shows a dialog with no title. OK, Back, or a touch outside it all finish the activity.
     */
    private void showAlert(){
        MessageBox msgBox=new MessageBox(this);
        msgBox.hideTitleView();
        msgBox.setMessage("You must sign in at least one time in Output messenger.");
        msgBox.setCanceledOnTouchOutside(true);
        msgBox.setOkbutton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                });

        msgBox.setOnCancelListener(
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        close();
                    }
                });

        msgBox.show();

    }

    /**
     * For a single-stream ACTION_SEND, adds the stream's resolved path unless the URI or the path
     * is private, and records the chosen recipient in app.selected_jabberid. The recipient is
     * stored only when EXTRA_STREAM is present.
     */
    @Override
    public void setJabberId(String jabberid){
        if (extra.getAction().equals(Intent.ACTION_SEND)) {
            if(bundle.containsKey(Intent.EXTRA_STREAM)){
                Uri fileUri = (Uri)bundle.getParcelable(Intent.EXTRA_STREAM);
                String filename=app.getFileDetail(fileUri);
                if(!isPrivateUri(fileUri) && !isPrivateFile(filename)){
                    app.selected_filePaths.add(filename);
                }
                app.selected_jabberid=jabberid;

            }

        }else if (extra.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            bundle.containsKey(Intent.EXTRA_STREAM);
        }
    }

    /**
     * Shows the prompt toast, then starts Activity_list with NEW_TASK and CLEAR_TOP, which removes
     * any activities above an existing Activity_list in its task.
     */
    @Override
    public void showMainActivity(){
        showToast("Select User or Room");
        Intent _intent=new Intent(this,Activity_list.class);
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(_intent);
    }

    @Override
    public void close(){
        finish();
    }

    /**
     * Reads the contact URI's stream byte by byte into a string and logs it. Each byte is cast
     * straight to a char, so multi-byte characters come out split.
     */
    private void parseContactUri(Uri contactUri){
        ContentResolver cr=getContentResolver();
        InputStream inputStream = null;

        try {
            inputStream = cr.openInputStream(contactUri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        StringBuffer data = new StringBuffer("");
        char current;
        int ascii = 0;
        try {
            while((ascii = inputStream.read()) != -1){
                current = (char) ascii;
                data.append(current);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        String str_data = new String(data);
        Log.i("TAG", "data: " + str_data);



    }

}
