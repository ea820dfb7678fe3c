/*
 * Keeps the prompt view given at construction and does nothing else.
 */
package com.vivo.arruler.ui.home.prompt;

public class PromptPresenter {

    private PromptContract.View view;

    public PromptPresenter(PromptContract.View view) {
        this.view = view;
    }
}
