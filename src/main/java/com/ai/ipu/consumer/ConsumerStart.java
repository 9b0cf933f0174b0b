/*
 * Reads the consumed topics from CommonConfig and, for each one whose settings pass
 * ConsumerManager's check, either keeps a Kafka consumer keyed by the topic's index in the full
 * topic list or starts a RocketMQ push consumer whose listener saves each message. That index,
 * called logType, is what save and ConsumerManager use to find the table and the message layout.
 * Kafka consumers are then polled in a loop on the calling thread. With RocketMQ, main returns
 * once its consumers are started.
 */
package com.ai.ipu.consumer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.consumer.common.ConsumerManager;
import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.consumer.kafka.KafkaManager;
import com.ai.ipu.consumer.rocketmq.RocketmqManager;
import com.ai.ipu.consumer.util.ConsumerConstant;
import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * 启动类：按consumer.type从Kafka或RocketMQ消费指定的topic，每条消息保存为topic对应数据库表的一行
 */
public class ConsumerStart {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(ConsumerStart.class);

    private ConsumerStart() {
    }

    public static void main(String[] args) {
        List<String> topics = Arrays.asList(CommonConfig.getTopics());
        Map<Integer, KafkaConsumer<String, String>> kafkaConsumers = new HashMap<>();
        for (String topic : CommonConfig.getConsumerTopics()) {
            // The index is taken in getTopics, not in getConsumerTopics, so when topicStr narrows
            // the list to login, login still gets its index 1 from the full list.
            int logType = topics.indexOf(topic);
            if (ConsumerManager.isInvalidConsumerConfig(logType)) {
                continue;
            }
            if (ConsumerConstant.KAFKA_CONSUMER_TYPE.equals(CommonConfig.getConsumerType())) {
                kafkaConsumers.put(logType, KafkaManager.getConsumer(topic));
            } else if (ConsumerConstant.ROCKETMQ_CONSUMER_TYPE.equals(CommonConfig.getConsumerType())) {
                Consumer consumer = RocketmqManager.getConsumer(topic);
                // 保存失败时监听器抛出异常，消息稍后重新投递
                consumer.subscribe(topic, "*", (message, context) -> {
                    save(logType, new String(message.getBody(), StandardCharsets.UTF_8));
                    return Action.CommitMessage;
                });
                consumer.start();
            }
        }
        // Kafka的消费者在本线程中轮流拉取
        while (!kafkaConsumers.isEmpty()) {
            kafkaConsumers.forEach((logType, consumer) -> {
                // Each poll waits up to 100 ms when no records are ready, so with two idle topics
                // one round takes about 200 ms.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
                    try {
                        save(logType, record.value());
                    } catch (IllegalStateException e) {
                        // 位置自动提交，消息无法退回：记下未保存消息的位置，继续消费
                        LOGGER.error("消息未保存：" + record.topic() + "-" + record.partition() + "，offset " + record.offset());
                    }
                }
            });
        }
    }

    /**
     * JSON对象的消息按字段名保存，其余的按'###'分隔的位置保存
     */
    private static void save(int logType, String message) {
        if (JSON.isValidObject(message)) {
            String table = CommonConfig.getTableByTopic(CommonConfig.getTopics()[logType]);
            // The column named third is stamped with the time of saving, as ConsumerManagerTest
            // checks for create_time.
            ConsumerManager.saveBehaviorLog(JSON.parseObject(message), CommonConfig.getTableColumns(table), "create_time", table);
        } else {
            // A message such as u1###click###12###1700000000000 is not a JSON object and is stored
            // by position for its logType.
            ConsumerManager.saveBehaviorLog(logType, message);
        }
    }
}
