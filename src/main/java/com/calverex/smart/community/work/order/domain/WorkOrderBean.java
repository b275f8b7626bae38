/*
 * Class with no fields or methods beyond its default constructor.
 */
package com.calverex.smart.community.work.order.domain;

public class WorkOrderBean {
}
