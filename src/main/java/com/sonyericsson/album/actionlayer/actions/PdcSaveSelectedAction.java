package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;

/**
 * Button action for Save Selected of PDC. Must only initiate the button to fire the necessary
 * information.
 */
public class PdcSaveSelectedAction extends AbstractButtonAction {

    /**
     * Constructor.
     */
    public PdcSaveSelectedAction() {
        super(R.id.pdc_save_selected_button);
    }

    /**
     * Does not call super.onClick. It forwards SAVE_SELECTED_PDC_PHOTO only when a listener is
     * attached; otherwise the click is ignored.
     */
    @Override
    public void onClick(View v) {
        ActionListener actionListener = getActionListener();
        if (actionListener != null) {
            actionListener.onAction(ActionType.SAVE_SELECTED_PDC_PHOTO);
        }
    }

}
