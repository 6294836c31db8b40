package com.lanvaren.auxiliary_components.pulltozoom;

import android.content.res.TypedArray;
import android.view.View;

/**
 * IPullToZoom
 * <p/>
 * 这里定义了一个这个view中我们需要知道的一些东西，里面都是一些接口，需要有不同view的来继承
 */
public interface IPullToZoom<T extends View> {

    /**
     * 头部是否隐藏
     */
    public boolean isHideHeader();

    /**
     * 视差
     */
    public boolean isParallax();

    /**
     * 是否正在zoom
     * 我们在滑动listview的时候是否正在放大
     */
    public boolean isZooming();

    /**
     * 是否启动了放大效果
     * <p/>
     * 这里通过上下滑动的距离，来控制放大的效果。还是在view里面控制
     */
    public boolean isPullToZoomEnabled();

    /**
     * 获取到view的头部header
     */
    public View getHeaderView();

    /**
     * 获取到我们需要放大缩小的view,外层不知道
     */
    public View getZoomView();

    /**
     * 获取到view的根部
     */
    public T getPullRootView();

    /**
     * 对source的解析，对一些view里面的属性一些东西进行自定义的修定
     */
    public void handleStyledAttributes(TypedArray attrs);
}
