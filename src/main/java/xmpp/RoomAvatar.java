/*
 * Fetches, caches and shows chat-room avatars as a process-wide singleton created by initialize.
 * Requests go into a bounded queue drained by one worker thread. The worker sends a server request
 * for rooms whose photo is not yet in the file cache, then blocks on a SynchronousQueue until
 * downloadStatus reports the zip transfer as finished or cancelled, so only one avatar exchange is
 * in flight at a time. setIncomingFiletransfer must be called for the incoming zip before
 * downloadStatus fires. unzip copies the extracted photos into the file cache, and displayImage
 * loads them through a memory LRU cache and a thread pool.
 */
package xmpp;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import chats.FileStatus;

import com.privalia.srimaxutility.FileCache;

import general.BroadCastUtil;
import general.FileUtils;
import general.Unzip;
import general.Util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;

import manager.DownloadCallback;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.filetransfer.IncomingFileTransferMonitor;

public class RoomAvatar implements DownloadCallback {
	
	/**
	 * Extracted zip entries are named with this separator, and the text after the first occurrence
	 * is the photo key.
	 */
	private final String NAME_SEPARATOR = "@D@";
	private int stub_id = R.drawable.icon_chatroom; 
	private static RoomAvatar sharedInstance=null;
	private MyApplication app;
	private IncomingFileTransferMonitor incomingFileTransferMonitor;
	private FileCache fileCache;
	private LruCache<String, Bitmap> memoryCache;
	/**
	 * Maps each ImageView to the photo key it should show now. Weak keys let views be collected,
	 * and the loaders read it to spot recycled views.
	 */
	private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;
	/**
	 * Created on the thread that builds the singleton, so posted displayers run on that thread's
	 * looper.
	 */
	private Handler handler=new Handler();
	private File file_zip = null;
	
	private ArrayBlockingQueue<AvatarRequest> arrayBlockingQueue;
	private SynchronousQueue<AvatarRequest> synchronousQueue;
	
	private Thread thread;
	private int value50;
	
	public static void initialize(MyApplication app){
		sharedInstance = new RoomAvatar(app);
	}
	
	public static RoomAvatar getSharedInstance(){
		return sharedInstance;
	}

	private RoomAvatar(MyApplication app) {
		super();
		this.app = app;
		fileCache = new FileCache(app,"room_avatar");
		// Sizes are in kilobytes on both sides. For example, a 256 MB heap gives 262144 KB, so the
		// cache holds 32768 KB of bitmaps.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	    final int cacheSize = maxMemory / 8;
	    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
	    	  @Override
	    	  protected int sizeOf(String key, Bitmap bitmap) {
	    	    // Reports each bitmap's weight in KB so it matches the KB capacity above.
	    	    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	    	  }
	    };
	    
