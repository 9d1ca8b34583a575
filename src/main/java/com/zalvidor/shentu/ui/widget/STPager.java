/*
 * Serves ViewPager pages from a list of prebuilt Views. instantiateItem adds the view at a
 * position to the container and returns that same view as the page key. isViewFromObject matches
 * the key by identity, and destroyItem removes the view from the container again.
 */
package com.zalvidor.shentu.ui.widget;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * view pager适配器
 */
public class STPager extends PagerAdapter {

    private List<View> stViewList = new ArrayList<>();

    private STPager() {
    }

    public STPager(List<View> viewList) {
        // Keeps the caller's list itself, so addView and any outside edits change the same list.
        stViewList = viewList;
    }

    public void addView(View view) {
        stViewList.add(view);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Ignores positions past the end of the list, as happens after the list has shrunk.
        if (stViewList.size() > position) {
            container.removeView(stViewList.get(position));
        }
    }

    @Override
    public int getCount() {

        return stViewList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(stViewList.get(position));
        return stViewList.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
