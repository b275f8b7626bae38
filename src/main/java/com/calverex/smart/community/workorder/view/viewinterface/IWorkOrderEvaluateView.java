/*
 * Callbacks reporting an evaluation submit: a titled result message, or success.
 */
package com.calverex.smart.community.workorder.view.viewinterface;

public interface IWorkOrderEvaluateView {

    void showSubmitResult(String title, String message);

    void showEvaluateSuccess();
}
