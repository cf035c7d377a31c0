package com.evlerio.airkan.common.aidl.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A video's JSON string, as one side writes it and the other reads it back. */
@RunWith(RobolectricTestRunner.class)
public class ParcelVideoInfoTest {

    @Test
    public void jsonStringKeepsALongMediaId() {
        ParcelVideoInfo v = new ParcelVideoInfo();
        v.setTitle("Film");
        v.setMediaID(1L << 40);
        ParcelVideoInfo back = new ParcelVideoInfo(v.toJSONString());
        assertEquals("Film " + (1L << 40), back.getTitle() + " " + back.getMediaID());
    }
}
