/*
 * A title bar view that inflates its own layout into itself and offers a left slot, a centre title
 * and a right slot. Each slot is a RelativeLayout that holds an image and a text. All constructors
 * end in init, which looks up the child views and then applies XML attributes in parseStyle.
 * updateLeftLayout and updateRightLayout set a slot's visibility from its content: text that isn't
 * blank is shown, otherwise the image if one is set, otherwise the whole slot is hidden. The
 * setters for the child-view fields only replace the references and leave the inflated views
 * untouched.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 定製的標題欄
 *
 */
public class SnapTitleBar extends RelativeLayout {
    protected RelativeLayout leftLayout;
    protected ImageView leftImage;
    protected TextView leftText;
    protected TextView titleView;
    protected RelativeLayout rightLayout;
    protected ImageView rightImage;
    protected TextView rightText;
    protected ViewGroup titleLayout;
    // 下方一条线
    protected View bottomLine;
    /**
     * Spacer view from the layout, shown and sized or hidden by setHeaderSpaceHeight.
     */
    protected View headerSpace;

    public SnapTitleBar(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is dropped; this behaves like the two-argument constructor.
        this(context, attrs);
    }

    public SnapTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SnapTitleBar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // The non-null root attaches the inflated views as children of this bar, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.snap_widget_title_bar, this);
        leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
        leftImage = (ImageView) findViewById(R.id.left_image);
        leftText = (TextView) findViewById(R.id.left_text);

        rightLayout = (RelativeLayout) findViewById(R.id.right_layout);
        rightImage = (ImageView) findViewById(R.id.right_image);
        rightText = (TextView) findViewById(R.id.right_text);

