package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import realm.manager.History;
import realm.manager.MedicineHistory;

/**
 * Managed proxy for History: every field read and write goes straight to the backing table row
 * through proxyState, so the object is only usable while its Realm is open and valid.
 */
public class HistoryRealmProxy extends History
    implements RealmObjectProxy, HistoryRealmProxyInterface {

    /**
     * Resolves the three column indices once per schema. getValidColumnIndex is called for each
     * field, and the map is keyed by field name so index lookups can be done by name.
     */
    static final class HistoryColumnInfo extends ColumnInfo {

        public final long patientNameIndex;
        public final long medicineItemRealmListIndex;
        public final long takingTimeIndex;

        HistoryColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(3);
            this.patientNameIndex = getValidColumnIndex(path, table, "History", "patientName");
            indicesMap.put("patientName", this.patientNameIndex);
            this.medicineItemRealmListIndex = getValidColumnIndex(path, table, "History", "medicineItemRealmList");
            indicesMap.put("medicineItemRealmList", this.medicineItemRealmListIndex);
            this.takingTimeIndex = getValidColumnIndex(path, table, "History", "takingTime");
            indicesMap.put("takingTime", this.takingTimeIndex);

            setIndicesMap(indicesMap);
        }

    }
    private final HistoryColumnInfo columnInfo;
    private final ProxyState proxyState;
    private RealmList<MedicineHistory> medicineItemRealmListRealmList;
    /**
     * Fixed, unmodifiable field order matching the column order created in initTable and counted
     * in validateTable.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("patientName");
        fieldNames.add("medicineItemRealmList");
        fieldNames.add("takingTime");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The cast means a ColumnInfo of any other subclass fails here with ClassCastException.
     */
    HistoryRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (HistoryColumnInfo) columnInfo;
        this.proxyState = new ProxyState<History>(History.class, this);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$patientName() {
        // Every accessor first checks that the Realm is still valid, so reads and writes on a
        // closed or wrong-thread instance throw rather than touch the row.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.patientNameIndex);
    }

    @Override
    public void realmSet$patientName(String value) {
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.patientNameIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.patientNameIndex, value);
        }
    }

    /**
     * Returns a RealmList view over the row's link list. It is built once and cached, so later
     * calls return the same live list object.
     */
    @Override
    @SuppressWarnings("cast")
    public RealmList<MedicineHistory> realmGet$medicineItemRealmList() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (medicineItemRealmListRealmList != null) {
            return medicineItemRealmListRealmList;
        } else {
            LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.medicineItemRealmListIndex);
            medicineItemRealmListRealmList = new RealmList<MedicineHistory>(MedicineHistory.class, linkView, proxyState.getRealm$realm());
            return medicineItemRealmListRealmList;
        }
    }

    @Override
    public void realmSet$medicineItemRealmList(RealmList<MedicineHistory> value) {
        proxyState.getRealm$realm().checkIfValid();
        LinkView links = proxyState.getRow$realm().getLinkList(columnInfo.medicineItemRealmListIndex);
        links.clear();
        // A null value leaves the link list empty rather than null, because a list column cannot
        // hold null.
        if (value == null) {
            return;
        }
        // Only managed, valid objects from this same Realm instance can be linked, since links
        // store the row index and a row index is meaningful only within one file.
        for (RealmModel linkedObject : (RealmList<? extends RealmModel>) value) {
            if (!(RealmObject.isValid(linkedObject))) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (((RealmObjectProxy)linkedObject).realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm()) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.add(((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getIndex());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public Date realmGet$takingTime() {
        proxyState.getRealm$realm().checkIfValid();
        // The null check must come first, because the date column is nullable and a null cell has
        // no date to read.
        if (proxyState.getRow$realm().isNull(columnInfo.takingTimeIndex)) {
            return null;
        }
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.takingTimeIndex);
    }

    @Override
    public void realmSet$takingTime(Date value) {
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.takingTimeIndex);
        } else {
            proxyState.getRow$realm().setDate(columnInfo.takingTimeIndex, value);
        }
    }

    /**
     * Creates the History table on first use and returns the existing one otherwise. The
     * MedicineHistory table is created first if absent, because the link column needs its target
     * table to exist.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_History")) {
            Table table = transaction.getTable("class_History");
            table.addColumn(RealmFieldType.STRING, "patientName", true);
            if (!transaction.hasTable("class_MedicineHistory")) {
                MedicineHistoryRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "medicineItemRealmList", transaction.getTable("class_MedicineHistory"));
            table.addColumn(RealmFieldType.DATE, "takingTime", true);
            // An empty name sets no primary key, so rows are never deduplicated on insert.
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_History");
    }

    /**
     * Checks that the stored table matches this class exactly: 3 columns, each field with its
     * expected type and nullability, and the list column pointing at the MedicineHistory schema.
     * Any mismatch throws RealmMigrationNeededException instead of opening the file.
     */
    public static HistoryColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_History")){
            throw new RealmMigrationNeededException(transaction.getPath(), "The History class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_History");
        if (table.getColumnCount() != 3) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 3 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 3; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because the nullability and link-target checks need
        // the resolved column indices.
        final HistoryColumnInfo columnInfo = new HistoryColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("patientName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'patientName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("patientName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'patientName' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.patientNameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'patientName' is required. Either set @Required to field 'patientName' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("medicineItemRealmList")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'medicineItemRealmList'");
        }
        if (columnTypes.get("medicineItemRealmList") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'MedicineHistory' for field 'medicineItemRealmList'");
        }
        if (!transaction.hasTable("class_MedicineHistory")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_MedicineHistory' for field 'medicineItemRealmList'");
        }
        Table table_2 = transaction.getTable("class_MedicineHistory");
        if (!table.getLinkTarget(columnInfo.medicineItemRealmListIndex).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'medicineItemRealmList': '" + table.getLinkTarget(columnInfo.medicineItemRealmListIndex).getName() + "' expected - was '" + table_2.getName() + "'");
        }
        if (!columnTypes.containsKey("takingTime")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'takingTime' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("takingTime") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'takingTime' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.takingTimeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'takingTime' is required. Either set @Required to field 'takingTime' or migrate using RealmObjectSchema.setNullable().");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_History";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Always creates a new row; the update flag is only passed on to the nested MedicineHistory
     * items. A key missing from the JSON leaves that field at its default, while an explicit null
     * clears it.
     */
    @SuppressWarnings("cast")
    public static History createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        History obj = realm.createObject(History.class);
        if (json.has("patientName")) {
            if (json.isNull("patientName")) {
                ((HistoryRealmProxyInterface) obj).realmSet$patientName(null);
            } else {
                ((HistoryRealmProxyInterface) obj).realmSet$patientName((String) json.getString("patientName"));
            }
        }
        if (json.has("medicineItemRealmList")) {
            if (json.isNull("medicineItemRealmList")) {
                ((HistoryRealmProxyInterface) obj).realmSet$medicineItemRealmList(null);
            } else {
                ((HistoryRealmProxyInterface) obj).realmGet$medicineItemRealmList().clear();
                JSONArray array = json.getJSONArray("medicineItemRealmList");
                for (int i = 0; i < array.length(); i++) {
                    MedicineHistory item = MedicineHistoryRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((HistoryRealmProxyInterface) obj).realmGet$medicineItemRealmList().add(item);
                }
            }
        }
        if (json.has("takingTime")) {
            if (json.isNull("takingTime")) {
                ((HistoryRealmProxyInterface) obj).realmSet$takingTime(null);
            } else {
                // takingTime may be a date string parsed by JsonUtils or a number taken as epoch
                // milliseconds, for example 0 gives 1970-01-01T00:00:00Z.
                Object timestamp = json.get("takingTime");
                if (timestamp instanceof String) {
                    ((HistoryRealmProxyInterface) obj).realmSet$takingTime(JsonUtils.stringToDate((String) timestamp));
                } else {
                    ((HistoryRealmProxyInterface) obj).realmSet$takingTime(new Date(json.getLong("takingTime")));
                }
            }
        }
        return obj;
    }

    /**
     * Streams a single JSON object into a new row. Unknown keys are skipped, so extra fields in
     * the input do not cause an error.
     */
    public static History createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        History obj = realm.createObject(History.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("patientName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((HistoryRealmProxyInterface) obj).realmSet$patientName(null);
                } else {
                    ((HistoryRealmProxyInterface) obj).realmSet$patientName((String) reader.nextString());
                }
            } else if (name.equals("medicineItemRealmList")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((HistoryRealmProxyInterface) obj).realmSet$medicineItemRealmList(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        MedicineHistory item = MedicineHistoryRealmProxy.createUsingJsonStream(realm, reader);
                        ((HistoryRealmProxyInterface) obj).realmGet$medicineItemRealmList().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("takingTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((HistoryRealmProxyInterface) obj).realmSet$takingTime(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    // Negative numeric timestamps are ignored and leave takingTime unset, for
                    // example -5 is dropped while 0 is stored.
                    if (timestamp > -1) {
                        ((HistoryRealmProxyInterface) obj).realmSet$takingTime(new Date(timestamp));
                    }
                } else {
                    ((HistoryRealmProxyInterface) obj).realmSet$takingTime(JsonUtils.stringToDate((String) reader.nextString()));
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Objects owned by a Realm on another thread are rejected. Objects already managed by a Realm
     * with the same path are returned as they are, without copying.
     */
    public static History copyOrUpdate(Realm realm, History object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * The new object is put in the cache before its children are copied, so cyclic or shared
     * references resolve to the same copy instead of recursing forever.
     */
    public static History copy(Realm realm, History newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        History realmObject = realm.createObject(History.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);

        ((HistoryRealmProxyInterface) realmObject).realmSet$patientName(((HistoryRealmProxyInterface) newObject).realmGet$patientName());

        RealmList<MedicineHistory> medicineItemRealmListList = ((HistoryRealmProxyInterface) newObject).realmGet$medicineItemRealmList();
        if (medicineItemRealmListList != null) {
            RealmList<MedicineHistory> medicineItemRealmListRealmList = ((HistoryRealmProxyInterface) realmObject).realmGet$medicineItemRealmList();
            for (int i = 0; i < medicineItemRealmListList.size(); i++) {
                MedicineHistory medicineItemRealmListItem = medicineItemRealmListList.get(i);
                MedicineHistory cachemedicineItemRealmList = (MedicineHistory) cache.get(medicineItemRealmListItem);
                if (cachemedicineItemRealmList != null) {
                    medicineItemRealmListRealmList.add(cachemedicineItemRealmList);
                } else {
                    medicineItemRealmListRealmList.add(MedicineHistoryRealmProxy.copyOrUpdate(realm, medicineItemRealmListList.get(i), update, cache));
                }
            }
        }

        ((HistoryRealmProxyInterface) realmObject).realmSet$takingTime(((HistoryRealmProxyInterface) newObject).realmGet$takingTime());
        return realmObject;
    }

    /**
     * Builds an unmanaged copy down to maxDepth. Below that depth null is returned, and at
     * maxDepth itself the list field is set to null rather than copied.
     */
    public static History createDetachedCopy(History realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        History unmanagedObject;
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (History)cachedObject.object;
            }
            unmanagedObject = (History)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            unmanagedObject = new History();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        }
        ((HistoryRealmProxyInterface) unmanagedObject).realmSet$patientName(((HistoryRealmProxyInterface) realmObject).realmGet$patientName());

        if (currentDepth == maxDepth) {
            ((HistoryRealmProxyInterface) unmanagedObject).realmSet$medicineItemRealmList(null);
        } else {
            RealmList<MedicineHistory> managedmedicineItemRealmListList = ((HistoryRealmProxyInterface) realmObject).realmGet$medicineItemRealmList();
            RealmList<MedicineHistory> unmanagedmedicineItemRealmListList = new RealmList<MedicineHistory>();
            ((HistoryRealmProxyInterface) unmanagedObject).realmSet$medicineItemRealmList(unmanagedmedicineItemRealmListList);
            int nextDepth = currentDepth + 1;
            int size = managedmedicineItemRealmListList.size();
            for (int i = 0; i < size; i++) {
                MedicineHistory item = MedicineHistoryRealmProxy.createDetachedCopy(managedmedicineItemRealmListList.get(i), nextDepth, maxDepth, cache);
                unmanagedmedicineItemRealmListList.add(item);
            }
        }

        ((HistoryRealmProxyInterface) unmanagedObject).realmSet$takingTime(((HistoryRealmProxyInterface) realmObject).realmGet$takingTime());
        return unmanagedObject;
    }

    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("History = [");
        stringBuilder.append("{patientName:");
        stringBuilder.append(realmGet$patientName() != null ? realmGet$patientName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{medicineItemRealmList:");
        // Only the list size is printed, so toString does not walk the linked objects.
        stringBuilder.append("RealmList<MedicineHistory>[").append(realmGet$medicineItemRealmList().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{takingTime:");
        stringBuilder.append(realmGet$takingTime() != null ? realmGet$takingTime() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Identity is the Realm path, table name and row index, the same fields compared in equals.
     * Two proxies for one row are therefore equal and hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XOR of its high and low halves.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryRealmProxy aHistory = (HistoryRealmProxy)o;
        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aHistory.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aHistory.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getIndex() != aHistory.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }
}
