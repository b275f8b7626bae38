/*
 * Shows a titled message and toggles whether submitting is allowed.
 */
package com.calverex.smart.community.workorder.view.viewinterface;

public interface IWorkOrderInvalidView {

    void showInvalidMessage(String title, String message);

    void setSubmitEnabled(boolean enabled);

}
