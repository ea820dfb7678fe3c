package com.vivo.arruler.ui.home.prompt;

public class PromptPresenter {

    private PromptContract.View2 view;

    public PromptPresenter(PromptContract.View2 view) {
        this.view = view;
    }
}
