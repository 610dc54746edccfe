/*
 * Holds the price list of that reply; each Price keeps both price and priceText as strings exactly
 * as received, with getters only.
 */
package com.model;

import java.util.List;

/** The top-up amounts of /Finance/priceList. */
public class MoneyModel {
    private List<Price> priceList;

    public List<Price> getPriceList() {
        return priceList;
    }

    public static class Price {
        private String price;
        private String priceText;

        public String getPrice() {
            return price;
        }

        public String getPriceText() {
            return priceText;
        }
    }
}
