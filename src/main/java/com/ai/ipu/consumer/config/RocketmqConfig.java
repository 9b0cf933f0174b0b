/*
 * Holds the RocketMQ properties in a static map, filled once on first use and read through string
 * getters. A failed load is only logged and leaves proMap null, so each getter then throws
 * NullPointerException.
 */
package com.ai.ipu.consumer.config;

import com.ai.ipu.basic.file.PropertiesHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.consumer.util.ConsumerConstant;

import java.io.IOException;
import java.util.Map;

/**
 * Loaded once, when the class is first used, from com/ai/ipu/consumer/rocketmq.properties.
 */
public final class RocketmqConfig {
	
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(RocketmqConfig.class);
	
	/**
	 * 配置文件的key-value映射
	 */
	private static Map<String, ?> proMap;
	
	static {
		try {
			proMap = new PropertiesHelper(ConsumerConstant.ROCKETMQ_DEFAULT_CONFIG + ".properties").getProMap();
		} catch (IOException e) {
			LOGGER.error("rocketmq配置文件未定义", e);
		}
	}

	private RocketmqConfig() {
	}
	
	/**
	 * 获取阿里云AccessKey
	 * 
	 * @return 返回AccessKey
	 */
	public static String getAccessKeyId() {
		// The tests give this key and the secret to the ONS producer as AccessKey and SecretKey.
		return (String) proMap.get("access.key.id");
	}
	
	/**
	 * 获取阿里云SecretKey
	 * 
	 * @return 返回SecretKey
	 */
	public static String getAccessKeySecret() {
		return (String) proMap.get("access.key.secret");
	}
	
	/**
	 * 获取NameServer地址
	 * 
	 * @return 返回NameServer地址
	 */
	public static String getNameSrvAddr() {
		// Expected as host:port: StubBrokers splits it on ':' to get the name server's port and
		// the broker's IP.
		return (String) proMap.get("namesrv.addr");
	}
}
