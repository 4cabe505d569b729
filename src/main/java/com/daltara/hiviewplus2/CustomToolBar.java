package com.daltara.hiviewplus2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * The settings screens' bar: a centred title, a left icon (the back arrow) with its own click
 * listener, and a right icon that opens the bar's menu. Once a screen has set its title, the
 * window title the action bar hands on does not replace it.
 */
public class CustomToolBar extends Toolbar {
    private TextView titleView;
    private boolean hasOwnTitle = false;

    public CustomToolBar(Context context) {
        super(context);
        init(context);
    }

    public CustomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        addView(titleView, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null && !hasOwnTitle) {
            titleView.setText(title);
        }
    }

    public void setToolBarTitle(String title) {
        hasOwnTitle = true;
        titleView.setText(title);
    }

    public void setToolBarTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setToolBarTitleSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setToolBarLeftIcon(Drawable icon) {
        setNavigationIcon(icon);
    }

    public void setToolBarLeftIconListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setToolBarRightIcon(Drawable icon) {
        setOverflowIcon(icon);
    }

    public void setToolBarPopupThem(int themeResId) {
        setPopupTheme(themeResId);
    }
}
