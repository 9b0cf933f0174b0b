/*
 * Checks two things: that topicStr narrows the consumed topics to configured ones, and that
 * partitionStr makes KafkaManager assign fixed partitions instead of subscribing.
 */
package com.ai.ipu.consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.consumer.kafka.KafkaManager;

import java.util.Set;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

/**
 * CommonConfig reads topicStr once, when it loads; Surefire gives each test class a JVM of its own.
 */
class ChosenTopicsAndPartitionsTest {
    static {
        // Topics in topicStr are separated by '-'. not_configured is not among the configured
        // topics, so it is dropped.
        System.setProperty("topicStr", "login-not_configured");
    }

    @Test
    void consumesOnlyConfiguredChosenTopics() {
        assertArrayEquals(new String[] {"login"}, CommonConfig.getConsumerTopics());
    }

    @Test
    void assignsOnlyChosenPartitionsWithoutJoiningTheGroup() {
        // Set before KafkaManager is first used. The value 0-1 becomes partitions 0 and 1 of the
        // topic.
        System.setProperty("partitionStr", "0-1");
        KafkaConsumer<String, String> consumer = KafkaManager.getConsumer("login");
        assertEquals(Set.of(new TopicPartition("login", 0), new TopicPartition("login", 1)), consumer.assignment());
        assertTrue(consumer.subscription().isEmpty());
    }
}
