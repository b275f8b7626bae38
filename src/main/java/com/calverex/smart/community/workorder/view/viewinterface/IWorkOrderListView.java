/*
 * Callbacks for a work-order list: show items with a flag for whether more exist, toggle
 * refreshing, or update one item by position.
 */
package com.calverex.smart.community.workorder.view.viewinterface;

import com.calverex.smart.community.work.order.domain.WorkOrderBean;

import java.util.List;

public interface IWorkOrderListView {

    void showWorkOrders(List<WorkOrderBean> list, boolean hasMore);

    void setRefreshing(boolean refreshing);

    void updateWorkOrderItem(int position, WorkOrderBean bean, int state);
}