        titleView = (TextView) findViewById(R.id.title);
        titleLayout = (ViewGroup) findViewById(R.id.root);
        bottomLine = findViewById(R.id.bottom_line);
        headerSpace = findViewById(R.id.head_space);
        // Runs last because the setters it calls need every field looked up first.
        parseStyle(context, attrs);
    }

    public void setHeaderSpaceHeight(int height) {
        // Height is in pixels; for example 48 shows the spacer at 48 px, while 0 or any negative
        // value hides it with GONE.
        if (height > 0) {
            headerSpace.setVisibility(View.VISIBLE);
            headerSpace.getLayoutParams().height = height;
            // Changing the LayoutParams height in place does not trigger layout by itself, so a
            // new pass is requested.
            headerSpace.requestLayout();
        } else {
            headerSpace.setVisibility(GONE);
        }
    }

    private void parseStyle(Context context, AttributeSet attrs) {
        // Without attrs, as in the code-only constructor, nothing is applied and the layout's own
        // defaults stay.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnapTitleBar);
            String title = ta.getString(R.styleable.SnapTitleBar_titleBarTitle);
            titleView.setText(title);

            Drawable drawable;
            drawable = ta.getDrawable(R.styleable.SnapTitleBar_titleBarLeftImage);
            if (drawable != null) {
                // Applied only when the attribute is present, so a missing one keeps the image
                // from the layout.
                setLeftLayoutDrawable(drawable);
            }
            drawable = ta.getDrawable(R.styleable.SnapTitleBar_titleBarRightImage);
            if (drawable != null) {
                setRightLayoutDrawable(drawable);
            }

            String leftText = ta.getString(R.styleable.SnapTitleBar_titleBarLeftText);
            // The texts are set after the images so the update methods see both; non-blank text
            // wins over an image.
            setLeftLayoutText(leftText);
            String rightText = ta.getString(R.styleable.SnapTitleBar_titleBarRightText);
            setRightLayoutText(rightText);

            // This default applies when the attribute is absent, and setting the color also
            // recomputes the slot's visibility.
            int color = ta.getColor(R.styleable.SnapTitleBar_titleBarRightTextColor, 0xff00cc7a);
            setRightLayoutTextColor(color);

            color = ta.getColor(R.styleable.SnapTitleBar_titleBarLeftTextColor, 0xff00cc7a);
            setLeftLayoutTextColor(color);

            drawable = ta.getDrawable(R.styleable.SnapTitleBar_titleBarBackground);
            if (drawable != null) {
                titleLayout.setBackgroundDrawable(drawable);
            }
            // 线的背景
            drawable = ta.getDrawable(R.styleable.SnapTitleBar_titleBarBottomLineBackground);
            if (drawable != null) {
                bottomLine.setBackgroundDrawable(drawable);
            }


            // Hiding runs after the text and image updates, so a hide attribute overrides any
            // visibility they just set.
            Boolean b = ta.getBoolean(R.styleable.SnapTitleBar_titleBarHideLeftImage, false);
            if (b != null && b) {
                hideLeftLayout();
            }

            b = ta.getBoolean(R.styleable.SnapTitleBar_titleBarHideRightImage, false);
            if (b != null && b) {
                hideRightLayout();
            }
            // The TypedArray goes back to the system here and must not be read afterwards.
            ta.recycle();
        }
    }


    /**
     * A non-null drawable only replaces the image and leaves visibility as it is, so a hidden slot
     * stays hidden until a text setter runs updateLeftLayout; null hides the whole slot.
     */
    public void setLeftLayoutDrawable(Drawable drawable) {
        if (drawable != null) {
            this.leftImage.setImageDrawable(drawable);
        } else {
            hideLeftLayout();
        }
    }

    /**
     * null keeps the current image; in either case updateRightLayout then recomputes which part
     * shows.
     */
    public void setRightLayoutDrawable(Drawable drawable) {
        if (drawable != null) {
            this.rightImage.setImageDrawable(drawable);
        }
        updateRightLayout();
    }

    public void setRightLayoutText(String text) {
        this.rightText.setText(text);
        updateRightLayout();
    }

    // 设置右边文字颜色
    public void setRightLayoutTextColor(int color) {
        this.rightText.setTextColor(color);
        updateRightLayout();
    }

    // 设置左边文字颜色
    public void setLeftLayoutTextColor(int color) {
        this.leftText.setTextColor(color);
        updateLeftLayout();
    }

    // 设置左边文字
    public void setLeftLayoutText(String text) {
        this.leftText.setText(text);
        updateLeftLayout();
    }

    private void updateLeftLayout() {
        // Blank text such as "  " trims to "" and counts as empty, so the image branch is taken.
        String text = leftText.getText().toString();
        Drawable drawable = leftImage.getDrawable();
        if (text != null && !"".equals(text.trim())) {
            showLeftLayout();
            leftImage.setVisibility(View.GONE);
            leftText.setVisibility(View.VISIBLE);
        } else {
            // Examples: text "" with a drawable set shows only the image; text "Save" with a
            // drawable shows only the text; neither hides the slot.
            if (drawable != null) {
                showLeftLayout();
                leftText.setVisibility(View.GONE);
                leftImage.setVisibility(View.VISIBLE);
            } else {
                hideLeftLayout();
            }
        }
    }

    /**
     * Same rules as updateLeftLayout, applied to the right slot.
     */
    private void updateRightLayout() {
        String text = rightText.getText().toString();
        Drawable drawable = rightImage.getDrawable();
        if (text != null && !"".equals(text.trim())) {
            showRightLayout();
            rightImage.setVisibility(View.GONE);
            rightText.setVisibility(View.VISIBLE);
        } else {
            if (drawable != null) {
                showRightLayout();
                rightText.setVisibility(View.GONE);
                rightImage.setVisibility(View.VISIBLE);
            } else {
                hideRightLayout();
            }
        }
    }

    /**
     * Hides the whole slot container, including its click target.
     */
    public void hideLeftLayout() {
        leftLayout.setVisibility(View.GONE);
    }

    public void showLeftLayout() {
        leftLayout.setVisibility(View.VISIBLE);
    }

    public void hideRightLayout() {
        rightLayout.setVisibility(View.GONE);
    }

    public void showRightLayout() {
        rightLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The listener sits on the slot container, so taps on its image or its text both reach it.
     */
    public void setLeftLayoutClickListener(View.OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setRightLayoutClickListener(View.OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }


    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Colors the inflated root view instead of this RelativeLayout itself.
     */
    @Override
    public void setBackgroundColor(int color) {
        titleLayout.setBackgroundColor(color);
    }

    public boolean isRightLayoutEnabled() {
        return rightLayout.isEnabled();
    }

    public void setRightLayoutEnabled(boolean rightLayoutEnabled) {
        // Only the container's enabled state changes; its child image and text keep their own.
        rightLayout.setEnabled(rightLayoutEnabled);
    }

    public boolean isLeftLayoutEnabled() {
        return leftLayout.isEnabled();
    }

    public void setLeftLayoutEnabled(boolean leftLayoutEnabled) {
        leftLayout.setEnabled(leftLayoutEnabled);
    }

    public ImageView getLeftImage() {
        return leftImage;
    }

    public void setLeftImage(ImageView leftImage) {
        // Only swaps the reference; later updates then act on the given view, which need not
        // belong to this bar.
        this.leftImage = leftImage;
    }

    public RelativeLayout getLeftLayout() {
        return leftLayout;
    }

    public void setLeftLayout(RelativeLayout leftLayout) {
        this.leftLayout = leftLayout;
    }

    public TextView getLeftText() {
        return leftText;
    }

    public void setLeftText(TextView leftText) {
        this.leftText = leftText;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public void setRightImage(ImageView rightImage) {
        this.rightImage = rightImage;
    }

    public RelativeLayout getRightLayout() {
        return rightLayout;
    }

    public void setRightLayout(RelativeLayout rightLayout) {
        this.rightLayout = rightLayout;
    }

    public TextView getRightText() {
        return rightText;
    }

    public void setRightText(TextView rightText) {
        this.rightText = rightText;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }
}
