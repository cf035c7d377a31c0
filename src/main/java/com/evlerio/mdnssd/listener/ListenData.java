/*
 * Tracks which mDNS service types are listened for, and with which listener. ListenList keeps the
 * main registry, whose add refuses a type already present (ignoring case), plus the shared JmDNS
 * instance sJmdns. ListenListRC keeps a second registry with the same operations but locks on
 * ListenList.sListenList and uses ListenList.sJmdns, so both registries share one lock and one
 * JmDNS. add returns 0 when it stores an entry and 1 for a duplicate; remove returns 0 when it
 * removes an entry and 1 when none matched. clean unregisters listeners and empties a registry.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Log;

import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

public class ListenData {
    public String type;
    public Listener listener;

    /**
     * A new entry has no type and no listener; add and remove read type, so it must be set before
     * either is called.
     */
    public ListenData() {
        listener = null;
    }

    public static class ListenList {
        private static final String TAG = "ListenList";

        public static List<ListenData> sListenList = new ArrayList<ListenData>();
        public static JmDNS sJmdns = null;

        /**
         * On a duplicate, the entry already stored is kept along with its listener, and ld is not
         * stored.
         */
        public static int add(ListenData ld) {
            synchronized (sListenList) {
                for (ListenData entry : sListenList) {
                    if (ld.type.equalsIgnoreCase(entry.type)) {
                        Log.w(TAG, "already exist:" + ld.type);
                        return 1;
                    }
                }

                sListenList.add(ld);
                Log.d(TAG, "added:" + ld.type);
                return 0;
            }
        }

        /**
         * Stores a new entry with a null listener; clean skips such entries when unregistering.
         */
        public static int add(String type) {
            synchronized (sListenList) {
                for (ListenData entry : sListenList) {
                    if (type.equalsIgnoreCase(entry.type)) {
                        Log.w(TAG, "already exist:" + type);
                        return 1;
                    }
                }

                ListenData ld = new ListenData();
                ld.type = type;
                ld.listener = null;
                sListenList.add(ld);
                Log.d(TAG, "added:" + type);
                return 0;
            }
        }

        /**
         * An instance method, so it needs a ListenList object, unlike every other member of this
         * class.
         */
        public ListenData createListenData() {
            return new ListenData();
        }

        public static int remove(ListenData ld) {
            synchronized (sListenList) {
                // Each removal during iteration is followed straight by a return, so the loop
                // never advances past the change.
                for (ListenData entry : sListenList) {
                    // Matches by type, not identity, so any entry with the same type, ignoring
                    // case, is the one removed.
                    if (ld.type.equalsIgnoreCase(entry.type)) {
                        sListenList.remove(entry);
                        Log.w(TAG, "removed:" + ld.type);
                        return 0;
                    }
                }

                Log.d(TAG, "not found:" + ld.type);
                return 1;
            }
        }

        public static int remove(String type) {
            synchronized (sListenList) {
                for (ListenData entry : sListenList) {
                    if (type.equalsIgnoreCase(entry.type)) {
                        sListenList.remove(entry);
                        Log.w(TAG, "removed:" + type);
                        return 0;
                    }
                }

                Log.d(TAG, "not found:" + type);
                return 1;
            }
        }

        /**
         * The cast requires sJmdns to be a JmDNSImpl, and the cache is cleared before listeners
         * are unregistered. The list is emptied in a second locked block, even when sJmdns is
         * null.
         */
        public static void clean() {
            if (sJmdns != null) {
                ((JmDNSImpl) sJmdns).getCache().clear();

                synchronized (sListenList) {
                    for (ListenData ld : sListenList) {
                        if (ld.listener != null) {
                            sJmdns.removeServiceListener(ld.type, ld.listener);
                            Log.d(TAG, "listener removed:" + ld.type);
                        }
                    }
                }
            }

            synchronized (sListenList) {
                sListenList.clear();
            }
        }
    }

    public static class ListenListRC {
        private static final String TAG = "ListenListRC";

        public static List<ListenData> sListenList = new ArrayList<ListenData>();

        public static int add(ListenData ld) {
            // Locks ListenList.sListenList, not this class's own list, so every operation on
            // either registry waits for the other.
            synchronized (ListenList.sListenList) {
                for (ListenData entry : sListenList) {
                    if (ld.type.equalsIgnoreCase(entry.type)) {
                        Log.w(TAG, "already exist:" + ld.type);
                        return 1;
                    }
                }

                sListenList.add(ld);
                Log.d(TAG, "added:" + ld.type);
                return 0;
            }
        }

        public static int add(String type) {
            synchronized (ListenList.sListenList) {
                for (ListenData entry : sListenList) {
                    if (type.equalsIgnoreCase(entry.type)) {
                        Log.w(TAG, "already exist:" + type);
                        return 1;
                    }
                }

                ListenData ld = new ListenData();
                ld.type = type;
                ld.listener = null;
                sListenList.add(ld);
                Log.d(TAG, "added:" + type);
                return 0;
            }
        }

        public ListenData createListenData() {
            return new ListenData();
        }

        public static int remove(ListenData ld) {
            synchronized (ListenList.sListenList) {
                for (ListenData entry : sListenList) {
                    if (ld.type.equalsIgnoreCase(entry.type)) {
                        sListenList.remove(entry);
                        Log.w(TAG, "removed:" + ld.type);
                        return 0;
                    }
                }

                Log.d(TAG, "not found:" + ld.type);
                return 1;
            }
        }

        public static int remove(String type) {
            synchronized (ListenList.sListenList) {
                for (ListenData entry : sListenList) {
                    if (type.equalsIgnoreCase(entry.type)) {
                        sListenList.remove(entry);
                        Log.w(TAG, "removed:" + type);
                        return 0;
                    }
                }

                Log.d(TAG, "not found:" + type);
                return 1;
            }
        }

        /**
         * Clears the same shared JmDNS cache that ListenList.clean clears, then unregisters and
         * drops only this registry's listeners.
         */
        public static void clean() {
            if (ListenList.sJmdns != null) {
                ((JmDNSImpl) ListenList.sJmdns).getCache().clear();

                synchronized (ListenList.sListenList) {
                    for (ListenData ld : sListenList) {
                        if (ld.listener != null) {
                            ListenList.sJmdns.removeServiceListener(ld.type, ld.listener);
                            Log.d(TAG, "listener removed:" + ld.type);
                        }
                    }
                }
            }

            synchronized (ListenList.sListenList) {
                sListenList.clear();
            }
        }
    }
};
