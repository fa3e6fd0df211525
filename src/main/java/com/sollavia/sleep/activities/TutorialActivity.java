/*
 * Shows a swipeable tutorial whose pages and page layout are picked from an intent extra, with a
 * row of circles marking the current page and a button that closes the screen. onCreate picks the
 * item array and fragment layout, builds one circle per item, then attaches the pager adapter and
 * the page-change listener. The adapter gives each TutorialItemFragment the shared layout id
 * through its arguments and its item through setItem. The fragment fills its views once both the
 * item and its views exist. Every call to finish reports RESULT_OK to the caller.
 */
package com.sollavia.sleep.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.sleep.R;

public class TutorialActivity extends AppCompatActivity {

    //VARIABLES DE INTENT

    public static final String INTENT_TUTORIAL_MODE = "TutorialActivity.TutorialMode";

    /**
     * Values for INTENT_TUTORIAL_MODE; a missing extra counts as TUTORIAL_FIRST_RUN, and any other
     * value makes onCreate throw.
     */
    public static final int TUTORIAL_FIRST_RUN = 0;
    public static final int TUTORIAL_STEP_BY_STEP = 1;

    //VARIABLES DE ELEMENTOS GRAFICOS

    private ViewPager mVpPager;
    private TextView mBtSkip;
    /**
     * Holds one circle view per tutorial item in page order, so a child index equals a pager
     * position.
     */
    private LinearLayout mLlCircles;

    //VARIABLES DE DATOS

    private final TutorialItem[] ITEMS_STEP_BY_STEP = {
            new TutorialItem(R.drawable.ic_large_exam_start_button, R.string.msg_step_by_step_1),
            new TutorialItem(R.drawable.cwui_ic_large_questions, R.string.msg_step_by_step_2),
            new TutorialItem(R.drawable.cwui_ic_large_sensor_finger, R.string.msg_step_by_step_3),
            new TutorialItem(R.drawable.cwui_ic_large_exam_ongoing, R.string.msg_step_by_step_4),
            new TutorialItem(R.drawable.cwui_ic_large_exam_finish, R.string.msg_step_by_step_5),
            new TutorialItem(R.drawable.cwui_ic_large_upload, R.string.msg_step_by_step_6),
            new TutorialItem(R.drawable.cwui_ic_large_success, R.string.msg_step_by_step_7)
    };

    private final TutorialItem[] ITEMS_FIRST_RUN = {
            new TutorialItem(R.drawable.img_intro_1, R.string.msg_tutorial_1),
            new TutorialItem(R.drawable.img_intro_2, R.string.msg_tutorial_2),
            new TutorialItem(R.drawable.img_intro_3, R.string.msg_tutorial_3)
    };

    /**
     * Item array and fragment layout chosen in onCreate; the adapter reads both, so they must be
     * set before the adapter is attached.
     */
    private TutorialItem[] mTutorialItems;
    private int mTutorialLayout;

    /**
     * Index of the highlighted circle; onPageSelected reads it as the previous page before
     * overwriting it.
     */
    int mCurrentPage;

    //LISTENERS Y CALLBACKS

