/*
 * Abstract service contract for producing a mall card model tied to a lifecycle owner.
 */
package com.calverex.smart.common_card_api.mall

import androidx.lifecycle.LifecycleOwner
import com.calverex.smart.api.service.MicroService
import com.calverex.smart.common_card_api.IDataCallback

abstract class AbsMallCardModelService :MicroService() {

    /**
     * The data callback parameter is nullable.
     */
    abstract fun createMallCardModel(lifecycleOwner: LifecycleOwner, mallIDataCallback: IDataCallback?): IMallCardModel
}
