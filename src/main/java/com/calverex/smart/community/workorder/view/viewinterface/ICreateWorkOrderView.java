/*
 * Supplies a new work order's description and image list, and accepts a category to display.
 */
package com.calverex.smart.community.workorder.view.viewinterface;

import java.util.List;

public interface ICreateWorkOrderView {

    String getDescription();

    List<String> getImages();

    void setCategory(String category);

}
