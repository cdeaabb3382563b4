/*
 * Hosts the Cocos2d-x game screen, builds a device identifier and a JSON description of the
 * device, passes Android lifecycle and activity-result events to PluginUtils, and gives the game
 * static helpers to open URLs, copy text, send email and read the device data. Setup in onCreate
 * runs only for a task-root instance and fills the static fields me, mDeviceId and mDeviceInfo.
 * The static helpers read those fields, so they need a root onCreate to have run and onDestroy not
 * yet to have cleared me. The identifier comes from getInnerDeviceId and falls back to getUUID
 * when that returns null.
 */
package com.velverel.lastlegend;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity{

	private static final String LOG_TAG = "Activity";
	/**
	 * Handle to the running root instance that every static helper dereferences. It is set in
	 * onCreate only while null and cleared in onDestroy.
	 */
	private static AppActivity me = null;
	/**
	 * Null until a root instance runs onCreate, and returned as is by getDeviceId_2.
	 */
	private static String mDeviceId = null;
	/**
	 * Shared by all instances; each put replaces an existing key, so a later root onCreate
	 * overwrites the values.
	 */
	private static JSONObject mDeviceInfo = new JSONObject();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);
		
		getGLSurfaceView().setMultipleTouchEnabled(false);
		// A non-root instance skips the device id, the device JSON, plugin setup and
		// keep-screen-on.
		if (isTaskRoot()) {			
			if (null == me) {
				me = this;
			}
			
			// Used twice: as "country", and as the suffix of "language", so language "en" with
			// country "US" gives "en_US".
			String country = Locale.getDefault().getCountry();
			String did = getInnerDeviceId();
			if (did==null) {
				did = getUUID();
			}
			mDeviceId = did;
            
            Runtime rt = Runtime.getRuntime();
            long maxMemory = rt.maxMemory();

            if (maxMemory > Integer.MAX_VALUE) {
            }

            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo ai = this.getApplicationInfo();

            // A JSONException is only printed, which leaves any keys already put in place.
            try {
				mDeviceInfo.put("platform", "android");
				mDeviceInfo.put("country", country);
	            mDeviceInfo.put("deviceId", mDeviceId);
	            mDeviceInfo.put("language", Locale.getDefault().getLanguage() + "_" + country);
	            mDeviceInfo.put("model",Build.MODEL);
	            mDeviceInfo.put("version", Build.VERSION.SDK_INT);
	            mDeviceInfo.put("name", pm.getApplicationLabel(ai).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
         
            // The three plugins are registered by slash-separated class path before
            // PluginUtils.onCreate receives this activity, the GL view and the saved state.
            PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
            PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
            PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWeiXin");
            PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
			
			Window myWindow = this.getWindow();
			myWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Index 0 is the only permission checked, in getInnerDeviceId.
	 */
	private static String [] PERMISSION_STATUS = {
        android.Manifest.permission.READ_PHONE_STATE};
	private String device_Id="";
    /**
     * Tries sources in order: the telephony device id (on Android M and later only if
     * READ_PHONE_STATE is granted), then ANDROID_ID, then the "uuid" entry in device_uuid.xml,
     * creating and committing "UU" plus a random UUID if that entry is absent. Any exception makes
     * it return null, which sends onCreate to getUUID.
     */
    public String getInnerDeviceId() {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            	 int phoneStatePermission = ContextCompat.checkSelfPermission(this,
                         PERMISSION_STATUS[0]);
                 if (phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                     deviceId = tm.getDeviceId();
                 }
             } else {
                 deviceId = tm.getDeviceId();
             }
            if (deviceId== null || deviceId.equals("")) {
                deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // A null ANDROID_ID or the fixed value listed here falls through to the same
                // "uuid" preference that getUUID reads.
                if (deviceId == null || "9774d56d682e549c".equals(deviceId)) {
                    SharedPreferences prefs = getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
                    deviceId = prefs.getString("uuid", null);
                    if(deviceId == null){
                        deviceId = "UU" + UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("uuid", deviceId);
                        editor.commit();
                    }
                }
            }

        } catch (Exception e) {
            deviceId = null;
        }
        return deviceId;
    }
	/**
	 * Returns the "uuid" preference if present. Otherwise it reads a hidden file in public
	 * Downloads, or else creates "UU" plus a random UUID, then stores the id and the "uuid_ext"
	 * flag. The flag records whether the external file already holds the id. If the flag is false
	 * and storage is writable, it writes the file and sets the flag.
	 */
	public String getUUID() {
        SharedPreferences prefs = getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("uuid", null);
        boolean saveToStorages = prefs.getBoolean("uuid_ext", false);
        String EXTERNAL_UUID_FILE_NAME = "." + "com.velverel" + "." + "externals";
        String state = Environment.getExternalStorageState();
        if(deviceId == null){

            // Reading is also allowed on a read-only mount; writing further down requires
            // MEDIA_MOUNTED.
            boolean storagesMenuted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            if(storagesMenuted){
                File extFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXTERNAL_UUID_FILE_NAME);
                if(extFile.exists() && extFile.isFile() && extFile.canRead()){
                    try {
                        FileInputStream input = new FileInputStream(extFile);
                        byte[] buffer = new byte[128];
                        // A single read of at most 128 bytes. The count must be over 14, so an
                        // empty file (read returns -1) leaves deviceId null. A stored "UU" plus a
                        // 36-character UUID is 38 bytes and passes.
                        int size = input.read(buffer);
                        if(size > 14){
                            deviceId = new String(buffer, 0, size, "UTF-8");
                            // The id came from the file, so the write-back below is skipped.
                            saveToStorages = true;
                        }
                        input.close();
                    } catch (Exception e) {
                        deviceId = null;
                    }
                }

            }
            if(deviceId == null){
                deviceId = "UU" + UUID.randomUUID().toString();
            }
            // Runs only when the id was newly obtained, so the next call returns it from
            // preferences.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", deviceId);
            editor.putBoolean("uuid_ext", saveToStorages);
            editor.commit();
        }
        if(!saveToStorages && null != deviceId && Environment.MEDIA_MOUNTED.equals(state)){
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdirs is true when it created the directory, and isDirectory is true when the
            // directory already existed.
            if(dir.mkdirs() || dir.isDirectory()){
                File filepath = new File(dir, EXTERNAL_UUID_FILE_NAME);
                try {
                    FileOutputStream outputFile;
                    outputFile = new FileOutputStream(filepath);
                    // Ids built here are ASCII, so the UTF-8 decode on reading gives back the same
                    // text.
                    outputFile.write(deviceId.getBytes());
                    outputFile.close();
                    saveToStorages = true;

                } catch (Exception e) {
                    // On failure the flag stays false, so a later call tries the write again.
                    e.printStackTrace();
                }
                if(saveToStorages){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("uuid_ext", true);
                    editor.commit();
                }
            }
        }
        return deviceId;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		System.out.println("onActivityResult_1");
		// Plugins see the result before the base activity handles it.
		PluginUtils.getInstance().onActivityResult(requestCode, resultCode, intent);
	    super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Static helpers must not be called after this until a new root instance sets me again.
		me = null;
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Destroy, null);
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Stop, null);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Start, null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Runs after super, so outState already holds the base activity's state when plugins add
		// to it.
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Save, outState);
	}
	
	public static boolean openURL(String url) {
		boolean opened = false;
		if (!url.equals("notification")) {
			PackageManager pm = me.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// call facebook
			if (url.contains("https://www.facebook.com/profile.php?id=")) {
				String [] parts = url.split("=");
				String fb_url = "fb://page/"+ parts[1];
				intent.setData(Uri.parse(fb_url));
				List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if(activities.size()==0) {
					intent.setData(Uri.parse(url));
				}
			} else {
				intent.setData(Uri.parse(url));
			}
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			boolean isIntentSafe = activities.size() != 0;
			if (isIntentSafe) {
				try {
					me.startActivity(intent);
					opened = true;
				} catch (Exception e) {
				}
			}
		}
		return opened;
	}

	/**
	 * Posts the copy to the UI thread and returns at once. API 11 and later uses ClipData with the
	 * label "label"; older releases use the text-only clipboard service.
	 */
	public static void pasteBoardString(final String content) {
	    me.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        		ClipData cd = ClipData.newPlainText("label", content);
	        		ClipboardManager cm = (ClipboardManager)me.getSystemService(Context.CLIPBOARD_SERVICE);         
	        		cm.setPrimaryClip(cd); 
	        	}else{
	        		android.text.ClipboardManager cm =  (android.text.ClipboardManager)me.getSystemService(Context.CLIPBOARD_SERVICE);
	        		cm.setText(content);
	        	}
	        }
	    });
	}
	
	/**
	 * Builds a mailto intent with subject and body extras and returns true only if a handler
	 * resolves and startActivity does not throw.
	 */
	public static boolean sendEmail(String receiver, String title, String content) {	
		Intent data = new Intent(Intent.ACTION_SENDTO);
		data.setData(Uri.parse("mailto:" + receiver));
		data.putExtra(Intent.EXTRA_SUBJECT, title);
		data.putExtra(Intent.EXTRA_TEXT, content);
		boolean opened = false;
		PackageManager pm = me.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(data, 0);
		boolean isIntentSafe = activities.size() != 0;
		if (isIntentSafe) {
			try {
				me.startActivity(data);
				opened = true;
			} catch (Exception e) {
			}
		}
		return opened;
	}
	
	public static String getDeviceId_2() {
		return mDeviceId;
	}
	
	/**
	 * Returns "{}" until a root onCreate has filled the object.
	 */
	public static String getDeviceInfo() {
		return mDeviceInfo.toString();
	}	
}
