/*
 * Builds a debug screen entirely in code: a vertical LinearLayout holding two labelled spinners,
 * one listing every PlayOnAvailabilityManager.PlayOnApi constant and one listing every
 * RenderCapability constant. Each spinner is filled with constant names in values() order, so a
 * spinner position equals the constant's ordinal. The initial selection is set from the current
 * value by ordinal, and each selection is mapped back through values()[position] and handed to
 * PlayOnUtils. No XML layout is inflated, and the inflater, container and savedInstanceState
 * arguments are not used.
 */
package com.sonyericsson.album.debug.playon;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sonyericsson.album.playon.PlayOnAvailabilityManager;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment with settings for debugging PlayOn.
 */
public class PlayOnFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // All views below are built with the context returned here, and the API listener captures
        // it for persisting, which is why it is final.
        final Context context = Utils.getApplicationContextWithActivityTheme(getActivity());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        Spinner apiSpinner = new Spinner(context);
        List<String> spinnerArray = new ArrayList<>();
        // Names are added in declaration order, so list index n holds the constant with ordinal n;
        // the setSelection and values()[position] calls below rely on this match.
        for (PlayOnAvailabilityManager.PlayOnApi api : PlayOnAvailabilityManager.PlayOnApi.values()) {
            spinnerArray.add(api.name());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item,
                spinnerArray);

        apiSpinner.setAdapter(spinnerArrayAdapter);
        TextView apiTextView = new TextView(context);
        apiTextView.setText("PlayOn Api currently used : ");
        layout.addView(apiTextView);
        layout.addView(apiSpinner);
        // Preselects the API reported by whatApi; e.g. if it returns the constant with ordinal 1,
        // the second spinner row is shown.
        apiSpinner.setSelection(
                PlayOnAvailabilityManager.whatApi(context).ordinal());
        apiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the row position back to a constant; this only holds while the spinner
                // list is built from the same values() array.
                PlayOnUtils.persistApi(
                        PlayOnAvailabilityManager.PlayOnApi.values()[position], context);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Render capability
        Spinner renderCapabilitySpinner = new Spinner(context);
        List<String> renderCapabilitySpinnerArray = new ArrayList<>();
        for (RenderCapability renderCapability : RenderCapability.values()) {
            renderCapabilitySpinnerArray.add(renderCapability.name());
        }
        ArrayAdapter<String> renderCapabilitySpinnerArrayAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item,
                renderCapabilitySpinnerArray);
        renderCapabilitySpinner.setAdapter(renderCapabilitySpinnerArrayAdapter);
        TextView renderCapabilityTextView = new TextView(context);
        renderCapabilityTextView.setText("Set render capability (not persisted) : ");
        layout.addView(renderCapabilityTextView);
        layout.addView(renderCapabilitySpinner);
        // Preselects the in-memory render capability, DEFAULT on first use, by the same rule that
        // position equals ordinal.
        renderCapabilitySpinner.setSelection(PlayOnUtils.getUserSelectedRenderCapability().ordinal());
        renderCapabilitySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        PlayOnUtils.setRenderCapability(RenderCapability.values()[position]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        return layout;
    }
}
