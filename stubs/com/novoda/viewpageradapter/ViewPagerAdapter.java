// Stand-in for com.novoda:view-pager-adapter (ViewPagerAdapter): a PagerAdapter whose pages are plain views
// made by createView and filled by bindView.
package com.novoda.viewpageradapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class ViewPagerAdapter<V extends View> extends PagerAdapter {

    public abstract V createView(ViewGroup container, int position);

    public abstract void bindView(V view, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        V view = createView(container, position);
        bindView(view, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
