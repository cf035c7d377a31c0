/*
 * Gathers everything needed to play one video and picks the URL and header to use. getURL checks,
 * in order, the basic info URL, then the URL list filtered by the current resolution byte, then
 * the Evlerio info. When no list entry matches, it raises mResolution to the highest byte in the
 * list, so calling getURL before getHeader makes both pick from the same entry. Sp and music
 * parameters are stored only for callers.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.Constant;
import com.evlerio.airkan.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one video's basic info, candidate URLs tagged by resolution byte, and Evlerio info. The
 * resolution byte decides which URL and header are picked.
 */
public class VideoMetaData {

    private String TAG = "VMD";

    //基础信息：标题、总时长、当前位置、原始播放url
    private VideoBasicInfo mVideoBasicInfo = new VideoBasicInfo();

    //播放URL列表
    private ArrayList<VideoURL> mVideoURLList = new ArrayList<VideoURL> ();

    //多看视频信息
    private EvlerioVideoInfo mEvlerioVideoInfo = new EvlerioVideoInfo();

    //当前分辨率
    private byte mResolution = Constant.VIDEO_RESLOLUTION_AUTO;

    //播放源
    private byte mSource = 1;

    //SP参数
    private JSONObject mSpParameters = null;

    /**
     * Held only for callers; nothing else here reads it.
     */
    private JSONObject mMusicParameters = null;

    public VideoMetaData() {
        
    }

    /**
     * Keeps the caller's object rather than a copy, so setTitle and similar setters change it too.
     * A null argument makes the basic info getters throw.
     */
    public VideoMetaData(VideoBasicInfo vbi) {
        this.mVideoBasicInfo = vbi;
    }

    public VideoMetaData(VideoBasicInfo vbi, EvlerioVideoInfo dvi) {
        this.mVideoBasicInfo = vbi;
        this.mEvlerioVideoInfo = dvi;
    }

    /**
     * Copies the entry references into this object's own list; the VideoURL objects themselves are
     * shared. A null list throws.
     */
    public VideoMetaData(VideoBasicInfo vbi, ArrayList<VideoURL> vul) {
        this.mVideoBasicInfo = vbi; 

        for ( int i = 0 ; i < vul.size() ; i++ )
            this.mVideoURLList.add(vul.get(i));
    }

    public VideoMetaData(VideoBasicInfo vbi, List<VideoURL> vul) {
        this.mVideoBasicInfo = vbi;

        for ( int i = 0 ; i < vul.size() ; i++ )
            this.mVideoURLList.add(vul.get(i));
    }

    /**
     * Basic info stays empty and the list stays empty, so getURL returns null until something else
     * is set.
     */
    public VideoMetaData(JSONObject parameters) { this.mSpParameters = parameters; }

    public byte getResolution() {
        Log.d(TAG, "resolution:" + mResolution );
        return mResolution;
    }

    public void setResolution(byte resolution) {
        Log.d(TAG, "resolution:" + resolution );
        mResolution = resolution;
    }

    /**
     * The result is the larger of SD and the highest resolution byte in the list. An empty list
     * gives SD; entries with bytes 2 and 3, with SD below both, give 3.
     */
    public byte calcResolution() {
        mResolution = Constant.VIDEO_RESLOLUTION_SD;

        for ( int i = 0 ; i < mVideoURLList.size() ; i++ ) {
            VideoURL vu = mVideoURLList.get(i);
            if ( mResolution < vu.resolution )
                mResolution = vu.resolution;
        }

        Log.d(TAG, "resolution:" + mResolution );

        return mResolution;
    }

    public byte getSource() {
        return mSource;
    }

    public void setSource(byte source) {
        mSource = source;
    }
    public int getPlaylength() {
        Log.d(TAG, "len:" + mVideoBasicInfo.playlength );
        return mVideoBasicInfo.playlength;
    }

    public void setPlaylength(int playlength) {
        Log.d(TAG, "len:" + playlength );
        mVideoBasicInfo.playlength = playlength;
    }

    public int getPosition() {
        Log.d(TAG, "position:" + mVideoBasicInfo.position );
        return mVideoBasicInfo.position;
    }

    public String getTitle() {
        Log.d(TAG, "title:" + mVideoBasicInfo.title );
        return mVideoBasicInfo.title;
    }

    public void setTitle(String title) {
        Log.d(TAG, "title:" + title );
        mVideoBasicInfo.title = title;
    }

