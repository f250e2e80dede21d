package com.symetix.main.nkt.activities.news;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * One news item of an RSS 2.0 feed: title, link, content (the item's content:encoded, else its
 * description) and pubDate. An item starts as new; the news screens clear the mark once it has
 * been read.
 */
public class RssItem implements Parcelable {

	/** The date shown on the news card, e.g. 14.10.2015. */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	/** The time shown on the news card, e.g. 09:30. */
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/** The date and time shown in the news list, e.g. 14.10.2015 09:30. */
	public static final SimpleDateFormat newsFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

	/** RSS pubDate (RFC 822), e.g. "Wed, 14 Oct 2015 09:30:00 +0300". */
	private static final String RSS_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";

	private String title;
	private String link;
	private String content;
	private Date pubDate;
	private boolean isNew = true;

	public RssItem(String title, String link, String content, Date pubDate) {
		this.title = title;
		this.link = link;
		this.content = content;
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getContent() {
		return content;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Fetches the feed at url and returns its items in feed order. An item whose pubDate is
	 * missing or unreadable is left out. Returns null when the feed cannot be fetched or parsed.
	 */
	public static ArrayList<RssItem> getRssItems(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(30 * 1000);
			InputStream is = conn.getInputStream();
			try {
				return parse(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.d("RSS", "Error: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static ArrayList<RssItem> parse(InputStream is) throws Exception {
		ArrayList<RssItem> items = new ArrayList<RssItem>();
		SimpleDateFormat rssFormat = new SimpleDateFormat(RSS_DATE_PATTERN, Locale.US);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);

		boolean inItem = false;
		String title = "", link = "", description = "", encoded = null, date = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("item")) {
					inItem = true;
					title = "";
					link = "";
					description = "";
					encoded = null;
					date = null;
				} else if (inItem) {
					if (name.equals("title"))
						title = parser.nextText().trim();
					else if (name.equals("link"))
						link = parser.nextText().trim();
					else if (name.equals("description"))
						description = parser.nextText();
					else if (name.equals("content:encoded"))
						encoded = parser.nextText();
					else if (name.equals("pubDate"))
						date = parser.nextText().trim();
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				inItem = false;
				Date pubDate = null;
				if (date != null) {
					try {
						pubDate = rssFormat.parse(date);
					} catch (ParseException e) {
						Log.d("RSS", "Bad pubDate: " + date);
					}
				}
				if (pubDate != null)
					items.add(new RssItem(title, link, encoded != null ? encoded : description, pubDate));
			}
		}
		return items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(content);
		dest.writeLong(pubDate.getTime());
		dest.writeInt(isNew ? 1 : 0);
	}

	public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>() {
		@Override
		public RssItem createFromParcel(Parcel in) {
			RssItem item = new RssItem(in.readString(), in.readString(), in.readString(), new Date(in.readLong()));
			item.setNew(in.readInt() != 0);
			return item;
		}

		@Override
		public RssItem[] newArray(int size) {
			return new RssItem[size];
		}
	};
}
