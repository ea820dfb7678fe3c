/*
 * Declares the two callbacks HomePresenter uses to tell the home view whether any saved
 * measurements exist.
 */
package com.vivo.arruler.ui.home.activity;

public interface HomeContract {
    interface View {
        void showEmptyState();

        void hideEmptyState();
    }

}
