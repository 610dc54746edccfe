/*
 * Nested value classes follow the reply's shape: a top object with lists of patients, medicines,
 * medicine records and history days, plus one UserInfo. Records nest MedicineList entries, and
 * history days nest MedicineHistory entries. Fields have getters only and stay null when never
 * filled, so callers must check each list before iterating. Patient, Medicine and History share
 * simple names with the realm.manager classes, so code that uses both must qualify one of them.
 */
package com.model;

import java.util.List;

/**
 * The data of /user/download: everything the account has stored on the server, read by Gson.
 */
public class DownloadModel {
    private List<Patient> patient;
    private List<Medicine> medicine;
    private List<MedicineRecord> medicineRecord;
    private List<History> history;
    private UserInfo userInfo;

    public List<Patient> getPatient() {
        return patient;
    }

    public List<Medicine> getMedicine() {
        return medicine;
    }

    public List<MedicineRecord> getMedicineRecord() {
        return medicineRecord;
    }

    public List<History> getHistory() {
        return history;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public static class Patient {
        private String name;
        private String mobile;
        private String remarks;

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getRemarks() {
            return remarks;
        }
    }

    public static class Medicine {
        private String name;
        private String unit;
        private String avoid;

        public String getName() {
            return name;
        }

        public String getUnit() {
            return unit;
        }

        public String getAvoid() {
            return avoid;
        }
    }

    /** isRepeat and sms are 1 for yes. */
    public static class MedicineRecord {
        /**
         * recordType and status are kept as the raw ints received; no meaning is given to them
         * here.
         */
        private int recordType;
        private String createdAt;
        /**
         * The medicines of one record, each with its own name, count and takingTime.
         */
        private List<MedicineList> medicineList;
        private String patientName;
        private String advice;
        /**
         * Plain ints, so the 1-for-yes values are compared with == 1 rather than read as booleans.
         */
        private int isRepeat;
        private int sms;
        private int status;

        public int getRecordType() {
            return recordType;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public List<MedicineList> getMedicineList() {
            return medicineList;
        }

        public String getPatientName() {
            return patientName;
        }

        public String getAdvice() {
            return advice;
        }

        public int getIsRepeat() {
            return isRepeat;
        }

        public int getSms() {
            return sms;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class MedicineList {
        private String name;
        /**
         * count and takingTime are strings, not numbers, so any arithmetic on them needs parsing
         * first.
         */
        private String count;
        private String takingTime;

        public String getName() {
            return name;
        }

        public String getCount() {
            return count;
        }

        public String getTakingTime() {
            return takingTime;
        }
    }

    /** takingTime is the day ("yyyy-MM-dd"). */
    public static class History {
        private String patientName;
        private String takingTime;
        /**
         * The doses of one patient on one day, each with a taking record and a time.
         */
        private List<MedicineHistory> medicineHistory;

        public String getPatientName() {
            return patientName;
        }

        public String getTakingTime() {
            return takingTime;
        }

        public List<MedicineHistory> getMedicineHistory() {
            return medicineHistory;
        }
    }

    /** dateTime is "yyyy-MM-dd HH:mm:ss". */
    public static class MedicineHistory {
        private String takingRecord;
        private String dateTime;

        public String getTakingRecord() {
            return takingRecord;
        }

        public String getDateTime() {
            return dateTime;
        }
    }

    /** gender 1 is male, 2 female. */
    public static class UserInfo {
        private String mobile;
        private String nickName;
        private String age;
        /**
         * Reads as 0 when the reply has no gender, since an int field cannot be null.
         */
        private int gender;
        private String token;

        public String getMobile() {
            return mobile;
        }

        public String getNickName() {
            return nickName;
        }

        public String getAge() {
            return age;
        }

        public int getGender() {
            return gender;
        }

        public String getToken() {
            return token;
        }
    }
}
