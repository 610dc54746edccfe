/*
 * Fixed data of the app server stand-in (AppServer): the current app version, the shop link, the
 * default medicines, the top-up prices and the drug table that /Medicine/searchMedicine filters.
 */
package com.server;

final class ServerData {
    static final String JSON = """
        {
          "version": "1.0.0",
          "forceUpdate": 1,
          "shopUrl": "http://www.vendor.example/index/shop",
          "defaultMedicines": [
            {"name": "阿司匹林肠溶片", "unit": "片"},
            {"name": "布洛芬缓释胶囊", "unit": "粒"},
            {"name": "板蓝根颗粒", "unit": "袋"}
          ],
          "prices": [
            {"price": "10", "priceText": "充值10元"},
            {"price": "30", "priceText": "充值30元"},
            {"price": "50", "priceText": "充值50元"}
          ],
          "drugs": [
            {"drugNameId": 1, "drugName": "阿司匹林肠溶片", "componentName": "阿司匹林", "avoid": "活动性溃疡病患者禁用"},
            {"drugNameId": 2, "drugName": "阿莫西林胶囊", "componentName": "阿莫西林", "avoid": "青霉素过敏者禁用"},
            {"drugNameId": 3, "drugName": "布洛芬缓释胶囊", "componentName": "布洛芬", "avoid": "孕妇及哺乳期妇女禁用"},
            {"drugNameId": 4, "drugName": "盐酸二甲双胍片", "componentName": "盐酸二甲双胍", "avoid": "肾功能不全者禁用"},
            {"drugNameId": 5, "drugName": "硝苯地平缓释片", "componentName": "硝苯地平", "avoid": "心源性休克者禁用"},
            {"drugNameId": 6, "drugName": "氯雷他定片", "componentName": "氯雷他定", "avoid": "对本品过敏者禁用"},
            {"drugNameId": 7, "drugName": "奥美拉唑肠溶胶囊", "componentName": "奥美拉唑", "avoid": "对本品过敏者禁用"}
          ]
        }
        """;

    private ServerData() {
    }
}
