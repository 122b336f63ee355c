/*
 * Runs a debug screen that starts a download, cancels it and shows its progress. Pressing Download
 * starts the per-fragment download manager. Pressing Cancel goes to the shared downloader
 * singleton. A listener registered on that singleton in onCreateView receives the transaction
 * callbacks. It posts each one to the UI thread, where it updates a "Download : done/total"
 * counter, a status word and which of the two buttons is enabled. The listener lives only while
 * the view does, and the manager only from onCreate to onDestroy.
 */
package com.sonyericsson.album.debug.online.downloader;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.downloader.AlbumDownloadManager;
import com.sonyericsson.album.online.downloader.AlbumDownloader;
import com.sonyericsson.album.online.downloader.DownloaderStatus;

/**
 * Provides debug options for {@link com.sonyericsson.album.online.downloader.AlbumDownloadManager}
 * as well as {@link AlbumDownloader}.
 */
public class DownloaderFragment extends Fragment {

    /**
     * Shared downloader instance that receives both the cancel requests and the listener, so every
     * listener added to it must also be removed from it.
     */
    private final AlbumDownloader mDownloader = AlbumDownloader.getInstance();
    /**
     * Created in onCreate and released in onDestroy, so it outlives any single view of this
     * fragment.
     */
    private AlbumDownloadManager mDownloadManager;
    private Button mDownloadButton;
    private Button mCancelButton;
    private TextView mInfoView;
    private TextView mDownloadStatusView;
    /**
     * Kept in a field so onDestroyView removes the exact instance that onCreateView registered.
     */
    private AlbumDownloader.AlbumDownloadListener mDownloadListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloadManager = new AlbumDownloadManager(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.debug_downloader, container, false);

        mDownloadButton = (Button)v.findViewById(R.id.download_button);
        mDownloadButton.setText("Download");
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled at once so a second start cannot be sent before
                // onTransactionStart arrives. Complete, cancel or error enable it again.
                mDownloadManager.start();
                mDownloadButton.setEnabled(false);
            }
        });

        mCancelButton = (Button)v.findViewById(R.id.cancel_download_button);
        mCancelButton.setText("Cancel");
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes to the downloader, not the manager. The button stays disabled until
                // a start or progress callback enables it again.
                mDownloader.cancel(getActivity());
                mCancelButton.setEnabled(false);
            }
        });

        mInfoView = (TextView)v.findViewById(R.id.download_info_view);
        mDownloadStatusView = (TextView)v.findViewById(R.id.download_status_view);

        // Each callback may touch views only on the UI thread, so it posts a Runnable. Callbacks
        // that arrive while the fragment is detached, when getActivity() is null, are dropped
        // without any update.
        mDownloadListener = new AlbumDownloader.AlbumDownloadListener() {
            @Override
            public void onTransactionPrepare() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Prepare comes before the total is known, so the counter resets to
                            // "Download : 0/0".
                            mInfoView.setText(getDownloadInfoText(0, 0));
                            mDownloadStatusView.setText("prepare");
                        }
                    });
                }
            }

            @Override
            public void onTransactionStart(final long transactionId, final int totalCount) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With totalCount 12 this shows "Download : 0/12". The button states
                            // are set again here in case the start came from outside this screen.
                            mInfoView.setText(getDownloadInfoText(0, totalCount));
                            mDownloadStatusView.setText("started");
                            mDownloadButton.setEnabled(false);
                            mCancelButton.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onTransactionProgress(long transactionId, final int completedCount,
                    final int totalCount) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, 3 of 12 done shows "Download : 3/12".
                            mInfoView.setText(getDownloadInfoText(completedCount, totalCount));
                            mDownloadStatusView.setText("progress");
                            mDownloadButton.setEnabled(false);
                            mCancelButton.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onTransactionPaused(long transactionId, final int completedCount,
                    final int totalCount) {
                // Pause leaves both buttons as they are, so Cancel stays enabled while paused.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInfoView.setText(getDownloadInfoText(completedCount, totalCount));
                            mDownloadStatusView.setText("paused");
                        }
                    });
                }
            }

            @Override
            public void onTransactionComplete(long transactionId, final int totalCount,
                    String destinationPath) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Completed equals total here, for example "Download : 12/12",
                            // whatever the last progress count was.
                            mInfoView.setText(getDownloadInfoText(totalCount, totalCount));
                            mDownloadStatusView.setText("complete");
                            mDownloadButton.setEnabled(true);
                            mCancelButton.setEnabled(false);
                        }
                    });
                }
            }

            @Override
            public void onTransactionCancel(long transactionId) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The counter is not touched, so it keeps the last count reached
                            // before the cancel.
                            mDownloadStatusView.setText("canceled");
                            mDownloadButton.setEnabled(true);
                            mCancelButton.setEnabled(false);
                        }
                    });
                }
            }

            @Override
            public void onTransactionError(long transactionId, final DownloaderStatus.ErrorReason errorReason) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // errorReason is not shown. Only the word "error" appears, and the
                            // buttons return to the idle state.
                            mDownloadStatusView.setText("error");
                            mDownloadButton.setEnabled(true);
                            mCancelButton.setEnabled(false);
                        }
                    });
                }
            }
        };

        // Registered once per view. onDestroyView removes it, so a recreated view never leaves an
        // older listener attached.
        mDownloader.addDownloadListener(mDownloadListener);

        return v;
    }

    private String getDownloadInfoText(int completedCount, int totalCount) {
        // For example (3, 12) gives "Download : 3/12".
        return "Download : " + completedCount + "/" + totalCount;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener stops the downloader from calling into views that no longer exist.
        mDownloader.removeDownloadListener(mDownloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the manager created in onCreate, after the base class has run its own teardown.
        mDownloadManager.onDestroy();
    }
}
