/*
 * Downloads one stored image in the background. The task looks up the images row whose _id is the
 * first parameter, fetches the address in its url column over HTTP, and writes the bytes to the
 * file that TableImages.getImageFile gives for that id. The lifecycle callbacks only pass events
 * on to an optional listener. The listener receives the written File, or null when no row matched
 * or any step of the download or write threw.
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

public class ImageLoader extends AsyncTask<Integer, Void, File> {

	private final Context mContext;
	private OnRemoteExecutionListener<File> mListener;

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void setListener(OnRemoteExecutionListener<File> listener) {
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (mListener != null) {
			mListener.onPostExecute(file);
		}
	}

	@Override
	protected void onCancelled(File file) {
		if (mListener != null) {
			mListener.onCancelled(file);
		}
	}

	@Override
	protected File doInBackground(Integer... params) {
		File result = null;
		// Only params[0] is read, and it is joined into the selection text, so id 7 gives the
		// selection "_id = 7".
		Cursor imageCursor = mContext.getContentResolver().query(
				Uri.parse("content://com.ixlelia.vesti.Provider/images"),
				null, "_id = " + params[0], null,
				null);
		if (imageCursor.moveToFirst()) {
			String imageURL = imageCursor.getString(imageCursor
					.getColumnIndex("url"));

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(imageURL);
			BufferedInputStream bis;
			ByteArrayBuffer baf;
			int current;
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				InputStream is = httpResponse.getEntity().getContent();
				bis = new BufferedInputStream(is, 128);
				baf = new ByteArrayBuffer(128);
				while (true) {
					current = bis.read();
					if (current == -1)
						break;
					baf.append((byte) current);
				}
				// The target file is chosen only after the whole body is in memory, so a failure
				// while reading leaves result null and no file is touched.
				result = TableImages.getImageFile(params[0]);
				FileOutputStream fos = new FileOutputStream(result);
				fos.write(baf.toByteArray());
				fos.close();
			} catch (Exception e) {
				// A file that was opened but failed while being written is deleted, so a partial
				// image is not returned.
				if (result != null) result.delete();
				result = null;
			}
		}
		imageCursor.close();
		return result;
	}

}
