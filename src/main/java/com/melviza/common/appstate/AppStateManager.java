/*
 * Persists app state to a private SharedPreferences file from a background saver thread, with
 * subclasses supplying restoreState and saveState. init() restores the fields and then starts the
 * thread, blocking until it runs. save() only raises needSave and notifies; the thread clears the
 * flag, bumps saveStart, writes and commits through doSave, then bumps saveEnd, so several save()
 * calls made before it wakes collapse into one write. Flags and counters are guarded by this
 * object's monitor, and the disk write happens outside it.
 */
package com.melviza.common.appstate;

import android.content.Context;
import android.content.SharedPreferences;

import com.melviza.common.DBG;

public abstract class AppStateManager implements Runnable {

    /**
     * A separate lock covers only the editor write and commit, so save() callers that synchronize
     * on this are not held up by disk I/O.
     */
    private Object saveSyncObj = new Object();
    private boolean needSave = false;
    private Thread saverThread;
    private boolean stopThread = false;
    private boolean threadRunning = false;
    private int saveStart = 0;
    private int saveEnd = 0;
    private SharedPreferences mPrefs;

    public abstract void restoreState(SharedPreferences pref);
    public abstract void saveState(SharedPreferences.Editor ed);

    private static void DBG(String who) {
        DBG.write("ASM", who);
    }

    public AppStateManager(Context ctxt, String who) {
        mPrefs = ctxt.getSharedPreferences(who, Context.MODE_PRIVATE);
    }

    public void save() {
        save(false);
    }

    public void save(boolean wait) {
        synchronized (this) {
            // Target is one past the saves started so far, so a save already running, which may
            // have read the fields before the caller's change, does not count; with saveStart 4
            // and saveEnd 3 the caller waits for saveEnd 5.
            int oldCount = saveStart + 1;
            if(needSave == false) {
                DBG("Queue Save");
                needSave = true;
                notifyAll();        // Wake the saver if it's asleep.
            } else {
                DBG("Save alread queued");
            }

            if(wait == true) {
                DBG("Save Start: " + saveStart);
                DBG("  Save End: " + saveEnd);

                while (saveEnd < oldCount) {
                    // We need to wait for saveEnd to increment.
                    try {
                        // wait() releases the monitor so the saver thread can bump saveEnd; an
                        // interrupt is swallowed and the counter is checked again.
                        wait();
                    } catch (InterruptedException x) {
                    }
                }
            }
        }
    }

    private void stopSaver(boolean wait) {
        synchronized (this) {
            // The thread reads stopThread and needSave together in run(), so a stop issued while a
            // save is pending still performs that save before exiting.
            if(stopThread == false || threadRunning == true) {
                stopThread = true;
                notifyAll();
                if(wait == true) {
                    while(threadRunning == true) {
                        try {
                            wait();
                        } catch (InterruptedException x) {
                        }
                    }
                }
            }
        }
    }

    private void stopSaver() {
        stopSaver(false);
    }

    private void startSaver(boolean wait) {
        synchronized (this) {
            // Clears a stop request that run() has not yet consumed, so a restart does not make a
            // still-running thread exit.
            if(stopThread == true) {
                stopThread = false;
            }
            if(threadRunning == false) {
                saverThread = new Thread(this);
                saverThread.start();
                // Blocks until run() sets threadRunning, so init() returns with the saver thread
                // already running.
                while(wait == true && threadRunning == false) {
                    try {
                        wait();
                    } catch (InterruptedException x) {
                    }
                }
            }
        }
    }

    private void startSaver() {
        startSaver(true);
    }

    private void doSave() {
        synchronized (saveSyncObj) {
            long startTime = System.currentTimeMillis();
            DBG("Start Save");

            SharedPreferences.Editor ed = mPrefs.edit();
            saveState(ed);
            ed.commit();
            startTime = System.currentTimeMillis() - startTime;
            DBG("Save complete in " + startTime + " mS");
        }
    }

    /**
     * Clears every key in this file and then restores, leaving each field at restoreState's
     * defaults; this runs on the caller's thread.
     */
    public void nuke() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.clear();
        ed.commit();
        restoreState(mPrefs);
    }

    public void init() {
        restoreState(mPrefs);
        startSaver();
    }

    public void run() {
        boolean saveReq = false;
        boolean exitNow = false;

        while (exitNow == false) {
            synchronized (this) {
                if(threadRunning == false) {
                    threadRunning = true;
                    notifyAll();
                }
                // Skips the wait when a save or stop arrived while nobody was waiting, such as
                // during doSave, so that request is not lost.
                if (needSave == false && stopThread == false) {
                    try {
                        DBG("Save thread waiting");
                        wait();
                        DBG("Save thread wakeup");
                    } catch (InterruptedException x) {
                    }
                }

                // Got event.
                saveReq = needSave;
                exitNow = stopThread;
                needSave = false;
                stopThread = false;
            }
            DBG("_save: " + saveReq);
            if (saveReq == true) {

                synchronized (this) {
                    // Increment start counter BEFORE we save.
                    saveStart++;
                    notifyAll();
                }

                doSave();

                // Increment the end counter AFTER the save is complete.
                // Note that if the save was not performed in the previous section
                // the start/end counters are not modified here.
                synchronized (this) {
                    saveEnd++;
                    notifyAll();
                }
            }
        }
        // We were told to exit;
        synchronized (this) {
            threadRunning = false;
            notifyAll();
        }
    }

}
