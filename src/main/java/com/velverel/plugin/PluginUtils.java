/*
 * A singleton registry that creates plugins by class name through reflection, keeps one instance
 * per name, and routes Lua calls, activity results and lifecycle events to them. Lua enters
 * through luaChangeConfigs and luaSendCommand, which parse the JSON params and look up the plugin
 * under the com/velverel/plugin/ prefix. Plugins reply through onPluginResultAsync, which runs the
 * Lua callback on the GL thread. onCreate must run first, because it stores the activity and GL
 * surface that plugins and result delivery depend on. It also creates every plugin named through
 * registerLifeCycle.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PluginUtils sInstance = new PluginUtils();
    /**
     * Maps a request code to the plugin that registered it. Each entry is removed when its
     * activity result arrives.
     */
    private Map<Integer, InterfacePlugin> resultTable;
    /**
     * Keyed by the name exactly as passed, in slash form from Lua. Access to this map is
     * synchronized on the map itself.
     */
    private Map<String, InterfacePlugin> loadedPlugins;
    /**
     * Plugins created in onCreate. They also receive activity results that no registered code
     * claims, and removePluginByName never unloads them.
     */
    private List<String> lifeCyclePlugins;
    private GLSurfaceView mGLSurfaceView = null;
    private Activity mActivity = null;
    
    private final static String TAG = "PluginUtils";

    public static PluginUtils getInstance() {
        return sInstance;
    }

    private PluginUtils() {
        resultTable = new HashMap<Integer, InterfacePlugin>();
        loadedPlugins = new HashMap<String, InterfacePlugin>();
        lifeCyclePlugins = new ArrayList<String>();
    }

    /**
     * Probes upward from the asked-for code until one is free. For example, with 20 and 21 taken,
     * asking for 20 returns 22, so callers must keep the returned code.
     */
    public int registerRequestCode(InterfacePlugin handler, int requestCode) {
        while (resultTable.containsKey(requestCode)) {
            requestCode++;
        }
        resultTable.put(requestCode, handler);

        return requestCode;
    }

    public void registerLifeCycle(String classFullName) {
       if (!this.lifeCyclePlugins.contains(classFullName)) {
           this.lifeCyclePlugins.add(classFullName);
       }
    }

    /**
     * Returns the cached instance or builds one with the no-argument constructor. A missing class
     * or failed construction returns null and caches nothing, so later calls try again.
     */
    public InterfacePlugin getPluginByName(String classFullName) {
        InterfacePlugin o = null;
        synchronized(loadedPlugins) {
            if (loadedPlugins.containsKey(classFullName)) {
                o = loadedPlugins.get(classFullName);
            }
        }

        if (o == null) {
        	Log.i("PluginUtils", "class name : ----" + classFullName + "----");
            Class<?> c = null;
            try {
                // Lua passes slash-separated names. For example
                // "com/velverel/plugin/PluginTalkingData" becomes
                // "com.velverel.plugin.PluginTalkingData".
                String fullName = classFullName.replace('/', '.');
                c = Class.forName(fullName);
                Log.e("getPluginByName","Class.forName(fullName) success");
            } catch (ClassNotFoundException e) {
                Log.w("PluginUtils", "Class " +classFullName + " not found.");
                return null;
            }
            
            try {
				Log.e("getPluginByName", "cin");
				o = (InterfacePlugin)c.getDeclaredConstructor().newInstance();
                if (o != null) {
                	Log.e("getPluginByName", "success");	
                    synchronized(loadedPlugins) {
                        loadedPlugins.put(classFullName, o);
                    }
                }
            } catch (Exception e) {
                Log.e("getPluginByName", "defult");
                o = null;
            }
        }
        
        return o;
    }

    /**
     * Lifecycle plugins stay loaded. Others get a Destroy event before being dropped.
     */
    public void removePluginByName(String classFullName) {
        synchronized(loadedPlugins) {
            if (loadedPlugins.containsKey(classFullName) && !lifeCyclePlugins.contains(classFullName)) {
                loadedPlugins.get(classFullName).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
                loadedPlugins.remove(classFullName);
            }
        }
    }

    public Activity getMainActivity() {
        return mActivity;
    }

    /**
     * Depends on onCreate having stored the surface.
     */
    public void runOnGLThread(Runnable r) {
        mGLSurfaceView.queueEvent(r);
    }

    public void onCreate(Activity activity, GLSurfaceView surfaceView, Bundle savedInstanceState) {
        mActivity = activity;
        mGLSurfaceView = surfaceView;

        // Each registered plugin is created now and gets Create. A plugin that can't be loaded, or
        // that throws, is dropped from the lifecycle list.
        for (Iterator<String> it=lifeCyclePlugins.iterator(); it.hasNext();) {
            String classFullName = it.next();
            InterfacePlugin plugin = getPluginByName(classFullName);
            if (plugin != null) {
				try {
					Log.e("plugin.onLifeCycle", "ActivityLifeCycle.Create");
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, savedInstanceState);
				} catch (Exception e) {
					it.remove();
				}
			}else {
                it.remove();
			}
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registered code goes only to its plugin, is consumed, and returns true. Otherwise
        // every loaded lifecycle plugin sees the result, names that aren't loaded are pruned, and
        // false is returned.
        if (resultTable.containsKey(requestCode)) {
            resultTable.get(requestCode).onActivityResult(requestCode, resultCode, data);
            resultTable.remove(requestCode);
            return true;
        } else {
            for (Iterator<String> it=lifeCyclePlugins.iterator(); it.hasNext();) {
                String classFullName = it.next();
                InterfacePlugin plugin = null;
                synchronized(loadedPlugins){
                    plugin = loadedPlugins.get(classFullName);
                }
                if (plugin != null) {
                    plugin.onActivityResult(requestCode, resultCode, data);
                } else {
                    it.remove();
                }
            }
            return false;
        }
    }

    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle otherParam) {
        // Every loaded plugin gets the event, not only lifecycle ones. After Destroy both
        // registries are emptied, so the next onCreate starts from scratch.
        synchronized(loadedPlugins){
            for (Iterator<String> it=loadedPlugins.keySet().iterator(); it.hasNext();) {
                String classFullName = it.next();
                InterfacePlugin plugin = loadedPlugins.get(classFullName);
                plugin.onLifeCycle(lifeCycle, otherParam);
            }
        }
        
        if (lifeCycle == InterfacePlugin.ActivityLifeCycle.Destroy) {
            synchronized(loadedPlugins){
                loadedPlugins.clear();
            }
            lifeCyclePlugins.clear();
        }
    }

    public static void onPluginResultAsync(final int luaCallback, final String jsonDetails) {
        // A callback of 0 means none, and the result is dropped. Delivery is queued onto the GL
        // thread, where Cocos2d-x runs Lua.
        if (luaCallback != 0) {
            PluginUtils.getInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, jsonDetails);
                }
            });
        }
    }

    public static void luaChangeConfigs(String pluginName, int callback, String params) {
        JSONObject jsonRet = null;
                
        // Invalid JSON leaves jsonRet null. The callback is then released instead of being handed
        // on, so its Lua reference is not kept.
        try {
            jsonRet = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    
        // Lua passes the bare class name, so "PluginTalkingData" is looked up as
        // "com/velverel/plugin/PluginTalkingData".
        InterfacePlugin plugin = PluginUtils.getInstance().getPluginByName("com/velverel/plugin/"+pluginName);
        if (plugin != null && jsonRet != null) {
            plugin.changeConfigs(callback, jsonRet);   
        } else {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
        }
    }

    public static void luaSendCommand(String pluginName, String func, String params) {
        JSONObject jsonRet = null;
                
        try {
            jsonRet = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InterfacePlugin plugin = PluginUtils.getInstance().getPluginByName("com/velverel/plugin/"+pluginName);
        // An unknown plugin or invalid JSON drops the command without any reply to Lua.
        if (plugin != null && jsonRet != null) {
            plugin.sendCommand(func, jsonRet);   
        }
    }
}
