/*
 * Bottom sheet dialog for editing a text element: typing its content, toggling bold, italic,
 * underline and strikethrough, choosing alignment and size, and picking a typeface from a list
 * fetched from the server. The dialog type passed to the constructor decides which pages the pager
 * holds. onPageChanged switches between a typing layout (pager collapsed, edit box shown, keyboard
 * raised) and a panel layout (pager 220dp tall, edit box hidden). Changes made by the user go out
 * through OnTextStyleChangedListener. The public setters push the element's current values back
 * into the controls, and those controls exist only once init has built the matching page.
 */
package com.torvevel.lyprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.base.BaseViewPagerAdapter;
import com.core.http.ResponseSubscriber;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.home.adapter.TxtTypefaceAdapter;
import com.torvevel.lyprint.ui.home.bean.FontBean;

import java.util.ArrayList;
import java.util.List;

public class FontsDialog extends Dialog {
    public static final int TXT = 0;// 只显示文字
    public static final int FONT = 1;// 只显示字体
    public static final int TXT_FONT = 2;//显示文字和字体
    private static final int SELECTED_COLOR = Color.parseColor("#D9E0FF"); // 选中对的背景色

    private SlidingTabLayout tabsLabel;
    private ViewPager viewpager;
    private View viewInputComplete;
    private ImageButton btnShowKeyboard;
    private EditText editContent;
    private TextView text_edit_length;

    /**
     * Pages in the order the pager shows them; the page index passed to onPageChanged indexes into
     * this list.
     */
    private List<View> viewList = new ArrayList<>();

    private CheckBox btn_bold, btn_deleteline, btn_italic, btn_underline;
    private RadioGroup layoutTxtGravity;
    private TextView textCurrentSize;
    private SeekBar seekbarTextsize;
    private OnTextStyleChangedListener changedListener;
    private int txtStyleIndex = -1;
    private int txtGravityIndex = -1;
    /**
     * Tab titles for TXT_FONT, one per page in the same order as viewList.
     */
    private String[] titles = {"键盘", "文本", "字体"};
    private TxtTypefaceAdapter txtTypefaceAdapter;
    private List<FontBean> fontData = new ArrayList<>();
    /**
     * Indexed 0 = left, 1 = center, 2 = right, the same indexes the alignment radio listener in
     * getTxtView produces.
     */
    private int[] gravityArray = {Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT};
    /**
     * Stays -1 until the public constructor sets it; initViewPager and onPageChanged both branch
     * on it.
     */
    private int mDialogType = -1;

    public FontsDialog(@NonNull Context context, int dialogType) {
        super(context, R.style.FontsDialogStyle);
        // Must be set before init, because initViewPager chooses the pages by this value.
        mDialogType = dialogType;
        init();
    }

