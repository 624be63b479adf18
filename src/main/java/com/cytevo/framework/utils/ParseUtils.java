/*
 * Wraps Parse SDK fetch, get, find, save and delete calls with a connectivity check from
 * Utils.isOnline, optional pinning to the local datastore, and a fallback path chosen by
 * showError. In the methods that take showError, false sends a failed or offline read to the local
 * datastore and a failed or offline write to saveEventually or deleteEventually, while true
 * reports the failure instead. Every outcome goes to a nullable listener together with the
 * caller's di map, passed through as given. A flag in each callback tells whether the result came
 * from the local datastore or from an eventual save. Instances hold no state.
 */
package com.cytevo.framework.utils;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParseUtils {
    /**
     * Returns a new instance on every call; since the class has no fields, any instance behaves
     * the same.
     */
    public static ParseUtils getInstance() {
        return new ParseUtils();
    }

    private ParseUtils() {
    }

    /**
     * Fetches the object from the server only if it has no data yet, then pins it on success and
     * reports through the listener.
     */
    public void FetchAndPin(Context context, ParseObject object, HashMap<String, Object> di, final OnFecthAndPinListener listener, boolean showError) {
        // Connectivity is checked once, before the request, so a request that fails while online
        // still reaches the fallback below.
        if (Utils.getInstance().isOnline(context))
            object.fetchIfNeededInBackground((parseObject, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onFetchCorrectly(parseObject, di, false);
                    // The pin keeps a copy that the offline branch below can later read from the
                    // local datastore.
                    parseObject.pinInBackground();
                } else {
                    // As in the offline branch, showError false triggers the local-datastore
                    // fallback after an online failure, and showError true reports the error.
                    if (showError) {
                        if(listener!=null)
                            listener.onFetchError(e, di, false);
                    } else
                        object.fetchFromLocalDatastoreInBackground((object1, e1) -> {
                            if (e1 == null) {
                                if (listener != null)
                                    listener.onFetchCorrectly(object1, di, true);
                            } else {
                                if (listener != null)
                                    listener.onFetchError(e1, di, true);
                                e1.printStackTrace();
                            }
                        });
                    // The server error is printed in both branches, after any fallback has been
                    // started.
                    e.printStackTrace();
                }
            });
        else if (!showError)
            object.fetchFromLocalDatastoreInBackground((parseObject, e) -> {
                // Offline with showError false means the result can only come from the local
                // datastore, so fromLocalDataStore is true in both outcomes.
                if (e == null) {
                    if (listener != null)
                        listener.onFetchCorrectly(parseObject, di, true);
                } else {
                    if(listener!=null)
                        listener.onFetchError(e, di, true);
                    e.printStackTrace();
                }
            });
        else if(listener!=null)
            listener.onFetchConnectionError(di);
    }

    /**
     * Gets one object by id through the query, using the same online, fallback and pin steps as
     * FetchAndPin; onQueryCorrectly receives a single ParseObject here.
     */
    public void GetQueryAndPin(Context context, ParseQuery<ParseObject> query, String id, HashMap<String, Object> di, final OnQueryAndPinListener listener, boolean showError) {
        if (Utils.getInstance().isOnline(context))
            query.getInBackground(id, (parseObject, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onQueryCorrectly(parseObject, di, false);
                    // Pinned so that the local-datastore fallback can later find it by the same
                    // id.
                    parseObject.pinInBackground();
                } else {
                    if (showError) {
                        if (listener != null)
                            listener.onQueryError(e, di, false);
                    } else {
                        // A new query built from the given one is switched to the local datastore,
                        // leaving the caller's query aimed at the server.
                        ParseQuery<ParseObject> toNewQuery = new ParseQuery<>(query);
                        toNewQuery.fromLocalDatastore();
                        toNewQuery.getInBackground(id, (parseObject1, e1) -> {
                            if (e1 == null) {
                                if (listener != null)
                                    listener.onQueryCorrectly(parseObject1, di, true);
                            } else {
                                if (listener != null)
                                    listener.onQueryError(e1, di, true);
                                e1.printStackTrace();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            });
        else if (!showError) {
            // Offline with showError false uses the same local-datastore copy as the online
            // fallback above.
            ParseQuery<ParseObject> toNewQuery = new ParseQuery<>(query);
            toNewQuery.fromLocalDatastore();
            toNewQuery.getInBackground(id, (parseObject, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onQueryCorrectly(parseObject, di, true);
                } else {
                    if (listener != null)
                        listener.onQueryError(e, di, true);
                    e.printStackTrace();
                }
            });
        } else {
            // Offline with showError true sends no request, and only the connection error is
            // reported.
            if (listener != null)
                listener.onQueryConnectionError(di);
        }
    }


    /**
     * Server-only variant of GetQueryAndPin: nothing is pinned and there is no local fallback, so
     * when offline a set listener gets onQueryConnectionError.
     */
    public void GetQuery(Context context, ParseQuery<ParseObject> query, String id, HashMap<String, Object> di, final OnQueryAndPinListener listener) {
        if (Utils.getInstance().isOnline(context))
            query.getInBackground(id, (parseObject, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onQueryCorrectly(parseObject, di, false);
                } else {
                    if (listener != null)
                        listener.onQueryError(e, di, false);
                    e.printStackTrace();
                }
            });
        else if (listener != null)
            listener.onQueryConnectionError(di);
    }

    /**
     * Removes the object from the local pin and deletes it on the server, or queues the delete
     * with deleteEventually when offline and showError is false.
     */
    public void unPinDelete(Context context, ParseObject object, HashMap<String, Object> di, final OnUnPinAndDeleteListener listener, boolean showError) {
        // Wrapped in a one-element list because unpinAllInBackground takes a collection.
        List<ParseObject> arr = new ArrayList<>();
        arr.add(object);
        boolean online = Utils.getInstance().isOnline(context);
        // The unpin is skipped only when offline with showError true, so in that case the object
        // stays pinned and only the connection error is reported.
        if (online || !showError)
            ParseObject.unpinAllInBackground(arr);
        if (online) {
            object.deleteInBackground(e -> {
                // With no listener neither branch calls anything; the error branch is reached only
                // when e is non-null.
                if (e == null && listener != null)
                    listener.onDeletedCorrectly(di, false);
                else if (listener != null)
                    listener.onDeletedError(e, di, false);
            });
        } else {
            if (!showError) {
                // deleteEventually queues the delete until a connection is available, so this
                // callback may run much later.
                object.deleteEventually(e -> {
                    if (e == null && listener != null)
                        listener.onDeletedCorrectly(di, false);
                    else if (listener != null)
                        listener.onDeletedError(e, di, false);
                });
            } else if (listener != null)
                listener.onDeletedConnectionError(di);
        }
    }


    /**
     * Runs the query on the server and replaces the locally pinned matches with the fresh results,
     * and otherwise follows the fallback rules of GetQueryAndPin. onQueryCorrectly receives an
     * ArrayList copy of the results. The query uses raw ParseQuery types, hence the casts to
     * FindCallback<ParseObject>.
     */
    public void FindQueryAndPin(Context context, ParseQuery query, HashMap<String, Object> di, final OnQueryAndPinListener listener, boolean showError) {
        if (Utils.getInstance().isOnline(context)) {
            query.findInBackground((FindCallback<ParseObject>) (list, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onQueryCorrectly(new ArrayList<>(list), di, false);

                    // After the listener is told, the same constraints run against the local
                    // datastore to find what is currently pinned for this query.
                    ParseQuery toNewQuery = new ParseQuery(query);
                    toNewQuery.fromLocalDatastore();
                    toNewQuery.findInBackground((FindCallback<ParseObject>) (list1, e1) -> {
                        if (e1 == null) {
                            // Old matches are unpinned before the new list is pinned, so pinned
                            // objects the server no longer returns drop out: local A and C with
                            // server results A and B leave A and B pinned. pinAllInBackground runs
                            // in the unpin callback whatever its outcome.
                            if (list1 != null && !list1.isEmpty())
                                ParseObject.unpinAllInBackground(list1, e12 -> ParseObject.pinAllInBackground(list));
                            else
                                ParseObject.pinAllInBackground(list);
                        } else {
                            // If the local lookup fails, the new results are still pinned, but the
                            // old ones are not removed.
                            e1.printStackTrace();
                            ParseObject.pinAllInBackground(list);
                        }
                    });
                } else {
                    if (showError) {
                        if (listener != null)
                            listener.onQueryError(e, di, false);
                    } else {
                        // A server failure with showError false takes its results from the local
                        // datastore, reported with fromLocalDataStore true.
                        ParseQuery toNewQuery = new ParseQuery(query);
                        toNewQuery.fromLocalDatastore();
                        toNewQuery.findInBackground((FindCallback<ParseObject>) (list1, e1) -> {
                            if (e1 == null) {
                                if (listener != null)
                                    listener.onQueryCorrectly(new ArrayList<>(list1), di, true);
                            } else {
                                if (listener != null)
                                    listener.onQueryError(e1, di, true);
                                e1.printStackTrace();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            });
        } else if (!showError) {
            // Offline with showError false goes straight to the local datastore copy of the query.
            ParseQuery toNewQuery = new ParseQuery(query);
            toNewQuery.fromLocalDatastore();
            toNewQuery.findInBackground((FindCallback<ParseObject>) (list, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onQueryCorrectly(new ArrayList<>(list), di, true);
                } else {
                    if (listener != null)
                        listener.onQueryError(e, di, true);
                    e.printStackTrace();
                }
            });
        } else if (listener != null)
            listener.onQueryConnectionError(di);


    }

    /**
     * Server-only find with no pinning and no local fallback; results are passed as an ArrayList
     * copy.
     */
    public void FindQuery(Context context, ParseQuery<ParseObject> query, HashMap<String, Object> di, final OnQueryAndPinListener listener) {
        if (Utils.getInstance().isOnline(context)) {
            query.findInBackground((list, e) -> {
                if (e == null) {
                    if (listener != null)
                        listener.onQueryCorrectly(new ArrayList<>(list), di, false);
                } else {
                    if (listener != null)
                        listener.onQueryError(e, di, false);
                    e.printStackTrace();
                }
            });
        } else if (listener != null)
            listener.onQueryConnectionError(di);
    }


    /**
     * Saves to the server, falling back to saveEventually when the save fails or the device is
     * offline and showError is false; eventually is true only for results from saveEventually.
     */
    public void Save(Context context, ParseObject object, HashMap<String, Object> di, final OnPinAndSaveListener listener, boolean showError) {
        if (Utils.getInstance().isOnline(context))
            object.saveInBackground(e -> {
                if (e == null) {
                    if (listener != null)
                        listener.onSavedCorrectly(di, false);
                } else {
                    // The first failure is printed before any fallback, so the error from a later
                    // eventual save is printed separately.
                    e.printStackTrace();
                    if (showError) {
                        if (listener != null)
                            listener.onSavedError(e, di, false);
                    }
                    else {
                        // saveEventually queues the save until a connection is available, so its
                        // callback may come much later than this one.
                        object.saveEventually(e1 -> {
                            if(e1==null){
                                if (listener != null)
                                    listener.onSavedCorrectly(di, true);
                            }
                            else {
                                e1.printStackTrace();
                                if (listener != null)
                                    listener.onSavedError(e1, di, true);
                            }
                        });

                    }
                }
            });
        else if (!showError) {
            // Offline with showError false queues the save directly, without a first server
            // attempt.
            object.saveEventually(e -> {
                if(e==null) {
                    if (listener != null)
                        listener.onSavedCorrectly(di, true);
                }
                else{
                    e.printStackTrace();
                    if (listener != null)
                        listener.onSavedError(e, di, true);

                }
            });

        } else if (listener != null)
            listener.onSavedConnectionError(di);
    }

    /**
     * Saving starts only after the local pin succeeds. If the pin fails, the error is printed and
     * reported to the listener.
     */
    public void PinAndSave(Context context, ParseObject object, HashMap<String, Object> di, final OnPinAndSaveListener listener, boolean showError) {
        // Every path below starts inside the pin callback, so the connectivity check happens after
        // the pin finishes.
        object.pinInBackground(e -> {
            if (e == null) {
                if (Utils.getInstance().isOnline(context))
                    object.saveInBackground(e1 -> {
                        if (e1 == null) {
                            if (listener != null)
                                listener.onSavedCorrectly(di, false);
                        } else {
                            e1.printStackTrace();
                            if (showError) {
                                if (listener != null)
                                    listener.onSavedError(e1, di, false);
                            }
                            else {
                                // Same fallback as in Save, reported with eventually true.
                                object.saveEventually(e2 -> {
                                    if (e2 == null) {
                                        if (listener != null)
                                            listener.onSavedCorrectly(di, true);
                                    } else {
                                        e2.printStackTrace();
                                        if (listener != null)
                                            listener.onSavedError(e2, di, true);
                                    }
                                });

                            }
                        }
                    });

                else if (!showError) {
                    object.saveEventually(e13 -> {
                        if (e13 == null) {
                            if (listener != null)
                                listener.onSavedCorrectly(di, true);
                        } else {
                            e13.printStackTrace();
                            if (listener != null)
                                listener.onSavedError(e13, di, true);

                        }
                    });

                } else if (listener != null)
                    listener.onSavedConnectionError(di);
            } else {
                e.printStackTrace();
                if (listener != null)
                    listener.onSavedError(e, di, false);
            }
        });
    }

    /**
     * Pins the whole list, then saves it in one batch; the fallback and reporting follow
     * PinAndSave, except that eventual saves are queued one object at a time.
     */
    public void PinAndSaveAll(Context context, ArrayList<ParseObject> object, HashMap<String, Object> di, final OnPinAndSaveListener listener, boolean showError) {
        ParseObject.pinAllInBackground(object, e -> {
            if (e == null) {
                if (Utils.getInstance().isOnline(context))
                    ParseObject.saveAllInBackground(object,e1 -> {
                        if (e1 == null) {
                            if (listener != null)
                                listener.onSavedCorrectly(di, false);
                        } else {
                            e1.printStackTrace();
                            if (showError) {
                                if (listener != null)
                                    listener.onSavedError(e1, di, false);
                            }
                            else {
                                // Each object gets its own saveEventually, so the listener can be
                                // called once per object: three objects give up to three
                                // onSavedCorrectly or onSavedError calls, while the batch paths
                                // report once.
                                for(ParseObject o : object)
                                    o.saveEventually(e2 -> {
                                        if (e2 == null) {
                                            if (listener != null)
                                                listener.onSavedCorrectly(di, true);
                                        } else {
                                            e2.printStackTrace();
                                            if (listener != null)
                                                listener.onSavedError(e2, di, true);
                                        }
                                    });

                            }
                        }
                    });

                else if (!showError) {
                    // Offline with showError false queues each object in the same way, with one
                    // callback per object.
                    for(ParseObject o : object)
                        o.saveEventually(e13 -> {
                            if (e13 == null) {
                                if (listener != null)
                                    listener.onSavedCorrectly(di, true);
                            } else {
                                e13.printStackTrace();
                                if (listener != null)
                                    listener.onSavedError(e13, di, true);

                            }
                        });

                } else if (listener != null)
                    listener.onSavedConnectionError(di);
            } else {
                // A failed pin stops here: no save is tried, and the error is reported once for
                // the whole list.
                e.printStackTrace();
                if (listener != null)
                    listener.onSavedError(e, di, false);
            }
        });
    }

    /**
     * Callbacks for FetchAndPin; onFetchCorrectly receives the fetched ParseObject, and
     * fromLocalDataStore is true when it was read from the pin rather than the server.
     */
    public interface OnFecthAndPinListener {
        void onFetchCorrectly(Object object, HashMap<String, Object> di, boolean fromLocalDataStore);

        void onFetchConnectionError(HashMap<String, Object> di);

        void onFetchError(ParseException exception, HashMap<String, Object> di, boolean fromLocalDataStore);
    }

    /**
     * Shared by GetQueryAndPin, GetQuery, FindQueryAndPin and FindQuery: onQueryCorrectly gets a
     * ParseObject from the get methods and an ArrayList of ParseObject from the find methods, so
     * callers cast according to the method they called.
     */
    public interface OnQueryAndPinListener {
        void onQueryCorrectly(Object object, HashMap<String, Object> di, boolean fromLocalDataStore);

        void onQueryConnectionError(HashMap<String, Object> di);

        void onQueryError(ParseException exception, HashMap<String, Object> di, boolean fromLocalDataStore);
    }

    /**
     * Callbacks for unPinDelete; onDeletedConnectionError is used only when offline with showError
     * true.
     */
    public interface OnUnPinAndDeleteListener {
        void onDeletedCorrectly(HashMap<String, Object> di, boolean eventually);

        void onDeletedConnectionError(HashMap<String, Object> di);

        void onDeletedError(ParseException exception, HashMap<String, Object> di, boolean eventually);
    }

    /**
     * Callbacks for Save, PinAndSave and PinAndSaveAll; eventually is true for results delivered
     * through saveEventually, and a pin failure arrives as onSavedError with eventually false.
     */
    public interface OnPinAndSaveListener {
        void onSavedCorrectly(HashMap<String, Object> di, boolean eventually);

        void onSavedConnectionError(HashMap<String, Object> di);

        void onSavedError(ParseException exception, HashMap<String, Object> di, boolean eventually);
    }
}
