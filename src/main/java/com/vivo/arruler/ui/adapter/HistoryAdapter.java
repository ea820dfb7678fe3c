/*
 * Feeds an AdapterView list with measurement records, one row per entry showing its name and its
 * time formatted as year-month-day hour:minute. A select mode switches every row between a detail
 * icon and a checkbox, and changing the mode or the list calls notifyDataSetChanged so that
 * visible rows are bound again. Row taps go through one int callback. In normal mode it receives
 * the tapped position. In multi-select mode the tap flips the entity's own check flag and the
 * callback receives -1, so the listener must read the checked state back from the entities.
 */
package com.vivo.arruler.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.DateFormatter;
import com.vivo.arruler.data.callback.IntCallback;
import com.vivo.arruler.data.db.entity.MeasurementEntity;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    /**
     * May be null, and getCount then reports zero rows. The constructor and setEntries store the
     * caller's list reference, so check flags set in multi-select mode are written into the
     * caller's entities.
     */
    private List<MeasurementEntity> entries;
    private Context context;
    private int selectMode = 0; // 0--普通，1--多选
    /**
     * Receives a row position in normal mode, or -1 after a checkbox toggle. If it is null, taps
     * in multi-select mode still change the check state.
     */
    private IntCallback itemSelectListener;

    public HistoryAdapter(Context mContext, List<MeasurementEntity> entries) {
        this.context = mContext;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        if (entries == null)
            return 0;
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entity's id changes whenever setEntries reorders
        // or replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when there is none to reuse, and its view lookups are cached in a
        // holder kept as the view's tag, which the else branch reads back.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.history_recycleview, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding runs for new and recycled rows alike, so bind must set every visual property in
        // both mode branches to clear what the previous row left behind.
        holder.bind(position);
        return convertView;
    }

    public void setEntries(List<MeasurementEntity> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    public void setItemSelectListener(IntCallback callback) {
        this.itemSelectListener = callback;
    }

    /**
     * 设置选择状态， mode = 0 普通状态，= 1 多选状态
     */
    public void setSelectMode(int mode) {
        selectMode = mode;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private RelativeLayout itemLayout;
        private CheckBox checkBox;
        private TextView nameText, timeText;
        private ImageView detailIcon;

        public ViewHolder(View view) {
            itemLayout = (RelativeLayout) view.findViewById(R.id.history_item_rl);
            checkBox = (CheckBox) view.findViewById(R.id.history_checkbox);
            nameText = (TextView) view.findViewById(R.id.history_name);
            timeText = (TextView) view.findViewById(R.id.history_time);
            detailIcon = (ImageView) view.findViewById(R.id.history_detail);
        }

        public void bind(int position) {
            final MeasurementEntity entity = entries.get(position);
            nameText.setText(entity.getName());
            String date = DateFormatter.format(entity.getTime(), "yyyy-MM-dd HH:mm");
            timeText.setText(date);
            if (selectMode == 0) {           // 普通模式
                checkBox.setVisibility(View.GONE);
                detailIcon.setVisibility(View.VISIBLE);
            } else {                         // 多选模式
                checkBox.setVisibility(View.VISIBLE);
                detailIcon.setVisibility(View.GONE);
                // The checkbox takes its state from the entity flag rather than the widget,
                // because a recycled row's widget still holds the previous row's tick.
                if (entity.getIsCheck()) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }
            // The listener is replaced on every bind so that it captures this row's entity and
            // position, not those of the row this view showed before.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode == 0) {
                        if (itemSelectListener != null) {
                            itemSelectListener.onResult(position);
                        }
                    } else {
                        boolean isSelect = entity.getIsCheck();
                        entity.setIsCheck(!isSelect);
                        // The widget is set directly instead of through notifyDataSetChanged, so
                        // only this row redraws.
                        checkBox.setChecked(entity.getIsCheck());
                        if (itemSelectListener != null) {
                            itemSelectListener.onResult(-1);
                        }
                    }
                }
            });
        }
    }
}
