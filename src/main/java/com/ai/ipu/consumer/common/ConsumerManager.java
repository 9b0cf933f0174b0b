/*
 * Builds SQL insert statements with named #{...} parameters from consumed log messages and runs
 * them against the configured data source. A '###'-separated string is matched by position to the
 * column list configured for the topic, while a JSON object gives values looked up by column name;
 * both paths meet in prepareInsert, which builds the column list, the values list and the
 * parameter map in step. Each value is shaped by its column's JDBC type, read from table metadata
 * cached per table name. Every insert also writes the current epoch-millisecond time into a date
 * column, then executeInsert commits or rolls back all sessions.
 */
package com.ai.ipu.consumer.common;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.database.dao.impl.SqlDao;
import com.ai.ipu.database.entity.ColumnEntity;
import com.ai.ipu.database.entity.TableEntity;
import com.ai.ipu.database.uitl.TableManager;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConsumerManager {
    
    private final static ILogger LOGGER = IpuLoggerFactory.createLogger(ConsumerManager.class);
    
    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    
    /**
     * Matches an optional minus sign followed by digits only, so "1700" and "-5" match but "1.5",
     * "12a" and "" do not.
     */
    private static final String NUMBER_REG = "-?\\d+";
    
    /**
     * Filled on first lookup of each table in getTableColumnsByTableName and never cleared, so a
     * table's column metadata is read once per process.
     */
    private static Map<String,TableEntity> tableEntityMap = new HashMap<>();

    private ConsumerManager() {
    }

    /**
     * 校验队列配置是否一致
     * @param logType 日志类别
     * @return true：配置无效，false：配置有效
     */
    public static boolean isInvalidConsumerConfig(int logType) {
        String[] topics = CommonConfig.getTopics();
        String[] tables = CommonConfig.getTables();
        // This length check has to come first, because every later step indexes the topic and
        // table arrays by logType.
        if(logType >= topics.length || logType >= tables.length){
            LOGGER.error("日志类别与数据库表列表不相符，请检查配置文件common");
            return true;
        }
        String messageStyle = CommonConfig.getMessageStyle(CommonConfig.getTopics()[logType]);
        if(StringUtils.isEmpty(messageStyle)){
            LOGGER.error("消息格式为空，请检查配置文件common");
            return true;
        }
        if(StringUtils.isEmpty(CommonConfig.getTables()[logType])){
            LOGGER.error("消息对应的数据库表为空，请检查配置文件common");
            return true;
        }
        // A length mismatch between the two lists is only reported once the checks for this one
        // log type have passed.
        if(topics.length != tables.length){
            LOGGER.error("topic列表和数据库表列表不相符，请检查配置文件common");
            return true;
        }
        return false;
    }
    
    
    /**
     * 保存消息到消息表中
     * @param logType 日志类别
     * @param message 消息
     */
    public static void saveBehaviorLog(int logType , String message) {
        saveBehaviorLog(logType, message, "create_time");
    }
    
    /**
     * 保存消息到消息表中
     * @param logType 日志类别
     * @param message 消息
     * @param dateColumn 消费时间字段名
     */
    public static void saveBehaviorLog(int logType , String message, String dateColumn) {
        // The limit -1 keeps trailing empty fields, so "a###" gives the values "a" and "".
        String[] messages = message.split("###", -1);
        // Unlike the message, the column style is split without a limit, so trailing empty column
        // names are dropped. The loop in prepareInsert runs over columns, so extra message values
        // are ignored. Missing ones fail: with columns "x###y###z" and message "a###b", index 2
        // throws, the error is logged and nothing is inserted.
        String columnStr = CommonConfig.getMessageStyle(CommonConfig.getTopics()[logType]);
        String[] columns = columnStr.split("###");
        String tableName = CommonConfig.getTables()[logType];
        saveBehaviorLog(messages,columns,dateColumn,tableName);
    }
    
    
    /**
     * @param messages 消息列表
     * @param columns 字段列表
     * @param dateColumn 消费时间字段名
     * @param tableName 表名
     */
    public static void saveBehaviorLog(String[] messages , String[] columns, String dateColumn, String tableName) {
        // A null result means a conversion error that has already been logged; the message is
        // dropped without an exception reaching the caller.
        PrepareInsert prepareInsert = prepareInsert(messages,columns,dateColumn,tableName);
        if(prepareInsert!=null) {
            executeInsert(prepareInsert.getSql(), prepareInsert.getValueSql(), prepareInsert.getParam());
        }
    }
    
    /**
     * @param dataJson 消息数据
     * @param columns 字段列表
     * @param dateColumn 消费时间字段名
     * @param tableName 表名
     */
    public static void saveBehaviorLog(JSONObject dataJson , String[] columns, String dateColumn, String tableName) {
        PrepareInsert prepareInsert = prepareInsert(dataJson,columns,dateColumn,tableName);
        if(prepareInsert!=null) {
            executeInsert(prepareInsert.getSql(), prepareInsert.getValueSql(), prepareInsert.getParam());
        }
    }
    
    /**
     * Accepts either a positional String[] (flag 0) or a JSONObject looked up by column name (flag
     * 1); any other type is logged and yields null.
     */
    private static PrepareInsert prepareInsert(Object sourceData , String[] columns, String dateColumn, String tableName) {
        StringBuilder sql = new StringBuilder();
        StringBuilder valueSql = new StringBuilder();
        Map<String, Object> param = new HashMap<>(DEFAULT_INITIAL_CAPACITY);
        JSONObject sourceDataJson = null;
        String[] sourceDataArray = null;
        int flag ;
        if(sourceData instanceof String[]){
            sourceDataArray = (String[])sourceData;
            flag =0;
        } else if(sourceData instanceof JSONObject){
            sourceDataJson = (JSONObject)sourceData;
            flag =1;
        }else {
            LOGGER.error("Unsupported Source Data.");
            return null;
        }
        // Table and column names are placed into the SQL text as they are; only the values go
        // through #{} parameters.
        sql.append("insert into ").append(tableName).append(" (");
        valueSql.append(" values (");
        Object value = null;
        String columnName = null;
        for (int i = 0; i < columns.length; i++) {
            try {
                columnName = columns[i];
                sql.append(columnName).append(",");
                if(flag==0){
                    value = sourceDataArray[i];
                }else{
                    value = getValue(sourceDataJson, columnName);
                }
                value = convertValueAndValueSql(valueSql, value, columnName, tableName);
                 
                // The key is trimmed to match the trimmed placeholder name written by
                // convertValueAndValueSql, while the column list above keeps the name untrimmed.
                param.put(columnName.trim(), value);
            } catch (Exception e) {
                LOGGER.error("数据转换异常。" + columnName + "[" + value + "]", e);
                return null;
            }
        }
        sql.append(dateColumn).append(")");
        // The date parameter holds milliseconds, so dividing by 1000 gives the seconds
        // FROM_UNIXTIME expects, e.g. 1700000000000 becomes 1700000000.
        valueSql.append("FROM_UNIXTIME(#{").append(dateColumn).append("}/1000,'%Y-%m-%d %H:%i:%s'))");
        param.put(dateColumn, System.currentTimeMillis());
        return new PrepareInsert(sql.toString(),valueSql.toString(),param);
    }
    
    private static Object convertValueAndValueSql(StringBuilder valueSql,Object value, String columnName, String tableName) {
        // Metadata columns are keyed by upper-case name; if the table or column is not found, this
        // lookup or the next line throws, and prepareInsert handles that as a conversion error.
        ColumnEntity columnEntity = getTableColumnsByTableName(tableName).getColumns().get(columnName.toUpperCase());
        int type = columnEntity.getType();
        int size = columnEntity.getSize();
        boolean varcharFlag = (type == Types.VARCHAR || type==Types.LONGVARCHAR)&&value!=null;
        // A TIMESTAMP value is treated as epoch milliseconds only when it is all digits; a
        // non-numeric timestamp falls through to the plain placeholder branch and is passed
        // unchanged.
        if (value!=null && type == Types.TIMESTAMP && value.toString().matches(NUMBER_REG) ) {
            valueSql.append("FROM_UNIXTIME(#{").append(columnName.trim()).append("}/1000,'%Y-%m-%d %H:%i:%s')").append(",");
          //时间格式的字段不大于0需要转为null
          value = Long.parseLong(value.toString())<=0?null:value;
        }else if (varcharFlag) {
            valueSql.append("#{").append(columnName.trim()).append("}").append(",");
            // Cuts text to the column size in characters: with size 5, "abcdefg" becomes "abcde".
            value = value.toString().length()>size?value.toString().substring(0, size):value.toString();
        } else {
            valueSql.append("#{").append(columnName.trim()).append("}").append(",");
        }
        return value;
    }
    
  //依次按原名、大写、小写、驼峰形式查找字段值
    private static Object getValue(JSONObject sourceDataJson, String columnName) {
        Object value ;
        if (sourceDataJson.containsKey(columnName)) {
            value = sourceDataJson.get(columnName);
        } else if (sourceDataJson.containsKey(columnName.toUpperCase())) {
            value = sourceDataJson.get(columnName.toUpperCase());
        } else if (sourceDataJson.containsKey(columnName.toLowerCase())) {
            value = sourceDataJson.get(columnName.toLowerCase());
        } else {
            // As a last resort the snake_case name is turned into camelCase, e.g. "user_id"
            // becomes "userId"; if that key is also absent, get returns null and null is inserted.
            value =sourceDataJson.get(separatorToCamel(columnName,'_'));
        }
        return value;
    }
    
    /**
     * Commits or rolls back every open session, not only this insert's. A failure is rolled back and
     * thrown on to the caller, so that the message is not taken as stored.
     */
    private static void executeInsert(String sql, String valueSql, Map<String, Object> param) {
        try {
            // A new SqlDao is created for each insert, using the data source name from
            // configuration.
            SqlDao dao = new SqlDao(CommonConfig.getDataSource());
            LOGGER.debug("sql=" + sql + " " + valueSql);
            int result = dao.executeUpdate(sql + valueSql, param);
            LOGGER.debug("result=" + result);
            // 提交所有数据库的事务
            SqlSessionManager.commitAll();
        } catch (Exception e) {
            // 回滚所有数据库的事务
            SqlSessionManager.rollbackAll();
            LOGGER.error(e.getMessage(), e);
            throw new IllegalStateException("保存消息失败", e);
        }
    }
    
    public static TableEntity getTableColumnsByTableName(String tableName) {
        // The null check means a table whose lookup failed is tried again on each later call
        // instead of being cached as missing.
        if (null == tableEntityMap.get(tableName)) {
            try {
                String connName = CommonConfig.getDataSource();
                TableEntity tableEntity = TableManager.takeTableEntity(connName, tableName);
                tableEntityMap.put(tableName, tableEntity);
            } catch (Exception e) {
                LOGGER.error("根据表名获取表结构异常，表名：" + tableName, e);
            }
        }

        return tableEntityMap.get(tableName);
    }
    
    /**
     * Puts the separator before each upper-case letter and lower-cases it: "userId" with '_' gives
     * "user_id", and "Id" gives "_id". Blank input returns "".
     */
    public static String camelToSeparator(String source, char separator) {
        if (source == null || "".equals(source.trim())) {
            return "";
        }
        int len = source.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = source.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append(separator);
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Letters are lower-cased unless they follow a separator, so "USER_ID" gives "userId".
     * Repeated separators act as one and a trailing one is dropped; blank input returns "".
     */
    public static String separatorToCamel(String key, char separator) {
        if (key == null || "".equals(key.trim())) {
            return "";
        }
        int len = key.length();
        StringBuilder sb = new StringBuilder(len);
        boolean isSeparator = false;
        for (int i = 0; i < len; i++) {
            char c = key.charAt(i);
            if (separator == c) {
                isSeparator = true;
            } else {
                if (isSeparator) {
                    sb.append(Character.toUpperCase(c));
                } else {
                    sb.append(Character.toLowerCase(c));
                }
                isSeparator = false;
            }
        }
        return sb.toString();
    }
    
    /**插入语句及其参数
     *
     */
    static class PrepareInsert{
        /**
         * sql holds "insert into t (cols,date)" and valueSql holds " values (...)"; executeInsert
         * joins them, and param supplies every #{} name used in valueSql.
         */
        private String sql;
        private String valueSql;
        private Map<String, Object> param;
        
        
        PrepareInsert(String sql, String valueSql, Map<String, Object> param) {
            super();
            this.sql = sql;
            this.valueSql = valueSql;
            this.param = param;
        }
        public String getSql() {
            return sql;
        }
        public String getValueSql() {
            return valueSql;
        }
        public Map<String, Object> getParam() {
            return param;
        }
        
        
        
    }

}
