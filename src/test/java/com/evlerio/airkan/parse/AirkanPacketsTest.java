/*
 * Each test builds packets with the make methods of PlayControlPacket, PhotoControlPacket,
 * VersionPacket or ReleasePacket, parses the bytes back, and checks both the code parse returns
 * and the fields read out. Several fields are joined into one string, so a single assertEquals
 * shows every mismatch at once. The later tests cut packets short, overwrite their code byte or
 * overfill a query result and expect -1. The last test runs parse on a side thread, so a parse
 * that never returns fails the test instead of hanging it.
 */
package com.evlerio.airkan.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.phone.AirkanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The airkan wire rules: what one side makes, the other side parses back. */
@RunWith(RobolectricTestRunner.class)
public class AirkanPacketsTest {

    /**
     * Parses with a fresh parser, asserts the code that parse returns, and hands the parser back
     * for field checks; photo below does the same for photo packets.
     */
    private static PlayControlPacket play(byte[] packet, int code) {
        PlayControlPacket p = new PlayControlPacket();
        assertEquals(code, p.parse(packet));
        return p;
    }

    private static PhotoControlPacket photo(byte[] packet, int code) {
        PhotoControlPacket p = new PhotoControlPacket();
        assertEquals(code, p.parse(packet));
        return p;
    }

    @Test
    public void phonePlayControlReachesTheTv() {
        ParcelVideoBasicInfo b = new ParcelVideoBasicInfo();
        b.title = "Film";
        b.url = "http://127.0.0.1/f.mp4";
        ParcelVideoURL u = new ParcelVideoURL();
        u.resolution = 2;
        u.url = "http://127.0.0.1/f720.mp4";
        ParcelEvlerioVideoInfo e = new ParcelEvlerioVideoInfo();
        // 1L << 40 is 1099511627776, past the int range, so the media id must keep all 64 bits
        // through the packet.
        e.mediaID = 1L << 40;
        PlayControlPacket pcp = new PlayControlPacket();
        pcp.makePlay(new PlayControlData(b, Arrays.asList(u), e, false), false);
        // A play made with the music flag false parses as code 1.
        PlayControlData d = play(pcp.getData(), 1).getPlayCtrlData();
        assertEquals("Film http://127.0.0.1/f.mp4 " + (1L << 40), d.getTitle() + " " + d.getUrl() + " "
                + d.getEvlerioVideoInfo().getMediaID());
        assertEquals(2 + " http://127.0.0.1/f720.mp4", d.getUrlList().get(0).getResolution() + " "
                + d.getUrlList().get(0).getURL());

        u.title = "Song";
        b.header = "{\"artist\":\"A\"}";
        // Reusing pcp with the music flag true gives code 16, and the header comes back as the
        // music metadata.
        pcp.makePlay(new PlayControlData(b, Arrays.asList(u), null, true), true);
        d = play(pcp.getData(), 16).getPlayCtrlData();
        assertEquals("{\"artist\":\"A\"} http://127.0.0.1/f720.mp4", d.getMusicMetadata() + " "
                + d.getUrlList().get(0).getURL());

        pcp.makeSeek(new PlayControlData(77));
        // Seek, volume and query parse as codes 5, 14 and 7.
        assertEquals(77, play(pcp.getData(), 5).getPlayCtrlData().getPosition());
        PlayControlData vol = new PlayControlData();
        vol.makeVolume((byte) 9);
        pcp.makeVolume(vol);
        assertEquals(9, play(pcp.getData(), 14).getPlayCtrlData().getVolume());
        ParcelQueryData q = new ParcelQueryData();
        q.querypos = q.queryci = 1;
        pcp.makeQuery(new PlayControlData(q, (byte) 1));
        ParcelQueryData asked = play(pcp.getData(), 7).getPlayCtrlData().getParcelQueryData();
        // querylen was never set, so it comes back as 0.
        assertEquals("1 1 0", asked.querypos + " " + asked.queryci + " " + asked.querylen);
    }

