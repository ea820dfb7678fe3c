/*
 * Shows one saved measurement for editing and hands the edited record back to its HistoryActivity
 * host. A record can arrive through setEntity before or after the view is ready: setEntity
 * displays it at once if the presenter exists, and otherwise initData does. The presenter fills
 * the rows and reports edits through setActivityModified, which sets the activity's right button
 * state. collectEntity validates the fields and writes them into the held entity.
 */
package com.vivo.arruler.ui.history.history_detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.vivo.arruler.R;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.base.BaseFragment;
import com.vivo.arruler.ui.history.activity.HistoryActivity;

import java.util.UUID;

public class HistoryDetailFragment extends BaseFragment implements View.OnTouchListener, HistoryDetailCallbacks.Callback {
    private LinearLayout addLayout;
    private ImageView imageView;
    private EditText nameEdit;
    /**
     * The record on display; collectEntity writes edits into this same object.
     */
    private MeasurementEntity entity;
    private DetailPresenter presenter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_historydetail;
    }

    @Override
    protected void initView(View view) {
        addLayout = (LinearLayout) view.findViewById(R.id.detail_add_ll);
        imageView = (ImageView) view.findViewById(R.id.detail_imageview);
        nameEdit = (EditText) view.findViewById(R.id.itemHistory_Name);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        presenter = new DetailPresenter(this);
        if (entity != null) {
            showEntity();
        }
    }

    @Override
    public void setActivityModified(boolean modify) {
        // The host must be a HistoryActivity, or the cast throws.
        HistoryActivity historyActivity = (HistoryActivity) context;
        historyActivity.setRightButtonState(modify);
    }

    /**
     * 显示信息
     */
    private void showEntity() {
        // The touch listener makes the cursor visible once the user touches the field.
        nameEdit.setText(entity.getName());
        nameEdit.setOnTouchListener(this);
        presenter.bindEntity(context, entity, addLayout, nameEdit);
        presenter.resizeImage(activity, imageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // presenter is still null if initData never ran.
        if (presenter != null) {
            presenter.release(context);
            presenter = null;
        }
    }

    /**
     * 显示实体信息
     */
    public void setEntity(MeasurementEntity entity) {
        this.entity = entity;
        if (presenter != null) {
            showEntity();
        }
    }

    /**
     * 重新获取编辑后的数据
     */
    public MeasurementEntity collectEntity() {
        // Checks the name first, then the lengths; the first empty one shows its prompt and
        // returns null, leaving the entity unchanged.
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            activity.showToast(getString(R.string.prompt_projectName_null));
            return null;
        }
        String lengths = presenter.collectLengths(addLayout);
        if (TextUtils.isEmpty(lengths)) {
            activity.showToast(getString(R.string.prompt_projectLength_null));
            return null;
        }
        entity.setName(name);
        entity.setPointLength(lengths);
        return entity;
    }

    @Override
    public void loadImage() {
        // A random signature gives Glide a new cache key on every call, so the screenshot is
        // loaded from its path each time instead of from cache.
        Glide.with(context)
                .load(entity.getScreenshotPath())
                .placeholder(R.mipmap.ic_launcher)
                .signature(new StringSignature(UUID.randomUUID().toString()))
                .into(imageView);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        HistoryActivity historyActivity = (HistoryActivity) activity;
        historyActivity.releaseLock();

        focusNameField();
    }

    /**
     * 获取文本框焦点
     */
    public void focusNameField() {
        // Focuses the field but hides its cursor until the user touches it.
        nameEdit.requestFocus();
        if (nameEdit.isCursorVisible()) {
            nameEdit.setCursorVisible(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!nameEdit.isCursorVisible()) {
            nameEdit.setCursorVisible(true); // 显示光标
        }
        // Returns false so the EditText still handles the touch itself.
        return false;
    }

    public void updateEntity(MeasurementEntity entity){
        // Swaps the held record without rebinding any views and clears the modified flag.
        this.entity = entity;
        setActivityModified(false);
    }
}
