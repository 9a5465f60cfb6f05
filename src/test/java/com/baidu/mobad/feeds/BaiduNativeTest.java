/*
 * Tests the native feed ad loader under Robolectric. setUp writes a two-entry feed JSON into the
 * app's files directory and sets an app sid before any request runs. Each test then builds a
 * BaiduNative for a place id, makes a request and idles the main looper, so the network listener's
 * callbacks fill the loaded and failure fields before the assertions read them.
 */
package com.baidu.mobad.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaiduNativeTest {
    private Application app;
    /**
     * Event-listener callbacks are appended here in arrival order, so one list comparison checks
     * both which events fired and their sequence.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Set only by the network listener's callbacks. Each stays null until its callback runs, and
     * the last test relies on that.
     */
    private List<NativeResponse> loaded;
    private NativeErrorCode failure;

    private final BaiduNative.BaiduNativeNetworkListener networkListener =
            new BaiduNative.BaiduNativeNetworkListener() {
                public void onNativeLoad(List<NativeResponse> response) {
                    loaded = response;
                }

                public void onNativeFail(NativeErrorCode reason) {
                    failure = reason;
                }
            };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The second feed entry carries only a title, so the first test can check what missing
        // fields turn into.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "mobad_feeds.json"));
        out.write(("{\"feed\":[{\"title\":\"Game\",\"desc\":\"Play\",\"iconUrl\":\"i\",\"appsize\":42,"
                + "\"isDownloadApp\":true,\"multiPics\":[\"a\",\"b\"],\"extras\":{\"k\":\"v\"}},"
                + "{\"title\":\"News\"}]}").getBytes("UTF-8"));
        out.close();
        // The sid is set after the file exists, and failuresCarryTheirErrorCode later overwrites
        // it with an empty sid.
        BaiduNative.setAppSid(app, "sid");
    }

    private void request(String placeId) {
        BaiduNative ad = new BaiduNative(app, placeId, networkListener);
        ad.makeRequest(new RequestParameters(Collections.singletonMap("keywords", "x")));
        // The listener callbacks reach the test through the main looper, so without this idle
        // loaded and failure would still be null when the assertions run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestDeliversTheAdsOfItsPlace() {
        request("feed");
        assertNull(failure);
        assertEquals(2, loaded.size());
        NativeResponse first = loaded.get(0);
        assertEquals("Game", first.getTitle());
        assertEquals("Play", first.getDesc());
        assertEquals(42, first.getAppSize());
        assertEquals(true, first.isDownloadApp());
        assertEquals(2, first.getMultiPicUrls().size());
        assertEquals("v", first.getExtras().get("k"));
        // A desc missing from the JSON comes back as an empty string, not null.
        assertEquals("", loaded.get(1).getDesc());
    }

    @Test
    public void clicksAndImpressionsReachTheEventListenerUntilDestroy() {
        BaiduNative ad = new BaiduNative(app, "feed", networkListener);
        ad.setNativeEventListener(new BaiduNative.BaiduNativeEventListener() {
            public void onClicked() {
                calls.add("click");
            }

            public void onImpressionSended() {
                calls.add("impression");
            }
        });
        ad.makeRequest();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View view = new View(app);
        loaded.get(0).recordImpression(view);
        loaded.get(0).handleClick(view);
        // A click with a null view adds nothing: the expected list below holds only one click.
        loaded.get(0).handleClick(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("impression", "click"), calls);

        // After destroy the response's clicks no longer reach the event listener, so the list
        // keeps its two entries.
        ad.destroy();
        loaded.get(0).handleClick(view);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
    }

    @Test
    public void failuresCarryTheirErrorCode() {
        request("unknown_place");
        assertEquals(NativeErrorCode.LOAD_AD_FAILED, failure);

        // An empty sid gives CONFIG_ERROR. loaded is still null because both requests in this test
        // failed.
        BaiduNative.setAppSid(app, "");
        request("feed");
        assertEquals(NativeErrorCode.CONFIG_ERROR, failure);
        assertNull(loaded);
    }
}
