// Stands in for the cloud's camera API: the encrypt key and authority of each device a run
// registers. It answers on the main looper; an unknown device gets DEVICE_NOT_FOUND.
package cloud;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CameraCloud {
    private static final Map<String, String[]> DEVICES = new ConcurrentHashMap<>();

    private CameraCloud() {
    }

    // An empty encryptKey is what the cloud hands out for a device it holds no key for.
    public static void register(String devId, String encryptKey, String authority) {
        DEVICES.put(devId, new String[]{encryptKey, authority});
    }

    public static void getEncryptKey(String devId, IThingResultCallback<JSONObject> callback) {
        String[] device = DEVICES.get(devId);
        post(() -> {
            if (device == null) {
                callback.onError("DEVICE_NOT_FOUND", "no device " + devId);
                return;
            }
            JSONObject result = new JSONObject();
            result.put("encryptKey", device[0]);
            callback.onSuccess(result);
        });
    }

    public static void getAuthority(String devId, IThingResultCallback<String> callback) {
        String[] device = DEVICES.get(devId);
        post(() -> {
            if (device == null) {
                callback.onError("DEVICE_NOT_FOUND", "no device " + devId);
            } else {
                callback.onSuccess(device[1]);
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
