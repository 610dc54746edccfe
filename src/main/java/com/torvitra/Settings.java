/*
 * Holds string constants that settings code uses, including the bell choices.
 */
package com.torvitra;

public class Settings {

    public static final String NAME = "settings";
    public static final String PRIVACY = "privacy";
    public static final String FORGET = "forget";
    public static final String BELL = "bell";
    /**
     * The same prefix that begins every entry in BELLS.
     */
    public static final String PATH = "android.resource://com.fenrozo.siping.TorviTra/";
    /**
     * Each entry is PATH followed by a number, and index i here matches index i in BELL_NAME; both
     * arrays have nine entries.
     */
    public static final String[] BELLS = {
            "android.resource://com.fenrozo.siping.TorviTra/2131099656",
            "android.resource://com.fenrozo.siping.TorviTra/2131099655",
            "android.resource://com.fenrozo.siping.TorviTra/2131099648",
            "android.resource://com.fenrozo.siping.TorviTra/2131099654",
            "android.resource://com.fenrozo.siping.TorviTra/2131099649",
            "android.resource://com.fenrozo.siping.TorviTra/2131099650",
            "android.resource://com.fenrozo.siping.TorviTra/2131099651",
            "android.resource://com.fenrozo.siping.TorviTra/2131099652",
            "android.resource://com.fenrozo.siping.TorviTra/2131099653"};
    /**
     * Display names in the same order as BELLS, so the two arrays must change together.
     */
    public static final String[] BELL_NAME = {"三全音", "三全音（加长版）", "默认铃声", "默认铃声（加长版）", "铃声1", "铃声2", "铃声3", "铃声4", "铃声5"};
}
