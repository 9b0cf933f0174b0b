/*
 * Exercises ConsumerManager against the configured database, reading results back through Rows.
 * Positional messages for logType 0 go to behavior_log as user_id###action###amount###visit_time,
 * with times in epoch milliseconds. JSON messages are matched to columns by name. Some tests
 * change CommonConfig's live map or arrays and put the old value back afterwards.
 */
package com.ai.ipu.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.consumer.common.ConsumerManager;
import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.database.entity.ColumnEntity;
import com.ai.ipu.database.entity.TableEntity;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConsumerManagerTest {
    /**
     * Rows are never deleted, so each run's user ids start with this prefix to keep earlier runs'
     * rows out of the queries.
     */
    private static final String RUN = "m" + System.currentTimeMillis();

    /** action, amount, visit_time in epoch seconds, and whether create_time is now. */
    private static List<List<String>> behaviorRows(String userId) throws Exception {
        // The last column is 1 when create_time lies within 60 seconds of the database clock.
        return Rows.of("select action, amount, unix_timestamp(visit_time), abs(unix_timestamp(create_time) - unix_timestamp()) < 60"
                + " from behavior_log where user_id = ?", userId);
    }

    @Test
    void storesMessageByPosition() throws Exception {
        // A visit_time of 1700000000000 ms is read back as 1700000000 seconds.
        ConsumerManager.saveBehaviorLog(0, RUN + "a###click###12###1700000000000");
        assertEquals(List.of(List.of("click", "12", "1700000000", "1")), behaviorRows(RUN + "a"));
    }

    @Test
    void cutsVarcharToColumnSizeAndStoresNonPositiveTimeAsNull() throws Exception {
        // ACTION is VARCHAR(10), so abcdefghijkl keeps its first ten characters. A visit_time of 0
        // is stored as null.
        ConsumerManager.saveBehaviorLog(0, RUN + "b###abcdefghijkl###1###0");
        assertEquals(List.of(Arrays.asList("abcdefghij", "1", null, "1")), behaviorRows(RUN + "b"));
    }

    @Test
    void storesNoRowForTooFewFieldsOrUnknownColumn() throws Exception {
        ConsumerManager.saveBehaviorLog(0, RUN + "c###click");
        // A column missing from behavior_log stores nothing and does not throw.
        ConsumerManager.saveBehaviorLog(new String[] {RUN + "c", "x"}, new String[] {"user_id", "no_such"}, "create_time", "behavior_log");
        assertEquals(List.of(), behaviorRows(RUN + "c"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void storesTrailingEmptyField() throws Exception {
        Map<String, Object> proMap = (Map<String, Object>) CommonConfig.getProMap();
        // Narrows the behavior layout to two fields, so RUNe### gives an empty action and no
        // amount or visit_time.
        Object style = proMap.put("message.style.behavior", "user_id###action");
        ConsumerManager.saveBehaviorLog(0, RUN + "e###");
        proMap.put("message.style.behavior", style);
        assertEquals(List.of(Arrays.asList("", null, null, "1")), behaviorRows(RUN + "e"));
    }

    @Test
    void throwsWhenTheDatabaseRefusesTheRow() throws Exception {
        // The database refuses x as an amount, so the save throws IllegalStateException and no row
        // is left.
        assertThrows(IllegalStateException.class, () -> ConsumerManager.saveBehaviorLog(0, RUN + "f###click###x###1700000000000"));
        assertEquals(List.of(), behaviorRows(RUN + "f"));
    }

    @Test
    void storesJsonMessageByNameInAnyCase() throws Exception {
        JSONObject message = new JSONObject();
        message.put("userId", RUN + "d");
        message.put("action", "view");
        message.put("AMOUNT", 3);
        message.put("visit_time", 1700000000000L);
        // The keys userId, action and AMOUNT meet the columns user_id, ACTION and Amount: names
        // match across case and across camel or underscore form.
        ConsumerManager.saveBehaviorLog(message, new String[] {"user_id", "ACTION", "Amount", "visit_time"}, "create_time", "behavior_log");
        assertEquals(List.of(List.of("view", "3", "1700000000", "1")), behaviorRows(RUN + "d"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void refusesInvalidConsumerConfig() throws Exception {
        assertFalse(ConsumerManager.isInvalidConsumerConfig(1));
        assertTrue(ConsumerManager.isInvalidConsumerConfig(2));
        Map<String, Object> proMap = (Map<String, Object>) CommonConfig.getProMap();
        Object style = proMap.put("message.style.login", "");
        assertTrue(ConsumerManager.isInvalidConsumerConfig(1));
        proMap.put("message.style.login", style);
        String[] tables = CommonConfig.getTables();
        // getTables hands out the live array, so this write changes what the check sees.
        tables[1] = "";
        assertTrue(ConsumerManager.isInvalidConsumerConfig(1));
        tables[1] = "login_log";
        Field field = CommonConfig.class.getDeclaredField("tables");
        field.setAccessible(true);
        // A three-entry tables array with login_log still at index 1 also fails the check, so the
        // check looks beyond that one entry.
        field.set(null, new String[] {"behavior_log", "login_log", "other_log"});
        assertTrue(ConsumerManager.isInvalidConsumerConfig(1));
        field.set(null, tables);
    }

    @Test
    void convertsNames() {
        assertEquals("user_id", ConsumerManager.camelToSeparator("userId", '_'));
        assertEquals("userId", ConsumerManager.separatorToCamel("USER_ID", '_'));
    }

    @Test
    void readsTableColumnsFromDatabaseOnce() {
        TableEntity table = ConsumerManager.getTableColumnsByTableName("behavior_log");
        ColumnEntity action = table.getColumns().get("ACTION");
        assertEquals(Types.VARCHAR, action.getType());
        assertEquals(10, action.getSize());
        assertEquals(Types.TIMESTAMP, table.getColumns().get("VISIT_TIME").getType());
        // A second call returns the same instance, so a table's columns are read from the database
        // once and kept.
        assertSame(table, ConsumerManager.getTableColumnsByTableName("behavior_log"));
    }
}
