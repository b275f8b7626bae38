package com.calverex.smart.camera.middleware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calverex.smart.home.sdk.callback.IThingResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CameraCloud;

@RunWith(RobolectricTestRunner.class)
public class CameraCacheManagerTest {

    @Test
    public void endsInAuthorityOrErrorCode() {
        CameraCloud.register("cam-key", "k-1", "auth-1");
        CameraCloud.register("cam-no-key", "", "auth-2");
        CameraCacheManager manager = new CameraCacheManager();
        List<String> ends = new ArrayList<>();
        for (String devId : new String[]{"cam-key", "cam-no-key", "cam-unknown"}) {
            manager.requestCache(new CameraDeviceBean(devId), new IThingResultCallback<String>() {
                @Override
                public void onSuccess(String authority) {
                    ends.add(authority);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    ends.add(errorCode);
                }
            });
            // CameraCloud posts its answers to the main looper, so idling it here runs them before
            // the next request, which keeps ends in device order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An empty encrypt key is expected to end in code 10100 instead of the cloud's authority,
        // and the unknown id to pass the cloud's DEVICE_NOT_FOUND through.
        assertEquals(Arrays.asList("auth-1", "10100", "DEVICE_NOT_FOUND"), ends);
    }
}
