package com.calverex.smart.ipc.localphotovideo.model

import com.calverex.smart.camera.base.model.IPanelModel
import com.calverex.smart.ipc.localphotovideo.bean.IMediaBean
import java.util.ArrayList

/**
 * Album list model built on IPanelModel. moveItem reorders the list by index (from, to), while
 * deleteFiles picks files by name, so the two use different keys.
 */
interface ILocalAlbumModel : IPanelModel {

    /**
     * ipc设备的SD卡状态
     * @return 返回SD卡状态
    */
    fun stateSDCard(): Int

    /**
     * 是否存在SD卡
     * @return 是否存在
     */
    fun hasSdCard():Boolean

    /**
     * 加载相册文件列表
     */
    fun loadMediaList()
    /**
     * 获取相册列表
     * @return 文件列表
     */
    fun getMediaList():ArrayList<IMediaBean>

    /**
     * 停止下载相册（图片、视频）文件
     */
    fun cancelDownload()

    /**
     * 连接
     */
    fun connect()

    /**
     * 是否在连接状态
     */
    fun isConnecting(): Boolean

    /**
     * 将from位置的图片放到to的位置。
     */
    fun moveItem(from:Int,to:Int)

    /**
     * 删除文件
     *
     * @param filenames 需要删除的文件名
     */
    fun deleteFiles(filenames: List<String>)

}