    protected FontsDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void init() {
        setContentView(R.layout.view_note_edit_txt_bottom);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // Anchors the dialog to the bottom edge. Together with MATCH_PARENT width, WRAP_CONTENT
        // height and zero decor padding, the sheet spans the full screen width with no inset.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setWindowAnimations(R.style.Animation_Bottom);
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        tabsLabel = findViewById(R.id.tabs_label);
        btnShowKeyboard = findViewById(R.id.btn_show_keyboard);
        // Default action only; setBtnShowKeyboardListener replaces this dismiss handler.
        btnShowKeyboard.setOnClickListener(v -> dismiss());
        viewpager = findViewById(R.id.viewpager);
        editContent = findViewById(R.id.edit_content);
        text_edit_length = findViewById(R.id.text_edit_length);
        viewInputComplete = findViewById(R.id.view_input_complete);
        viewInputComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //输入完成点击事件
                if (ObjectUtils.isNotEmpty(changedListener)) {
                    //回调输入框输入的内容
                    changedListener.textChanged(editContent.getText().toString());
                }
                // Dismisses whether or not a listener is set; with no listener the typed text is
                // simply dropped.
                dismiss();
            }
        });

        initViewPager();

    }

    @Override
    public void show() {
        super.show();
        // The short delay lets the newly shown window take focus first, since a soft input request
        // on an unfocused window can be ignored. Only TXT_FONT has a typing page.
        if (mDialogType == TXT_FONT && viewpager.getCurrentItem() == 0)
            editContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(editContent);
                }
            }, 20);
    }

    @Override
    public void dismiss() {
        // Hides the keyboard first, while the edit box is still attached to a showing window.
        KeyboardUtils.hideSoftInput(editContent);
        super.dismiss();
    }

    private void initViewPager() {
        // Any type other than the three constants leaves the pager without an adapter and viewList
        // empty.
        switch (mDialogType) {
            case TXT_FONT:
                //文字-字体
                viewList.add(getEditText());
                viewList.add(getTxtView());
                viewList.add(getTxtTypeface());
                viewpager.setAdapter(new BaseViewPagerAdapter(viewList, titles));
                break;
            case TXT:
                //文字
                viewList.add(getTxtView());
                viewpager.setAdapter(new BaseViewPagerAdapter(viewList, new String[]{"文本"}));
                break;
            case FONT:
                //字体
                viewList.add(getTxtTypeface());
                viewpager.setAdapter(new BaseViewPagerAdapter(viewList, new String[]{"字体"}));
                break;
            default:
                break;
        }

        // Both a tab tap and a swipe reach onPageChanged, so the layout follows whichever way the
        // page changes.
        tabsLabel.setViewPager(viewpager);
        tabsLabel.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                onPageChanged(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The page-change listeners do not fire for the starting page, so the layout for page 0 is
        // applied by hand here.
        onPageChanged(0);
    }

    private void onPageChanged(int position) {
        // Page 0 of TXT_FONT is the typing page: the pager is collapsed to zero height, the edit
        // box is shown and the keyboard is raised. TXT and FONT have no typing page.
        if (position == 0 && mDialogType == TXT_FONT) {
            viewInputComplete.setVisibility(View.VISIBLE);
            btnShowKeyboard.setVisibility(View.GONE);
            viewpager.getLayoutParams().height = 0;
            editContent.setVisibility(View.VISIBLE);
            text_edit_length.setVisibility(View.VISIBLE);
            KeyboardUtils.showSoftInput(editContent);
        } else {
            KeyboardUtils.hideSoftInput(editContent);
            // In TXT and FONT every page takes this branch, so those dialogs always open at the
            // 220dp panel height with the keyboard hidden.
            viewpager.getLayoutParams().height = SizeUtils.dp2px(220f);
            viewInputComplete.setVisibility(View.GONE);
            btnShowKeyboard.setVisibility(View.VISIBLE);
            editContent.setVisibility(View.GONE);
            text_edit_length.setVisibility(View.GONE);
            viewpager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty placeholder for the typing page; the actual input is editContent, which lives outside
     * the pager and is only made visible by onPageChanged.
     */
    private View getEditText() {
        return new View(getContext());
    }

    /**
     * Inflates the style page and keeps its controls in fields, so setTextStyle works only for TXT
     * and TXT_FONT, where this page is built.
     */
    private View getTxtView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_note_edit_bottom_txt, null, false);
        LinearLayout layout = view.findViewById(R.id.layout_txt_style);
        layoutTxtGravity = view.findViewById(R.id.layout_txt_gravity);
        btn_bold = view.findViewById(R.id.btn_bold);
        btn_italic = view.findViewById(R.id.btn_italic);
        btn_underline = view.findViewById(R.id.btn_underline);
        btn_deleteline = view.findViewById(R.id.btn_deleteline);
        textCurrentSize = view.findViewById(R.id.text_current_size);
        TextView textMaxSize = view.findViewById(R.id.text_max_size);
        seekbarTextsize = view.findViewById(R.id.seekbar_textsize);


        btn_bold.setOnCheckedChangeListener(checkedChangeListener);
        btn_italic.setOnCheckedChangeListener(checkedChangeListener);
        btn_underline.setOnCheckedChangeListener(checkedChangeListener);
        btn_deleteline.setOnCheckedChangeListener(checkedChangeListener);

        layoutTxtGravity.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id matching none of the three buttons falls back to index 0, which reports
                // left.
                int checked = 0;
                if (checkedId == R.id.btn_center) {
                    checked = 1;
                } else if (checkedId == R.id.btn_left) {
                    checked = 0;
                } else if (checkedId == R.id.btn_right) {
                    checked = 2;
                }
                if (changedListener != null) {
                    changedListener.gravityChanged(gravityArray[checked]);
                }
            }
        });

        seekbarTextsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Slider progress maps to a size offset by 12; for example, progress 8 reports
                    // size 20 and shows "20" in the label.
                    int textSize = progress + 12;
                    textCurrentSize.setText(String.valueOf(textSize));
                    if (changedListener != null) {
                        changedListener.textSizeChanged(textSize);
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
        // Starts the slider at progress 4, which maps to size 16. The call is not from the user,
        // so neither the label nor the listener is updated here.
        seekbarTextsize.setProgress(4);

        return view;
    }


    /**
     * Index 0 is always a local default entry with only a name and no url. Server fonts are
     * appended after it, and setFontPath depends on that position.
     */
    private View getTxtTypeface() {
        //创建默认字体
        FontBean bean = new FontBean();
        bean.setName("默认字体");
        fontData.add(bean);
        // The request starts before the adapter exists; setFontData checks for a null adapter, so
        // results that arrive early are still added to fontData.
        loadFontData();
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setClipToPadding(false);//内容可绘制到padding区域
        recyclerView.setPadding(SizeUtils.dp2px(6), SizeUtils.dp2px(8), SizeUtils.dp2px(6), SizeUtils.dp2px(8));
        txtTypefaceAdapter = new TxtTypefaceAdapter(fontData);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.addItemDecoration(new SpacesItemDecoration(SizeUtils.dp2px(6), SizeUtils.dp2px(8), SizeUtils.dp2px(6), SizeUtils.dp2px(8)));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(txtTypefaceAdapter);
        return recyclerView;
    }

    private void loadFontData() {

        // A failed request is ignored, leaving only the default entry in the grid.
        AppApiService.getFonts().subscribe(new ResponseSubscriber<List<FontBean>>() {
            @Override
            public void onSuccess(List<FontBean> data) {
                setFontData(data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {

            }
        });

    }

    //设置字体数据
    public void setFontData(List<FontBean> data) {
        // A null or empty list changes nothing. Non-empty lists are appended, so each call adds to
        // the entries already present rather than replacing them.
        if (ObjectUtils.isNotEmpty(data)) {
            fontData.addAll(data);
            if (txtTypefaceAdapter != null) {
                txtTypefaceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shared by all four checkboxes. Whatever box changed, it reports the current state of all
     * four together.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (changedListener != null) {
                changedListener.styleChanged(btn_bold.isChecked(), btn_italic.isChecked(), btn_underline.isChecked(), btn_deleteline.isChecked());
            }

        }
    };

    public void setBtnShowKeyboardListener(View.OnClickListener listener) {
        btnShowKeyboard.setOnClickListener(listener);
    }

    public void setChangedListener(OnTextStyleChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    /**
     * Places the cursor after the last character so typing continues at the end.
     */
    public void setEditContent(String content) {
        editContent.setText(content);
        editContent.setSelection(editContent.getText().toString().length());
    }

    /**
     * setChecked and check fire the checkbox and radio listeners when a state actually changes, so
     * styleChanged and gravityChanged can be called from here. Only the slider stays silent.
     */
    public void setTextStyle(boolean isBold, boolean isItalic, boolean isUnderline, boolean isDeleteLine, int gravity, int textSize) {
        btn_bold.setChecked(isBold);
        btn_italic.setChecked(isItalic);
        btn_underline.setChecked(isUnderline);
        btn_deleteline.setChecked(isDeleteLine);
        // Any gravity other than exactly LEFT or CENTER selects the right button.
        int gravityId = R.id.btn_right;
        if (gravity == Gravity.LEFT) {
            gravityId = R.id.btn_left;
        } else if (gravity == Gravity.CENTER) {
            gravityId = R.id.btn_center;
        }
        layoutTxtGravity.check(gravityId);
        // Like the slider, size is progress plus 12. This call is not from the user, so the
        // listener is not told.
        seekbarTextsize.setProgress(textSize - 12);
        textCurrentSize.setText(String.valueOf(textSize));
    }

    /**
     * An empty path selects index 0, the default font. Otherwise the first entry whose url
     * contains the file name of path is selected; for example, "/fonts/abc.ttf" yields "abc.ttf"
     * and matches a url ending in "abc.ttf". With no match, the checked index is left unchanged.
     */
    public void setFontPath(String path) {

        if (ObjectUtils.isNotEmpty(fontData)) {
            if (ObjectUtils.isEmpty(path)) {
                txtTypefaceAdapter.setCheckedIndex(0);
            }else {
                for (int i = 0; i < fontData.size(); i++) {
                    FontBean bean = fontData.get(i);
                    // Scanning stops at the first empty entry, so entries after it are never
                    // compared.
                    if (ObjectUtils.isEmpty(bean)) {
                        break;
                    }
                    String url = bean.getUrl();
                    if (ObjectUtils.isNotEmpty(url) && (url.contains(FileUtils.getFileName(path)))) {
                        txtTypefaceAdapter.setCheckedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Style indexes; NONE is -1 and the four styles use 0 to 3.
     */
    public static final class TextStyle {
        public static final int NONE = -1;//无
        public static final int BOLD = 0;//粗体
        public static final int ITALIC = 1;//斜体
        public static final int UNDERLINE = 2;//下划线
        public static final int STRIKE = 3;//删除线
    }

    public void setMaxEditTextNum(int maxEditTextNum) {
        // The length filter rejects input beyond the limit, and the counter shows "length/limit";
        // for example, 5 characters with a limit of 30 reads "5/30".
        editContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxEditTextNum)});
        text_edit_length.setText(editContent.getText().toString().length() + "/" + maxEditTextNum);
        // Keeps the counter current after every edit, including text set through setEditContent.
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int num = s.length();
                text_edit_length.setText(num + "/" + maxEditTextNum);
            }
        });
    }

    /**
     * Callbacks for user edits. textChanged fires only from the input-complete button, while the
     * other three fire as each control changes.
     */
    public interface OnTextStyleChangedListener {
        void textChanged(String text);

        void styleChanged(boolean isBold, boolean isItalic, boolean isUnderline, boolean isDeleteLine);

        void gravityChanged(int gravity);

        void textSizeChanged(int textSize);
    }
}
