package com.vivo.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for vivo's framework widget com.vivo.common.BbkTitleView: a title bar with a left button, a centre text
 * and a right button. The buttons stay hidden until shown.
 */
public class BbkTitleView extends RelativeLayout {

    private final Button leftButton;
    private final Button rightButton;
    private final TextView centerText;

    public BbkTitleView(Context context) {
        this(context, null);
    }

    public BbkTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftButton = addButton(context, RelativeLayout.ALIGN_PARENT_LEFT);
        rightButton = addButton(context, RelativeLayout.ALIGN_PARENT_RIGHT);
        centerText = new TextView(context);
        centerText.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(centerText, params);
    }

    private Button addButton(Context context, int rule) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(rule);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(button, params);
        return button;
    }

    public void showLeftButton() {
        leftButton.setVisibility(View.VISIBLE);
    }

    public void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setRightButtonClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public void setLeftButtonText(CharSequence text) {
        leftButton.setText(text);
    }

    public void setRightButtonText(CharSequence text) {
        rightButton.setText(text);
    }

    public void setCenterText(CharSequence text) {
        centerText.setText(text);
    }

    public void setLeftButtonEnable(boolean enable) {
        leftButton.setEnabled(enable);
    }

    public void setRightButtonEnable(boolean enable) {
        rightButton.setEnabled(enable);
    }
}
