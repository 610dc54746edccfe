/*
 * Hosts two fragments in one frame layout and lets a radio group switch between them. initView
 * adds both fragments once and hides the list fragment, so the add fragment is what shows first;
 * when the screen is rebuilt (a rotation or a restore), it takes back the two the system restored.
 * After that, each radio check calls showFragment, which hides both fragments and then shows the
 * chosen one in a single transaction.
 */
package com.activity.addRemind;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.fenrozo.siping.TorviTra.R;
import com.torvitra.BaseActivity;

public class AddRemindActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    RadioGroup radioGroup;
    FragmentManager fragmentManager;
    AddRemindAddFragment addFragment;
    AddRemindAllFragment allFragment;

    /**
     * Both fragments go into the same container in one transaction, so they are created once and
     * later only shown or hidden, never rebuilt. Restored ones come back shown or hidden as they were.
     */
    public void initView(){
        radioGroup = (RadioGroup)findViewById(R.id.fragment_add_remind_radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        fragmentManager = getSupportFragmentManager();
        addFragment = (AddRemindAddFragment) fragmentManager.findFragmentByTag("add");
        allFragment = (AddRemindAllFragment) fragmentManager.findFragmentByTag("all");
        if (addFragment != null && allFragment != null)
            return;
        addFragment = new AddRemindAddFragment();
        allFragment = new AddRemindAllFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.add_remind_frameLayout,addFragment,"add");
        fragmentTransaction.add(R.id.add_remind_frameLayout,allFragment,"all");
        // Hiding the list fragment before commit leaves the add fragment as the only one visible
        // at start.
        fragmentTransaction.hide(allFragment);
        fragmentTransaction.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remind);
        initView();
    }

    /**
     * Hiding both fragments first means exactly one is visible afterwards. An unknown id falls to
     * default and leaves both hidden.
     */
    public void showFragment(int id){
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(allFragment);
        fragmentTransaction.hide(addFragment);

        switch(id) {
            case  R.id.fragment_add_remind_add:
                fragmentTransaction.show(addFragment);
                break;
            case  R.id.fragment_add_remind_all:
                fragmentTransaction.show(allFragment);
                break;
            default:
                break;
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // The checked button's view id is passed straight through, so the radio buttons' ids must
        // match the case labels in showFragment.
        showFragment(id);
    }
}
