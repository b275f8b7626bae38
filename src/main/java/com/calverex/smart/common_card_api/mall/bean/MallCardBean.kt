/*
 * Class with no fields or methods beyond its default constructor.
 */
package com.calverex.smart.common_card_api.mall.bean

class MallCardBean
