/*
 * Carries one video's playback request as a Parcelable, and can also turn it into a flat JSON
 * string and back. Title, position, URL, raw parameter string, resolution byte, device name and an
 * optional nested ParcelEvlerioVideoInfo are parceled in one fixed order. The JSON form holds URL,
 * title, position, device name, URI type ordinal and the three nested values, but not the
 * parameters or the resolution. The resolution is kept both as a byte and as an enum; both setters
 * and readFromParcel update the two together. The URI type is worked out lazily from the media ID
 * and URL while it is still unknown.
 */
package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evlerio.airkan.common.video.VideoResolution;

import org.json.JSONException;
import org.json.JSONObject;

public class ParcelVideoInfo implements Parcelable {

    private static final String TAG = "ParcelVideoInfo";

    //标题
    private String mTitle = null;

    //播放位置
    private int mPosition = 0;

    //播放URL
    private String mUrl = null;

    //额外参数
    private String mParameters = null;

    //分辨率（byte格式）
    private byte mByteResolution = 0;

    //分辨率（枚举格式）
    private VideoResolution.Resolution mResolution;

    //额外参数的JSON对象
    private JSONObject mJsonParameters = null;

    private String mDeviceName = null;

    /**
     * Holds media ID, current episode and preferred source. It stays null until one of their
     * setters, initByJSONString, setParcelEvlerioVideoInfo or readFromParcel supplies it; until
     * then the matching getters return 0.
     */
    private ParcelEvlerioVideoInfo mPdvi = null;

    /**
     * Not parceled, so an instance rebuilt from a Parcel starts at URITYPE_UNKNOWN and getURIType
     * derives it again. Only initByJSONString can set URITYPE_VIDEOID or URITYPE_SP.
     */
    private URIType mURIType = URIType.URITYPE_UNKNOWN;

    public enum URIType {
        URITYPE_URL,
        URITYPE_VIDEOID,
        URITYPE_SP,
        URITYPE_DKID,
        URITYPE_UNKNOWN,
    }

    public ParcelVideoInfo() {

    }

    private ParcelVideoInfo(Parcel pi) {
        readFromParcel(pi);
    }

