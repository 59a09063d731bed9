package com.app.funsnap.bean;

/**
 * One tip for the tip bar of the flight screen. The queue shows the lowest priority first, and a
 * tip whose text is already queued is not queued again.
 */
public class StringBean implements Comparable<StringBean> {
    private String mString;
    private int mPriority;

    public StringBean(String string, int priority) {
        mString = string;
        mPriority = priority;
    }

    public String getString() {
        return mString;
    }

    @Override
    public int compareTo(StringBean o) {
        return Integer.compare(mPriority, o.mPriority);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringBean && mString.equals(((StringBean) o).mString);
    }

    @Override
    public int hashCode() {
        return mString.hashCode();
    }
}
