package com.model;

import java.util.ArrayList;
import java.util.List;

/** One page of the balance's changes (/Finance/scoreList). */
public class Expense {
    private List<Score> scoreList = new ArrayList<>();

    public List<Score> getScoreList() {
        return scoreList;
    }

    public static class Score {
        /** When, in milliseconds. */
        private long spendTime;
        /** 1 spent, otherwise topped up. */
        private int objectType;
        private String score;

        public long getSpendTime() {
            return spendTime;
        }

        public int getObjectType() {
            return objectType;
        }

        public String getScore() {
            return score;
        }
    }
}
