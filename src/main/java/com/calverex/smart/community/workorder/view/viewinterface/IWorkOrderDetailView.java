package com.calverex.smart.community.workorder.view.viewinterface;

/**
 * Declares only the loading indicator; showing a work order is declared separately in
 * IWorkOrderDetailView1.
 */
public interface IWorkOrderDetailView {

    void showLoading();

}
