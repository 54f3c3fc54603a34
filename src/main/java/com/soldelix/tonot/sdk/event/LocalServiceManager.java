/*
 * Routes Request objects to listeners registered under a service name, where the name is matched
 * against Request.getId(). Registration and removal run under the instance lock on a map from name
 * to listener list. dispatchRequest copies the list under the lock, then calls the listeners
 * outside it in registration order until one returns true. getInstance returns the single shared
 * instance.
 */
package com.soldelix.tonot.sdk.event;

import com.soldelix.tonot.sdk.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class LocalServiceManager {
    /**
     * Keys are service names, and each list keeps its listeners in registration order. Entries
     * stay in the map even after their list is emptied.
     */
    private final HashMap<String, LinkedList<RequestListener>> listenersByService = new HashMap();

    public static LocalServiceManager getInstance() {
        return LocalServiceManager.Holder.INSTANCE;
    }

    public boolean registerService(String serviceName, RequestListener listener) {
        synchronized(this) {
            Logger.verboseFormatted("LocalServiceManager", "registerService %s", serviceName);
            LinkedList<RequestListener> listeners = this.listenersByService.get(serviceName);
            if (listeners == null) {
                listeners = new LinkedList();
                this.listenersByService.put(serviceName, listeners);
            }

            // Duplicates are decided by reference (!=), so two distinct listeners that are equal
            // by equals() are both kept. Registering the same object again returns true without
            // adding it.
            Iterator iterator = listeners.iterator();

            // a listener that is already registered is not added twice
            RequestListener old;
            do {
                if (!iterator.hasNext()) {
                    return listeners.add(listener);
                }

                old = (RequestListener)iterator.next();
            } while(old != listener);

            return true;
        }
    }

    public boolean unregisterService(String serviceName, RequestListener listener) {
        synchronized(this) {
            Logger.verboseFormatted("LocalServiceManager", "unregisterService %s", serviceName);
            if (listener == null) {
                Logger.error("LocalServiceManager", "LocalServiceManager unregisterService listener is null");
            }

            boolean ret = false;
            LinkedList<RequestListener> listeners = this.listenersByService.get(serviceName);
            if (listeners != null) {
                // LinkedList.remove uses equals and removes only the first match. The result is
                // false when the service name or the listener is unknown.
                ret = listeners.remove(listener);
            }

            return ret;
        }
    }

    public boolean dispatchRequest(Request request) {
        Logger.verboseFormatted("LocalServiceManager", "request %s", request.getId());
        LinkedList listenerList;
        synchronized(this) {
            String id = request.getId();
            LinkedList<RequestListener> listeners = this.listenersByService.get(id);
            if (listeners == null) {
                Logger.warnFormatted("LocalServiceManager", "Nobody listen this event %s.", id);
                return false;
            }

            // Working on a copy lets a listener register or unregister from inside
            // onReceiveRequest without a ConcurrentModificationException, and no callback runs
            // while the lock is held.
            listenerList = new LinkedList(listeners);
        }

        Iterator iter = listenerList.iterator();

        // stop at the first listener that handles the request
        do {
            if (!iter.hasNext()) {
                return true;
            }
        } while(!((RequestListener)iter.next()).onReceiveRequest(request));

        return true;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and thread-safely on the first getInstance
     * call.
     */
    private static class Holder {
        private static final LocalServiceManager INSTANCE = new LocalServiceManager();
    }
}