    ViewPager.OnPageChangeListener mVpPagerPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Restore the old circle, highlight the new one, and only then record the position;
            // storing it first would make the first line reset the new circle and leave the old
            // one highlighted.
            mLlCircles.getChildAt(mCurrentPage).setBackgroundResource(R.drawable.tutorial_circle);
            mLlCircles.getChildAt(position).setBackgroundResource(R.drawable.tutorial_circle_current);
            mCurrentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener mBtSkipClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TutorialActivity.this.finish();
        }
    };

    //METODOS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend behind the system bars while keeping stable insets.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_tutorial);

        mVpPager = findViewById(R.id.vpPager);
        mLlCircles = findViewById(R.id.llCircles);
        mBtSkip = findViewById(R.id.btSkip);

        //Determinamos los items a mostrar y el layout (el de primer uso usará items a pantalla completa)
        Intent intent = getIntent();

        // Callers must pass one of the two mode constants, since the default branch throws.
        switch (intent.getIntExtra(INTENT_TUTORIAL_MODE, TUTORIAL_FIRST_RUN)) {
            case TUTORIAL_FIRST_RUN:
                mTutorialItems = ITEMS_FIRST_RUN;
                // First run uses the full-screen item layout; step by step uses the regular one,
                // which is also the fragment's fallback layout.
                mTutorialLayout = R.layout.fragment_tutorial_item_full;
                mBtSkip.setText(R.string.msg_skip_intro);
                break;

            case TUTORIAL_STEP_BY_STEP:
                mTutorialItems = ITEMS_STEP_BY_STEP;
                mTutorialLayout = R.layout.fragment_tutorial_item;
                mBtSkip.setText(R.string.msg_skip_step_by_step);
                break;

            default:
                throw new RuntimeException("Invalid tutorial mode");
        }

        //Generamos los circulos que representan los items
        mCurrentPage = 0;

        // Circles are sized from dp: a 14dp square with 4dp on each side. At density 2.0 that is a
        // 28px circle with 8px margins, 44px per circle.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(side, side);
        layoutParams.setMargins(margin, 0, margin, 0);

        for(int i = 0; i < mTutorialItems.length; i++) {
            FrameLayout frameLayout = new FrameLayout(this);
            mLlCircles.addView(frameLayout);
            // Only the circle at mCurrentPage, 0 here, starts highlighted, matching the pager's
            // first page.
            frameLayout.setBackgroundResource(i == mCurrentPage ? R.drawable.tutorial_circle_current : R.drawable.tutorial_circle);
            frameLayout.setLayoutParams(layoutParams);
        }

        //Inicializamos el adaptador del viewpager que maneja los items que hayamos seleccionado, así como su evento de cambio
        mVpPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        mVpPager.addOnPageChangeListener(mVpPagerPageChange);

        //Ponemos un listener al botón "saltar"
        mBtSkip.setOnClickListener(mBtSkipClick);
    }

    @Override
    public void finish() {
        // Sets RESULT_OK before closing, both for the skip button and for any other caller of
        // finish.
        setResult(RESULT_OK);
        super.finish();
    }

    private static class TutorialItem {
        public int iconResId;
        public int textResId;

        public TutorialItem(int iconResId, int textResId) {
            this.iconResId = iconResId;
            this.textResId = textResId;
        }
    }

    public static class TutorialItemFragment extends Fragment {

        /**
         * mItem and mCreated let setItem and onCreateView run in either order, and whichever runs
         * second fills the views.
         */
        TutorialItem mItem = null;
        boolean mCreated = false;

        public static final String LAYOUT_RES_ID = "LAYOUT_RES_ID";

        public void setItem(TutorialItem item) {
            mItem = item;
            updateUIControls();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            // Falls back to the regular item layout when the arguments carry no layout id.
            int layoutResId = bundle.getInt(LAYOUT_RES_ID, R.layout.fragment_tutorial_item);

            ViewGroup view = (ViewGroup) inflater.inflate(layoutResId, container, false);

            mTvText = view.findViewById(R.id.tvText);
            mIvIcon = view.findViewById(R.id.ivIcon);

            mCreated = true;
            updateUIControls();

            return view;
        }

        void updateUIControls() {
            // Does nothing until the views are inflated and an item is set; onCreateView repeats
            // the call once the views exist.
            if(mCreated && mItem !=null) {
                mTvText.setText(mItem.textResId);
                mIvIcon.setImageResource(mItem.iconResId);
            }
        }

        TextView mTvText;
        ImageView mIvIcon;
    }

    /**
     * Adaptador del ViewPager. Genera los TutorialItemFragment al pasar página
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            // The layout id travels in the arguments, which stay with the fragment when the
            // framework recreates it; setItem runs here before any view exists, so the text and
            // icon are applied later in onCreateView.
            arguments.putInt(TutorialItemFragment.LAYOUT_RES_ID, mTutorialLayout);

            TutorialItemFragment fragment = new TutorialItemFragment();
            fragment.setArguments(arguments);
            fragment.setItem(mTutorialItems[position]);

            return fragment;
        }

        /**
         * Fragments restored after a rotation or a process restart skip getItem, so every page
         * gets its item here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TutorialItemFragment fragment = (TutorialItemFragment) super.instantiateItem(container, position);
            fragment.setItem(mTutorialItems[position]);
            return fragment;
        }

        @Override
        public int getCount() {
            // Page count equals item count, the same number of circles onCreate built.
            return mTutorialItems.length;
        }
    }
}
