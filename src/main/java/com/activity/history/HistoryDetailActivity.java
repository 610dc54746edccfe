/*
 * Shows the medication records of one history entry. The patient name, taking time and date time
 * arrive as intent extras, and the default Realm is opened in onCreate and closed in onDestroy.
 * getMedicineHistory then looks up the matching History record and hands it, with the date, to the
 * HistoryDetailAdapter behind the list.
 */
package com.activity.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.HistoryDetailAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.util.TimeUtil;
import com.torvitra.BaseActivity;

import io.realm.Realm;

import java.util.Date;

import realm.manager.History;

public class HistoryDetailActivity extends BaseActivity {
    HistoryDetailAdapter historyDetailAdapter;

    long takingTime;
    Date dateTime;
    String patientName;

    Realm realm;

    ListView listView;

    TextView name,time;

    History history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        Intent intent = getIntent();
        if(intent != null){
            // Falls back to the current time when the extra is absent. The value is a millisecond
            // count that getMedicineHistory wraps in a Date to match the stored takingTime field.
            takingTime = intent.getLongExtra("takingTime", System.currentTimeMillis());
            patientName = intent.getStringExtra("patientName");
            dateTime = (Date)intent.getSerializableExtra("dateTime");
        }
        // The instance must be open before getMedicineHistory runs at the end of onCreate;
        // onDestroy closes it.
        realm = Realm.getDefaultInstance();
        listView = (ListView) findViewById(R.id.history_detail_listView);
        name = (TextView)findViewById(R.id.history_detail_name);
        time = (TextView)findViewById(R.id.history_detail_time);
        name.setText(patientName);
        time.setText(TimeUtil.getDateYearToM(dateTime.getTime()));
        historyDetailAdapter = new HistoryDetailAdapter(this);
        TextView title = (TextView)findViewById(R.id.text_title);
        title.setText(patientName+"的提醒");

        Button imageTitleRight = (Button) findViewById(R.id.image_title_right);
        imageTitleRight.setVisibility(View.GONE);

        listView.setAdapter(historyDetailAdapter);
        // Runs after setAdapter, so the adapter that receives the record is the one already
        // attached to the list.
        getMedicineHistory();
        setPageName("ztx_page_history_detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    public void getMedicineHistory(){

        realm.beginTransaction();
        // Both fields must match exactly. findFirst yields the first match or null when there is
        // none, and that result is passed straight to the adapter.
        history = realm.where(History.class).equalTo("takingTime", new Date(takingTime)).equalTo("patientName", patientName).findFirst();
        historyDetailAdapter.setHistory(history, dateTime);
        realm.commitTransaction();

    }
}
