/*
 * Stand-in: stands in for the maker's log-upload library (its queued log item). It is a small
 * working replacement kept under stubs/, not the library itself.
 */
package com.elderex.log;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One queued upload: the body (content) is POSTed to url; tags tell its owner which logger made it.
 */
public class LogItem implements Parcelable {
    private final String url;
    private final String content;
    private final ArrayList<String> tags;

    public LogItem(String url, String content, List<String> tags) {
        this.url = url;
        this.content = content;
        this.tags = new ArrayList<String>();
        if (tags != null) {
            this.tags.addAll(tags);
        }
    }

    protected LogItem(Parcel in) {
        this.url = in.readString();
        this.content = in.readString();
        this.tags = new ArrayList<String>();
        in.readStringList(this.tags);
    }

    public Collection<String> getTags() {
        return tags;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(content);
        dest.writeStringList(tags);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
