/*
 * Class with no fields or methods beyond its default constructor.
 */
package com.calverex.smart.ipc.localphotovideo.bean

class LocalAlbumBean
