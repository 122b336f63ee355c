/*
 * Provides the faces tile, whose adapter lists faces through FaceListAdapter. When that list is
 * empty, a background check finds out whether photo analysis is enabled. If it is, the scroll UI
 * shows the usual no-content message. If not, the UI is cleared and shows a dialog; its OK action
 * shows that message and turns analysis on.
 */
package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.FaceListAdapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.DashboardItemListener;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.components.UiComponent;
import com.sonyericsson.album.ui.components.UiDialogFactory;
import com.velnenor.photoanalyzer.util.PhotoAnalyzerServiceUtil;

/**
 * A dashboard item representing faces.
 *
 */
public class FaceDashboardItem extends AbstractDashboardItem {

    /**
     * Child name FaceDashboardPlugin gives its one item, on both its content path and its
     * placeholder path.
     */
    static final String TYPE_CHILD_ID_FACES = "local_faces";

    /**
     * Creates a FaceDashboard Item.
     *
     * @param title the title to be used.
     * @param typeChildName the type child name for this implementation.
     */
    public FaceDashboardItem(String title, String typeChildName) {
        super(title, 6, typeChildName);
        setHasSubFolders(true);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        return new FaceListAdapter(context, uiItemRequester, itemPools);
    }

    @Override
    public void handleNoContent(Context context, ScrollUiBase<?> scrollUi, DashboardItemListener listener) {
        // Overrides the base behaviour of always showing the message. The choice moves into the
        // task because the enabled check runs in doInBackground.
        new ShowFaceDetectionDialogTask(context, scrollUi).execute();
    }

    private static class ShowFaceDetectionDialogTask extends AsyncTask<Void, Void, Boolean> {
        private ScrollUiBase<?> mScrollUiBase;
        private Context mContext;

        public ShowFaceDetectionDialogTask(Context context, ScrollUiBase<?> scrollUi) {
            mScrollUiBase = scrollUi;
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; the result picks the branch taken in onPostExecute.
            boolean photoAnalysis = PhotoAnalyzerServiceUtil.isServiceEnabled(mContext);
            return photoAnalysis;
        }

        @Override
        protected void onPostExecute(Boolean photoAnalysis) {
            // onPostExecute runs on the UI thread, so the scroll UI can be changed here. The
            // viewport read here is passed to the dialog factory.
            int viewport = mScrollUiBase.getLayout().getViewport();
            if (photoAnalysis) {
                // Face detection is already on, so just show the no content message.
                addNoContentMessage();
            } else {
                UiComponent.OnClickListener onOkDialogListener = new UiComponent.OnClickListener() {
                    // Analysis is turned on only from this OK callback, after the no-content
                    // message is shown.
                    @Override
                    public void onClick() {
                        addNoContentMessage();

                        // And face detection is turned on!
                        PhotoAnalyzerUtils.setPhotoAnalysisEnable(
                                ShowFaceDetectionDialogTask.this.mContext, true);
                    }
                };
                UiComponent dialogComponent = UiDialogFactory.createActivateFacesDialog(
                        mContext, mScrollUiBase.getDefaultResources(),
                        viewport, onOkDialogListener);
                // Every existing component is removed first, so the dialog is the only one left in
                // the scroll UI.
                mScrollUiBase.removeAllUiComponents();
                mScrollUiBase.addUiComponent(dialogComponent);
            }
        }

        private void addNoContentMessage() {
            String message = mContext.getResources().getString(R.string.album_toast_no_content_txt);
            mScrollUiBase.showMessage(message);
        }
    }
}
