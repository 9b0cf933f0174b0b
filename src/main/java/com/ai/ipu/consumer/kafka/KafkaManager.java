/*
 * Builds and caches Kafka consumers with string keys and values, one per topic and partition
 * selection, in a static HashMap shared by all callers. The partition selection comes from the JVM
 * system property partitionStr. When it is set, the consumer is assigned those partitions
 * directly; otherwise it subscribes to the whole topic through its consumer group. Connection,
 * group and commit settings come from KafkaConfig and CommonConfig.
 */
package com.ai.ipu.consumer.kafka;

import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.consumer.config.KafkaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

public class KafkaManager {
    private static Map<String, KafkaConsumer<String, String>> consumerMap = new HashMap<>();

    private KafkaManager() {
    }

    public static KafkaConsumer<String, String> getConsumer(String topic) {
        String partitionStr = System.getProperty("partitionStr");
        // The cache key is the topic joined to the raw property value, so with no property
        // "orders" maps to "ordersnull" and with "0-2" it maps to "orders0-2".
        if (consumerMap.get(topic + partitionStr) == null) {
            Properties consumerProf = new Properties();
            consumerProf.put("bootstrap.servers", KafkaConfig.getZkConnect());
            consumerProf.put("group.id", KafkaConfig.getGroupId());
            consumerProf.put("auto.commit.interval.ms", KafkaConfig.getAutoCommitIntervalMs());
            consumerProf.put("rebalance.max.retries", KafkaConfig.getRebalanceMaxRetries());
            consumerProf.put("rebalance.backoff.ms", KafkaConfig.getRebalanceBackoffMs());
            consumerProf.put("enable.auto.commit", "true");
            consumerProf.put("auto.offset.reset", "latest");
            // The largest fetch per partition equals the configured maximum frame length.
            consumerProf.put("max.partition.fetch.bytes", CommonConfig.getMaxFrameLength());
            consumerProf.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            consumerProf.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<>(consumerProf);
            if (null != partitionStr && !"".equals(partitionStr)) {
                Collection<TopicPartition> partitionCollection = new ArrayList<>();
                // Partition numbers are separated by dashes, so "0-2" yields partitions 0 and 2 of
                // the topic. A part that is not an integer makes parseInt throw
                // NumberFormatException, and then nothing is cached.
                for (String partition : partitionStr.split("-")) {
                    TopicPartition topicPartition = new TopicPartition(topic, Integer.parseInt(partition));
                    Collections.addAll(partitionCollection, topicPartition);
                }
                // Manual assignment reads only the listed partitions and does not take part in
                // group rebalancing.
                kafkaConsumer.assign(partitionCollection);
            } else {
                kafkaConsumer.subscribe(Collections.singletonList(topic));
            }
            consumerMap.put(topic + partitionStr, kafkaConsumer);
        }
        return consumerMap.get(topic + partitionStr);
    }
}
