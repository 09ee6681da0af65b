/*
 * Settings screen where the user picks three mock options and a fullscreen flag; each spinner
 * label maps to an integer code, and the choice is stored in PrefsHelper. On view creation it
 * either fetches the code tables from the config endpoint or, if an earlier instance cached them
 * in the static maps, fills the spinners at once. The fetch goes through ConfigLoadCallback, which
 * fills the maps and calls populateSpinners. Selection listeners keep the selected labels current.
 * Confirm writes codes and labels and turns the float window state on; cancel removes them and
 * resets the controls.
 */
package com.qq.e.union.tools;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.qq.e.union.tools.view.MockFloatWindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MockSettingsFragment extends Fragment {
    public Spinner adTypeSpinner;
    public Spinner crtSizeSpinner;
    public Spinner scenesSpinner;
    public CheckBox fullscreenCheckBox;
    public ProgressBar ptProgressBar;
    public ProgressBar crtSizeProgressBar;
    public ProgressBar scenesProgressBar;

    /**
     * Labels currently shown by the spinners; they are keys into the static maps and are stored as
     * is so the selection can be restored.
     */
    public String selectedPt;
    public String selectedCrtSize;
    public String selectedScenes;
    /**
     * Label-to-code tables shared by all instances for the life of the process. ptTypes being null
     * means the config has not been loaded yet, and ConfigLoadCallback assigns all three together.
     */
    public static Map<String, Integer> ptTypes;
    public static Map<String, Integer> crtSizeTypes;
    public static Map<String, Integer> scenesTypes;
    public HighlightAdapter adTypeAdapter;
    public HighlightAdapter crtSizeAdapter;
    public HighlightAdapter scenesAdapter;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdt_fragment_mock, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        Button confirmButton = view.findViewById(R.id.confirm);
        Button cancelButton = view.findViewById(R.id.cancel);
        adTypeSpinner = view.findViewById(R.id.adTypeSp);
        crtSizeSpinner = view.findViewById(R.id.crtSizeSp);
        scenesSpinner = view.findViewById(R.id.scenesSp);
        fullscreenCheckBox = view.findViewById(R.id.isFullscreenCheckBox);
        ptProgressBar = view.findViewById(R.id.pt_progress_bar);
        crtSizeProgressBar = view.findViewById(R.id.crt_size_progress_bar);
        scenesProgressBar = view.findViewById(R.id.scenes_progress_bar);

        // Only ptTypes is checked because ConfigLoadCallback assigns the three maps together.
        if (ptTypes == null) {
            NetworkRequestTask networkRequestTask = new NetworkRequestTask();
            networkRequestTask.callback = new ConfigLoadCallback(this);
            networkRequestTask.execute("https://union.eff.qq.com/v2/query/config", "GET", null, null);
        } else {
            populateSpinners();
        }


        // A stored ifs of 1 means fullscreen was chosen; 0 or absent leaves the box as the layout
        // sets it.
        if (PrefsHelper.prefs.getInt("ifs", 0) == 1) {
            fullscreenCheckBox.setChecked(true);
        }

        adTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the label and the adapter's selectedPosition in step with the spinner.
                selectedPt = adTypeSpinner.getSelectedItem().toString();
                adTypeAdapter.selectedPosition = position;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        crtSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedCrtSize = crtSizeSpinner.getSelectedItem().toString();
                crtSizeAdapter.selectedPosition = position;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        scenesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedScenes = scenesSpinner.getSelectedItem().toString();
                scenesAdapter.selectedPosition = position;
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        confirmButton.setOnClickListener(this::applyMock);
        cancelButton.setOnClickListener(this::clearMock);
        // The fullscreen flag is saved on every tap, not only on confirm.
        fullscreenCheckBox.setOnClickListener(v -> {
            int value = fullscreenCheckBox.isChecked() ? 1 : 0;
            PrefsHelper.putInt("ifs", value);
        });
    }
    private void applyMock(View view) {
        // Before the config has loaded the spinners hold no data and the selected labels are null,
        // so confirm does nothing.
        if (ptTypes == null) {
            return;
        }

        // Both the code and its label are stored; the label is what populateSpinners uses to
        // reselect the same entry later.
        PrefsHelper.putInt("pt", ptTypes.get(selectedPt));
        PrefsHelper.putInt("cs", crtSizeTypes.get(selectedCrtSize));
        PrefsHelper.putInt("scenes", scenesTypes.get(selectedScenes));

        PrefsHelper.putString("ptStr", selectedPt);
        PrefsHelper.putString("csStr", selectedCrtSize);
        PrefsHelper.putString("scenesStr", selectedScenes);

        int value = fullscreenCheckBox.isChecked() ? 1 : 0;
        PrefsHelper.putInt("ifs", value);

        // Deletes the app-private adnet directory before switching the float window on; getDir
        // creates that directory if it is absent.
        FileUtil.deleteRecursively(getContext().getDir("adnet", Context.MODE_PRIVATE));

        MockFloatWindowManager.getInstance().changeState(true);
        Toast.makeText(getContext(), "mock成功！", Toast.LENGTH_SHORT).show();
    }

    private void clearMock(View view) {
        if (ptTypes == null) {
            return;
        }
        PrefsHelper.remove("pt");
        PrefsHelper.remove("cs");
        PrefsHelper.remove("scenes");

        PrefsHelper.remove("ptStr");
        PrefsHelper.remove("csStr");
        PrefsHelper.remove("scenesStr");

        PrefsHelper.remove("ifs");

        Toast.makeText(getContext(), "取消mock成功！", Toast.LENGTH_SHORT).show();

        // If a spinner's selection changes, its listener updates the matching selected label to
        // the first entry of its table.
        adTypeSpinner.setSelection(0);
        crtSizeSpinner.setSelection(0);
        scenesSpinner.setSelection(0);
        fullscreenCheckBox.setChecked(false);
        MockFloatWindowManager.getInstance().changeState(false);

    }

    /**
     * Copies each JSON key with its integer value into an insertion-ordered map, so spinner order
     * follows the order keys() returns. Values are read as strings and then parsed: 121 or "121"
     * both give 121, while 1.5 throws NumberFormatException, which ConfigLoadCallback catches as
     * Exception. The fragment argument is only null-checked.
     */
    public static Map<String, Integer> parseTypeMap(MockSettingsFragment mockSettingsFragment, JSONObject jsonObject) throws JSONException {
        if (null == mockSettingsFragment) {
            throw new NullPointerException();
        }

        Map<String, Integer> typeMap = new LinkedHashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Integer value = Integer.parseInt(jsonObject.getString(key));
            typeMap.put(key, value);
        }
        return typeMap;
    }

    public final void populateSpinners() {
        // This can run from the network callback after the fragment has been detached. With no
        // context no adapter can be built, so it returns.
        if (getContext() == null) {
            return;
        }

        ptProgressBar.setVisibility(View.GONE);
        crtSizeProgressBar.setVisibility(View.GONE);
        scenesProgressBar.setVisibility(View.GONE);

        adTypeSpinner.setVisibility(View.VISIBLE);
        crtSizeSpinner.setVisibility(View.VISIBLE);
        scenesSpinner.setVisibility(View.VISIBLE);

        // The key lists keep map order, so a spinner position is also an index into these lists.
        List<String> ptKeys = new ArrayList<>(ptTypes.keySet());
        List<String> crtSizeKeys = new ArrayList<>(crtSizeTypes.keySet());
        List<String> scenesKeys = new ArrayList<>(scenesTypes.keySet());

        adTypeAdapter = new HighlightAdapter(getContext(), android.R.layout.simple_spinner_item, ptKeys);
        adTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        crtSizeAdapter = new HighlightAdapter(getContext(), android.R.layout.simple_spinner_item, crtSizeKeys);
        crtSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        scenesAdapter = new HighlightAdapter(getContext(), android.R.layout.simple_spinner_item, scenesKeys);
        scenesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adTypeSpinner.setAdapter(adTypeAdapter);
        crtSizeSpinner.setAdapter(crtSizeAdapter);
        scenesSpinner.setAdapter(scenesAdapter);


        String previousPtStr = PrefsHelper.getString("ptStr");
        String previousCsStr = PrefsHelper.getString("csStr");
        String previousScenesStr = PrefsHelper.getString("scenesStr");

        // Restores the last confirmed choice by label: a stored ptStr equal to the third key
        // selects position 2. Nothing is restored when no label was stored.
        if (!TextUtils.isEmpty(previousPtStr)) {
            adTypeSpinner.setSelection(ptKeys.indexOf(previousPtStr));
        }

        if (!TextUtils.isEmpty(previousCsStr)) {
            crtSizeSpinner.setSelection(crtSizeKeys.indexOf(previousCsStr));
        }

        if (!TextUtils.isEmpty(previousScenesStr)) {
            scenesSpinner.setSelection(scenesKeys.indexOf(previousScenesStr));
        }
    }
}