    /**
     * Fields that are missing or of the wrong type fall back to null or 0. Input that is not JSON
     * at all resets every JSON-backed field.
     */
    public ParcelVideoInfo(String newJSONString) { initByJSONString(newJSONString); }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }
    public String getDeviceName() {
        return mDeviceName;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
    public String getTitle() {
        return mTitle;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }
    public int getPosition() {
        return mPosition;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
    public String getUrl() {
        return mUrl;
    }

    /**
     * The byte is kept as given, while the enum maps any unknown byte to AUTO_SELECT, so the two
     * can disagree for such a byte.
     */
    public void setResolution(byte resolution) {
        this.mByteResolution = resolution;
        this.mResolution = VideoResolution.byteResolutionToEnum(mByteResolution);
    }
    /**
     * The enum must not be null, since the conversion switches on it.
     */
    public void setResolution(VideoResolution.Resolution resolution) {
        this.mResolution = resolution;
        this.mByteResolution = VideoResolution.enumResolutionToByte(mResolution);
    }
    public VideoResolution.Resolution getResolution() {
        return mResolution;
    }

    /**
     * The JSON form is rebuilt only for a non-null string that parses. A null or unparsable string
     * leaves mJsonParameters as it was, and a parse failure only prints the stack trace.
     */
    public void setParameters(String parameters) {
        this.mParameters = parameters;
        if ( null != mParameters ) {
            try {
                mJsonParameters =  new JSONObject(mParameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public JSONObject getJSONParameters() {
        return mJsonParameters;
    }

    /**
     * The media ID wins over the URL. For example, media ID 42 with a URL set gives URITYPE_DKID,
     * and media ID 0 with a URL gives URITYPE_URL.
     */
    private void calcURIType() {
        if ( getMediaID() > 0 )
            mURIType = URIType.URITYPE_DKID;
        else if ( null != mUrl )
            mURIType = URIType.URITYPE_URL;
        else
            mURIType = URIType.URITYPE_UNKNOWN;
    }

    /**
     * The type is cached once it is known. Changing the URL or media ID afterwards does not change
     * a type that is already URITYPE_URL or URITYPE_DKID.
     */
    public URIType getURIType() {
        if ( URIType.URITYPE_UNKNOWN == mURIType )
            calcURIType();
        return mURIType;
    }

    public long getMediaID() {
        return (null != mPdvi) ? mPdvi.mediaID : 0;
    }
    /**
     * Creates the nested holder on first use, so any of these setters can be called first.
     */
    public void setMediaID(long mediaID) {
        if ( null == this.mPdvi )
            this.mPdvi = new ParcelEvlerioVideoInfo();
        this.mPdvi.mediaID = mediaID;
    }

    public int getCi() {
        return (null != mPdvi) ? mPdvi.ci : 0;
    }
    public void setCi(int ci) {
        if ( null == this.mPdvi )
            this.mPdvi = new ParcelEvlerioVideoInfo();
        this.mPdvi.ci = ci;
    }

    public int getPreferSource() { return (null != mPdvi) ? mPdvi.preferSource : 0; }
    /**
     * The int is narrowed to a byte, so 300 is stored as 44.
     */
    public void setPreferSource(int preferSource) {
        if ( null == this.mPdvi )
            this.mPdvi = new ParcelEvlerioVideoInfo();
        this.mPdvi.preferSource = (byte) preferSource;
    }

    /**
     * Keeps the same object the caller passes in, so later changes to it show through the getters
     * here.
     */
    public void setParcelEvlerioVideoInfo(ParcelEvlerioVideoInfo pvbi) {
        mPdvi = pvbi;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; reordering either method
     * corrupts every field after the change.
     */
    public void readFromParcel(Parcel in) {
        mTitle = in.readString();
        mPosition = in.readInt();
        mUrl = in.readString();
        mParameters = in.readString();
        // Written as an int and narrowed back to a byte here.
        mByteResolution = (byte)in.readInt();
        mDeviceName = in.readString();
        mPdvi = in.readParcelable(ParcelEvlerioVideoInfo.class.getClassLoader());
        // The enum and the JSON object are derived after reading, so neither travels in the
        // Parcel.
        mResolution = VideoResolution.byteResolutionToEnum(mByteResolution);
        if ( null != mParameters ) {
            try {
                mJsonParameters = new JSONObject(mParameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String toJSONString() {
        JSONObject tmpJSONObject = new JSONObject();
        try {
            tmpJSONObject.put("url", getUrl());
            tmpJSONObject.put("title", getTitle());
            tmpJSONObject.put("position", getPosition());
            tmpJSONObject.put("deviceName", getDeviceName());
            // Stores the enum's ordinal, which initByJSONString maps back through its array in
            // declaration order.
            tmpJSONObject.put("urlType", getURIType().ordinal());
            tmpJSONObject.put("mediaID", getMediaID());
            tmpJSONObject.put("currentEpisode", getCi());
            tmpJSONObject.put("preferSource", getPreferSource());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ParcelVideoInfo", "Encode JSON String Error!");
            // Returns null instead of a partial string if any put fails.
            return null;
        }

        Log.i("ParcelVideoInfo", "Encode JSON String success");
        return tmpJSONObject.toString();
    }

    private void initByJSONString(String newJSONString) {
        // Lists the values in declaration order, so an ordinal from toJSONString indexes the
        // matching value.
        URIType[] typearr = { URIType.URITYPE_URL , URIType.URITYPE_VIDEOID, URIType.URITYPE_SP
                            , URIType.URITYPE_DKID, URIType.URITYPE_UNKNOWN };

        try {
            JSONObject newJSONObject = new JSONObject(newJSONString);

            try {
                mUrl = newJSONObject.getString("url");
            } catch (Exception e) {
                mUrl = null;
            }

            try {
                mTitle = newJSONObject.getString("title");
            } catch (Exception e) {
                mTitle = null;
            }

            try {
                mPosition = newJSONObject.getInt("position");
            } catch (Exception e) {
                mPosition = 0;
            }

            try {
                mDeviceName = newJSONObject.getString("deviceName");
            } catch (Exception e) {
                mDeviceName = null;
            }

            try {
                // An out-of-range ordinal throws inside this try and falls back to
                // URITYPE_UNKNOWN.
                mURIType = typearr[newJSONObject.getInt("urlType")];
            } catch (Exception e) {
                mURIType = URIType.URITYPE_UNKNOWN;
            }

            // Always replaced with a fresh holder, so values from an earlier nested object are not
            // kept.
            mPdvi = new ParcelEvlerioVideoInfo();
            try {
                mPdvi.mediaID = newJSONObject.getLong("mediaID");
            } catch (Exception e) {
                mPdvi.mediaID = 0;
            }

            try {
                mPdvi.ci = newJSONObject.getInt("currentEpisode");
            } catch (Exception e) {
                mPdvi.ci = 0;
            }

            try {
                mPdvi.preferSource = (byte) newJSONObject.getInt("preferSource");
            } catch (Exception e) {
                mPdvi.preferSource = 0;
            }

            Log.i("ParcelVideoInfo", "Init ParcelVideoInfo Success");
        } catch (Exception e) {
            mUrl = null;
            mTitle = null;
            mPosition = 0;
            mDeviceName = null;
            mURIType = URIType.URITYPE_UNKNOWN;
            mPdvi = new ParcelEvlerioVideoInfo();
            mPdvi.mediaID = 0;
            mPdvi.ci = 0;
            mPdvi.preferSource = 0;

            Log.i("ParcelVideoInfo", "Init ParcelVideoInfo Success");
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract readFromParcel depends on.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeInt(mPosition);
        dest.writeString(mUrl);
        dest.writeString(mParameters);
        dest.writeInt(mByteResolution);
        dest.writeString(mDeviceName);
        // A null nested object is allowed and comes back as null.
        dest.writeParcelable(mPdvi,flags);
    }

    /**
     * Android calls this to rebuild instances and arrays from a Parcel; it uses the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ParcelVideoInfo> CREATOR = new Creator<ParcelVideoInfo>() {


        @Override
        public ParcelVideoInfo[] newArray(int size) {

            return new ParcelVideoInfo[size];
        }

        @Override
        public ParcelVideoInfo createFromParcel(Parcel in) {

            return new ParcelVideoInfo(in);
        }
    };

}
