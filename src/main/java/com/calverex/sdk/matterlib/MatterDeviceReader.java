/*
 * Reads attributes of a paired node through the controller that MatterChipManager creates on first
 * use, and turns the controller's read callbacks into IThingResultCallback results. The unique id
 * and the vendor id come from the basic information cluster. The vendor and product ids are read
 * one after the other, and the caller is answered once, after both reads. A controller error
 * reaches the caller with its numeric code turned into a string.
 */
package com.calverex.sdk.matterlib;

import android.util.Pair;

import com.calverex.smart.home.sdk.callback.IThingResultCallback;

import chip.devicecontroller.ChipDeviceController;

/**
 * Reads a paired node's attributes through the controller.
 */
public final class MatterDeviceReader {

    private MatterDeviceReader() {
    }

    /**
     * The Thing device UUID, which a device reports as its unique id.
     */
    public static void readThingUuid(long nodeId, IThingResultCallback<String> callback) {
        read(nodeId, ChipDeviceController.CLUSTER_BASIC_INFORMATION, ChipDeviceController.ATTRIBUTE_UNIQUE_ID,
                new ChipDeviceController.ReadCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        // String.valueOf passes a null value on as the text "null" instead of
                        // throwing.
                        callback.onSuccess(String.valueOf(value));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        callback.onError(String.valueOf(errorCode), message);
                    }
                });
    }

    public static void readVendorAndProductId(long nodeId, IThingResultCallback<Pair<Integer, Integer>> callback) {
        read(nodeId, ChipDeviceController.CLUSTER_BASIC_INFORMATION, ChipDeviceController.ATTRIBUTE_VENDOR_ID,
                new ChipDeviceController.ReadCallback() {
                    @Override
                    public void onSuccess(Object vendorId) {
                        // The product read starts only from the vendor read's success, so a vendor
                        // failure answers onError and no product read is made.
                        read(nodeId, ChipDeviceController.CLUSTER_BASIC_INFORMATION, ChipDeviceController.ATTRIBUTE_PRODUCT_ID,
                                new ChipDeviceController.ReadCallback() {
                                    @Override
                                    public void onSuccess(Object productId) {
                                        // Both values are cast to Integer, so any other attribute
                                        // type throws ClassCastException inside this callback.
                                        callback.onSuccess(new Pair<>((Integer) vendorId, (Integer) productId));
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        callback.onError(String.valueOf(errorCode), message);
                                    }
                                });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        callback.onError(String.valueOf(errorCode), message);
                    }
                });
    }

    /**
     * Package-private so that PaseConnectionEstablisher can issue its feature map read through the
     * same path.
     */
    static void read(long nodeId, int clusterId, int attributeId, ChipDeviceController.ReadCallback callback) {
        MatterChipManager.getInstance().getController().readAttribute(nodeId, 0, clusterId, attributeId, callback);
    }
}
