/*
 * Bottom panel for text editing with two tabbed pages: one sets text style, alignment and size,
 * and the other lists fonts. Taps and seek-bar moves update the selection state, report it through
 * OnTextStyleChangedListener and repaint the highlighted option. show toggles the panel by
 * animating its own height between zero and 280dp, and isShow reports which way it last went. The
 * order of viewList fixes the page positions, which setFontData relies on to find the font list.
 */
package com.torvevel.lyprint.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.base.BaseViewPagerAdapter;
import com.flyco.tablayout.SlidingTabLayout;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.adapter.TxtTypefaceAdapter;
import com.torvevel.lyprint.ui.home.bean.FontBean;

import java.util.ArrayList;
import java.util.List;

public class NoteEditTxtBottomView extends FrameLayout {

    private ViewPager viewpager;
    private SlidingTabLayout tabsLabel;
    private ImageButton btnShowKeyboard;
    private List<View> viewList = new ArrayList<>();

    private OnTextStyleChangedListener changedListener;
    //文本样式和对齐方式的选中索引
    private int txtStyleIndex = TextStyle.NONE;
    /**
     * -1 means no alignment has been picked yet; once set, it indexes gravityArray.
     */
    private int txtGravityIndex = -1;

    //选中项背景色
    private static final int SELECTED_COLOR = Color.parseColor("#D9E0FF");

    private boolean isShow ;
    /**
     * Open height of the panel, in pixels converted from 280dp.
     */
    private int layoutBottomHeight = SizeUtils.dp2px(280);
    //选项卡标签数组
    private String[] titles = {"文本","字体"};

    //设置文本样式回调接口
    public interface OnTextStyleChangedListener {
        //改变字体样式
        void styleChanged(int styleIndex);
        //改变文本位置
        void gravityChanged(int gravity);
        //改变字号
        void textSizeChanged(int textSize);
    }

    //内部类，字体样式索引
    public static final class TextStyle {
        /**
         * These values match the child order of the style row, because a tapped child's index
         * becomes the style index; NONE means no style is picked.
         */
        public static final int NONE = -1;
        public static final int BOLD = 0;
        public static final int ITALIC = 1;
        public static final int UNDERLINE = 2;
        public static final int STRIKE = 3;
    }

    /**
     * Backs the font grid; it starts with one default entry, and setFontData appends to it.
     */
    private List<FontBean> fontData=new ArrayList<>();
    /**设置字体等样式监听器**/
    public void setChangedListener(OnTextStyleChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    public NoteEditTxtBottomView(Context context) {
        super(context);
        init();
    }

    public NoteEditTxtBottomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoteEditTxtBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated into this view with attach set to true, so the ids below are found on this
        // view.
        LayoutInflater.from(getContext()).inflate(R.layout.view_note_edit_txt_bottom, this, true);
        tabsLabel=findViewById(R.id.tabs_label);
        btnShowKeyboard=findViewById(R.id.btn_show_keyboard);
        viewpager=findViewById(R.id.viewpager);
        initViewPager();
    }

    private void initViewPager() {
        // Order matters: the text page is at index 0 and the font grid at index 1, which
        // setFontData casts to RecyclerView.
        viewList.add(getTxtView());
        viewList.add(getTxtTypeface());
        viewpager.setAdapter(new BaseViewPagerAdapter(viewList, titles));

        tabsLabel.setViewPager(viewpager);
        tabsLabel.setCurrentTab(0);
    }


