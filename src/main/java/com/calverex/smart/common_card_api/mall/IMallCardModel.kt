/*
 * Empty interface with no methods for implementers to provide.
 */
package com.calverex.smart.common_card_api.mall

interface IMallCardModel
