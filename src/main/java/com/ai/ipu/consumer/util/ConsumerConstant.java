/*
 * Holds shared constants: configuration key names and prefixes, consumer type codes, default
 * config paths, and the separators and regular expressions used to split messages and parameters.
 */
package com.ai.ipu.consumer.util;

/**
 * @Title: 常用常量
 * @Description: 常用常量
 */
public class ConsumerConstant {
    public static final int BINARY_1024 = 1024;

    public static final String COMMON_CONFIG = "common";

    public static final String CONSUMER_CONFIG = "consumer";

    public static final String KAFKA_DEFAULT_CONFIG = "com/ai/ipu/consumer/kafka";

    public static final String ROCKETMQ_DEFAULT_CONFIG = "com/ai/ipu/consumer/rocketmq";

    /**
     * Type codes are strings, so they are compared as text rather than as numbers.
     */
    public static final String KAFKA_CONSUMER_TYPE = "0";

    /**
     * The RocketMQ type code differs from the Kafka code "0" only by its digit.
     */
    public static final String ROCKETMQ_CONSUMER_TYPE = "1";
    /**
     * 消息风格配置项前缀
     */
    public static final String PREFIX_MESSAGE_STYLE = "message.style.";
    /**
     * 表字段配置项前缀
     */
    public static final String PREFIX_TABLE_COLUMNS = "table.columns.";

    public static final String DATA_SOURCE = "data.source";

    public static final String CONSUMER_TYPE = "consumer.type";

    /**
     * RocketmqManager builds its consumer IDs with the same "CID_" text, but writes it as a
     * literal rather than using this constant.
     */
    public static final String PREFIX_CONSUMER_ID = "CID_";

    public static final String TOPIC = "topic";

    public static final String TABLE = "table";

    /**
     * 消息多条拼接的字符串
     */
    public static final String MESSAGE_SPLIT_STRING = "###";
    /**
     * 字段拆分的字符串
     */
    public static final String SPLIT_STRING = "\\|";
    /**
     * 参数拆分的字符串
     */
    public static final String PARAM_SPLIT_STRING = "-";
    /**
     * 匹配方括号的正则表达式
     */
    public static final String SQUARE_BRACKETS = "[\\[\\]]";
    /**
     * 匹配数组下标的正则表达式
     */
    public static final String ARRAY_SUBSCRIPT = "\\[\\d+]";

    /**
     * This is the key name only, while the value itself is read through CommonConfig.
     */
    public static final String MAX_FRAME_LENGTH = "max.frame.length";

    /**
     * 私有构造函数
     */
    private ConsumerConstant() {
    }
}