	    executorService = Executors.newFixedThreadPool(10);
	    // Holds at most 50 pending requests, and offer drops new ones silently once it is full.
	    arrayBlockingQueue = new ArrayBlockingQueue<RoomAvatar.AvatarRequest>(50);
	    // Has no capacity, so put blocks the worker until downloadStatus takes the request.
	    synchronousQueue = new SynchronousQueue<RoomAvatar.AvatarRequest>();
	    value50 = (int) app.getResources().getDimension(R.dimen.value_50);
	}
	
	public void activate(){
		start();
	}
	
	public void deactivate(){
		stop();
	}
	
	/**
	 * Must run before requests are served, and each call starts a new worker thread.
	 */
	private void start(){
		
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					
					AvatarRequest avatarRequest;
					
					avatarRequest = arrayBlockingQueue.take();
					
					// take never returns null, so this loop only ends when an interrupt from stop
					// makes take or put throw, which the outer catch absorbs.
					while(avatarRequest != null){
						// Wait until the requested avatars have been received before sending the next request
						boolean sent;
						// A false result (not authenticated, or nothing missing) skips the
						// hand-off, so the worker does not wait for a transfer that will never
						// come.
						try{ sent = avatarRequest.request(); }catch(Exception e){ sent = false; }
						if(sent){
							synchronousQueue.put(avatarRequest);
						}
						
						avatarRequest = arrayBlockingQueue.take();
					}
					
				}catch(Exception e){}
			}
		});
		
		thread.start();
		
	}
	
	private void stop(){
		try{
			thread.interrupt();
		}catch(Exception e){}
	}
	
	/**
	 * Only queues the work, and the worker thread builds and sends the message later. Entries with
	 * an empty key or an already cached file are skipped. For example, {a→"k1", b→""} with k1 not
	 * cached sends body "a".
	 */
	public synchronized void request(final HashMap<String, String> map_pkeys){
		AvatarRequest avatarRequest = new AvatarRequest(map_pkeys) {
			
			@Override
			boolean request() {
				if(!app.client.isAuthenticated()) return false;
				String jids = "";
				String jid, pkey;
				for (Map.Entry<String, String> entry : map_pkeys.entrySet()) {
					jid = entry.getKey();
					pkey = entry.getValue();
					if(pkey.isEmpty()) continue;
					if(!fileCache.getFile(pkey).exists()) jids += jid + ","; 
				}
				if(jids.isEmpty()) return false;
				// Strips the trailing comma, so "a,b," becomes "a,b".
				jids = jids.substring(0,jids.length()-1);
				
				XMPPConnection connection = app.client.getConnection();
				Message message = new Message();
				message.setType(Message.Type.custom);
				message.setFrom(connection.getUser());
				message.setMt("5");
				message.setCmd("115");
				message.setBody(jids);
				connection.sendPacket(message);
				
				return true;
			}
		};
		arrayBlockingQueue.offer(avatarRequest);
	}
	
	/**
	 * Same as the single-argument request, but it adds an "rsid" attribute when the app accepts
	 * remote_sid as valid.
	 */
	public synchronized void request(final HashMap<String, String> map_pkeys, final String remote_sid){
		AvatarRequest avatarRequest = new AvatarRequest(map_pkeys) {
			
			@Override
			boolean request() {
				if(!app.client.isAuthenticated()) return false;
				String jids = "";
				String jid, pkey;
				for (Map.Entry<String, String> entry : map_pkeys.entrySet()) {
					jid = entry.getKey();
					pkey = entry.getValue();
					if(pkey.isEmpty()) continue;
					if(!fileCache.getFile(pkey).exists()) jids += jid + ","; 
				}
				if(jids.isEmpty()) return false;
				jids = jids.substring(0,jids.length()-1);
				
				XMPPConnection connection = app.client.getConnection();
				Message message = new Message();
				message.setType(Message.Type.custom);
				message.setFrom(connection.getUser());
				message.setMt("5");
				message.setCmd("115");
				message.setBody(jids);
				if(app.isRemoteServerIdValid(remote_sid)){
					HashMap<String, String> attribute = new HashMap<String, String>();
					attribute.put("rsid", remote_sid);
					message.setAttribute(attribute);
				}
				connection.sendPacket(message);
				return true;
			}
		};
		arrayBlockingQueue.offer(avatarRequest);
	}
	
	public boolean isPhotokeyValid(String pkey){
		return pkey != null && !pkey.isEmpty();
	}
	
	public void delete(String pkey){
		if(isPhotokeyValid(pkey)) fileCache.deleteFile(pkey);
	}
	
	public boolean containsPhoto(String pkey) {
		if(pkey == null || pkey.isEmpty()) return false;
		File f = fileCache.getFile(pkey);
		if(f != null && f.exists()) return true;
		return false;
	}
	
	/**
	 * Prepares to receive the avatar zip. It removes any earlier zip, then targets a cache-dir
	 * file named after the base name of the offered file, and registers this object for status
	 * callbacks.
	 */
	public void setIncomingFiletransfer(IncomingFileTransferMonitor incomingFileTransferMonitor){
		this.incomingFileTransferMonitor = incomingFileTransferMonitor;
	
		if(file_zip != null) file_zip.delete();
		
		fileCache.mkCacheDirs();
		
		file_zip = new File(fileCache.getCacheDirPath(),new File(incomingFileTransferMonitor.getFileTransferRequest().getFileName()).getName());
		
		incomingFileTransferMonitor.setFile(file_zip);
		
		incomingFileTransferMonitor.setCallback(this);
	}

	@Override
	public void downloadProgress(int percent) {
		
	}

	@Override
	public void downloadStatus(Object from, FileStatus filestatus) {
		// Successful has no break, so it runs unzip and then the Canceled branch. Both outcomes
		// therefore take from synchronousQueue and release the blocked worker.
		switch (filestatus) {
		case Receiving:
			Log.v("RoomAvatar", "Receiving");
			break;
		case Successful:
			Log.v("RoomAvatar", "Successful");
			unzip();
		case Canceled:
			Log.v("RoomAvatar", "Canceled");
			
			try{synchronousQueue.take();}catch(Exception e){}
			break;
		default:
			break;
		}
		
	}
	
	private synchronized void unzip(){
		
		String filePath = fileCache.getCacheDirPath() + File.separator + Util.stripExtension(file_zip.getName()) + File.separator;
		
		if(new Unzip(file_zip.getAbsolutePath(),filePath).unzip()) {
			
			File dir = new File(filePath);
			
			File[] files = dir.listFiles();
			
			String name;
			
			for (File file : files) {
				String[] parts = file.getName().split(NAME_SEPARATOR);
				name = parts.length > 1 ? parts[1] : null;
				if(isPlainFileName(name)) {
					try {
						FileUtils.getInstance().copyFile(file, fileCache.getFile(name));
					}catch(Exception e) {}
				}
				file.delete();
			}
			
			dir.delete();
		
		}
		
		file_zip.delete();
		
		app.sendBroadcast(new Intent("Refresh Room list"));
		
		BroadCastUtil.getInstance().refreshRecent();
		
		if(app.getDataBaseAdapter().showMy) app.sendBroadcast(new Intent("RefreshUserList"));
		
	}
	
	/**
	 * Accepts only a bare name: it must be non-empty, not "." or "..", and unchanged when reduced
	 * to its last path component.
	 */
	private boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.equals(new File(name).getName());
	}
	
	/**
	 * A null or empty key shows the stub right away. A memory-cache hit shows the bitmap at once,
	 * and a miss shows the stub while the pool decodes the file from disk.
	 */
	public void displayImage(ImageView imageView, String pkey, String roomkey) {
		
		if(pkey == null || pkey.isEmpty()) {
			imageView.setImageResource(stub_id);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			return;
		}
		
		// Recorded before loading so a later call for the same view replaces the key and makes
		// stale loads drop their result.
		imageViews.put(imageView, pkey);
		
		Bitmap bitmap = memoryCache.get(pkey);
		
		if(bitmap != null) {

			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(app.getScaleType(bitmap.getHeight(), value50));
			
		}else {
			
			imageView.setImageResource(stub_id);
			
			PhotoToLoad photoToLoad = new PhotoToLoad();
			photoToLoad.imageView = imageView;
			photoToLoad.photoKey = pkey;
			photoToLoad.roomKey = roomkey;
			
			executorService.submit(new PhotoLoader(photoToLoad));
			
		}
		
	}
	
	public void resetDefaultAvatar(Resources resources) {
		
	}
	
	public void addBitmapToCache(String photoKey, Bitmap bitmap) {
		synchronized(memoryCache) {
			memoryCache.put(photoKey, bitmap);
		}
    }
	
	public Bitmap getBitmapFromCache(String photoKey) {
		if(photoKey==null) return null;
		synchronized(memoryCache) {
			return memoryCache.get(photoKey);
		}
    }
	
	public void saveFile(File file) {
		try {
			FileUtils.getInstance().copyFile(file, fileCache.getFile(file.getName()));
		} catch (Exception e) {}
	}
	
	private class PhotoToLoad {
    	
        public String photoKey;
        public String roomKey;
        public ImageView imageView;
    }
    
    /**
     * Returns true when the view has since been bound to another key or to none, as happens with
     * recycled list rows.
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
    	String str = imageViews.get(photoToLoad.imageView);
         if(str==null || !str.equals(photoToLoad.photoKey)) return true;
         return false;
    }
    
    private class PhotoLoader implements Runnable {
    	
        private PhotoToLoad photoToLoad;
        
        public PhotoLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }
        
        @Override
        public void run() {
            // Checked before decoding to skip work for views already bound to another key.
            if(imageViewReused(photoToLoad)) return;
            Bitmap bmp = getBitmap(photoToLoad.photoKey, photoToLoad.roomKey);
            if(bmp!=null) {
                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                // A null bitmap means no decodable cached file, and in that case the view keeps
                // the stub.
                handler.post(bd);
            }
        }
    }
    
 private class BitmapDisplayer implements Runnable{
    	
         Bitmap bitmap;
        private PhotoToLoad photoToLoad;
        
        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            this.bitmap = b;
            this.photoToLoad = p;
        }
        
        @Override
        public void run() {
        	
            // Checked again on the UI thread because the view may have been rebound while
            // decoding.
            if(imageViewReused(photoToLoad)) return;
            
            if(bitmap!=null) {
            	photoToLoad.imageView.setImageBitmap(bitmap);
            	photoToLoad.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
            	photoToLoad.imageView.setImageResource(stub_id);
            	photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER);
            }
        }
    }
 
 /**
  * Decodes the cached file for photoKey and stores the result in memory. It returns null without
  * caching, because LruCache rejects null values.
  */
 public Bitmap getBitmap(String photoKey, String roomKey) {
     
     Bitmap bitmap = com.privalia.srimaxutility.Util.decodeFile(fileCache.getFile(photoKey));
     
     if(bitmap == null) return bitmap;
     
     addBitmapToCache(photoKey, bitmap);
     
     return bitmap;
     
  }
 
 /**
  * One queued batch of room-JID-to-photo-key pairs. request() returns true only when a message was
  * sent and a transfer is expected.
  */
 private abstract class AvatarRequest {
	 protected HashMap<String, String> map_pkeys;
	 AvatarRequest(HashMap<String, String> map_pkeys) {
		super();
		this.map_pkeys = map_pkeys;
	}
	 abstract boolean request();
 }
}
