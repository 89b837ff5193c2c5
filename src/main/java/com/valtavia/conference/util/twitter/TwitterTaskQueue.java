/*
 * Runs Twitter requests on one background thread, in the order they are queued. addTask may be
 * called from any thread: it appends a task under the queue's lock and wakes the watcher, which
 * removes the first task and dispatches it by method code to a fresh instance from the factory.
 * start must supply the factory before any task runs, and stop interrupts the watcher, which then
 * runs every task still queued and exits. The hashtag query is static, so the latest constructor's
 * context sets it for all instances.
 */
package com.valtavia.conference.util.twitter;

import android.content.Context;
import android.util.Log;

import com.valtavia.conference.R;

import java.util.LinkedList;

import twitter4j.AsyncTwitterFactory;
import twitter4j.Query;

public class TwitterTaskQueue {

    /**
     * Shared between addTask callers and the watcher and also the monitor for wait and notify, so
     * every access holds its lock.
     */
    private final LinkedList<TwitterTask> queue = new LinkedList<TwitterTask>();

    /**
     * Method codes for addTask: UPDATE_STATUS and SEARCH read a String from params[0], the other
     * two ignore params. A task with any other code is removed from the queue and no call is made.
     */
    public static final int TWITTER_UPDATE_STATUS = 0;

    public static final int TWITTER_GET_USER_TIMELINE = 1;

    public static final int TWITTER_SEARCH_FOR_HASH = 2;

    public static final int TWITTER_SEARCH = 3;

    private static String HASH_QUERY;

    private TwitterQueueWatcher watcher;

    /**
     * True from the start of run until the drain finishes; isRunning also checks isAlive, which is
     * already true between start and the moment run sets this flag.
     */
    private boolean watcherAlive = false;

    private AsyncTwitterFactory factory;

    public TwitterTaskQueue(Context ctx) {
        HASH_QUERY = ctx.getString(R.string.tweet_hash_tag);
    }

    /**
     * notify wakes the watcher if it is waiting; a task added before start stays queued and runs
     * once a watcher is running.
     */
    public void addTask(int method, Object[] params) {
        synchronized (queue) {
            queue.add(new TwitterTask(method, params));
            queue.notify();
        }
    }

    /**
     * Throws on a null factory before storing anything, so no watcher starts without one; each
     * call starts a new watcher thread.
     */
    public void start(AsyncTwitterFactory factory) throws NullPointerException {
        if (factory == null)
            throw new NullPointerException("Factory is null!");
        this.factory = factory;

        watcher = new TwitterQueueWatcher();
        watcher.start();
    }

    /**
     * Leaves the queue as it is: the watcher runs the remaining tasks before it ends.
     */
    public void stop() {
        if (isRunning())
            watcher.interrupt();
    }

    public boolean isRunning() {
        return watcher != null && (watcher.isAlive() || watcherAlive);
    }

    private class TwitterQueueWatcher extends Thread {

        @Override
        public void run() {
            watcherAlive = true;
            setName("TwitterQueueWatcher");
            boolean stop = false;

            while (!stop) {

                synchronized (queue) {
                    // Emptiness is checked again after each wake, since wait can return with no
                    // task added.
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the watcher. If stop interrupts it while a task
                            // runs, the interrupt flag stays set, so the next wait on an empty
                            // queue throws at once and leads here.
                            stop = true;
                            break;
                        }
                    }

                    // Tasks added before the interrupt was seen run here while the lock is still
                    // held, so addTask callers block until the drain ends.
                    if (stop) {
                        // Drain the remaining tasks before the watcher ends
                        while (!queue.isEmpty()) {
                            TwitterTask task = queue.removeFirst();

                            switch (task.getMethod()) {

                                case TWITTER_UPDATE_STATUS:
                                    factory.getInstance()
                                            .updateStatus((String) task.getParams()[0]);
                                    break;

                                case TWITTER_GET_USER_TIMELINE:
                                    factory.getInstance().getUserTimeline();
                                    break;

                                case TWITTER_SEARCH_FOR_HASH:
                                    factory.getInstance().search(
                                            new Query(HASH_QUERY));
                                    break;

                                case TWITTER_SEARCH:
                                    factory.getInstance().search(
                                            new Query((String) task.getParams()[0]));
                                    break;

                            }
                        }
                        watcherAlive = false;
                        Log.i("TwitterQueueWatcher", "stoped");

                    } else {

                        // One task is handled per pass, with the lock held, so addTask waits until
                        // the dispatch call returns; the outer loop then waits again if the queue
                        // is empty.
                        TwitterTask task = queue.removeFirst();

                        switch (task.getMethod()) {

                            case TWITTER_UPDATE_STATUS:
                                factory.getInstance().updateStatus((String) task.getParams()[0]);
                                break;

                            case TWITTER_GET_USER_TIMELINE:
                                factory.getInstance().getUserTimeline();
                                break;

                            case TWITTER_SEARCH_FOR_HASH:
                                factory.getInstance().search(
                                        new Query(HASH_QUERY));
                                break;

                            case TWITTER_SEARCH:
                                factory.getInstance().search(
                                        new Query((String) task.getParams()[0]));
                                break;

                        }

                    }
                }

            }

        }

    }

    /**
     * One queued request: its method code and its parameter array, kept as given.
     */
    private class TwitterTask {

        private final int method;

        private final Object[] params;

        private TwitterTask(int method, Object[] params) {
            this.method = method;
            this.params = params;
        }

        public int getMethod() {
            return method;
        }

        public Object[] getParams() {
            return params;
        }

    }

}
