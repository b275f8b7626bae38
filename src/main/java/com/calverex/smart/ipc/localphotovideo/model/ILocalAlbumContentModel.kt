package com.calverex.smart.ipc.localphotovideo.model

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeView
import com.calverex.smart.ipc.localphotovideo.bean.LocalAlbumBean

/**
 * Downloads one album file and shows its thumbnail. cancelDownload takes no file, so callers
 * cannot choose which download to stop; thumbnails need the album name as well.
 */
interface ILocalAlbumContentModel {

    /**
     * 启动本地相册文件下载。
     * @param mediaBean 需要下载的文件
     */
    fun startDownload(mediaBean:LocalAlbumBean)
    /**
     * 取消下载。
    */
    fun cancelDownload()

    /**
     * 设置相册文件缩略图。
     * @param albumName 文件所属相册名称
     * @param ig 缩略图View
     * @param bean 封装文件信息
     */
    fun loadThumbnail(albumName:String, ig:DraweeView<GenericDraweeHierarchy>, bean:LocalAlbumBean)
}
