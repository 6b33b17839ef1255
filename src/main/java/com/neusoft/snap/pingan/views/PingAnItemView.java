/*
 * A compound row view that inflates a fixed layout into itself, with a label on the left and an
 * editable field on the right. The label text and the row background come from XML attributes when
 * the view is constructed. Callers then read and write the right-hand field through the setters
 * and the getter, which act only on that inner EditText.
 */
package com.neusoft.snap.pingan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.snap.R;

/**
 * 平安项目自定义view
 */

public class PingAnItemView extends LinearLayout{

    /**
     * 改view的左侧文本
     */
    private TextView left_txt;

    /**
     * 改view的右侧文本
     */
    private EditText right_txt;

    /**
     * Inner container that receives the background colour attribute; it is looked up by id from
     * the inflated layout.
     */
    private LinearLayout lin_all;

    public PingAnItemView(Context context) {
        this(context, null);
    }

    public PingAnItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PingAnItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read and the TypedArray is recycled before inflating. A missing colour
        // falls back to white, and a missing label gives null text.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PingAnItemView, defStyle, 0);
        // 0: 左侧文本, 1: 背景颜色
        String leftString = a.getString(0);
        int lin_color = a.getColor(1, getResources().getColor(com.neusoft.snap.pingan.R.color.white));
        a.recycle();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // findViewById calls below resolve inside this view.
        mInflater.inflate(com.neusoft.snap.pingan.R.layout.pingan_item_view, this);

        left_txt = (TextView) findViewById(com.neusoft.snap.pingan.R.id.pingan_item_left_txt);
        right_txt = (EditText) findViewById(com.neusoft.snap.pingan.R.id.pingan_item_right_txt);
        lin_all = (LinearLayout) findViewById(com.neusoft.snap.pingan.R.id.pingan_item_all);
        left_txt.setText(leftString);
        lin_all.setBackgroundColor(lin_color);
    }

    public void setRightText(String rightText){
        right_txt.setText(rightText);
    }

    public String getRightText(){
        // Returns the live edit contents, so the result reflects user typing and not only the last
        // setRightText value.
        return right_txt.getText().toString();
    }

    public void setRightTextFoc(boolean foc){right_txt.setFocusable(foc);}

    public void setRightTextColor(int color){right_txt.setTextColor(color);}
}
