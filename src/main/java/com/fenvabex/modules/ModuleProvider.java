/*
 * Keeps one shared registry of IModule instances, each created on its first request by class or by
 * class name and keyed by the class's simple name, along with the current Activity and application
 * set from outside. sortModulesMap rebuilds the registry in descending ModulePriority order, so
 * getGameModules returns modules in that order, and modules created after sorting are appended at
 * the end. recycle drops every module and the activity but keeps the application.
 */
package com.fenvabex.modules;

import android.app.Activity;
import android.util.Log;

import com.fenvabex.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleProvider {
    public Activity activity;
    public MyApplication application;
    /**
     * Created on the first call to get().
     */
    private static ModuleProvider sInstance;
    /**
     * Keyed by simple class name, so classes that share a simple name map to a single entry.
     */
    private Map<String, IModule> mGameModuleStore = new HashMap<>();

    private ModuleProvider() {
    }

    public static ModuleProvider get() {
        if (sInstance == null) {
            sInstance = new ModuleProvider();
        }
        return sInstance;
    }

    public Activity getActivity() {
        return activity;
    }

    public MyApplication getApplication() {
        return application;
    }

    @SuppressWarnings("UnusedReturnValue")
    public <T extends IModule> T getGameModule(Class<T> clazz) {
        // 查找
        String key = clazz.getSimpleName();
        //noinspection unchecked
        T instance = (T) mGameModuleStore.get(key);
        if (instance != null) {
            return instance;
        }

        // 新建
        try {
            // Requires an accessible no-argument constructor; any failure is wrapped in a
            // RuntimeException.
            instance = clazz.newInstance();
            mGameModuleStore.put(key, instance);
            return instance;
        } catch (Exception e) {
            throw new RuntimeException("Generate game module instance failed.", e);
        }
    }

    @SuppressWarnings("unchecked")
    public IModule getGameModule(String className) {
        try {
            // className must be fully qualified for Class.forName to find it.
            return getGameModule((Class<IModule>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Generate game module instance failed.", e);
        }
    }

    public List<IModule> getGameModules() {
        // Returns a copy, so callers can iterate over it while the registry changes.
        return new ArrayList<>(mGameModuleStore.values());
    }

    public void recycle() {
        mGameModuleStore.clear();
        activity = null;
    }

    public void sortModulesMap() {
        if (mGameModuleStore.isEmpty()) {
            return;
        }
        List<Map.Entry<String, IModule>> list = new ArrayList<Map.Entry<String, IModule>>(mGameModuleStore.entrySet());
        // Higher priority first
        Collections.sort(list, (a, b) -> {
            int priorityA, priorityB;
            ModulePriority anno = a.getValue().getClass().getAnnotation(ModulePriority.class);
            priorityA = anno != null ? anno.value() : 0;
            anno = b.getValue().getClass().getAnnotation(ModulePriority.class);
            priorityB = anno != null ? anno.value() : 0;
            return priorityB - priorityA;
        });

        // A LinkedHashMap keeps insertion order, so the sorted order survives in later iteration.
        mGameModuleStore = new LinkedHashMap<String, IModule>();
        Log.d("WJUtilsAndroid", "Print modules order. ");
        for (Map.Entry<String, IModule> entry : list) {
            Log.d("WJUtilsAndroid", "modules[" + list.indexOf(entry) + "][" + entry.getKey() + "]");
            mGameModuleStore.put(entry.getKey(), entry.getValue());
        }
    }
}
