/*
 * Keeps a local wall of posts, comments and users in step with a remote wall service, and tells
 * the UI about changes through broadcast intents. A sync started by startRequest first trades the
 * stored token for a server token in fetchMyProfile. It then loads users and pages through the
 * post listings with fetch, storing what it parses through the model classes. The server token
 * kept in the shared config fills the headers of the later requests, so the profile step must
 * succeed first. The syncing flag and postLevelCount are shared between callers and worker threads
 * and decide whether a sync or a page fetch may start. The publish, comment, like, acknowledge,
 * vote and delete actions run their blocking HTTP calls on the dispatch queue and report results
 * through broadcasts or model updates.
 */
package backend;

import android.content.Context;
import android.content.Intent;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.privalia.outputwall.Fragment_WallUser;
import com.privalia.srimaxutility.DispatchQueue;

import config.OutputWallConfig;

import database.models.Comment;
import database.models.Post;
import database.models.PostAttachments;
import database.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.PhotoCompress;
import util.WallUtils;

/**
 * Process-wide handler, reached through the static instance that initialize creates; its fields
 * are read and written by every request and worker task.
 */
public class OutputWallHandler {


    /**
     * Shared configuration holding the API URLs, the stored token, and the server token and user
     * role that fetchMyProfile writes.
     */
    private OutputWallConfig config = null;
    /**
     * Context used only to send broadcasts.
     */
    private Context mContext;

    /**
     * Next page level to fetch. 0 means the first page, and -1 means the server reported that
     * there are no more pages. Paging stays stopped at -1 until fetchAll sets the counter back to
     * 0.
     */
    private short postLevelCount = 0;
    /**
     * True while a sync or reload runs; volatile so that writes from worker threads are seen by
     * callers checking isSyncing.
     */
    private volatile boolean syncing = false;
    /**
     * Set once by initialize; getInstance returns it.
     */
    private static OutputWallHandler outputWallHandler;


    /**
     * Reads the shared config once; the context is kept for broadcasting.
     */
    public OutputWallHandler(Context context)
    {
        this.mContext=context;
        config = OutputWallConfig.getInstance();
    }


    /**
     * Creates the shared instance only on the first call. Later calls keep the first context and
     * ignore the one passed in.
     */
    public static void initialize(Context context){

        if(outputWallHandler==null){
            outputWallHandler=new OutputWallHandler(context);

        }
    }

    /**
     * Returns null until initialize has been called.
     */
    public static OutputWallHandler getInstance(){

        return outputWallHandler;
    }

    /**
     * Blocking POST with a JSON body and no headers, parsed as a JSON object. executeForJSONObject
     * waits for the reply, so callers must be off the main thread.
     */
    private ANResponse sendPostURLRequest(String urlString,JSONObject postdata)
    {
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(urlString);
        builder.addJSONObjectBody(postdata);
        return  builder.build().executeForJSONObject();
    }

    /**
     * Same as the two-argument form, but adds the headers when they are not null.
     */
    private ANResponse sendPostURLRequest(String urlString,Map<String,String> headers, JSONObject postdata)
    {
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(urlString);
        builder.addJSONObjectBody(postdata);
        if(headers!=null)
            builder.addHeaders(headers);

        return  builder.build().executeForJSONObject();
    }

    /**
     * Like the header variant, but the result is the raw response string rather than parsed JSON.
     */
    private ANResponse sendPostURLRequest_ResponseString(String urlString,Map<String,String> headers, JSONObject postdata)
    {
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(urlString);
        builder.addJSONObjectBody(postdata);
        if(headers!=null)
            builder.addHeaders(headers);

        return  builder.build().executeForString();
    }


    /**
     * Blocking GET, parsed as a JSON object, with optional headers.
     */
    private ANResponse sendGetURLRequest(String urlString,Map<String,String> headers)
    {
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(urlString);
        if(headers!=null)
            builder.addHeaders(headers);

        return  builder.build().executeForJSONObject();
    }

    /**
     * Runs a GET builder the caller has already set up.
     */
    private ANResponse sendGetURLRequest(ANRequest.GetRequestBuilder builder)
    {
        return  builder.build().executeForJSONObject();
    }



    /**
     * Exposes the paging counter, which may be -1 once paging has ended.
     */
    public int getPostLevelCount() {
        return postLevelCount;
    }

