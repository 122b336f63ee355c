package com.sonyericsson.album;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.editdate.EditDateTimeExecutor;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the details of an item (title, date, place, size, camera settings, ...) as
 * {@link DetailsManager} collects them. The row with an edit icon (the date) starts the editing
 * of the date and time; the details are read again once a new date is set.
 */
public class DetailsFragment extends DialogFragment implements DetailsManager.OnChangeListener {

    private AlbumItem mItem;

    private DetailsManager mDetailsManager;

    private ArrayAdapter<ItemDetail> mAdapter;

    private EditDateTimeExecutor mEditDateTimeExecutor;

    /**
     * Creates the dialog for an item.
     *
     * @param item the item.
     * @return the dialog fragment.
     */
    public static DetailsFragment newInstance(AlbumItem item) {
        DetailsFragment fragment = new DetailsFragment();
        fragment.mItem = item;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mItem == null) {
            // Recreated by the system without its item: there is nothing to show.
            dismissAllowingStateLoss();
            return new AlertDialog.Builder(getActivity()).create();
        }
        mDetailsManager = new DetailsManager(getActivity());
        mDetailsManager.setOnChangeListener(this);
        mDetailsManager.setItem(mItem);
        mAdapter = new ArrayAdapter<ItemDetail>(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<ItemDetail>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ItemDetail detail = getItem(position);
                view.setText(detail.getDetail(getContext()));
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        detail.hasIcon() ? detail.getIconResId() : 0, 0);
                view.setContentDescription(detail.hasIcon()
                        ? detail.getDetail(getContext()) + ", " + detail.getIconContentDescription()
                        : null);
                return view;
            }
        };
        updateDetails();
        ListView listView = new ListView(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter.getItem(position).hasIcon()) {
                    mEditDateTimeExecutor = new EditDateTimeExecutor(getActivity(), mItem);
                    mEditDateTimeExecutor.start();
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDetailsManager != null) {
            mDetailsManager.destroy();
            mDetailsManager = null;
        }
    }

    @Override
    public void onChange() {
        updateDetails();
    }

    /**
     * Called when a new date and time was set for the item: finishes the editing and shows the
     * details again.
     */
    public void onDateTimeSet() {
        if (mEditDateTimeExecutor != null) {
            mEditDateTimeExecutor.onDateTimeSet();
        }
        if (mDetailsManager != null) {
            mDetailsManager.setItem(mItem);
        }
    }

    private void updateDetails() {
        if (mAdapter == null || mDetailsManager == null) {
            return;
        }
        List<ItemDetail> details = mDetailsManager.getDetails();
        mAdapter.clear();
        mAdapter.addAll(details);
    }
}
