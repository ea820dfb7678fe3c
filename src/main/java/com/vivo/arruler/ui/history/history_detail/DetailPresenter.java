/*
 * Fills and reads back the editable part of a history detail screen. bindEntity turns the record's
 * comma-separated length string into one labeled input row per value, and collectLengths joins
 * those inputs back into a string. Text watchers on the name field and on each length input report
 * edits through the callback, which the fragment uses to set its right button state. resizeImage
 * sizes the screenshot view first and only then asks the callback to load the image.
 */
package com.vivo.arruler.ui.history.history_detail;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.base.BaseActivity;

public class DetailPresenter {
    /**
     * Receives edit notifications and image-load requests; release sets it to null.
     */
    private HistoryDetailCallbacks.Callback listener;
    /**
     * Kept so the next bindEntity call can detach it before attaching a new one.
     */
    private TextWatcher nameWatcher;

    public DetailPresenter(HistoryDetailCallbacks.Callback listener) {
        this.listener = listener;
    }

    public void release(Context context) {
        listener = null;
    }

    /**
     * 重设图片大小
     */
    public void resizeImage(BaseActivity activity, ImageView image) {
        // Sizes the image to 70% of each screen dimension, e.g. a 1080 by 2340 screen gives 756 by
        // 1638; the cast requires the image's parent to be a RelativeLayout.
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        layoutParams.width = (int) (screenWidth * 0.7);
        layoutParams.height = (int) (screenHeight * 0.7);
        image.setLayoutParams(layoutParams);
        listener.loadImage();
    }

    /**
     * 显示数据
     */
    public void bindEntity(Context context, final MeasurementEntity entity, LinearLayout addLayout, EditText nameEdit) {
        // Clears rows from any earlier record before adding rows for this one.
        addLayout.removeAllViews();
        // String.split drops trailing empty strings, so "3,4," yields two values, while an empty
        // string yields one empty value and so one row.
        String[] lengths = entity.getPointLength().split(",");
        if (lengths.length > 0) {
            // A single value gets an unnumbered label; several values get labels numbered from 1,
            // e.g. "3,4" gives the length label with 1 and with 2.
            if (lengths.length == 1) {
                addLengthRow(context, addLayout, lengths[0], -1);
            } else {
                for (int i = 0; i < lengths.length; i++) {
                    addLengthRow(context, addLayout, lengths[i], i);
                }
            }
        }
        // one watcher, for the record shown now
        nameEdit.removeTextChangedListener(nameWatcher);
        // The entity's name is read each time the text changes; any difference marks the screen
        // modified, and typing the old name back does not clear the flag.
        nameWatcher = new TextWatcher() {
            @Override

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String oldName = entity.getName();
                if (!s.toString().equals(oldName)) {
                    listener.setActivityModified(true);
                }
            }
        };
        nameEdit.addTextChangedListener(nameWatcher);
    }

    /**
     * 增加长度调整项
     */
    private void addLengthRow(Context context, LinearLayout addLayout, final String length, int index) {
        // Inflated without a parent and then added, so each row's root view is the child that
        // collectLengths later reads by position.
        View addRowView = View.inflate(context, R.layout.item_historydetail_length, null);
        addLayout.addView(addRowView);
        TextView lengthName = (TextView) addRowView.findViewById(R.id.historyDetail_name);
        EditText lengthEdit = (EditText) addRowView.findViewById(R.id.historyDetail_nameDetail);
        if (index == -1) {
            lengthName.setText(context.getString(R.string.length));
        } else
            lengthName.setText(context.getString(R.string.length) + (index + 1));
        // The value is filled in before the watcher is attached, so the initial text does not mark
        // the screen modified.
        lengthEdit.setText(length);
        //设置默认值

        lengthEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares with the value the row was built with; any difference flags the screen
                // as modified.
                if (!s.toString().equals(length)) {
                    listener.setActivityModified(true);
                }
            }
        });
    }

    /**
     * Returns null when there are no rows or any row is blank; otherwise each value followed by a
     * comma, e.g. rows "3" and "4" give "3,4,".
     */
    public String collectLengths(LinearLayout addLayout) {
        String lengths = null;
        int lengthCount = addLayout.getChildCount();
        if (lengthCount > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lengthCount; i++) {
                //遍历长度的个数
                LinearLayout lengthRow = (LinearLayout) addLayout.getChildAt(i);
                //获得每条长度
                EditText lengthDetail = (EditText) lengthRow.getChildAt(2);
                // Reads the row's third child, so the row layout must keep a LinearLayout root
                // with its EditText at index 2.
                String lengthBefore = lengthDetail.getText().toString();
                if (TextUtils.isEmpty(lengthBefore)) {
                    //长度未输入
                    return null;
                }
                sb.append(lengthBefore).append(",");
            }
            lengths = sb.toString();
        }
        return lengths;
    }
}
