/*
 * Holds a protocol version number with a text label, defaulting to 1 << 24, which is 16777216.
 * Comparisons look only at the number and ignore the text.
 */
package com.evlerio.airkan.common;

public class Version {
    private int mVersion = (1 << 24);
    private String mText = "Airkan Protocol Version 1.0";
    public Version(){
    }
    public Version(int ver, String text){
        mVersion = ver;
        mText = text;
    }
    public void setVersion(int ver){
        mVersion = ver;
    }
    public int getVersion(){
        return mVersion;
    }
    public void setText(String text){
        mText = text;
    }
    public String getText(){
        return mText;
    }
    public boolean equal(Version version){
        if (version == null)
            return false;
        else if (mVersion == version.getVersion())
            return true;
        else
            return false;
    }
    /**
     * The comparison is strict, so equal numbers give false; a null argument gives false here and
     * in equal.
     */
    public boolean greater(Version version){
        if (version == null)
            return false;
        else if (mVersion > version.getVersion())
            return true;
        else
            return false;
    }
}
