/*
 * Builds the basic-info tab: a fixed list of device and SDK facts, two collapsible sections filled
 * from a member and app info request, a placement-id lookup, a record switch and a log upload
 * button. The static basicInfoLoaded lets only the first view creation in the process send the
 * info request; later creations read the file FileUtil names and pass it to showInfo.
 * fillInfoLayout turns one JSON section into title/content rows and is shared with
 * PosQueryCallback, whose true or false result decides whether an empty text shows.
 */
package com.qq.e.union.tools;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.comm.managers.status.SDKStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploadFragment extends Fragment {

    /**
     * Static, so it outlives each fragment instance, and it is set before the request's result is
     * known.
     */
    public static boolean basicInfoLoaded;

    public boolean uploading;
    public LinearLayout memberInfoContainer;
    public LinearLayout mediaInfoContainer;
    public LinearLayout posInfoContainer;
    public ProgressBar memberProgressBar;
    public ProgressBar mediaProgressBar;
    public ProgressBar posProgressBar;
    public ProgressBar logProgressBar;
    public EditText logDesc;
    public String logPath;
    public TextView emptyTextView;
    public TextView emptyMediaTextView;
    public TextView emptyPosTextView;
    public EditText posEdit;
    public TextView logIdView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gdt_fragment_basic_info, container, false);
        initViews(root);
        return root;
    }

    public final void initViews(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.basic_info_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recycle_list_divider));
        recyclerView.addItemDecoration(itemDecoration);
        List<InfoItem> items = new ArrayList<>();
        InfoItem item0 = new InfoItem();
        item0.title = "包名";
        // requireNonNull throws if the fragment is not attached to a context.
        item0.value = Objects.requireNonNull(getContext()).getPackageName();
        items.add(item0);

        InfoItem item1 = new InfoItem();
        item1.title = "App_ID";
        item1.value = PrefsHelper.getString("appId");
        items.add(item1);

        InfoItem item2 = new InfoItem();
        item2.title = "SDK版本号";
        // Joined as the SDK version, a dot, then the plugin version number.
        item2.value = SDKStatus.getSDKVersion() + "." + SDKStatus.getPluginVersion();
        items.add(item2);

        InfoItem item3 = new InfoItem();
        item3.title = "SDK类型";
        item3.value = "normal";
        items.add(item3);

        InfoItem item4 = new InfoItem();
        // This title must match the one InfoAdapter checks to colour the value red or green.
        item4.title = "SDK初始化状态";
        // Holds "true" or "false" as written by ToolsActivity.
        item4.value = PrefsHelper.getString("isInit");
        items.add(item4);

        InfoItem item5 = new InfoItem();
        item5.title = "OS_Version";
        item5.value = String.valueOf(Build.VERSION.RELEASE);
        items.add(item5);

        InfoItem item6 = new InfoItem();
        item6.title = "机型";
        item6.value = Build.MODEL;
        items.add(item6);

        InfoAdapter infoAdapter = new InfoAdapter(items);
        recyclerView.setAdapter(infoAdapter);
        TextView versionView = root.findViewById(R.id.tools_version);
        versionView.append("2.5.1");

        ImageView memberIcon = root.findViewById(R.id.header_icon);
        memberIcon.setImageResource(R.drawable.gdt_arrow_up);
        // Each click toggles the section: a visible section is hidden and gets the up arrow, a
        // hidden one is shown with the down arrow.
        memberIcon.setOnClickListener(v -> {
            boolean flag = memberInfoContainer.getVisibility() == View.VISIBLE;
            memberInfoContainer.setVisibility(flag ? View.GONE : View.VISIBLE);
            memberIcon.setImageResource(flag ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        ImageView mediaIcon = root.findViewById(R.id.media_icon);
        mediaIcon.setImageResource(R.drawable.gdt_arrow_up);
        mediaIcon.setOnClickListener(v -> {
            boolean flag = mediaInfoContainer.getVisibility() == View.VISIBLE;
            mediaInfoContainer.setVisibility(flag ? View.GONE : View.VISIBLE);
            mediaIcon.setImageResource(flag ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        // These lookups must come before the fetch below, because the cached branch calls showInfo
        // at once and it reads these fields.
        emptyTextView = root.findViewById(R.id.empty_text_view);
        emptyMediaTextView = root.findViewById(R.id.empty_media_text_view);
        emptyPosTextView = root.findViewById(R.id.empty_pos_text_view);
        memberInfoContainer = root.findViewById(R.id.member_info_container);
        mediaInfoContainer = root.findViewById(R.id.media_info_container);
        posInfoContainer = root.findViewById(R.id.pos_info_container);
        memberProgressBar = root.findViewById(R.id.member_info_progress_bar);
        mediaProgressBar = root.findViewById(R.id.media_info_progress_bar);
        posProgressBar = root.findViewById(R.id.pos_info_progress_bar);
        posEdit = root.findViewById(R.id.pos_edit);
        root.findViewById(R.id.pos_query).setOnClickListener(new PosQueryClickListener(this));

        // 防止重复拉取
        if (!basicInfoLoaded) {
            basicInfoLoaded = true;
            // 拉取会员账号及媒体信息
            NetworkRequestTask memberTask = new NetworkRequestTask();
            String appId = PrefsHelper.getString("appId");
            // ToolsActivity saves "null" when no app id was found, so that value skips the
            // request.
            if (!appId.startsWith("null")) {
                memberTask.callback = new ReportCallback(this);
                memberTask.execute("https://tools-api.example/v2/query/info?appid=" + appId);
            } else {
                // appId为null开头时不请求接口，默认展示空状态
                showEmptyState();
            }
        } else {
            // 不重新拉取
            File memberInfoFile = FileUtil.getMemberInfoFile(getActivity());
            // An empty string here leads showInfo to the empty state.
            String result = FileUtil.readStringFromFile(memberInfoFile);
            showInfo(result);
        }

        logDesc = root.findViewById(R.id.log_desc);
        Switch recordSwitch = root.findViewById(R.id.log_switch);
        // The switch starts from the stored "needRecord" value, false if it was never saved.
        recordSwitch.setChecked(PrefsHelper.prefs.getBoolean("needRecord", false));
        // The click listener runs after the switch has already toggled, so isChecked gives the new
        // state.
        recordSwitch.setOnClickListener(v -> saveRecordSwitch(recordSwitch, v));
        logIdView = root.findViewById(R.id.log_id);
        logProgressBar = root.findViewById(R.id.log_upload_progress_bar);
        root.findViewById(R.id.upload_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploading) {
                    Toast.makeText(getContext(), "上传中，请勿重复提交！", Toast.LENGTH_SHORT).show();
                    return;
                }
                uploading = true;
                // The path passed to the task is the cache directory plus tools_log and a trailing
                // separator.
                logPath = Objects.requireNonNull(getContext()).getCacheDir() +
                        File.separator +
                        "tools_log" +
                        File.separator;
                LogUploadTask task = new LogUploadTask();
                task.listener = new UploadDialogHandler(LogUploadFragment.this, task);
                task.execute(logPath);
            }
        });
    }

    /**
     * Stores the switch's checked state under "needRecord", the key read when the view is built;
     * apply writes it asynchronously.
     */
    public static void saveRecordSwitch(Switch recordSwitch, View v) {
        SharedPreferences.Editor edit = PrefsHelper.prefs.edit();
        edit.putBoolean("needRecord", recordSwitch.isChecked()).apply();
    }

    /**
     * Both sections are filled from the same JSON text; each shows its empty text when filling
     * fails, and both progress bars are hidden either way.
     */
    public final void showInfo(String result) {
        if (TextUtils.isEmpty(result)) {
            showEmptyState();
        } else {
            if (!fillInfoLayout(result, "memberinfo", memberInfoContainer) && emptyTextView != null) {
                emptyTextView.setVisibility(View.VISIBLE);
            }
            if (memberProgressBar != null) {
                memberProgressBar.setVisibility(View.GONE);
            }
            if (!fillInfoLayout(result, "appinfo", mediaInfoContainer) && emptyMediaTextView != null) {
                emptyMediaTextView.setVisibility(View.VISIBLE);
            }
            if (mediaProgressBar != null) {
                mediaProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for empty input, unparsable JSON, a data object lacking the key (getJSONObject
     * throws), an empty section or a detached fragment; returns true when rows were added or when
     * data or the container is missing. Rows are only appended, never cleared here. Example:
     * {"data":{"posid_info":{"name":"a"}}} with key posid_info adds one row, title name and
     * content a, and returns true.
     */
    public final boolean fillInfoLayout(String info, String key, LinearLayout container) {
        if (TextUtils.isEmpty(info)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(info);
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null || container == null) {
                return true;
            }
            JSONObject section = data.getJSONObject(key);
            if (section != null) {
                Iterator<String> iterator = section.keys();
                if (!iterator.hasNext()) {
                    return false;
                }
                while (iterator.hasNext()) {
                    // Checked for each row; once the fragment is detached, rows already added stay
                    // and false is returned.
                    if (getActivity() == null) {
                        return false;
                    }
                    View view = LayoutInflater.from(getActivity())
                            .inflate(R.layout.gdt_text_item, null);
                    TextView titleText = view.findViewById(R.id.item_title);
                    TextView contentText = view.findViewById(R.id.item_content);
                    String name = iterator.next();
                    titleText.setText(name);
                    contentText.setText(section.optString(name));
                    container.addView(view);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hides both progress bars and shows both empty texts, each only if its view has been looked
     * up.
     */
    public final void showEmptyState() {
        if (memberProgressBar != null) {
            memberProgressBar.setVisibility(View.GONE);
        }
        if (mediaProgressBar != null) {
            mediaProgressBar.setVisibility(View.GONE);
        }
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        if (emptyMediaTextView != null) {
            emptyMediaTextView.setVisibility(View.VISIBLE);
        }
    }
}
