/*
 * Shows a swipeable introduction of three images in a ViewPager and tracks the selected page
 * through page-change callbacks. Tapping the image on the last page calls MainActivity.goHome,
 * which loads the main web fragment. The fragment must be created through newInstance and hosted
 * by a MainActivity, because onAttach and goHome cast the host and read the arguments.
 */
package com.dorteria.jyb;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class IntroductionFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * The length of this array, three images, bounds every page index used below.
     */
    private static final int[] pics = {R.drawable.intro0, R.drawable.intro1, R.drawable.intro2};
    /**
     * Index of the selected page. It starts at 0 and is updated only through setCurDot.
     */
    private int currentIndex;
    private BaseActivity mActivity;
    private String mParam;
    private View view;
    private List<View> views;
    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;

    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a BaseActivity throws ClassCastException here.
        this.mActivity = (BaseActivity) context;
        // getArguments is null unless the fragment came from newInstance, so a fragment created
        // any other way fails here.
        this.mParam = getArguments().getString("param");
    }

    public static IntroductionFragment newInstance(String param) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle args = new Bundle();
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.introduction, container, false);
        this.views = new ArrayList<>();
        // One LayoutParams instance is shared by all the image views.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(this.mActivity);
            iv.setLayoutParams(mParams);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageResource(pics[i]);
            // Tapping the last page leaves the introduction
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With three images the last index is 2. Taps on pages 0 and 1 do nothing.
                    if (IntroductionFragment.this.currentIndex == IntroductionFragment.pics.length - 1) {
                        IntroductionFragment.this.goHome();
                    }
                }
            });
            this.views.add(iv);
        }
        this.vp = this.view.findViewById(R.id.page_view);
        this.vpAdapter = new ViewPagerAdapter(this.views);
        this.vp.setAdapter(this.vpAdapter);
        this.vp.setOnPageChangeListener(this);
        return this.view;
    }

    private void setCurView(int position) {
        // Out-of-range positions are ignored. For example, 3 with three images leaves the pager
        // where it is.
        if (position >= 0 && position < pics.length) {
            this.vp.setCurrentItem(position);
        }
    }

    private void setCurDot(int positon) {
        // Only the index is recorded, and repeated selections of the same page are skipped.
        if (positon >= 0 && positon <= pics.length - 1 && this.currentIndex != positon) {
            this.currentIndex = positon;
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        setCurDot(position);
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onClick(View v) {
        // The clicked view's tag must be an Integer page index. A missing tag throws when it is
        // unboxed.
        int position = (Integer) v.getTag();
        setCurView(position);
        setCurDot(position);
    }

    /**
     * Casts the host to MainActivity, which is stricter than the BaseActivity cast in onAttach.
     */
    private void goHome() {
        ((MainActivity) this.mActivity).goHome();
    }

    /**
     * Pages over a fixed list of views that are built in advance. Each page's key object is the
     * view itself, so isViewFromObject compares identity.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<View> views;

        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        public void startUpdate(View container) {
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(this.views.get(position), 0);
            return this.views.get(position);
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(this.views.get(position));
        }

        public void finishUpdate(View container) {
        }

        public int getCount() {
            // A null list gives zero pages.
            if (this.views != null) {
                return this.views.size();
            }
            return 0;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Parcelable saveState() {
            // No pager state is saved, so nothing is restored on recreation.
            return null;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
