/*
 * Abstract service contract for creating mall card view controls bound to MallCardBean data.
 */
package com.calverex.smart.common_card_api.mall

import android.content.Context
import android.view.ViewGroup
import com.calverex.smart.api.service.MicroService
import com.calverex.smart.common_card_api.IViewControl
import com.calverex.smart.common_card_api.mall.bean.MallCardBean

abstract class AbsMallCardUIService :MicroService(){

    /**
     * This contract places no range on viewType; it is any Int.
     */
    abstract fun createMallCardView(context: Context,parent: ViewGroup,viewType: Int):IViewControl<MallCardBean>
}
