package com.neusoft.snap.views.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {
    /**
     * 获取对应角标的项目
     *
     * @param index item index
     * @return the wheel item text
     */
    String getItem(int index);

    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * 获取项目宽度，以最宽项目为准则
     *
     * @return the maximum length of wheel item
     */
    int getMaximumLength();
}
