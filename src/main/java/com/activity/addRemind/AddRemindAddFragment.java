/*
 * Shows four tappable tiles, each of which starts its own chooser activity. The fragment also
 * reports the page to MobclickAgent analytics: it starts the page in onResume and ends it in
 * onPause under the same name. That way every visible stretch of the fragment is recorded as one
 * page view.
 */
package com.activity.addRemind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activity.addRemind.four.FourChooseActivity;
import com.activity.addRemind.one.OneChooseActivity;
import com.activity.addRemind.three.ThreeChooseActivity;
import com.activity.addRemind.two.TwoChooseActivity;
import com.fenrozo.siping.TorviTra.R;
import com.umeng.analytics.MobclickAgent;

public class AddRemindAddFragment extends Fragment implements View.OnClickListener{
    LinearLayout one,two,three,four;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_remind_add,container,false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name here must match the one in onPause exactly, or the start and end will not pair
        // up.
        MobclickAgent.onPageStart("ztx_page_choose_mode");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ztx_page_choose_mode");
    }

    /**
     * findViewById returns null when an id is missing from the inflated layout, and then
     * setOnClickListener would throw. Each tile id must therefore exist in
     * fragment_add_remind_add.
     */
    public void initView(View view){
        one = (LinearLayout)view.findViewById(R.id.add_remind_add_one);
        one.setOnClickListener(this);
        two = (LinearLayout)view.findViewById(R.id.add_remind_add_two);
        two.setOnClickListener(this);
        three = (LinearLayout)view.findViewById(R.id.add_remind_add_three);
        three.setOnClickListener(this);
        four = (LinearLayout)view.findViewById(R.id.add_remind_add_four);
        four.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The clicked tile is picked by its view id. Each case starts a fresh Intent from the host
        // activity, and any other id is ignored.
        switch(view.getId()){
            case R.id.add_remind_add_one:
                startActivity(new Intent(getActivity(), OneChooseActivity.class));
                break;
            case R.id.add_remind_add_two:
                startActivity(new Intent(getActivity(),TwoChooseActivity.class));
                break;
            case R.id.add_remind_add_three:
                startActivity(new Intent(getActivity(),ThreeChooseActivity.class));
                break;
            case R.id.add_remind_add_four:
                startActivity(new Intent(getActivity(),FourChooseActivity.class));
                break;
            default:
                break;
        }
    }
}
