/*
 * Creates one Aliyun ONS consumer per topic and caches it in a static map. The consumer ID is
 * "CID_" plus the topic, and the credentials and name server address come from RocketmqConfig.
 */
package com.ai.ipu.consumer.rocketmq;

import com.ai.ipu.consumer.config.RocketmqConfig;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RocketmqManager {
    private static Map<String, Consumer> consumerMap = new HashMap<>();

    private RocketmqManager() {
    }

    public static Consumer getConsumer(String topic) {
        // computeIfAbsent builds the consumer only on the first request for a topic, so later
        // calls with that topic get the same instance.
        return consumerMap.computeIfAbsent(topic, s -> {
            Properties properties = new Properties();
            properties.put("ConsumerId", "CID_" + topic);
            // AccessKey 阿里云身份验证
            properties.put("AccessKey", RocketmqConfig.getAccessKeyId());
            // SecretKey 阿里云身份验证
            properties.put("SecretKey", RocketmqConfig.getAccessKeySecret());
            properties.put("NAMESRV_ADDR", RocketmqConfig.getNameSrvAddr());
            return ONSFactory.createConsumer(properties);
        });
    }
}
