/*
 * Empty interface with no methods for implementers to provide.
 */
package com.calverex.smart.ipc.localphotovideo.bean

interface IMediaBean
