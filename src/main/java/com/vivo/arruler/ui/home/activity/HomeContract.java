package com.vivo.arruler.ui.home.activity;

public interface HomeContract {
    interface View2 {
        void showEmptyState();

        void hideEmptyState();
    }

}
