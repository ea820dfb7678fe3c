/*
 * Shows the prompt screen used when the activity is not on display 0. schedulePromptTip posts a
 * runnable to the main handler that checks the display again and, if it is still not 0, moves the
 * task to display 0 with a tip text. The handler is set in initData and the pending runnable is
 * cleared in onDetach.
 */
package com.vivo.arruler.ui.home.prompt;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.vivo.arruler.R;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.ui.base.BaseFragment;
import com.vivo.arruler.ui.home.activity.HomeActivity;
import com.vivo.toolbar.multidisplay.MultiDisplayHelper;

public class PromptFragment extends BaseFragment
        implements View.OnClickListener, PromptContract.View {

  private PromptPresenter presenter;

  private Handler handler;

  @Override
  protected void initView(View view) {
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    presenter = new PromptPresenter(this);
    handler = MyApplication.getMainHandler();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_prompt;
  }

  @Override
  public void onDetach() {
    // Removes a tip still queued on the shared main handler so it does not run after the fragment
    // has left its activity.
    if (handler != null) {
      handler.removeCallbacks(tipRunnable);
    }
    super.onDetach();
  }

  private Runnable tipRunnable = new Runnable() {
    @Override
    public void run() {
      showTip();
    }
  };

  private void showTip() {
    // Assumes the fragment is hosted by HomeActivity; the display is checked again because it may
    // have changed since the tip was posted.
    if (((HomeActivity)getActivity()).getCurrentDisplayId() != 0) {
      String packageName = MyApplication.getContext().getApplicationInfo().packageName;
      String tipText = MyApplication.getContext().getString(R.string.switch_screen_tip);
      // Moves this task to display 0 and passes the switch-screen tip string along.
      MultiDisplayHelper.moveTaskToDisplay(context, activity.getTaskId(), packageName, 0, tipText);
    }
  }

  public void schedulePromptTip() {
    // handler is null until initData has run, so calls made before that are ignored.
    if (handler == null) {
      return;
    }
    // Removing before posting keeps at most one tip queued.
    handler.removeCallbacks(tipRunnable);
    handler.post(tipRunnable);
  }
}
