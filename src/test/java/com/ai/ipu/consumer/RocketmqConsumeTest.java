/*
 * Starts the RocketMQ name server and broker from StubBrokers and switches the consumer type to
 * rocketmq in CommonConfig's live map before main reads it. It then sends one message per topic
 * with an ONS producer and waits for the rows. Here main returns once its push consumers are
 * started, so it runs on the test thread.
 */
package com.ai.ipu.consumer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.consumer.config.RocketmqConfig;
import com.ai.ipu.consumer.util.ConsumerConstant;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
class RocketmqConsumeTest {

    @Test
    @SuppressWarnings("unchecked")
    void storesEachMessageSentToAConfiguredTopic() throws Exception {
        StubBrokers.startRocketmq();
        ((Map<String, Object>) CommonConfig.getProMap()).put(ConsumerConstant.CONSUMER_TYPE, ConsumerConstant.ROCKETMQ_CONSUMER_TYPE);
        ConsumerStart.main(new String[0]);
        Properties properties = new Properties();
        properties.put("ProducerId", "PID_test");
        properties.put("AccessKey", RocketmqConfig.getAccessKeyId());
        properties.put("SecretKey", RocketmqConfig.getAccessKeySecret());
        properties.put("NAMESRV_ADDR", RocketmqConfig.getNameSrvAddr());
        Producer producer = ONSFactory.createProducer(properties);
        producer.start();
        String id = "r" + System.currentTimeMillis();
        producer.send(new Message("behavior", "test", (id + "###buy###7###1700000000000").getBytes(UTF_8)));
        // The upper-case USER_ID key still finds user_id, and a login_time of 0 is stored as null.
        producer.send(new Message("login", "test", ("{\"USER_ID\":\"" + id + "\",\"login_time\":0}").getBytes(UTF_8)));
        producer.shutdown();
        assertEquals(List.of(List.of("buy", "7", "1700000000")),
                Rows.await("select action, amount, unix_timestamp(visit_time) from behavior_log where user_id = ?", id));
        // List.of rejects null elements, hence Arrays.asList for the single null column.
        assertEquals(List.of(Arrays.asList((String) null)), Rows.await("select login_time from login_log where user_id = ?", id));
    }
}
