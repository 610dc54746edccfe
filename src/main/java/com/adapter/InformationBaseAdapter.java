/*
 * Backs a list that shows either medicines or patients from Realm objects, chosen by the type
 * string "medicine" or "patient". For patients it also acts as a SectionIndexer over the shared
 * ListContactsUtil letter tables. As a scroll listener, it highlights the side bar letter of the
 * first visible row while the user drags or flings. The constructor and refresh set the list, the
 * type and the patient names together, and refresh then updates the list.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.util.ListContactsUtil;
import com.view.MySideBar;

import io.realm.RealmObject;

import java.util.Collections;
import java.util.List;

import realm.manager.Medicine;
import realm.manager.Patient;

public class InformationBaseAdapter extends BaseAdapter
        implements AbsListView.OnScrollListener , SectionIndexer {
    /**
     * 仅仅起一个标识作用
     */
    private String type = "null";
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * 联系人列表
     */
    private List<RealmObject> list;

    /**
     * 病人姓名列表
     */
    private List<String> patientNameList;

    /**
     * listView滚动状态
     */
    int listViewscrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * 侧边导航栏
     */
    MySideBar mySideBar = null;

    /**
     * 构造方法
     */
    public InformationBaseAdapter(Context context, List<RealmObject> list
            , String type, List<String> patientNameList, MySideBar mySideBar) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.list = list;
        this.type = type;
        this.mySideBar = mySideBar;
        this.patientNameList = patientNameList;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    class ViewHolder {
        TextView name;
        TextView detail;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_info_fragment_info, null);

            viewHolder.detail = (TextView) convertView.findViewById(R.id.text_info_base_detail);
            viewHolder.name = (TextView) convertView.findViewById(R.id.text_info_base_name);
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.image_info_base_icon);
            // The holder is cached as the tag so recycled rows skip the three lookups.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if(type.equals("medicine")){
            viewHolder.name.setText(((Medicine) list.get(position)).getName());
            viewHolder.detail.setText(((Medicine) list.get(position)).getRemarks());
            viewHolder.icon.setImageResource(R.mipmap.icon_medicine);
        }else if(type.equals("patient")){
            // A patient row is matched by name: the position indexes patientNameList, and the
            // whole list is scanned for patients with that name. With duplicate names the last
            // match is shown, and each bound row costs one full scan.
            for(int i=0;i<list.size();i++){
                Patient patient = (Patient)list.get(i);
                if(patient.getName().equals(patientNameList.get(position))){
                    viewHolder.name.setText(patient.getName());
                    //这里病人详情填的是联系方式
                    viewHolder.detail.setText(patient.getMobile());
                    viewHolder.icon.setImageResource(R.mipmap.icon_patient);
                }
            }
        }

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The stored state is read by onScroll to tell user scrolling from other calls.
        listViewscrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (type.equals("patient")) {
            if (getCount() > 0) {
                // The side bar is recoloured only while the user drags or flings, not when
                // onScroll fires with the list idle.
                if (listViewscrollState == SCROLL_STATE_TOUCH_SCROLL || listViewscrollState == SCROLL_STATE_FLING) {
                    int section = getSectionForPosition(firstVisibleItem);
                    mySideBar.setColorWhenListViewScrolling(section);
                }
            }
        }
    }

    /**
     * 获取当前字母的索引位置
     *
     * @param section 字母
     * @return
     */
    @Override
    public int getPositionForSection(int section) {
        // A section outside the position table gives -1.
        if (section >= 0 && section < ListContactsUtil.indexPositionList.size()) {
            return ListContactsUtil.indexPositionList.get(section);
        }
        return -1;
    }

    /**
     * 根据索引位置获取字母
     *
     * @param position 索引位置
     * @return
     */
    @Override
    public int getSectionForPosition(int position) {
        if (position >= 0 && position < patientNameList.size()) {
            // indexPositionList holds each letter's starting row in ascending order. On a miss,
            // binarySearch returns minus the insertion point minus one, so -index-2 picks the
            // letter whose block contains the row. For example, with starts [0, 3, 7] and position
            // 5, the search returns -3, and 3-2 gives section 1.
            int index = Collections.binarySearch(ListContactsUtil.indexPositionList,
                    position);
            return index >= 0 ? index : -index - 2;
        }
        return -1;
    }

    /**
     * 获取索引字母数组（用于生成侧边导航栏）
     *
     * @return 索引字母数组
     */
    @Override
    public Object[] getSections() {
        // The letters come from the shared ListContactsUtil.AbcList, not from this adapter's own
        // list.
        return ListContactsUtil.AbcList.toArray();
    }

    /**
     * 刷新数据
     */
    public void refresh(List<RealmObject> list, String type, List<String>patientNameList) {
        this.list = list;
        this.type = type;
        this.patientNameList = patientNameList;
        this.notifyDataSetChanged();
    }
}
