/*
 * Hosts the timer, LPS and SPS fragments in one container and switches between them with three
 * buttons. The "ip" extra is split on ";" into an array that is handed to whichever fragment is
 * shown, and the "index" extra picks the first tab. Each switch resets all button colours, hides
 * every existing fragment and then adds or shows the chosen one in a single transaction, so only
 * one fragment is visible. Fragments are created only when first needed and are tagged so a
 * recreated activity reuses them instead of stacking duplicates.
 */
package com.galritia.lightcontroller;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.fragment.GalritiaLPSFragment;
import com.galritia.lightcontroller.fragment.GalritiaSPSFragment;
import com.galritia.lightcontroller.fragment.GalritiaTimerFragment;

public class GalritiaTimeActivity extends GalritiaBaseActivity implements View.OnClickListener{

    private Button timerBtn, lpsBtn, spsBtn;
    /**
     * Device addresses taken from the "ip" extra; holds one element when the extra has no ";", and
     * that element is null when the extra is absent.
     */
    private String[] mIp;
    private GalritiaTimerFragment timerFragment;
    private GalritiaLPSFragment lpsFragment;
    private GalritiaSPSFragment spsFragment;
    /**
     * Fragment管理类
     */
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.galritia_activity_time);
        Intent intent = getIntent();
        String ip = intent.getStringExtra("ip");
        if(ip != null && ip.contains(";")) {
            mIp = ip.split(";");
        }else {
            mIp = new String[1];
            mIp[0] = ip;
        }
        initViews();
        fragmentManager = getFragmentManager();
        // After a restore the fragment manager already holds the tabs, so they are looked up by tag.
        timerFragment = (GalritiaTimerFragment) fragmentManager.findFragmentByTag("timer");
        lpsFragment = (GalritiaLPSFragment) fragmentManager.findFragmentByTag("lps");
        spsFragment = (GalritiaSPSFragment) fragmentManager.findFragmentByTag("sps");
        // Defaults to 0 (the timer tab); a value outside 0 to 2 hides everything and leaves no
        // button highlighted.
        int index = intent.getIntExtra("index", 0);
        showFragment(index);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        timerBtn = (Button) findViewById(R.id.galritia_time_timer_btn);
        lpsBtn = (Button) findViewById(R.id.galritia_time_lps_btn);
        spsBtn = (Button) findViewById(R.id.galritia_time_sps_btn);

        timerBtn.setOnClickListener(this);
        lpsBtn.setOnClickListener(this);
        spsBtn.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.galritia_time_timer_btn:
            showFragment(0);
            break;
        case R.id.galritia_time_lps_btn:
            showFragment(1);
            break;
        case R.id.galritia_time_sps_btn:
            showFragment(2);
            break;
        default:
            break;
        }
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     * 
     * @param index
     *            每个tab页对应的下标。0表示定时、1表示LPS、2表示SPS。
     */
    private void showFragment(int index) {
        // Colours are reset first so that the switch below can recolour just the chosen button.
        clearSelection();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // Indices match the ones onClick passes; any other value falls to the default branch and
        // the transaction only hides fragments.
        switch (index) {
            case 0:
                timerBtn.setTextColor(0xffec87c0);
                if (timerFragment == null) {
                    // 如果timerFragment为空，则创建一个并添加到界面上
                    timerFragment = new GalritiaTimerFragment();
                    // The tag must match the one looked up in onCreate, or a restored activity
                    // would add a second copy.
                    transaction.add(R.id.galritia_timer_lps_sps_fragment_container, timerFragment, "timer");
                } else {
                    // 如果timerFragment不为空，则直接将它显示出来
                    transaction.show(timerFragment);
                }
                // The address array is pushed on every switch, to new and existing fragments
                // alike, and this runs before the transaction commits.
                timerFragment.setTimerIp(mIp);
                break;
            case 1:
                lpsBtn.setTextColor(0xffec87c0);
                if (lpsFragment == null) {
                    // 如果lpsFragment为空，则创建一个并添加到界面上
                    lpsFragment = new GalritiaLPSFragment();
                    transaction.add(R.id.galritia_timer_lps_sps_fragment_container, lpsFragment, "lps");
                } else {
                    // 如果lpsFragment不为空，则直接将它显示出来
                    transaction.show(lpsFragment);
                }
                lpsFragment.setLPSIp(mIp);
                break;
            case 2:
                spsBtn.setTextColor(0xffec87c0);
                if (spsFragment == null) {
                    // 如果spsFragment为空，则创建一个并添加到界面上
                    spsFragment = new GalritiaSPSFragment();
                    transaction.add(R.id.galritia_timer_lps_sps_fragment_container, spsFragment, "sps");
                } else {
                    // 如果spsFragment不为空，则直接将它显示出来
                    transaction.show(spsFragment);
                }
                spsFragment.setSPSIp(mIp);
                break;
            default:
                break;
        }
        // commit only schedules the transaction; the add, show and hide steps run later on the
        // main thread.
        transaction.commit();
    }

    /**
     * 清除掉所有的选中状态。
     */
    private void clearSelection() {
        timerBtn.setTextColor(Color.parseColor("#ffffffff"));
        lpsBtn.setTextColor(Color.parseColor("#ffffffff"));
        spsBtn.setTextColor(Color.parseColor("#ffffffff"));
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     * 
     * @param transaction
     *            用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        // A fragment still null was never added, so there is nothing to hide.
        if (timerFragment != null) {
            transaction.hide(timerFragment);
        }
        if (lpsFragment != null) {
            transaction.hide(lpsFragment);
        }
        if (spsFragment != null) {
            transaction.hide(spsFragment);
        }
    }
}
