// Stand-in for the cloud's Matter pairing API, which can't be reached from here. It answers from
// what a run registers: spaces that may take devices, and products by vendor and product id.
// Answers arrive on the main looper, as a network reply would be handed back.
package cloud;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MatterCloud {
    private static final Map<Long, Long> NODE_COUNTERS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> PRODUCTS = new ConcurrentHashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(String errorCode, String errorMessage);
    }

    private MatterCloud() {
    }

    public static void addSpace(long spaceId) {
        NODE_COUNTERS.putIfAbsent(spaceId, 0L);
    }

    /**
     * Registers a product. uuid, when given, is the only device uuid that the multiple-fabric
     * check (check method 1) accepts for it.
     */
    public static void addProduct(int vendorId, int productId, String thingProductId, int accessType, String uuid) {
        JSONObject product = new JSONObject();
        product.put("productId", thingProductId);
        product.put("accessType", accessType);
        product.put("uuid", uuid);
        PRODUCTS.put(vendorId + ":" + productId, product);
    }

    public static void reset() {
        NODE_COUNTERS.clear();
        PRODUCTS.clear();
    }

    /** A new node id for each request in a known space. */
    public static void allocateNodeId(long spaceId, Callback<Long> callback) {
        HANDLER.post(() -> {
            Long count = NODE_COUNTERS.computeIfPresent(spaceId, (space, n) -> n + 1);
            if (count == null) {
                callback.onError("SPACE_NOT_EXIST", "No space " + spaceId);
            } else {
                callback.onSuccess(spaceId * 1000 + count);
            }
        });
    }

    /** The product as JSON: productId and accessType. */
    public static void queryProduct(String vendorId, String productId, int checkMethod, String multipleFabricInfo,
                                    Callback<String> callback) {
        HANDLER.post(() -> {
            JSONObject product = PRODUCTS.get(vendorId + ":" + productId);
            if (product == null) {
                callback.onError("PRODUCT_NOT_EXIST", "No product for vid " + vendorId + " pid " + productId);
                return;
            }
            if (checkMethod == 1) {
                JSONObject info = JSON.parseObject(multipleFabricInfo);
                String uuid = info == null ? null : info.getString("uuid");
                if (uuid == null || !uuid.equals(product.getString("uuid"))) {
                    callback.onError("DEVICE_CHECK_FAILED", "Unknown device uuid " + uuid);
                    return;
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("productId", product.getString("productId"));
            answer.put("accessType", product.getIntValue("accessType"));
            callback.onSuccess(answer.toJSONString());
        });
    }
}
