/*
 * Empty interface; implementing it adds no methods.
 */
package com.calverex.smart.camera.base.model

interface IPanelModel
