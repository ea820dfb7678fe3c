/*
 * Callbacks that FragmentSwitcher uses to drive its host screen's title bar, keyboard, toasts and
 * closing, without depending on the activity class itself.
 */
package com.vivo.arruler.ui.history.activity;

public interface HistoryContract {

    interface HistoryView {
        // 弹出消息提示
        void showToast(String message);
        // 设置左上角全选按键状态
        void setSelectAllState(boolean isAllSelected);
        // 退出删除模式
        void exitEditMode();
        // 关闭视图
        void finishActivity();
        // 切换多选模式
        void toggleSelectAll();
        // 检查左上角按键类型
        boolean isLeftButtonBack();
        // 隐藏键盘
        void hideKeyboard();
    }
}
