/*
 * Downloads one image in the background. It looks up the image's url by row id in the images
 * content provider, fetches it over HTTP and writes the bytes to the file that
 * TableImages.getImageFile gives for that id. The file, or null when there is no row or the
 * download fails, goes to the optional listener. Set the listener before execute, or its
 * onPreExecute is missed.
 */
package com.ixlelia.vesti.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlelia.vesti.database.TableImages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ImageLoaderInt extends AsyncTask<Integer, Void, File> {

    private final Context mContext;

    private OnRemoteExecutionListener<File> mListener;

    public ImageLoaderInt(Context context) {
        super();
        mContext = context;
    }

    public void setListener(OnRemoteExecutionListener<File> listener) {
        this.mListener = listener;
    }

    protected void onPreExecute() {
        if (mListener != null)
            mListener.onPreExecute();
    }

    protected void onPostExecute(File aFile) {
    	if (mListener != null)
            mListener.onPostExecute(aFile);
    }

    protected void onCancelled(File aFile) {
    	if (mListener != null)
            mListener.onCancelled(aFile);
    }

    /**
     * Only the first parameter, the image row id, is used.
     */
    protected File doInBackground(Integer... aParams) {
    	File result = null;
        Uri uri = Uri.parse("content://com.ixlelia.vesti.Provider/images");
        String where = "_id = " + aParams[0];
        Cursor c = mContext.getContentResolver().query(uri, null, where, null, null);
        // With no matching row, nothing is fetched and null is returned.
        if(c.moveToFirst())
        {
        	String imageUrl= c.getString(c.getColumnIndex("url"));
        	
        	HttpClient httpclient = new DefaultHttpClient();
        	HttpGet request = new HttpGet(imageUrl);
        	try {
        		HttpResponse hr = httpclient.execute(request);

        		InputStream istr = hr.getEntity().getContent();
        		BufferedInputStream bis = new BufferedInputStream(istr, 128);

        		ByteArrayBuffer baf = new ByteArrayBuffer(128);
        		int current = 0;
        		// The whole body is read into memory before the file is opened, so a failed read
        		// leaves no file behind.
        		while ((current = bis.read()) != -1) {
        			baf.append((byte) current);
        		}
        		// result is set only once the bytes are in hand, so a failure while writing
        		// deletes the partly written file and returns null.
        		result = TableImages.getImageFile(aParams[0]);
        		FileOutputStream fos = new FileOutputStream(result);
                fos.write(baf.toByteArray());
                fos.close();
        	} catch (Exception e) {
        		if (result != null) result.delete();
        		result = null;
        	}
        }
        c.close();
    	return result;
    }

}
