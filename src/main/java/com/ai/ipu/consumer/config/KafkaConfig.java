/*
 * Holds the settings of the Kafka properties file in a static map, which the static block fills
 * once, and hands out single values as strings.
 */
package com.ai.ipu.consumer.config;

import com.ai.ipu.basic.file.PropertiesHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.consumer.util.ConsumerConstant;

import java.io.IOException;
import java.util.Map;

/**
 * Loaded once, when the class is first used, from com/ai/ipu/consumer/kafka.properties.
 */
public final class KafkaConfig {
	
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(KafkaConfig.class);
	
	/**
	 * 配置文件的key-value映射
	 */
	private static Map<String, ?> proMap;
	
	static {
		// If the file cannot be read, the error is only logged and proMap stays null, so every
		// getter then throws NullPointerException.
		try {
			proMap = new PropertiesHelper(ConsumerConstant.KAFKA_DEFAULT_CONFIG + ".properties").getProMap();
		} catch (IOException e) {
			LOGGER.error("kafka配置文件未定义", e);
		}
	}

	private KafkaConfig() {
	}
	
	/**
	 * 获取Kafka broker列表
	 * 
	 * @return 返回bootstrap.servers
	 */
	public static String getZkConnect() {
		// The zk.connect value is used as a host:port broker address: the tests pass it as
		// bootstrap.servers, and StubBrokers listens on it.
		return (String) proMap.get("zk.connect");
	}
	
	/**
	 * 获取消费组
	 * 
	 * @return 返回group.id
	 */
	public static String getGroupId() {
		return (String) proMap.get("group.id");
	}
	
	public static String getAutoCommitIntervalMs() {
		return (String) proMap.get("auto.commit.interval.ms");
	}
	
	public static String getRebalanceMaxRetries() {
		return (String) proMap.get("rebalance.max.retries");
	}
	
	public static String getRebalanceBackoffMs() {
		return (String) proMap.get("rebalance.backoff.ms");
	}
}