    /**
     * Indexed by the child position in the alignment row, so the first three children map to left,
     * center and right.
     */
    private int[] gravityArray = {Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT};
    private View getTxtView(){
        View txtView = LayoutInflater.from(getContext()).inflate(R.layout.view_note_edit_bottom_txt, null, false);
        LinearLayout layoutTxtStyle = txtView.findViewById(R.id.layout_txt_style);
        LinearLayout layoutTxtGravity = txtView.findViewById(R.id.layout_txt_gravity);
        TextView textCurrentSize = txtView.findViewById(R.id.text_current_size);
        TextView textMaxSize = txtView.findViewById(R.id.text_max_size);
        SeekBar seekbarTextsize = txtView.findViewById(R.id.seekbar_textsize);

        for (int i = 0; i <layoutTxtStyle.getChildCount() ; i++) {
            final int finalI=i;
            // Tapping the selected style again clears it. With style 1 selected, a second tap on
            // child 1 sets NONE (-1), reports -1, and refreshView clears every highlight.
            layoutTxtStyle.getChildAt(i).setOnClickListener(v -> {
                if (txtStyleIndex==finalI) {
                    txtStyleIndex = TextStyle.NONE;
                }else{
                    txtStyleIndex=finalI;
                }
                if (changedListener!=null) {
                    changedListener.styleChanged(txtStyleIndex);
                }
                refreshView(txtStyleIndex, layoutTxtStyle);
            });
        }
        for (int i = 0; i < layoutTxtGravity.getChildCount(); i++) {
            final int finalI=i;
            // Alignment has no clear step; tapping the selected child just reports the same
            // gravity again.
            layoutTxtGravity.getChildAt(i).setOnClickListener(v -> {
                txtGravityIndex=finalI;
                if (changedListener!=null) {
                    changedListener.gravityChanged(gravityArray[txtGravityIndex]);
                }
                refreshView(txtGravityIndex, layoutTxtGravity);
            });
        }
        seekbarTextsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported. Progress maps to size by adding 11, so progress 0
                // gives 11 and progress 9 gives 20.
                if (fromUser){
                    int currentsize=progress+11;
                    textCurrentSize.setText(String.valueOf(currentsize));
                    if (changedListener!=null){
                        changedListener.textSizeChanged(currentsize);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Sets the starting progress to 3, which is size 14. This change does not come from the
        // user, so it neither updates the label nor calls the listener.
        seekbarTextsize.setProgress(3);
        return txtView;
    }
    /**
     * Highlights the child at position and resets all the others; a position of -1 matches no
     * child, so every child is reset.
     */
    private void refreshView(int position,LinearLayout linearLayout){
        for (int i = 0; i <linearLayout.getChildCount() ; ++i) {
            View child=linearLayout.getChildAt(i);
            if (position==i){
                child.setBackgroundColor(SELECTED_COLOR);
            }else{
                child.setBackgroundResource(R.color.transparent);
            }
        }
    }

    /**
     * Adds the default font entry before building the grid, so the grid starts with at least one
     * item; the two-column grid gets padding and item spacing on each side.
     */
    private View getTxtTypeface(){
        FontBean fonts = new FontBean();
        fonts.setName("默认字体");
        fontData.add(fonts);

        RecyclerView recyclerTypeface= new RecyclerView(getContext());
        // With clipToPadding off, items scroll into the padding instead of being cut off at it.
        recyclerTypeface.setClipToPadding(false);
        recyclerTypeface.setPadding(SizeUtils.dp2px(6), SizeUtils.dp2px(8), SizeUtils.dp2px(6), SizeUtils.dp2px(8));

        TxtTypefaceAdapter adapter = new TxtTypefaceAdapter(fontData);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerTypeface.addItemDecoration(new SpacesItemDecoration(SizeUtils.dp2px(6), SizeUtils.dp2px(8), SizeUtils.dp2px(6), SizeUtils.dp2px(8)));
        recyclerTypeface.setLayoutManager(gridLayoutManager);
        recyclerTypeface.setAdapter(adapter);
        return recyclerTypeface;
    }
    public void setFontData(List<FontBean> list){
        // Null or empty lists are ignored. Any other list is appended, so repeated calls add its
        // items again.
        if (ObjectUtils.isNotEmpty(list)){
            fontData.addAll(list);
            ((RecyclerView)viewList.get(1)).getAdapter().notifyDataSetChanged();
        }
    }

    public void setBtnShowKeyboardListener(View.OnClickListener listener){
        btnShowKeyboard.setOnClickListener(listener);
    }

    public void show(){
        // Each call flips the state and animates the height over 300ms, up from 0 to the open
        // height or back down. The view must already have layout params, because the update
        // listener writes their height on each frame.
        isShow=!isShow;
        ValueAnimator objectAnimator = new ValueAnimator();
        objectAnimator.setDuration(300);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        if (isShow){
            objectAnimator.setIntValues(0,layoutBottomHeight);
        }else {
            objectAnimator.setIntValues(layoutBottomHeight,0);
        }
        objectAnimator.addUpdateListener(animation -> {
            // requestLayout is needed for the new height to take effect on each frame.
            getLayoutParams().height=(int)animation.getAnimatedValue();
            requestLayout();
        });
        objectAnimator.start();
    }

    public boolean isShow(){
        return isShow;
    }

}
