// Stand-in for myTarget 4.x's banner MyTargetView: there is no ad network here, so it stays empty
// and every load ends in onNoAd, posted to the main thread.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyTargetView extends FrameLayout {
	private int slotId;
	private MyTargetViewListener listener;

	public interface MyTargetViewListener {
		void onLoad(MyTargetView view);

		void onNoAd(String reason, MyTargetView view);

		void onClick(MyTargetView view);
	}

	public MyTargetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int slotId) {
		this.slotId = slotId;
	}

	public void setListener(MyTargetViewListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onNoAd("no ad for slot " + slotId, MyTargetView.this);
			}
		});
	}

	public void start() {
	}
}
