package com.ixlelia.vesti.api;

/**
 * Listener interface for observing execution of AsyncTask
 * 
 * @param <V>
 *            type of the execution result
 */
public interface OnRemoteExecutionListener<V> {

    /**
     * Invoked when AsyncTask is started
     */
    public void onPreExecute();

    /**
     * Invoked when AsyncTask finished
     * 
     * @param result
     *            execution result
     */
    public void onPostExecute(V result);

    /**
     * Invoked when AsyncTask cancelled
     * 
     * @param result
     *            execution result
     */
    public void onCancelled(V result);
}