    /**
     * Clears both conditions that startRequest checks, the page counter and the syncing flag, so
     * the next startRequest can begin a sync.
     */
    public void resetPostLevelCount() {
        this.postLevelCount = 0;
        this.syncing = false;
    }



    /**
     * Starts a full sync only when nothing is syncing and paging sits at level 0. It is
     * synchronized so that two callers cannot both see the flag clear. The new thread only hands
     * syncwall to the global dispatch queue.
     */
    public synchronized void startRequest() {

        if(!isSyncing() && postLevelCount==0)
        {
            // Set before the thread starts, so a call arriving in between already sees a sync
            // running.
            syncing = true;

            new Thread()
            {
                public void run()
                {
                    send(new Runnable() {
                        @Override
                        public void run() {

                            syncwall();
                        }
                    });

                }

            }.start();



        }
    }

    /**
     * Runs the steps in order. The profile comes first because it stores the server token the
     * other requests send, and if it fails the rest is skipped. syncing is cleared at the end in
     * both cases.
     */
    private void syncwall() {

        if(fetchMyProfile()) {
            fetchUsers();
            fetchCount();
            fetchAll();
        }
        syncing = false;
    }

    /**
     * Refetches posts without repeating the profile and user steps. It empties Post's and
     * Comment's in-memory collections first, and runs on its own thread rather than the dispatch
     * queue.
     */
    public synchronized void reloadWallData() {

        if(!isSyncing()){
            syncing = true;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Post.clearAllCollections();
                    Comment.clearAllCollection();
                    fetchAll();
                    syncing=false;
                }
            }).start();

        }
    }

    /**
     * Deletes stored posts and comments before a fresh listing is stored.
     */
    private void clearwall(){

            Post.deleteAll();
            Comment.deleteAll();

    }

    /**
     * Builds the headers most wall calls send: the server token from fetchMyProfile under
     * Authorization-ot, plus the fixed wall_type. A new map is made on each call.
     */
    private HashMap<String,String> getDefaultHeaders(){

        HashMap<String,String > headers = new HashMap<String, String>();
        headers.put("Authorization-ot", config.server_token);
        headers.put("wall_type", "OM");

        return  headers;
    }



    /**
     * Broadcasts a bare action with no extras.
     */
    public void sendBroadCastAction(String action)
    {
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * The message travels under the extra key "com.privalia.outputwall.errormsg", the same key every
     * error broadcast here uses.
     */
    public void sendBroadCastAction(String action,String errormsg)
    {
        Intent intent = new Intent(action);
        intent.putExtra("com.privalia.outputwall.errormsg",errormsg);
        mContext.sendBroadcast(intent);
    }


    /**
     * Broadcasts wall_Refresh so listeners redraw the wall from stored data.
     */
    public void refreshwall()
    {
        Intent intent = new Intent("wall_Refresh");
        mContext.sendBroadcast(intent);
    }

    /**
     * Same broadcast, with an error text under the shared errormsg extra.
     */
    public void refreshwall(String errormsg)
    {
        Intent intent = new Intent("wall_Refresh");
        intent.putExtra("com.privalia.outputwall.errormsg",errormsg);
        mContext.sendBroadcast(intent);
    }


    /**
     * Broadcasts wall_refresh_comments with the post id, so listeners can redraw just that post's
     * comments.
     */
    public void refreshComments(long postid)
    {

        Intent intent = new Intent("wall_refresh_comments");
        intent.putExtra("com.privalia.outputwall.postid",postid);
        mContext.sendBroadcast(intent);
    }

    /**
     * Comment refresh that also carries an error text.
     */
    private void refreshComments(long postid,String errormsg)
    {

        Intent intent = new Intent("wall_refresh_comments");
        intent.putExtra("com.privalia.outputwall.postid",postid);
        intent.putExtra("com.privalia.outputwall.errormsg",errormsg);
        mContext.sendBroadcast(intent);
    }

    /**
     * Broadcasts wall_post_published with no extras.
     */
    private void postPublished()
    {

        Intent intent = new Intent("wall_post_published");
        mContext.sendBroadcast(intent);
    }


    /**
     * Broadcasts wall_post_publishfailed with the error text, which sendPost passes as empty when
     * the reply lacked data.
     */
    private void postPublishFailed(String errormsg)
    {
        Intent intent = new Intent("wall_post_publishfailed");
        intent.putExtra("com.privalia.outputwall.errormsg",errormsg);
        mContext.sendBroadcast(intent);
    }




    /**
     * Read by startRequest, reloadWallData and fetchNext to avoid overlapping work.
     */
    public boolean isSyncing() {
        return syncing;
    }





    /**
     * Trades the stored token for a server token at /api/v1/wall/token. It returns true for any
     * successful HTTP reply, even one with no data key, and in that case the old server token
     * stays. On a failed reply or an exception it broadcasts wall_Refresh with the error and
     * returns false, which stops syncwall.
     */
    private boolean fetchMyProfile()
    {
        String apiurl = config.getWallApiUrl() + "/api/v1/wall/token";

        JSONObject postobj = new JSONObject();
        boolean fetchProfileStatus=false;

        try {

            postobj.put("auth_token", config.getToken());
            postobj.put("type", "OM");

            ANResponse response = sendPostURLRequest(apiurl, postobj);
            if (response.isSuccess()) {

                JSONObject jsonObject = (JSONObject) response.getResult();

                // Without data, the reply still counts as success, but the role and token are not
                // updated.
                if (jsonObject.has("data")) {

                    JSONObject objdata = jsonObject.getJSONObject("data");

                    String user_role=objdata.getString("user_role");

                    // The role is both saved to preferences and held in config.
                    config.saveStringToPrefrenece("user_role",user_role);

                    // Later requests send this token in their Authorization-ot header.
                    config.server_token=objdata.getString("auth_token");
                    config.user_role=objdata.getString("user_role");


                    // wall_writepost is broadcast only after the role and token are stored.
                    sendBroadCastAction("wall_writepost");
                }

                fetchProfileStatus=true;

            }
            else
            {
                // getErrorMessage builds the text from the failed response's error.
                refreshwall(getErrorMessage(response.getError()));
            }


        }catch (Exception e)
        {
            // Also catches JSON errors from missing data fields and reports them through the same
            // wall refresh.
            refreshwall(e.getMessage());
        }
        return fetchProfileStatus;
    }


    /**
     * Loads user details from an address built from the config's users protocol, host and port,
     * not from the wall API URL. Each user entry is bound and saved. No broadcast is sent on
     * failure, and a JSON error ends the loop with the earlier users kept.
     */
    private void fetchUsers()
    {

        String url = config.getWallUsersProtocol()+ "://" + config.getWallHost() + ":"+config.getWallUsersPort()+"/wapi/wall/get_details";

        HashMap<String,String > headers = new HashMap<String,String>();
        headers.put("Authorization-ot",config.server_token);


        ANResponse response = sendGetURLRequest(url,headers);
        if (response.isSuccess()) {

            try {

                JSONObject jsonObject = (JSONObject) response.getResult();

                if (jsonObject.has("users")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("users");


                    for (short i = 0; i < jsonArray.length(); i++) {


                        // Each entry gets a model instance from User.getInstance, which is filled
                        // from the JSON and saved.
                        User user = User.getInstance();
                        user.bind(jsonArray.getJSONObject(i));
                        user.save();
                    }

                    // wall_myavatar is sent only after every user in the array is saved.
                    sendBroadCastAction("wall_myavatar");

                }

            }catch (JSONException e)
            {
            }


        }
    }

    /**
     * Rebuilds the wall from scratch. It resets paging, deletes stored posts and comments, then
     * fetches up to three pages. For example, with the counter at 0, fetch(0) runs and leaves it
     * at 1; the two forceFetch calls fetch levels 1 and 2 and leave it at 3. If a page sets -1,
     * the remaining forceFetch calls do nothing.
     */
    private void fetchAll() {

        postLevelCount = 0;
        clearwall();
        // Broadcast right after clearing, so listeners show the emptied wall before the first page
        // arrives.
        refreshwall();

        // Post-increment passes 0 and leaves the counter at 1.
        fetch(postLevelCount++);
        refreshwall();
        for(short i=1;i<=2;i++)
        {
            forceFetch();
        }
        refreshwall();

    }


    private void fetchCount()
    {}

    /**
     * Marks paging as finished with -1, the value forceFetch checks.
     */
    private void invalidateFetchCount()
    {
        postLevelCount = -1;
    }

    /**
     * Fetches the next page, for example when the list is scrolled. It is ignored while a sync
     * runs, so it does not advance the counter that fetchAll is stepping through. It blocks the
     * caller's thread.
     */
    public void fetchNext()
    {
        if(!isSyncing())
            forceFetch();
    }

    /**
     * Fetches the page at the current counter and advances it, unless paging has ended.
     */
    private void forceFetch()
    {
        if(postLevelCount!=-1) {
            fetch(postLevelCount++);
        }
    }



    /**
     * Level 0 uses the bare list URL, and higher levels append the level; for example, level 2
     * requests /api/v1/wall/list/all/2. The data in the reply is parsed and stored. A failed reply
     * or a JSON error leaves stored data and the counter's end marker unchanged.
     */
    private void fetch(short level)
    {
        String apiUrl ;

        if(level==0)
            apiUrl = config.getWallApiUrl()+"/api/v1/wall/list/all";
        else
            apiUrl = config.getWallApiUrl()+"/api/v1/wall/list/all/"+level;


        // Same two headers that getDefaultHeaders builds.
        HashMap<String,String > headers = new HashMap<String,String>();
        headers.put("Authorization-ot",config.server_token);
        headers.put("wall_type","OM");

        ANResponse response = sendGetURLRequest(apiUrl, headers);
        if(response.isSuccess())
        {
            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject) response.getResult();

                if(jsonObject.has("data")) {
                    // An array in "data" means there are no further pages
                    if(jsonObject.get("data") instanceof JSONArray){
                        // Stops further paging; parseRespone only reads data when it is an object.
                        invalidateFetchCount();
                        return;
                    }

                    parseRespone(jsonObject);
                }
            } catch (JSONException e) {

            }


        }

    }


    /**
     * Loads the comments of one post that come after a given comment id, on the dispatch queue.
     * The reply goes through the same parser as posts, and then that post's comments are
     * refreshed. A failed reply sends nothing.
     */
    public void fetchMoreComments(final long postid,final long lastcommentid)
    {

        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {


                        // For example, post 12 after comment 40 requests
                        // /api/v1/wall/comments/12/40.
                        String apiUrl = config.getWallApiUrl()+"/api/v1/wall/comments/"+postid +"/"+lastcommentid;

                        ANResponse response = sendGetURLRequest(apiUrl, getDefaultHeaders());
                        if(response.isSuccess())
                        {
                            JSONObject jsonObject = (JSONObject) response.getResult();

                            if(jsonObject.has("data")) {
                                parseRespone(jsonObject);
                                refreshComments(postid);
                            }
                        }
                    }
                });
            }

        }.start();

    }



    /**
     * Reads the object under data and stores what it contains. Attachments are grouped by post id
     * first, because parsePost looks them up while binding each post, so those steps must run
     * before the posts steps. It handles both a posts array from listings and a single post
     * object. Data that is not an object, or an empty object, stores nothing.
     */
    private void parseRespone(JSONObject jsonObject)
    {
        try {
            JSONObject postctainsobject;


            try
            {

                // getJSONObject throws when data holds an array or another non-object value, and
                // the catch below turns that into an early return.
                postctainsobject = jsonObject.getJSONObject("data");

                if(postctainsobject.length()== 0)
                {
                    return;
                }

            }catch (JSONException parseexception)
            {
                return;
            }


            // Maps a module_id string to that post's attachment objects. One map serves both
            // attachment keys, so entries from both lists merge per post.
            HashMap<String,JSONArray> attachmentsCollection = new HashMap<String, JSONArray>();



            if(postctainsobject.has("posts_attachments"))
            {
                JSONArray arrayAttachments = postctainsobject.getJSONArray("posts_attachments");
                parseAttachments(arrayAttachments,attachmentsCollection);
            }


            if(postctainsobject.has("attachments"))
            {

                JSONArray arrayAttachments = postctainsobject.getJSONArray("attachments");
                parseAttachments(arrayAttachments,attachmentsCollection);
            }

            if(postctainsobject.has("posts")) {
                JSONArray array = postctainsobject.getJSONArray("posts");

                parsePost(array,attachmentsCollection);
            }


            // Comments are stored after posts in the same pass.
            if(postctainsobject.has("comments")) {

                JSONArray array = postctainsobject.getJSONArray("comments");

                parseComment(array);

            }

            // A single post is wrapped in a one-element array, so parsePost binds it with its
            // attachments the same way.
            if(postctainsobject.has("post")) {

                JSONObject post = postctainsobject.getJSONObject("post");
                JSONArray array = new JSONArray();
                array.put(post);

                parsePost(array,attachmentsCollection);

            }
            // The grouping is only needed during this parse.
            attachmentsCollection.clear();

        }
        catch (JSONException e)
        {
        }

    }


    /**
     * Binds and saves each post. The attachment lookup key is post_id turned into a string, and it
     * must match the module_id strings from parseAttachments; for example, post_id 57 finds the
     * list stored under "57". A JSON error stops the loop, and the posts already saved stay.
     */
    private void parsePost(JSONArray array,HashMap<String,JSONArray> attachmentsCollection)
    {
        try {
            for (short i = 0; i < array.length(); i++) {


                Post post = Post.getInstance();
                post.bind(array.getJSONObject(i));

                // The string concatenation turns the numeric id into the map's key form.
                JSONArray attarray = attachmentsCollection.get(""+post.post_id);

                if(attarray!=null)
                    post.bindAttachments(attarray.toString());


                post.save();

            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Groups attachments by the id of the module (post) they belong to
    private void parseAttachments(JSONArray attachmentArray,HashMap<String,JSONArray> attachmentsCollection) throws JSONException {

        // Appends each attachment to its module's list, creating the list the first time that
        // module is seen. For example, module_ids 7, 7 and 9 give two entries under 7 and one
        // under 9. A missing module_id throws out to parseRespone, which stops storing that reply.
        for(short i=0;i<attachmentArray.length();i++){

            JSONObject attchment = attachmentArray.getJSONObject(i);
            String module_id = attchment.getString("module_id");
            JSONArray attarry = attachmentsCollection.get(module_id);

            if(attarry ==null){

                attarry = new JSONArray();
            }

            attarry.put(attchment);
            attachmentsCollection.put(module_id,attarry);
        }


    }

    /**
     * Binds and saves each comment; a bad entry stops the loop, and the earlier comments stay.
     */
    private void parseComment(JSONArray array)
    {
        try {

            for (short i = 0; i < array.length(); i++) {

                Comment comment = Comment.getInstance();
                comment.bind(array.getJSONObject(i));
                comment.save();
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Queues work on DispatchQueue.globalQueue; the short-lived threads below exist only to make
     * this call.
     */
    private void send(Runnable runnable) {

        DispatchQueue.globalQueue.postRunnable(runnable);
    }


    /**
     * Joins the error code, detail and message into one text. For example, code 404 gives a first
     * line Code 404, then a line starting with a comma followed by the detail and the message,
     * separated by a comma. anError must not be null.
     */
    private String getErrorMessage(ANError anError ){

        return "Code "+anError.getErrorCode()+"\n,"+anError.getErrorDetail()+","+anError.getMessage();
    }



    /**
     *  Wall Actions
     *  Post & Comment
     */

    public void sendPost(final Post post) {

        // Publishes a post on the dispatch queue. On success with data, the returned post is
        // stored, the post's own broadcast action is sent and the wall refreshed. Otherwise
        // wall_post_publishfailed carries the error. A null body from prepareJsonObject ends the
        // task without any broadcast.
        new Thread() {
            public void run() {
                send(new Runnable() {
                    @Override
                    public void run() {

                        // Uploads must come before prepareJsonObject, because they fill the post's
                        // attachments with their tmp keys.
                        if (post.isHaveFiles()) {
                            sendPostAttachments(post);
                        }

                        JSONObject obj = post.prepareJsonObject();

                        if(obj==null){
                            return;
                        }

                        String apiUrl = config.getApiUrl("/api/v1/wall/post_save");

                        Map<String, String> header = getDefaultHeaders();
                        ANResponse anResponse = sendPostURLRequest(apiUrl, header, obj);

                        if(anResponse.isSuccess()){

                            JSONObject jsonObject = (JSONObject) anResponse.getResult();

                            if(jsonObject.has("data")) {

                                // Stores the post as the server returned it, with its attachments.
                                parseRespone(jsonObject);
                                sendBroadCastAction(post.getBroadCast());
                                refreshwall();
                            }
                            else
                            {
                                postPublishFailed("");
                            }
                        }
                        else
                        {
                            postPublishFailed(getErrorMessage(anResponse.getError()));
                        }


                    }
                });
            }
        }.start();
    }


    /**
     * Uploads each existing file, one request per file, after compressing it into a temporary file
     * with a random name. Each upload also sends the post's type, subject and message, with
     * post_to set to all. Each successful reply adds a record with the uploaded name, extension,
     * size and the server's tmp_key, and the collected list then replaces the post's attachments.
     * Missing files and failed uploads are skipped, so the list can be shorter than the file list.
     * It blocks the calling thread.
     */
    public void sendPostAttachments(Post post)
    {

        String apiUrl = config.getApiUrl("/api/v1/wall/attachment");
        ArrayList<String> filescollection = post.getFilescollection();


        ArrayList<PostAttachments> attachments = new ArrayList<>();
        for (short i = 0; i < filescollection.size(); i++) {

            File file = new File(filescollection.get(i));

            if(file.exists()) {


                FileManager fileManager = FileManager.getInstance();
                String tmp = fileManager.getTemporaryPath(WallUtils.getRandomImageFileName());

                // The compressed copy, not the original file, is what gets uploaded and measured.
                PhotoCompress.compressFile(file.getAbsolutePath(), tmp);

                File file1=new File(tmp);

                ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(apiUrl);
                builder.addHeaders(getDefaultHeaders());
                builder.addMultipartParameter("post_type",post.post_type);
                builder.addMultipartParameter("post_subject",post.post_subject);
                builder.addMultipartParameter("post_message",post.post_message);
                builder.addMultipartParameter("post_to","all");
                builder.addMultipartFile("posts_attachment", file1);


                ANResponse anresponse = builder.build().executeForJSONArray();
                if(anresponse.isSuccess())
                {
                    try {
                        JSONArray array = (JSONArray) anresponse.getResult();
                        // The tmp_key is read from the file_name of the third element in the reply
                        // array.
                        JSONObject jsonobj = array.getJSONObject(2);
                        String tmp_key = jsonobj.getString("file_name");

                        PostAttachments attach =PostAttachments.getInstance();
                        // Name and type come from the random temporary file name, not from the
                        // user's original file.
                        attach.file_name= WallUtils.stripExtension(file1.getName());
                        attach.file_type=WallUtils.extensionFromName(file1.getName());
                        attach.file_size=file1.length();

                        // Kept as an attribute on the attachment.
                        attach.addAttribute("tmp_key",tmp_key);

                        attachments.add(attach);


                    } catch (JSONException e) {

                    }

                }
            }
        }

        // Called even when no upload succeeded, in which case the list is empty.
        post.setAttachments(attachments);
    }



    /**
     * Saves a comment, queuing the task directly on the dispatch queue without an extra thread. On
     * success, the server's comment_id replaces the local one and the post's comments refresh.
     * Most failures refresh the post's comments with a message. A reply without data or message,
     * and a failed reply without an error object, send nothing.
     */
    public void sendComment(final Comment comment)
    {

        DispatchQueue.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {

                try {

                    JSONObject obj = comment.prepareJsonObject();
                    if(obj!=null) {
                        String apiUrl = config.getApiUrl("/api/v1/wall/comment_save");

                        ANResponse anresponse = sendPostURLRequest(apiUrl, getDefaultHeaders(), obj);

                        if (anresponse.isSuccess()) {

                            JSONObject objresult = (JSONObject) anresponse.getResult();

                            if (objresult.has("data")) {

                                JSONObject jsonObject = objresult.getJSONObject("data");

                                // The id comes from the data object of the reply.
                                comment.updateCommentid(jsonObject.getInt("comment_id"));
                                refreshComments(comment.module_id);
                            }
                            else
                            {
                                if(objresult.has("message"))
                                refreshComments(comment.module_id,objresult.getString("message"));
                            }

                        }
                        else
                        {
                            ANError error = anresponse.getError();
                            if(error!=null) {
                                String errormessage = getErrorMessage(error);
                                refreshComments(comment.module_id,errormessage);
                            }
                        }
                    }
                    else
                    {
                        // prepareJsonObject gave null, so nothing was sent.
                        refreshComments(comment.module_id,"Object Prepare Error! Try again");
                    }
                }
                catch (JSONException e) {
                    refreshComments(comment.module_id,e.getMessage());
                    e.printStackTrace();
                }

            }
        });


    }




    /**
     * Likes a post. With data in the reply, the post is marked liked and the wall refreshed. Every
     * other outcome removes the post id from Post's like collection, then reports the server
     * message, error text or exception message when one is present.
     */
    public void sendPostLike(final Post post)
    {


        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl = config.getApiUrl("/api/v1/wall/like");

                            JSONObject obj = new JSONObject();
                            obj.put("post_id",post.post_id);


                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);
                            if(anresponse.isSuccess())
                            {
                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    post.liked(true);
                                    refreshwall();
                                }
                                else
                                {
                                    Post.removeFromLikeCollection(post.post_id);
                                    if(jsonObject.has("message"))
                                    refreshwall(jsonObject.getString("message"));
                                }
                            }
                            else
                            {
                                Post.removeFromLikeCollection(post.post_id);
                                ANError error = anresponse.getError();
                                if(error!=null)
                                refreshwall(getErrorMessage(error));
                            }
                        }
                        catch (JSONException e)
                        {
                            Post.removeFromLikeCollection(post.post_id);
                            refreshwall(e.getMessage());
                        }


                    }
                });
            }

        }.start();


    }



    /**
     * Same flow as sendPostLike but against the unlike endpoint, marking the post not liked on
     * success. Failures also remove the id from the like collection.
     */
    public void sendPostUnlike(final Post post)
    {

        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl = config.getApiUrl("/api/v1/wall/unlike");

                            JSONObject obj = new JSONObject();
                            obj.put("post_id",post.post_id);



                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);
                            if(anresponse.isSuccess())
                            {

                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    post.liked(false);
                                    refreshwall();
                                }
                                else
                                {
                                    Post.removeFromLikeCollection(post.post_id);
                                    if(jsonObject.has("message"))
                                    refreshwall(jsonObject.getString("message"));
                                }
                            }
                            else
                            {
                                Post.removeFromLikeCollection(post.post_id);
                                ANError error = anresponse.getError();
                                if(error!=null)
                                refreshwall(getErrorMessage(error));
                            }
                        }
                        catch (JSONException e)
                        {
                            Post.removeFromLikeCollection(post.post_id);
                            refreshwall(e.getMessage());
                        }


                    }
                });
            }

        }.start();


    }


    /**
     * Acknowledges a post. Unlike the like calls, the id is removed from the ack collection only
     * when there is a message or error object to report. A JSON exception only refreshes the wall
     * with its message.
     */
    public void sendPostAcknowledge(final Post post)
    {


        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl = config.getApiUrl("/api/v1/wall/acknowledge");

                            JSONObject obj = new JSONObject();
                            obj.put("post_id",post.post_id);


                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);

                            if(anresponse.isSuccess())
                            {
                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    post.acknowledged(true);
                                    refreshwall();
                                }
                                else {

                                    if (jsonObject.has("message")) {

                                        Post.removeFromAckCollection(post.post_id);
                                        refreshwall(jsonObject.getString("message"));

                                    }
                                }
                            }
                            else
                            {
                                ANError error = anresponse.getError();
                                if(error!=null)
                                {
                                    Post.removeFromAckCollection(post.post_id);
                                    refreshwall(getErrorMessage(error));
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            refreshwall(e.getMessage());
                        }


                    }
                });
            }

        }.start();


    }



    /**
     * Sends poll answers under the key answer_post_ plus the post id. For example, post 12 with
     * answers a and b sends answer_post_12 as the array [a,b], while a single answer is sent as a
     * plain string. An empty list takes the array branch. On data, the post takes the vote result,
     * and this path sends no wall refresh.
     */
    public void postPollVote(final Post post,final ArrayList<String> voteids)
    {

        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl = config.getApiUrl("/api/v1/wall/poll_vote");

                            JSONObject obj = new JSONObject();
                            obj.put("post_id",post.post_id);

                            if(voteids.size()==1)
                            obj.put("answer_post_"+post.post_id,voteids.get(0));
                            else
                            obj.put("answer_post_"+post.post_id,new JSONArray(voteids));

                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);

                            if(anresponse.isSuccess())
                            {
                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    post.pollVoteResult(jsonObject.getJSONObject("data"));
                                }
                                else {

                                    if (jsonObject.has("message")) {
                                        refreshwall(jsonObject.getString("message"));

                                    }
                                }
                            }
                            else
                            {
                                ANError error = anresponse.getError();
                                if(error!=null)
                                {
                                    refreshwall(getErrorMessage(error));
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            refreshwall(e.getMessage());
                        }


                    }
                });
            }

        }.start();

    }




    /**
     * Deletes a post, and deletes the local copy only when the reply has data, with no broadcast
     * on that path. On a failed reply, the error goes to the user page through
     * wall_post_user_refresh when the post's author is the page's active user, and to the wall
     * otherwise. post_by must not be null.
     */
    public void deletePost(final Post post)
    {

        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl = config.getApiUrl("/api/v1/wall/delete");

                            JSONObject obj = new JSONObject();
                            obj.put("post_id",post.post_id);


                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);

                            if(anresponse.isSuccess())
                            {
                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    post.delete();
                                }
                            }
                            else
                            {
                                if(anresponse.getError()!=null) {

                                    if(post.post_by.equals(Fragment_WallUser.getActiveUser()))
                                    sendBroadCastAction("wall_post_user_refresh", getErrorMessage(anresponse.getError()));
                                    else
                                        refreshwall(getErrorMessage(anresponse.getError()));
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            refreshwall(e.getMessage());
                        }


                    }
                });
            }

        }.start();


    }




    /**
     * The like flag picks the comment_like or comment_unlike endpoint. Success sets the comment's
     * liked state without a broadcast. Failures drop the id from Comment's like collection and
     * report to that post's comments when there is text to show.
     */
    public void commentLike(final Comment comment,final boolean like)
    {
        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl ;
                            if(like)
                            apiUrl = config.getApiUrl("/api/v1/wall/comment_like");
                            else
                            apiUrl = config.getApiUrl("/api/v1/wall/comment_unlike");


                            JSONObject obj = new JSONObject();
                            obj.put("comment_id",comment.comment_id);


                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);

                            if(anresponse.isSuccess())
                            {
                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    comment.liked(like);

                                }
                                else
                                {
                                    Comment.removeFromLikeCollection(comment.comment_id);
                                    if(jsonObject.has("message"))
                                    refreshComments(comment.module_id,jsonObject.getString("message"));
                                }
                            }
                            else
                            {
                                Comment.removeFromLikeCollection(comment.comment_id);
                                ANError error = anresponse.getError();
                                if(error!=null)
                                refreshComments(comment.module_id,getErrorMessage(error));
                            }
                        }
                        catch (JSONException e)
                        {
                            Comment.removeFromLikeCollection(comment.comment_id);
                            refreshComments(comment.module_id,e.getMessage());
                        }


                    }
                });
            }

        }.start();
    }




    /**
     * Deletes the local comment only after the server answers with data. Failed replies report to
     * the post's comments, and JSON errors send nothing.
     */
    public void deleteComment(final Comment comment)
    {

        new Thread()
        {
            public void run()
            {
                send(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String apiUrl = config.getApiUrl("/api/v1/wall/comment_delete");

                            JSONObject obj = new JSONObject();
                            obj.put("comment_id",comment.comment_id);


                            ANResponse anresponse = sendPostURLRequest(apiUrl,getDefaultHeaders(),obj);

                            if(anresponse.isSuccess())
                            {
                                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                                if(jsonObject.has("data"))
                                {
                                    comment.delete();
                                }
                            }
                            else
                            {
                                if(anresponse.getError()!=null)
                                refreshComments(comment.module_id,getErrorMessage(anresponse.getError()));
                            }
                        }
                        catch (JSONException e)
                        {

                        }


                    }
                });
            }

        }.start();


    }



    /**
     * Fetches one author's posts: all of them when postid is 0, otherwise one post. For example,
     * author u with post 5 requests /api/v1/wall/user/u/5. It blocks the caller's thread. The
     * reply is stored and broadcast only when postby is still the user page's active user;
     * otherwise it is dropped. getActiveUser must not return null.
     */
    public void fetchPost(String postby ,int postid)
    {

        String apiUrl;

        if(postid==0)
            apiUrl = config.getApiUrl("/api/v1/wall/user/"+postby);
        else
            apiUrl = config.getApiUrl("/api/v1/wall/user/"+postby+"/"+postid);


        ANResponse anresponse = sendGetURLRequest(apiUrl,getDefaultHeaders());
        // Checked after the request returns, so a page switch during the request discards the
        // reply.
        if(Fragment_WallUser.getActiveUser().equals(postby))
        {
            if(anresponse.isSuccess())
            {
                JSONObject jsonObject = (JSONObject) anresponse.getResult();
                if(jsonObject.has("data"))
                {
                    parseRespone(jsonObject);
                    sendBroadCastAction("wall_post_user_refresh");
                }
            }
            else {

                sendBroadCastAction("wall_post_user_refresh",getErrorMessage(anresponse.getError()));
            }
        }
    }



}
