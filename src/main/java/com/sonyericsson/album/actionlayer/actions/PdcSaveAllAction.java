package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;

/**
 * Button action for Save All of PDC. Must only initiate the button to fire the necessary
 * information.
 */
public class PdcSaveAllAction extends AbstractButtonAction {

    /**
     * Constructor.
     */
    public PdcSaveAllAction() {
        super(R.id.pdc_save_all_button);
    }

    /**
     * Does not call super.onClick. It forwards SAVE_ALL_PDC_PHOTOS only when a listener is
     * attached; otherwise the click does nothing.
     */
    @Override
    public void onClick(View v) {
        ActionListener actionListener = getActionListener();
        if (actionListener != null) {
            actionListener.onAction(ActionType.SAVE_ALL_PDC_PHOTOS);
        }
    }

}