    public String getDeviceName() {
        Log.d(TAG, "deviceName:" + mVideoBasicInfo.deviceName );
        return mVideoBasicInfo.deviceName;
    }

    public void setDeviceName(String deviceName) {
        Log.d(TAG, "title:" + deviceName );
        mVideoBasicInfo.deviceName = deviceName;
    }

    /**
     * Precedence: the URL from basic info, then the list by resolution, then a valid Evlerio video,
     * which has no URL and so returns null.
     */
    public String getURL() {
        String url = null;
            
        //url在mVideoBasicInfo中
        if ( null != mVideoBasicInfo.url ) {
            url = mVideoBasicInfo.url;
        }

        //url在mVideoURLList中，按分辨率选取
        else if ( 0 < mVideoURLList.size() ) {
            // Uses the current resolution byte, which starts as AUTO unless setResolution or
            // calcResolution changed it.
            url = getUrlByResolution(mResolution);

            if ( null == url ) {
                // Side effect: mResolution is overwritten, so later getHeader and getResolution
                // calls see the new value.
                calcResolution();
                Log.d(TAG,"calc done");
                url = getUrlByResolution(mResolution);
            }
        }

        //多看视频，无url
        else if ( mEvlerioVideoInfo.valid ){
            // A valid Evlerio video is played by media ID, so null here is the expected result.
            url = null;
        }

        else {
            Log.e(TAG, "no valid url");
        }

        Log.v(TAG, "url:" + url);
        return url;
    }

    public String getHeader() {
        String header = null;

        if ( null != mVideoBasicInfo.header ) {
            header = mVideoBasicInfo.header;
        }
        else if ( mVideoURLList.size() > 0 ) {
            // No fallback here: if no entry matches mResolution the header is null, which is why
            // getURL should run first.
            header = getHeaderByResolution(mResolution);
        }
        else if ( mEvlerioVideoInfo.valid ) {
            header = null;
        }
        else {
            Log.e(TAG, "no valid header");
        }

        Log.d(TAG, "header:" + header);
        return header;
    }

    /**
     * Scans the whole list, so when several entries share the byte, the last one's URL wins. No
     * match gives null.
     */
    public String getUrlByResolution(byte resolution) {
        String url = null;

        for ( int i = 0 ; i < mVideoURLList.size() ; i++ ) {
            VideoURL vu = mVideoURLList.get(i);

            if ( resolution == vu.resolution ) {
                resolution = vu.resolution;
                url = vu.url;
            }
        }
        return url;
    }

    /**
     * Same matching as getUrlByResolution: the last entry with the byte wins, and no match gives
     * null.
     */
    public String getHeaderByResolution(byte resolution) {
        String header = null;

        for (int i = 0 ; i < mVideoURLList.size() ; i++ ) {
            VideoURL vu = mVideoURLList.get(i);

            if ( resolution == vu.resolution ) {
                resolution = vu.resolution;
                header = vu.header;
            }
        }
        return header;
    }

    public VideoBasicInfo getVideoBasicInfo() {
        return mVideoBasicInfo;
    }

    public VideoBasicInfo setVideoBasicInfo(VideoBasicInfo vbi) {
        mVideoBasicInfo = vbi;
        return vbi;
    }


    /**
     * Returns the internal list itself, so changes by the caller affect URL and header selection.
     */
    public ArrayList<VideoURL> getVideoUrlList(){
        return mVideoURLList;
    }

    public void clearVideoUrlList() {
        mVideoURLList.clear();
    }

    /**
     * Always returns 0.
     */
    public int addVideoURL( VideoURL vu) {
        this.mVideoURLList.add(vu);
        return 0;
    }

    public EvlerioVideoInfo getEvlerioVideoInfo() {
        return mEvlerioVideoInfo;
    }

    public void setEvlerioVideoInfo(EvlerioVideoInfo dvi) {
        mEvlerioVideoInfo = dvi;
    }

    public JSONObject  setSpParameters(JSONObject parameters) {
        this.mSpParameters = parameters;

        return this.mSpParameters;
    }

    public JSONObject getSpParameters() {
        return mSpParameters;
    } 

    public void setMusicParameters(JSONObject parameters) {
        this.mMusicParameters = parameters;
    }

    public JSONObject getMusicParameters() {
        return mMusicParameters;
    }
}
