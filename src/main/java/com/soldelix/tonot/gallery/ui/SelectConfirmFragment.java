/*
 * Selection bar fragment that shows how many items are selected, a delete button and a select-all
 * box, and forwards user actions to a SelectConfirmListener. The host pushes state through
 * setSelectedCount and setSelectAll, which may be called before the view exists. The count is kept
 * and applied in onCreateView, but a select-all value set before then is not kept.
 */
package com.soldelix.tonot.gallery.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.gallery.res.ResourceIds;

public class SelectConfirmFragment extends Fragment {

  private View.OnClickListener maskClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Clicks on the mask view flip the box and report the new value; the box has no listener of
      // its own here.
      boolean checked = selectAllBox.isChecked();
      selectAllBox.setChecked(!checked);
      if (null != listener) {
        listener.onSelectAllChanged(!checked);
      }
    }
  };

  private View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // With no listener set, the click is dropped.
      if (null != listener) {
        listener.onDeleteClicked();
      }
    }
  };

  private TextView tipsText;
  private ImageView deleteButton;
  private CheckBox selectAllBox;

  private SelectConfirmListener listener;
  /**
   * Kept so that a count set before the view exists can be applied once the view is created.
   */
  private int selectedCount;

  public void setListener(SelectConfirmListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(ResourceIds.LayoutResources.fragment_select_confirm, container, false);
    tipsText = root.findViewById(ResourceIds.IdResources.tv_tips);
    deleteButton = root.findViewById(ResourceIds.IdResources.iv_delete);
    selectAllBox = root.findViewById(ResourceIds.IdResources.cbx_all_select);
    FrameLayout cbxMask = root.findViewById(ResourceIds.IdResources.fl_cbx_mask);
    cbxMask.setOnClickListener(maskClickListener);
    deleteButton.setOnClickListener(deleteClickListener);

    // Applies any count that was set before the view existed.
    setSelectedCount(selectedCount);
    return root;
  }

  public void setSelectedCount(int selectedCount) {
    this.selectedCount = selectedCount;
    if (null != tipsText) {
      // A count of zero hides the tip and disables delete; the text is still updated, so it is
      // current when shown again.
      tipsText.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
      tipsText.setText(getString(ResourceIds.StringResources.str_media_select_confirm, selectedCount));
    }
    if (null != deleteButton) {
      deleteButton.setEnabled(selectedCount > 0);
    }
  }

  /**
   * Only changes the box; the listener is not called, unlike a mask click.
   */
  public void setSelectAll(boolean selectAll) {
    if (null != selectAllBox) {
      selectAllBox.setChecked(selectAll);
    }
  }

  public interface SelectConfirmListener {
    void onSelectAllChanged(boolean selectAll);

    void onDeleteClicked();
  }
}
