/*
 * Fills the parser's fields and lists from VAST XML in one private read method that the getters
 * then expose. read takes data from the first Ad, then either calls onVASTReady or, for a Wrapper
 * with a VASTAdTagURI, reports and fetches that URL and runs read again on the answer. Lists grow
 * across those runs, while single values are replaced by later documents. Without a followed
 * wrapper the listener is called before the constructor returns.
 */
package com.ixlelia.moscow24.vast;

import android.content.Context;

import com.ixlelia.moscow24.base.HttpGetServiceAsync;
import com.ixlelia.moscow24.base.HttpServiceListener;
import com.ixlelia.moscow24.vast.utils.SdkLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the first Ad of a VAST response: impressions, tracking events, click-through, media file
 * and the extensions "skipTime2" (seconds or HH:MM:SS) and "VASTLoad" (URL). A Wrapper's
 * VASTAdTagURI is followed (up to 5 levels), adding its trackers to those of the ads it wraps.
 * The listener gets onVASTReady once, also when there is no ad or the xml cannot be read.
 */
public class VASTXmlParser {
	private static final String TAG = "VAST: " + VASTXmlParser.class.getSimpleName();

	public interface VASTXmlListener {
		void onVASTReady(VASTXmlParser vast);

		void onVASTWrapperFound(String url);
	}

	/** Tracking event names by the number the player fires them with. */
	private static final Map<String, Integer> EVENT_CODES = new HashMap<String, Integer>();
	static {
		// Event names not in this map are skipped by read, so their Tracking URLs are lost;
		// getTrackingByType takes these numbers, for example 2 for start.
		EVENT_CODES.put("start", 2);
		EVENT_CODES.put("firstQuartile", 3);
		EVENT_CODES.put("midpoint", 4);
		EVENT_CODES.put("thirdQuartile", 5);
		EVENT_CODES.put("complete", 6);
		EVENT_CODES.put("mute", 7);
		EVENT_CODES.put("unmute", 8);
		EVENT_CODES.put("creativeView", 11);
		EVENT_CODES.put("loaded", 12);
	}

	private final VASTXmlListener listener;
	/**
	 * Set once a Wrapper is followed and never cleared, also when the wrapped fetch then fails.
	 */
	private boolean wrapper;
	/**
	 * Counts the fetches made; at 5 a further Wrapper is read for its trackers but not followed.
	 */
	private int wrapperDepth;
	private String mediaFileUrl, clickThroughUrl;
	private int extSkipTime2;
	private final List<String> impressions = new ArrayList<String>();
	private final List<String> extVASTLoad = new ArrayList<String>();
	private final Map<Integer, List<String>> tracking = new HashMap<Integer, List<String>>();

	public VASTXmlParser(Context context, VASTXmlListener listener, String xml) {
		this.listener = listener;
		read(xml);
	}

	private void read(String xml) {
		Element ad = null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			// getElementsByTagName searches all descendants in document order, so this is the
			// first Ad anywhere and later Ads are ignored.
			ad = first(doc.getDocumentElement(), "Ad");
		} catch (Exception e) {
			SdkLog.w(TAG, "VAST xml not read: " + e);
		}
		if (ad == null) {
			listener.onVASTReady(this);
			return;
		}
		for (Element e : all(ad, "Impression"))
			impressions.add(text(e));
		for (Element e : all(ad, "Tracking")) {
			Integer code = EVENT_CODES.get(e.getAttribute("event"));
			if (code == null)
				continue;
			if (!tracking.containsKey(code))
				tracking.put(code, new ArrayList<String>());
			tracking.get(code).add(text(e));
		}
		for (Element e : all(ad, "Extension")) {
			if (e.getAttribute("type").equalsIgnoreCase("skipTime2"))
				extSkipTime2 = seconds(text(e));
			else if (e.getAttribute("type").equalsIgnoreCase("VASTLoad"))
				extVASTLoad.add(text(e));
		}
		Element click = first(ad, "ClickThrough");
		if (click != null)
			clickThroughUrl = text(click);
		for (Element e : all(ad, "MediaFile")) {
			// The first MediaFile is the fallback; a video/mp4 one replaces it and ends the loop,
			// so webm, mp4 a, mp4 b keeps mp4 a.
			if (mediaFileUrl == null || e.getAttribute("type").equals("video/mp4"))
				mediaFileUrl = text(e);
			if (e.getAttribute("type").equals("video/mp4"))
				break;
		}

		Element tag = first(ad, "VASTAdTagURI");
		// Wrapper is also searched among all descendants; the depth is checked before the
		// increment, so levels 1 to 5 are fetched.
		if (first(ad, "Wrapper") != null && tag != null && wrapperDepth < 5) {
			wrapper = true;
			wrapperDepth++;
			String url = text(tag);
			listener.onVASTWrapperFound(url);
			new HttpGetServiceAsync(new HttpServiceListener() {
				@Override
				public void httpServicePreExecute() {
				}

				@Override
				public void httpServiceOnResponseSuccess(String responseData) {
					// Re-enters read for the wrapped document, which adds its trackers after those
					// collected so far and makes the final onVASTReady call.
					read(responseData);
				}

				@Override
				public void httpServiceOnResponseFailure() {
					// A failed fetch still ends the chain, keeping what the wrapper levels
					// supplied.
					listener.onVASTReady(VASTXmlParser.this);
				}
			}).execute(url);
		} else {
			listener.onVASTReady(this);
		}
	}

	private static List<Element> all(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			result.add((Element) nodes.item(i));
		return result;
	}

	private static Element first(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	private static String text(Element e) {
		return e.getTextContent().trim();
	}

	/** "5", "-1", "00:00:05" or "00:00:05.000" as whole seconds; anything else gives 0. */
	private static int seconds(String value) {
		try {
			int result = 0;
			// Each colon part multiplies the total by 60 and adds the part cut to an int:
			// 00:01:03.000 gives 0, then 1, then 63.
			for (String part : value.split(":"))
				result = result * 60 + (int) Float.parseFloat(part);
			return result;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean hasWrapper() {
		return wrapper;
	}

	public String getMediaFileUrl() {
		return mediaFileUrl;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public List<String> getTrackingByType(int type) {
		// Null, not an empty list, for a code that no Tracking element used.
		return tracking.get(type);
	}

	public List<String> getImpressionTrackerUrl() {
		return impressions;
	}

	public List<String> getExtVASTLoad() {
		return extVASTLoad;
	}

	public int getExtSkipTime2() {
		return extSkipTime2;
	}
}
