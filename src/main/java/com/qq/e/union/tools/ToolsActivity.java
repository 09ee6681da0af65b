/*
 * Hosts the tools screen: it finishes when the ad SDK class is absent or the app is not
 * debuggable, then, once per process, reads the SDK's manager object by reflection to store an app
 * id and an init flag in the "gdt_mock" preferences. Those stored values feed the three tab
 * fragments set up afterwards. The last selected tab is saved in preferences and selected again on
 * the next launch.
 */
package com.qq.e.union.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.qq.e.comm.managers.status.SDKStatus;
import com.qq.e.union.tools.view.MockFloatWindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends AppCompatActivity {

    /**
     * Static, so the reflection pass runs only on the first creation in a process; later ones
     * reuse the stored values.
     */
    public static boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdt_activity_tools);

        // Only checks that the class can be loaded; nothing in it is called here.
        try {
            Class.forName("com.qq.e.comm.managers.GDTAdSdk");
        } catch (ClassNotFoundException e) {
            Toast.makeText(this, "请在工程中接入优量汇SDK后再启用tools工具！", Toast.LENGTH_LONG).show();
            finish();
        }

        try {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                Toast.makeText(this, "非调试模式下，tools工具暂时不可用！", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            finish();
        }

        if (!initialized) {
            // PrefsHelper's preferences are opened here only if not already set, so putString
            // below has a store to write to.
            if (!PrefsHelper.initialized) {
                PrefsHelper.prefs = getSharedPreferences("gdt_mock", Context.MODE_PRIVATE);
                PrefsHelper.initialized = true;
            }

            String appId = null;
            String isInit = "false";
            try {
                Class<?> gdtAdManagerClass = Class.forName("com.qq.e.comm.managers.GDTAdSdk");
                Method getGDTAdManger = gdtAdManagerClass.getMethod("getGDTAdManger");
                Object gdtAdManger = getGDTAdManger.invoke(null);
                // Every declared field of the manager is scanned: any true flag field marks the
                // SDK as initialised, and each String field overwrites appId, so the last one in
                // the array wins.
                Field[] declaredFields = gdtAdManger.getClass().getDeclaredFields();
                for (Field declaredField : declaredFields) {
                    declaredField.setAccessible(true);
                    int version = SDKStatus.getPluginVersion();
                    // From plugin version 1430 the flag is looked for in primitive boolean fields,
                    // below it in boxed Boolean fields.
                    if (version >= 1430) {
                        if (boolean.class.equals(declaredField.getType())) {
                            boolean v = (Boolean) declaredField.get(gdtAdManger);
                            if (v) {
                                isInit = "true";
                            }
                        }
                    } else {
                        if (Boolean.class.equals(declaredField.getType())) {
                            // A null Boolean throws on unboxing, which ends the scan with whatever
                            // was found so far.
                            boolean v = (Boolean) declaredField.get(gdtAdManger);
                            if (v) {
                                isInit = "true";
                            }
                        }
                    }
                    if (String.class.equals(declaredField.getType())) {
                        appId = (String) declaredField.get(gdtAdManger);
                    }
                }
            } catch (Exception e) {
                // A failure before any field is read leaves appId null and isInit "false".
                e.printStackTrace();
            }

            // An empty or null id is stored as the text "null", which LogUploadFragment treats as
            // no id.
            PrefsHelper.putString("appId", TextUtils.isEmpty(appId) ? "null" : appId);
            PrefsHelper.putString("isInit", isInit);

            initialized = true;
        }

        setupTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        MockFloatWindowManager.getInstance().needHide(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike FeedbackActivity, pausing here passes false.
        MockFloatWindowManager.getInstance().needHide(false);
    }

    public final void setupTabs() {
        // 设置TabLayout
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Tab titles, tabs and fragments share one order, so index i means the same page
        // everywhere.
        final String[] titles = new String[]{"基础信息", "广告配置", "状态检查"};
        tabLayout.addTab(tabLayout.newTab().setText(titles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[2]));

        // 设置ViewPager
        final ViewPager viewPager = findViewById(R.id.viewPager);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new LogUploadFragment());
        fragments.add(new MockSettingsFragment());
        fragments.add(new ConfigCheckFragment());

        // Swiping the pager updates the selected tab; the tab listener below handles the other
        // direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // 设置tab点击事件监听
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // The position is saved so the next setupTabs reopens this tab.
                PrefsHelper.putInt("selectTab", tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // viewpager定位到上次打开的tab
        try {
            TabLayout.Tab tab;
            // A stored 3 is mapped to the last tab, index 2.
            if (PrefsHelper.prefs.getInt("selectTab", 0) == 3) {
                tab = tabLayout.getTabAt(2);
            } else {
                tab = tabLayout.getTabAt(PrefsHelper.prefs.getInt("selectTab", 0));
            }
            // getTabAt returns null for any other out-of-range index, so select() throws and the
            // catch falls back to the first tab.
            tab.select();
        } catch (NullPointerException ex) {
            tabLayout.getTabAt(0).select();
        }

        // 跳转到反馈页
        findViewById(R.id.gdt_feedback_btn).setOnClickListener(v ->
                startActivity(new Intent(this, FeedbackActivity.class)));
    }
}