    @Test
    public void tvPlayControlReachesThePhone() {
        PlayControlPacket pcp = new PlayControlPacket();
        // A response carries its id in the header and its error code and message in the data; it
        // parses as code 6.
        pcp.makeResp(4242, new PlayControlData((byte) 3, "busy"));
        PlayControlPacket r = play(pcp.getData(), 6);
        assertEquals("4242 3 busy", r.getPlayCtrlHdr().getId() + " " + r.getPlayCtrlData().getErrorCode()
                + " " + r.getPlayCtrlData().getMessage());

        ParcelQueryData q = new ParcelQueryData();
        q.querypos = q.queryci = q.queryvolume = 1;
        q.position = 1200;
        q.ci = 7;
        q.volume = 5;
        pcp.makeQueryResult(new PlayControlData(q, (byte) 2));
        // A query result, code 8, returns the values whose query flags were set to 1.
        ParcelQueryData res = play(pcp.getData(), 8).getPlayCtrlData().getParcelQueryData();
        assertEquals("1200 7 5", res.position + " " + res.ci + " " + res.volume);

        ParcelReverseRequest rr = new ParcelReverseRequest();
        rr.musicControl = 2;
        pcp.makeReverseReq(new PlayControlData(rr, 0, false));
        // Reverse request, reverse ack and inform parse as codes 9, 10 and 15.
        assertEquals(2, play(pcp.getData(), 9).getPlayCtrlData().getReverseRequest().musicControl);
        pcp.makeReverseAck(9, new PlayControlData(null, 7, true));
        assertEquals(7, play(pcp.getData(), 10).getPlayCtrlData().getReverseAckResult());
        PlayControlData inform = new PlayControlData();
        inform.makeInform("hello");
        pcp.makeInform(inform);
        assertEquals("hello", play(pcp.getData(), 15).getPlayCtrlData().getInformation());
    }

    @Test
    public void photoControlBothWays() {
        PhotoControlPacket pcp = new PhotoControlPacket();
        pcp.makeReq(new PhotoControlData("phone", true));
        assertEquals("phone", photo(pcp.getData(), 1).getPhotoCtrlData().getDeviceName());

        ParcelPhotoInfo named = new ParcelPhotoInfo();
        named.handle = 3;
        // A non-ASCII title checks multibyte text, and a photo with no title comes back with a
        // null title rather than an empty one.
        named.title = "照片.jpg";
        ParcelPhotoInfo untitled = new ParcelPhotoInfo();
        untitled.handle = 4;
        pcp.makePush(new PhotoControlData(new ParcelPhotoInfo[] {named, untitled}));
        ParcelPhotoInfo[] pushed = photo(pcp.getData(), 3).getPhotoCtrlData().getPhotoList();
        assertEquals("3 照片.jpg 4 null", pushed[0].handle + " " + pushed[0].title + " " + pushed[1].handle
                + " " + pushed[1].title);

        // Show, clean, offer, pull, query result and response parse as codes 4, 5, 2, 10, 8 and 6;
        // request and push above are 1 and 3.
        pcp.makeShow(new PhotoControlData((short) 1, (short) 0, (short) 3, (short) 1));
        assertEquals(3, photo(pcp.getData(), 4).getPhotoCtrlData().getHandle());
        pcp.makeClean(new PhotoControlData(false, 5));
        assertEquals(5, photo(pcp.getData(), 5).getPhotoCtrlData().getCleanHandle());

        pcp.makeOffer(new PhotoControlData(6089, (short) 1920, (short) 1080));
        PhotoControlData offer = photo(pcp.getData(), 2).getPhotoCtrlData();
        assertEquals("6089 1920 1080", offer.getTcpport() + " " + offer.getScreenWidth() + " "
                + offer.getScreenHeight());
        pcp.makePull(new PhotoControlData(new int[] {3, 4}));
        assertArrayEquals(new int[] {3, 4}, photo(pcp.getData(), 10).getPhotoCtrlData().getPullList());
        ParcelPhotoQueryData q = new ParcelPhotoQueryData();
        q.queryshow = q.checkavailability = 1;
        q.showinghandle = 3;
        q.status = 1;
        pcp.makeQueryResult(new PhotoControlData(q, new ArrayList<ParcelSliderType>(), false, 0));
        ParcelPhotoQueryData res = photo(pcp.getData(), 8).getPhotoCtrlData().getParcelPhotoQueryData();
        assertEquals("3 1", res.showinghandle + " " + res.status);
        pcp.makeResp(77, new PhotoControlData((byte) 0, "pull success"));
        assertEquals(77, photo(pcp.getData(), 6).getPhotoCtrlHdr().getId());
    }

    @Test
    public void versionBothWaysAndRelease() {
        VersionPacket vp = new VersionPacket();
        vp.makeVersion(new VersionData(AirkanApplication.getVersion()));
        // A second parser reads every packet that vp makes, as the other side would.
        VersionPacket tv = new VersionPacket();
        assertEquals(1, tv.parse(vp.getData()));
        // Integer.toHexString drops leading zeros, so the expected string has no 0x prefix or
        // padding.
        assertEquals("1000300 Airkan Protocol Version 1.03", Integer.toHexString(
                tv.getVersionData().getVersion().getVersion()) + " " + tv.getVersionData().getVersion().getText());

        // A response parses as code 2, and its result and text come back unchanged.
        vp.makeRes(new VersionData(VersionData.VER_NOT_SUPPORT, "scrn=1"));
        assertEquals(2, tv.parse(vp.getData()));
        assertEquals(VersionData.VER_NOT_SUPPORT + " scrn=1", tv.getVersionData().getRes() + " "
                + tv.getVersionData().getTextJson());

        ReleasePacket rp = new ReleasePacket();
        rp.makeRelease((byte) 2);
        // The release packet is only four bytes, and its last byte is the value passed to
        // makeRelease.
        assertArrayEquals(new byte[] {4, 0, 1, 2}, rp.getData());
    }

