/*
 * Abstract MicroService contract whose one operation looks up a device's third-party control
 * entries and delivers them asynchronously.
 */
package com.calverex.smart.thingsmart_device_detail.api

import com.calverex.smart.api.service.MicroService
import com.calverex.smart.thingsmart_device_detail.api.bean.ThirdControlTTTBean

abstract class IPluginDeviceThirdPartService : MicroService() {
    /**
     * Returns nothing; the list for devId reaches the caller only through the callback.
     */
    abstract fun fetchThirdControlList(
        devId: String,
        callback: IResultCallback<List<ThirdControlTTTBean>>
    )
}
