/*
 * Keeps a process-wide record for each string key: a list of pending action Bundles and the name
 * of a fragment pending finish. All of it lives in one lazily created singleton. The public
 * methods are synchronized on that instance, and entries stay until remove is called for their
 * key.
 */
package com.soldelix.tonot.uibase.state;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.veldafen.olog.OLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AfterSaveStateDataSaver {
     Map<String, Map<String, Object>> stateMap = new HashMap<>();

    private AfterSaveStateDataSaver() {
    }

    /**
     * The callers in this class invoke it from synchronized methods, so it runs while the instance
     * lock is held.
     */
    void ensureEntry(String key) {
        if (!stateMap.containsKey(key)) {
            stateMap.put(key, new HashMap<>());
        }
    }

    public static AfterSaveStateDataSaver getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance lazily and only once.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final AfterSaveStateDataSaver INSTANCE = new AfterSaveStateDataSaver();
    }
    public synchronized void remove(String key) {
        stateMap.remove(key);
    }
    /* PendingAction */
    public synchronized void addPendingAction(String key, Bundle bundle) {
        OLog.debug(TAG, "add pending action, key: " +key);
       ensureEntry(key);
        Map<String, Object> entry = stateMap.get(key);
        List<Bundle> actions = (List<Bundle>) entry.get(PENDING_ACTION);
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(bundle);
        entry.put(PENDING_ACTION, actions);
        stateMap.put(key, entry);
    }
    public synchronized List<Bundle> getPendingActions(String key) {
        OLog.debug(TAG,"get pending action, key: " + key);
       Map<String, Object> entry = stateMap.get(key);
        if (entry == null) {
            return null;
        }
        // Returns the stored list itself, not a copy, or null when the key or its actions are
        // absent; reading does not clear anything.
        return (List<Bundle>) entry.get(PENDING_ACTION);
    }
    public synchronized void addPendingFinish(String key, String fragRealName) {
        OLog.debug(TAG, "add pending finish action, key: " + key + " fragment: " + fragRealName);
        ensureEntry(key);
        Map<String, Object> entry = stateMap.get(key);
        // A second call for the same key replaces the earlier fragment name.
        entry.put(PENDING_FINISH, fragRealName);
        stateMap.put(key, entry);
    }
    public synchronized String getPendingFinishFragment(String key) {
        Map<String, Object> entry = stateMap.get(key);
        if (entry == null) {
            return null;
        }
        return (String) entry.get(PENDING_FINISH);
    }
    private static final String TAG = "AfterSaveStateDataSaver";
    private static final String PENDING_ACTION = "statedatasaver:startfrag";
    private static final String PENDING_FINISH = "statedatasaver:finishfrag";
}
