/*
 * Builds a diagnostic screen with three collapsible lists that show whether the host app holds
 * certain permissions, what GlobalSetting reports for privacy and config switches, and whether
 * certain components are declared in its manifest. onCreate reads the app's own activities,
 * providers and services from the package manager into the public arrays. onCreateView then
 * inflates the layout and hands it to populateViews, which fills three ordered maps and turns each
 * entry into a row with a selected or unselected icon. Component rows rely on the arrays captured
 * in onCreate, so they all read false if that lookup failed.
 */
package com.qq.e.union.tools;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfigCheckFragment extends Fragment {

    /**
     * Filled in onCreate from the app's own PackageInfo. They stay null if that lookup throws, and
     * populateViews and checkActivity then treat every component as absent.
     */
    public ActivityInfo[] activities;
    public ProviderInfo[] providers;
    public ServiceInfo[] services;
    /**
     * Row data for the three lists. LinkedHashMap keeps insertion order, so rows appear in the
     * order entries are put, and populateViews clears each map before refilling it.
     */
    public Map<String, Integer> permissionStates = new LinkedHashMap<>();
    public Map<String, Boolean> configStates = new LinkedHashMap<>();
    public Map<String, Boolean> componentStates = new LinkedHashMap<>();

    /**
     * Cached result of scanning the requested permissions for QUERY_ALL_PACKAGES. Null means not
     * yet scanned, so the manifest is read at most once per fragment instance.
     */
    public Boolean queryAllPackagesPermission;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.gdt_fragment_config_check, container, false);
        populateViews(view, inflater);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The three GET_ flags are OR-ed so one call returns activities, providers and
            // services. Any failure, including a null context, is only printed and leaves the
            // arrays null.
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
            activities = pi.activities;
            providers = pi.providers;
            services = pi.services;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the expand and collapse toggles, then builds the permission, privacy-config and
     * component rows in that order, adding each inflated row to its own group.
     */
    public final void populateViews(View view, LayoutInflater inflater) {
        TextView headerTitle = view.findViewById(R.id.header_title);
        headerTitle.setText("权限检查");
        ImageView headerIcon = view.findViewById(R.id.header_icon);
        ImageView privacyIcon = view.findViewById(R.id.privacy_icon);
        ImageView globalIcon = view.findViewById(R.id.global_config_icon);
        LinearLayout childrenGroup = view.findViewById(R.id.children_group);
        LinearLayout privacyChildrenGroup = view.findViewById(R.id.privacy_children_group);
        LinearLayout globalChildrenGroup = view.findViewById(R.id.global_config_group);
        headerIcon.setImageResource(R.drawable.gdt_arrow_down);
        privacyIcon.setImageResource(R.drawable.gdt_arrow_down);
        globalIcon.setImageResource(R.drawable.gdt_arrow_down);

        // Each toggle flips its group between VISIBLE and GONE. The arrow shows down while the
        // group is open and up while it is collapsed.
        headerIcon.setOnClickListener(v -> {
            boolean isOpen = childrenGroup.getVisibility() == View.VISIBLE;
            childrenGroup.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            headerIcon.setImageResource(isOpen ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        privacyIcon.setOnClickListener(v -> {
            boolean isOpen = privacyChildrenGroup.getVisibility() == View.VISIBLE;
            privacyChildrenGroup.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            privacyIcon.setImageResource(isOpen ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        globalIcon.setOnClickListener(v -> {
            boolean isOpen = globalChildrenGroup.getVisibility() == View.VISIBLE;
            globalChildrenGroup.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            globalIcon.setImageResource(isOpen ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        permissionStates.clear();
        // Row keys are the third dot-separated part of the permission name:
        // android.permission.INTERNET splits into android, permission and INTERNET, giving
        // INTERNET. Values are PermissionChecker results, where 0 is PERMISSION_GRANTED.
        permissionStates.put("android.permission.INTERNET".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.INTERNET"));
        permissionStates.put("android.permission.ACCESS_NETWORK_STATE".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.ACCESS_NETWORK_STATE"));
        permissionStates.put("android.permission.ACCESS_WIFI_STATE".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.ACCESS_WIFI_STATE"));
        // REQUEST_INSTALL_PACKAGES is checked with canRequestPackageInstalls on API 26 and up,
        // which maps true to 0 (granted) and false or any exception to 1. Below API 26 it is
        // stored as 0, so the row shows granted.
        String key = "android.permission.REQUEST_INSTALL_PACKAGES".split("\\.")[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                boolean hasPermission = getContext().getPackageManager().canRequestPackageInstalls();
                permissionStates.put(key, hasPermission ? 0 : 1);
            } catch (Exception ex) {
                permissionStates.put(key, 1);
            }
        } else {
            permissionStates.put(key, 0);
        }
        permissionStates.put("android.permission.CHANGE_NETWORK_STATE".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.CHANGE_NETWORK_STATE"));
        // QUERY_ALL_PACKAGES is reported as granted when it is declared in the manifest
        Context context = getContext();
        boolean declared;
        if (context == null) {
            declared = false;
        } else {
            if (null == queryAllPackagesPermission) {
                // Set to false before the lookup so a NameNotFoundException still leaves a cached
                // false and the scan is not repeated.
                queryAllPackagesPermission = false;
                String packageName = context.getPackageName();
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            packageName,
                            PackageManager.GET_PERMISSIONS
                    );
                    String[] permissions = packageInfo.requestedPermissions;
                    if (permissions != null) {
                        for (String permission : permissions) {
                            if ("android.permission.QUERY_ALL_PACKAGES".equals(permission)) {
                                queryAllPackagesPermission = true;
                                break;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            declared = queryAllPackagesPermission;
        }
        // Stored with the same 0-means-granted convention so the shared icon rule in the row loop
        // applies. A null context gives 1 without touching the cache.
        permissionStates.put("QUERY_ALL_PACKAGES", declared ? 0 : 1);
        permissionStates.put("android.permission.REORDER_TASKS".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.REORDER_TASKS"));
        permissionStates.put("android.permission.VIBRATE".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.VIBRATE"));
        permissionStates.put("android.permission.ACCESS_COARSE_LOCATION".split("\\.")[2], PermissionChecker.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION"));
        // A row shows the selected icon only when its value equals PERMISSION_GRANTED (0). Any
        // denial code, such as -1 or -2 from PermissionChecker, shows unselected.
        for (Map.Entry<String, Integer> entry : permissionStates.entrySet()) {
            View permissionItem = inflater.inflate(R.layout.gdt_text_icon_item, null);
            TextView itemTitle = permissionItem.findViewById(R.id.item_title);
            itemTitle.setText(entry.getKey());
            ImageView itemIcon = permissionItem.findViewById(R.id.item_icon);
            itemIcon.setImageResource(entry.getValue() == PackageManager.PERMISSION_GRANTED ? R.drawable.gdt_item_select : R.drawable.gdt_item_unselect);
            childrenGroup.addView(permissionItem);
        }

        configStates.clear();
        // conv_opt_info may be absent, and then the install-state row reads true. It also reads
        // true when the object lacks a hieib flag, since optBoolean defaults to true here.
        JSONObject convOptInfo = GlobalSetting.getSettings().optJSONObject("conv_opt_info");
        configStates.put("IS_CAN_USE_APK_INSTALL_STATE", convOptInfo == null || convOptInfo.optBoolean("hieib", true));
        // Personalized recommendations count as limited only when the stored state is exactly 1,
        // so null or any other value gives false. Shakable is limited only when the extra user
        // data holds the string "0" under shakable.
        configStates.put("IS_LIMIT_PERSONALIZED", GlobalSetting.getPersonalizedState() != null && GlobalSetting.getPersonalizedState() == 1);
        configStates.put("IS_LIMIT_SHAKABLE", GlobalSetting.getExtraUserData().containsKey("shakable") && GlobalSetting.getExtraUserData().get("shakable").equals("0"));
        configStates.put("IS_CAN_USE_ANDROID_ID", isPrivacyAllowed("android_id"));
        configStates.put("IS_CAN_USE_DEVICE_ID", isPrivacyAllowed("device_id"));
        // Location use maps to the cell_id privacy key. GET_LOCATION is true when either lng or
        // lat has been supplied in the extra user data.
        configStates.put("IS_CAN_USE_LOCATION", isPrivacyAllowed("cell_id"));
        configStates.put("GET_LOCATION", GlobalSetting.getExtraUserData().containsKey("lng") || GlobalSetting.getExtraUserData().containsKey("lat"));
        configStates.put("IS_CAN_USE_WIPADDR", isPrivacyAllowed("wipaddr"));
        configStates.put("IS_CAN_USE_MIPADDR", isPrivacyAllowed("mipaddr"));
        configStates.put("GET_WX_OPENID", GlobalSetting.getExtraUserData().containsKey("wxopenid"));
        for (Map.Entry<String, Boolean> entry : configStates.entrySet()) {
            View configItem = inflater.inflate(R.layout.gdt_text_icon_item, null);
            TextView itemTitle = configItem.findViewById(R.id.item_title);
            TextView subItemTitle = configItem.findViewById(R.id.sub_item_title);
            TextView subItemContent = configItem.findViewById(R.id.item_icon_desc);
            subItemTitle.setVisibility(View.VISIBLE);
            subItemContent.setVisibility(View.VISIBLE);
            itemTitle.setText(entry.getKey());
            // Each config row shows its key, a yes or no text taken from the boolean, and the same
            // select icon. The switch picks a subtitle by key, and a key with no case hides the
            // subtitle.
            subItemContent.setText(entry.getValue() ? "是" : "否");
            switch (entry.getKey()) {
                case "IS_CAN_USE_APK_INSTALL_STATE":
                    subItemTitle.setText("是否允许SDK在后台监听应用安装和卸载状态");
                    break;
                case "IS_CAN_USE_APPLIST":
                    subItemTitle.setText("是否允许SDK获取应用安装列表");
                    break;
                case "IS_LIMIT_PERSONALIZED":
                    subItemTitle.setText("是否屏蔽个性化推荐");
                    break;
                case "IS_LIMIT_SHAKABLE":
                    subItemTitle.setText("是否屏蔽摇一摇");
                    break;
                case "IS_CAN_USE_WIFI":
                    subItemTitle.setText("是否允许SDK获取WIFI信息");
                    break;
                case "IS_CAN_USE_ANDROID_ID":
                    subItemTitle.setText("是否允许SDK获取android_id");
                    break;
                case "IS_CAN_USE_DEVICE_ID":
                    subItemTitle.setText("是否允许SDK获取device_id（imei）");
                    break;
                case "IS_CAN_USE_LOCATION":
                    subItemTitle.setText("是否允许SDK获取粗略地理位置信息");
                    break;
                case "GET_LOCATION":
                    subItemTitle.setText("是否自主回传粗略地址位置信息");
                    break;
                case "IS_CAN_USE_MAC_ADDR":
                    subItemTitle.setText("是否允许SDK获取mac地址");
                    break;
                case "IS_CAN_USE_WIPADDR":
                    subItemTitle.setText("是否允许SDK获取WIFI网络下的IP地址");
                    break;
                case "IS_CAN_USE_MIPADDR":
                    subItemTitle.setText("是否允许SDK获取移动网络下的IP地址");
                    break;
                case "IS_CAN_USE_NETOP":
                    subItemTitle.setText("是否允许SDK获取运营商信息");
                    break;
                case "IS_CAN_USE_OAID":
                    subItemTitle.setText("是否允许SDK获取oaid");
                    break;
                case "IS_CAN_USE_TAID":
                    subItemTitle.setText("是否允许SDK获取taid");
                    break;
                case "GET_WX_OPENID":
                    subItemTitle.setText("是否自主回传wx_openid");
                    break;
                default:
                    subItemTitle.setVisibility(View.GONE);
                    break;
            }
            ImageView itemIcon = configItem.findViewById(R.id.item_icon);
            itemIcon.setImageResource(entry.getValue() ? R.drawable.gdt_item_select : R.drawable.gdt_item_unselect);
            privacyChildrenGroup.addView(configItem);
        }

        componentStates.clear();
        // Provider and service checks match on a substring of the declared class name, so a name
        // that merely contains the target also counts. A null array from a failed onCreate lookup
        // reports false.
        boolean hasFileProvider = false;
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                if (provider.name.contains("com.qq.e.comm.GDTFileProvider")) {
                    hasFileProvider = true;
                    break;
                }
            }
        }
        componentStates.put("GDTFileProvider", hasFileProvider);
        boolean hasDownloadService = false;
        if (services != null) {
            for (ServiceInfo service : services) {
                if (service.name.contains("com.qq.e.comm.DownloadService")) {
                    hasDownloadService = true;
                    break;
                }
            }
        }
        componentStates.put("DownloadService", hasDownloadService);
        // Activity rows go through checkActivity, which uses the same substring match against the
        // activities array.
        componentStates.put("ADActivity", checkActivity("com.qq.e.ads.ADActivity"));
        componentStates.put("PortraitADActivity", checkActivity("com.qq.e.ads.PortraitADActivity"));
        componentStates.put("LandscapeADActivity", checkActivity("com.qq.e.ads.LandscapeADActivity"));
        for (Map.Entry<String, Boolean> entry : componentStates.entrySet()) {
            View componentItem = inflater.inflate(R.layout.gdt_text_icon_item, null);
            TextView itemTitle = componentItem.findViewById(R.id.item_title);
            itemTitle.setText(entry.getKey());
            ImageView itemIcon = componentItem.findViewById(R.id.item_icon);
            itemIcon.setImageResource(entry.getValue() ? R.drawable.gdt_item_select : R.drawable.gdt_item_unselect);
            globalChildrenGroup.addView(componentItem);
        }
    }

    /**
     * Returns true at the first declared activity whose name contains targetActivity. A null array
     * or no match gives false.
     */
    public final boolean checkActivity(String targetActivity) {
        if (activities == null) {
            return false;
        }
        for (ActivityInfo activity : activities) {
            if (activity.name.contains(targetActivity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides a privacy flag from the agree_privacy object in GlobalSetting. With no such object,
     * every type is allowed. While isAgreePrivacyStrategy is false, device_id and android_id are
     * refused. Otherwise the type's own flag is used, defaulting to true when missing; for
     * example, agree_privacy of {wipaddr:false} gives false for wipaddr and true for mipaddr.
     */
    public final boolean isPrivacyAllowed(String type) {
        JSONObject agreePrivacy = GlobalSetting.getSettings().optJSONObject("agree_privacy");
        if (agreePrivacy == null) {
            return true;
        }
        if (!GlobalSetting.isAgreePrivacyStrategy() && ("device_id".equals(type) || "android_id".equals(type))) {
            return false;
        }
        return agreePrivacy.optBoolean(type, true);
    }
}
