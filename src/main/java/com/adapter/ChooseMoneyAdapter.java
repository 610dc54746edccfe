/*
 * Lists the price options of a MoneyModel, each row showing the option's text and its price.
 * setPriceList takes the list from the model and redraws; a null model is ignored and the current
 * list stays.
 */
package com.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.model.MoneyModel;

import java.util.List;

public class ChooseMoneyAdapter extends BaseAdapter {

    Context context;

    public ChooseMoneyAdapter(Context context) {
        this.context = context;
    }

    List<MoneyModel.Price> priceList;

    @Override
    public int getCount() {
        return priceList == null ? 0 : priceList.size();
    }

    public void setPriceList(MoneyModel model) {
        if (model != null) {
            priceList = model.getPriceList();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the Price at that position, so click handlers can read the chosen option directly.
     * The position must be below getCount.
     */
    @Override
    public MoneyModel.Price getItem(int posotion) {
        return priceList.get(posotion);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Tag tag = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_choose_money, null);
            tag = new Tag();
            tag.initView(convertView);
            convertView.setTag(tag);
        } else {
            tag = (Tag) convertView.getTag();
        }

        tag.setView(priceList.get(position));

        return convertView;
    }

    /**
     * Holds the two text views of a row so they are looked up once per inflated view.
     */
    class Tag {
        TextView describe, pay;

        void initView(View view) {
            describe = (TextView) view.findViewById(R.id.money_describe);
            pay = (TextView) view.findViewById(R.id.money_pay);
        }

        void setView(MoneyModel.Price price) {
            if (price != null) {
                describe.setText(price.getPriceText());
                // The prefix character is wrapped in two small tags and parsed as HTML, so it
                // renders two steps smaller than the amount that follows.
                String money = "<small><small>\uffe5</small></small>" + price.getPrice();
                pay.setText(Html.fromHtml(money));
            }
        }
    }
}
