/*
 * Reads common.properties once in a static initializer and serves its settings through static
 * getters. The pipe-separated topic and table lists are paired by position into topicTables, but
 * only when both have the same length. The system property topicStr, split on '-', narrows the
 * topics this instance consumes to those that are also configured. If the file cannot be read, the
 * IOException is logged and the lists and property map stay null.
 */
package com.ai.ipu.consumer.config;

import com.ai.ipu.basic.file.PropertiesHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.consumer.util.ConsumerConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommonConfig {
	
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CommonConfig.class);
	
	/**
	 * 配置文件的key-value映射
	 */
	private static Map<String, ?> proMap;
	
	/**
	 * 主题列表
	 */
	private static String[] topics;
	
	/**
	 * 数据库表列表
	 */
	private static String[] tables;
	
	/**
	 * 实例相关的topic
	 */
	private static String[] consumerTopics;
	
	
	/**
	 * topic和表的映射
	 */
	private static Map<String,String> topicTables = new HashMap<>(16);
	
	
	static {
		try {
			PropertiesHelper config = new PropertiesHelper("common.properties");
			String topic = (String) config.get("topic");
			String table = (String) config.get("table");
			topics = topic.split("\\|");
			//从系统属性中获取消费的topic
			String topicStr = System.getProperty("topicStr");
			LOGGER.debug("指定消费的topic为"+topicStr+(null == topicStr || "".equals(topicStr)?", 使用默认的配置。":""));
			//存放指定消费的topic
			List<String> topicList = new ArrayList<>();
			//指定了topic时只保留已配置的topic，否则使用默认的
			if(null != topicStr && !"".equals(topicStr)) {
				// For example, topicStr "a-b" with configured topics "a|c" keeps only "a".
				String[] configTopics = topicStr.split("-");
				for(String s : configTopics) {
					// containsTopic reads topics, which must already be split above.
					if(containsTopic(s)) {
						topicList.add(s);
					}
				}
				
				// If none of the requested topics are configured, this is an empty array, not
				// null, so getConsumerTopics returns no topics instead of falling back to all of
				// them.
				consumerTopics = topicList.toArray(new String[0]);
			}
			
			tables = table.split("\\|");
			proMap = config.getProMap();
			// When the lengths differ, topicTables stays empty and getTableByTopic returns null
			// for every topic.
			if(topics!=null&&tables!=null&&topics.length==tables.length) {
			    for(int i =0; i< topics.length; i++) {
			        topicTables.put(topics[i], tables[i]);
			    }
			}
		} catch (IOException e) {
			LOGGER.error("common自定义配置文件未定义", e);
		}
	}

	private CommonConfig() {
	}
	
	
	/**
	 * 根据topic获取消息格式串
	 * 
	 * @return 返回消息格式字符串
	 */
	public static String getMessageStyle(String topic) {
		return (String) proMap.get("message.style."+topic);
	}
	
	/**
	 * 根据表名获取表的列名
	 * 
	 * @param tableName 表名
	 * @return 返回数据库表字段
	 */
	public static String[] getTableColumns(String tableName) {
		String tableColumnsStr = (String) proMap.get("table.columns." + tableName);
		// The property "table.columns.<tableName>" holds column names separated by '###'.
		return tableColumnsStr.split("###");
	}
	
	/**
	 * 获取数据源的名称
	 * 
	 * @return 返回数据源名称
	 */
	public static String getDataSource() {
		return (String) proMap.get("data.source");
	}
	
	/**
     * 获取消费者的type
     * 
     * @return 返回消费者的类型
     */
	public static String getConsumerType() {
        return (String) proMap.get("consumer.type");
    }
	
	
	/**
	 * 获取主题列表
	 * 
	 * @return 返回所有的主题
	 */
	public static String[] getTopics() {
		return topics;
	}
	
	/**
     * 获取消费的主题列表
     * 
     * @return 返回指定消费的主题，未指定时返回所有的主题
     */
    public static String[] getConsumerTopics() {
        // consumerTopics is set only when topicStr was given, so otherwise every configured topic
        // is consumed.
        return null==consumerTopics?topics:consumerTopics;
    }
	
	
	/**
	 * 获取数据库表列表
	 * 
	 * @return 返回数据库列表
	 */
	public static String[] getTables() {
		return tables;
	}
	
	public static boolean containsTopic(String topic) {
		for(String t : topics) {
			// Matching is exact and case-sensitive.
			if(topic.equals(t)) {
				return true;
			}
		}
		return false;
	}

	public static Map<String,?> getProMap(){
		return proMap;
	}
	
    /**
     * 获取topic和数据库表映射
     *
     * @return topic和数据库表映射
     */
    public static Map<String,String> getTopicTables() {
        return topicTables;
    }
    
    /**
     * 根据topic获取数据库表
     *
     * @param topic topic
     * @return 数据库表
     */
    public static String getTableByTopic(String topic) {
        return topicTables.get(topic);
    }
	
	/**
	 * 获取frame的最大长度
	 * @return frame的最大长度
	 */
	public static int getMaxFrameLength() {
		String maxFrameLength = (String) proMap.get("max.frame.length");
		// The setting is multiplied twice by ConsumerConstant.BINARY_1024, and a missing key
		// counts as 1, so "4" gives four times that square.
		return (maxFrameLength == null ? 1 : Integer.parseInt(maxFrameLength)) * ConsumerConstant.BINARY_1024 * ConsumerConstant.BINARY_1024;
	}
}
