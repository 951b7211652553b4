/*
 * Shows one of two fragments, cloud or thunder, in a single container and gives it the target
 * device addresses. onCreate reads the "mode" and "ip" extras, splits the ip string on semicolons
 * into mIp, then calls showFragment. showFragment hides whichever fragments exist, adds or reveals
 * the chosen one, and passes it mIp. Each fragment is created at most once per instance and reused
 * after that.
 */
package com.galritia.lightcontroller;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.fragment.GalritiaCloudFragment;
import com.galritia.lightcontroller.fragment.GalritiaThunderFragment;

public class GalritiaCloudThunderActivity extends GalritiaBaseActivity {

    private String[] mIp;
    private FragmentManager fragmentManager;
    private GalritiaThunderFragment thunderFragment;
    private GalritiaCloudFragment cloudFragment;
    public int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.galritia_activity_thunder_cloud);
        // A missing extra gives 0, so the cloud fragment is the default.
        mode = getIntent().getIntExtra("mode", 0);

        String ip = getIntent().getStringExtra("ip");
        Log.i("yy", "ip = "+ip);

            // Several addresses arrive as one string, for example "a;b" becomes {"a","b"}. A lone
            // or absent address is wrapped in a one-element array, which may hold null.
            if (ip!=null&&ip.contains(";")){
                mIp = ip.split(";");
            }else{
                mIp = new String[1];
                mIp[0] = ip;
            }

        fragmentManager = getFragmentManager();
        showFragment(mode);
    }


    /**
     * Any index other than 0 or 1 only hides both fragments before the commit.
     */
    public void showFragment(int index){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index){
            case 0: //cloud
                if(cloudFragment==null){
                    cloudFragment = new GalritiaCloudFragment();
                    transaction.add(R.id.galritia_thunder_cloud_fragment_container,cloudFragment);
                }else{
                    transaction.show(cloudFragment);
                }
                // setIp runs on every show, not only when the fragment is created, so the fragment
                // always gets the current address array.
                cloudFragment.setIp(mIp);
                break;
            case 1: //thunder
                if(thunderFragment==null){
                    thunderFragment = new GalritiaThunderFragment();
                    transaction.add(R.id.galritia_thunder_cloud_fragment_container,thunderFragment);
                }else{
                    transaction.show(thunderFragment);
                }
                thunderFragment.setIp(mIp);
                break;

            default:break;
        }
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction){
        if (cloudFragment!=null){
            transaction.hide(cloudFragment);
        }
        if (thunderFragment!=null){
            transaction.hide(thunderFragment);
        }
    }


}
