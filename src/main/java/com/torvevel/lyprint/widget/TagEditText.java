/*
 * An edit text that holds a list of LabelBean tags whose names are inserted into the text and
 * treated as single units. setObject inserts a tag name at the caret followed by a space, and
 * removeObject strips the name from the text. The internal text watcher forwards each event to one
 * outside watcher and then recolors every tag name it finds. When the caret lands inside a tag
 * name, onSelectionChanged moves it to the end of that name. The delete key removes a whole tag at
 * once and then tells the OnTagDeleteListener.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.core.util.CoreJsonUtil;
import com.torvevel.lyprint.ui.community.bean.LabelBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义标签输入框
 */
public class TagEditText extends AppCompatEditText {

    //标签文字颜色
    private final static int FOREGROUND_COLOR = Color.parseColor("#5A7DFF");
    private final static int BACKGROUND_COLOR = Color.parseColor("#00000000");
    private int mForegroundColor = FOREGROUND_COLOR;
    private int mBackgroundColor = BACKGROUND_COLOR;

    //已插入的标签
    private List<LabelBean> labelBeanList = new ArrayList<>();
    //删除回调
    private OnTagDeleteListener deleteListener;
    /**
     * Holds only one outside watcher. Each addTextChangedListener call replaces the previous one
     * instead of adding to a list.
     */
    private TextWatcher textWatcher;

    public TagEditText(Context context) {
        this(context, null);
    }

    public TagEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setDeleteListener(OnTagDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }


    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Does not call super, so the outside watcher is reached only through the forwarding
        // watcher set up in initView.
        this.textWatcher = watcher;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (labelBeanList == null || labelBeanList.size() == 0)
            return;
        for (int i = 0; i < labelBeanList.size(); i++) {
            LabelBean labelBean = labelBeanList.get(i);
            String tagName = labelBean.getLabelName();
            int start = getText().toString().indexOf(tagName);
            int end = start + tagName.length();
            // Only the first occurrence of each name is checked. For example, with tag "#a#" at
            // positions 0..3, a caret at 2 jumps to 3, while a caret at 0 (before the tag) stays
            // put.
            if (start != -1 && selStart > start && selStart <= end) {
                setSelection(end);
            }
        }
    }

    private void initView() {
        // Registered with super because the override would only store it. This makes it the one
        // real watcher, and it forwards events outward.
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (ObjectUtils.isNotEmpty(textWatcher)) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ObjectUtils.isNotEmpty(textWatcher)) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ObjectUtils.isNotEmpty(textWatcher)) {
                    textWatcher.afterTextChanged(s);
                }
                // Runs after the outside watcher on each edit, so tag coloring is redone against
                // the final text.
                refreshEditTextUI(s.toString());
            }
        });

        //按键监听
        setOnKeyListener((view, keyCode, keyEvent) -> {
            // Only key-down of delete is examined, so each press is handled once and not again on
            // key-up.
            if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                //如果当前是删除键被按下
                int selectionStart = getSelectionStart();
                // Each tag is searched from where the previous tag's match ended, so repeated
                // names are matched in order along the text.
                int start = 0;
                String deleteTag = "";
                Editable editable = getText();
                for (int j = 0; j < labelBeanList.size(); j++) {
                    LabelBean labelBean = labelBeanList.get(j);
                    String tagName = labelBean.getLabelName();
                    start = getText().toString().indexOf(tagName, start);
                    // Matches when the caret is inside the tag name or right after it. For "hi
                    // #a#", the tag spans 3..6 and a caret at 6 removes the whole tag.
                    if (start != -1 && selectionStart != 0 && selectionStart > start && selectionStart <= start + tagName.length()) {
                        //判断当前删除的标签内容（有可能文本中重复标签文本）
                        deleteTag = editable.toString().substring(start, start + tagName.length());
                        if (tagName.equals(deleteTag)) {
                            removeObject(labelBean);
                            if (deleteListener != null) {
                                deleteListener.delete(labelBean);
                                LogUtils.e(CoreJsonUtil.toString(labelBeanList));
                            }
                        }
                        //如果现在光标在标签内容中删除之后设置为true不在进行后续处理
                        //如果现在光标不在标签内容中不做处理
                        return true;
                    }
                    start += tagName.length();
                }
            }
            // The caret is not in any tag, so the normal delete goes ahead.
            return false;
        });
    }

    /**
     * 刷新标签显示
     */
    private void refreshEditTextUI(String content) {
        if (labelBeanList.size() == 0) {
            return;
        }
        // Emptying the text drops every stored tag, keeping the list in step with the text.
        if (TextUtils.isEmpty(content)) {//当前删除了输入框标签变量 也同步删除
            labelBeanList.clear();
            return;
        }
        Editable editable = getText();

        for (int j = 0; j < labelBeanList.size(); j++) {//从原始文本字符串中查找关键字符串
            LabelBean labelBean = labelBeanList.get(j);
            String tagName = labelBean.getLabelName();
            int start = content.indexOf(tagName);
            if (start != -1) {//匹配到的
                //设置特殊颜色
                editable.setSpan(new ForegroundColorSpan(mForegroundColor), start, start + tagName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 是否包含此标签
     *
     * @param bean 参数
     * @return 判断结果
     */
    public boolean containsTag(LabelBean bean) {
        // Uses List.contains, so a match depends on LabelBean.equals.
        return labelBeanList.contains(bean);
    }


    /**
     * 删除对象
     *
     * @param bean
     */
    public void removeObject(LabelBean bean) {
        if (bean == null || !labelBeanList.contains(bean)) {
            return;
        }
        labelBeanList.remove(bean);
        //记录当前光标位置
        int selectionStart = getSelectionStart();

        // replace removes every occurrence of the name in the text, not only the one at the caret.
        String content = getText().toString().replace(bean.getLabelName(), "");
        // setText fires the watchers, so the remaining tags are recolored.
        setText(content);

        // Pulls the caret back by the name length. A caret at 6 after removing "#a#" lands at 3,
        // and it is only applied when it falls within the new text.
        selectionStart -= bean.getLabelName().length();
        if (selectionStart > -1 && selectionStart <= content.length()) {
            setSelection(selectionStart);
        }
    }


    /**
     * 添加对象
     * <p>
     * 1.界面添加显示文本
     * <p>
     * 2.labelBeanList添加标签对象
     *
     * @param bean
     */
    public void setObject(LabelBean bean) {
        if (null == bean) {
            return;
        }
        // A tag already in the list is ignored, so a tag is never inserted twice.
        if (containsTag(bean)) {
            return;
        }
        labelBeanList.add(bean);
        //记录当前光标位置
        int selection = getSelectionStart();
        Editable editable = getText();
        //添加文本
        if (selection >= 0) {
            editable.insert(selection, bean.getLabelName());
            // After the first insert the caret sits past the name, so the space is placed right
            // after it.
            editable.insert(getSelectionStart(), " ");
            setSelection(getSelectionStart());
        }
    }

    public List<LabelBean> getObjects() {
        // Returns the live list, so changes a caller makes to it affect this view's tag tracking.
        return labelBeanList;
    }

    public interface OnTagDeleteListener {
        void delete(LabelBean bean);
    }
}
