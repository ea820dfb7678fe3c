/*
 * Empty view interface that PromptFragment implements and PromptPresenter stores.
 */
package com.vivo.arruler.ui.home.prompt;

public interface PromptContract {

    interface View {
    }

}
