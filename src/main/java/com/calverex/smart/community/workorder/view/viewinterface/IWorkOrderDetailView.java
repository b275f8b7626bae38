/*
 * Callbacks for a work-order detail screen: a loading state, the loaded work order, or a titled
 * message.
 */
package com.calverex.smart.community.workorder.view.viewinterface;

import com.calverex.smart.community.work.order.domain.WorkOrderBean;

public interface IWorkOrderDetailView {

    void showLoading();

    void showWorkOrder(WorkOrderBean bean);

    void showMessage(String title, String subTitle);
}