    @Test
    public void lengthsAndCodesThatDoNotFit() {
        PlayControlPacket pcp = new PlayControlPacket();
        pcp.makeSeek(new PlayControlData(77));
        play(Arrays.copyOf(pcp.getData(), 12), -1); // header says 5 data bytes, 2 came
        byte[] odd = pcp.getData();
        // Overwriting byte 3 with 11 gives a code that the play parser rejects.
        odd[3] = 11;
        play(odd, -1);

        PhotoControlPacket photo = new PhotoControlPacket();
        photo.makeOffer(new PhotoControlData(6089, (short) 1920, (short) 1080));
        // Nine bytes and fifteen bytes both fall short of the whole offer, and each must be
        // rejected.
        photo(Arrays.copyOf(photo.getData(), 9), -1);
        photo(Arrays.copyOf(photo.getData(), 15), -1);
        odd = photo.getData();
        odd[3] = 12;
        photo(odd, -1);
        // Byte 3 is set back to 2, the offer's code, so the field value at byte 10 is the only
        // fault left.
        odd[3] = 2;
        odd[10] = 9; // an offer field the TV never sends
        photo(odd, -1);

        VersionPacket vp = new VersionPacket();
        vp.makeRes(new VersionData(VersionData.VER_SUPPORT, "scrn=1"));
        // A response missing its last two bytes is rejected, and so is code 3 below, which is
        // neither a version nor a response.
        assertEquals(-1, vp.parse(Arrays.copyOf(vp.getData(), vp.getData().length - 2)));
        odd = vp.getData();
        odd[3] = 3;
        assertEquals(-1, vp.parse(odd));

        ParcelQueryData q = new ParcelQueryData();
        q.queryurl = q.querytitle = 1;
        // The URL is 17 + 1400 = 1417 characters and the title 100, so their 1517 bytes alone pass
        // the 1490 limit before any header is counted.
        q.url = "http://127.0.0.1/" + new String(new char[1400]).replace('\0', 'u');
        q.title = new String(new char[100]).replace('\0', 't');
        assertEquals(-1, pcp.makeQueryResult(new PlayControlData(q, (byte) 2))); // over one packet's 1490 bytes
    }

    @Test
    public void versionBodiesCutShort() {
        VersionPacket vp = new VersionPacket();
        vp.makeVersion(new VersionData(AirkanApplication.getVersion()));
        byte[] version = vp.getData();
        assertEquals(-1, vp.parse(Arrays.copyOf(version, 7))); // version: 2 of its 4 bytes
        assertEquals(-1, vp.parse(Arrays.copyOf(version, 10))); // text: 1 of its 2 length bytes
        // makeRes on the same vp replaces the version packet with a response for the cuts below.
        vp.makeRes(new VersionData(VersionData.VER_SUPPORT, "scrn=1"));
        byte[] res = vp.getData();
        assertEquals(-1, vp.parse(Arrays.copyOf(res, 7))); // version: 2 of its 4 bytes
        assertEquals(-1, vp.parse(Arrays.copyOf(res, 10))); // response code without its byte
    }

    @Test
    public void musicMetadataInAVideoPlay() throws Exception {
        ParcelVideoBasicInfo b = new ParcelVideoBasicInfo();
        b.url = "http://127.0.0.1/song.mp3";
        b.header = "{\"artist\":\"A\"}";
        PlayControlPacket pcp = new PlayControlPacket();
        // The header is set and the music flag is true, yet makePlay is told false: a video play
        // carrying music metadata, which parse must reject with -1.
        pcp.makePlay(new PlayControlData(b, null, null, true), false);
        // The parse runs on its own thread so that get can give up after five seconds with a
        // TimeoutException, failing the test instead of stalling it.
        FutureTask<Integer> parse = new FutureTask<>(() -> new PlayControlPacket().parse(pcp.getData()));
        Thread parser = new Thread(parse);
        parser.setDaemon(true); // a parse that never ends must not keep the run alive
        parser.start();
        assertEquals(-1, (int) parse.get(5, TimeUnit.SECONDS));
    }
}
