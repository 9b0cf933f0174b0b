/*
 * Runs ConsumerStart against a broker from StubBrokers, produces one positional and one JSON
 * message, and waits for both rows. main runs on a daemon thread because its Kafka loop never
 * returns; the daemon flag lets the JVM exit after the test.
 */
package com.ai.ipu.consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.consumer.config.KafkaConfig;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
class KafkaConsumeTest {

    @Test
    void storesEachMessageProducedToAConfiguredTopic() throws Exception {
        StubBrokers.startKafka();
        // No topicStr is set here, so every configured topic is consumed.
        assertArrayEquals(CommonConfig.getTopics(), CommonConfig.getConsumerTopics());
        Thread start = new Thread(() -> ConsumerStart.main(new String[0]));
        start.setDaemon(true);
        start.start();
        Map<String, Object> servers = Map.of("bootstrap.servers", KafkaConfig.getZkConnect());
        try (Admin admin = Admin.create(servers)) {
            // auto.offset.reset is latest: produce only once the group has committed a position for every partition
            while (admin.listConsumerGroupOffsets(KafkaConfig.getGroupId()).partitionsToOffsetAndMetadata().get().size() < 4) {
                Thread.sleep(200);
            }
        }
        String id = "k" + System.currentTimeMillis();
        // Closing the producer at the end of the try block sends any buffered records before the
        // rows are awaited.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(servers, new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>("behavior", id + "###click###5###1700000000000"));
            // The userId key is matched to the user_id column, and login_time in milliseconds is
            // read back in seconds.
            producer.send(new ProducerRecord<>("login", "{\"userId\":\"" + id + "\",\"login_time\":1700000000000}"));
        }
        assertEquals(List.of(List.of("click", "5", "1700000000")),
                Rows.await("select action, amount, unix_timestamp(visit_time) from behavior_log where user_id = ?", id));
        assertEquals(List.of(List.of("1700000000")), Rows.await("select unix_timestamp(login_time) from login_log where user_id = ?", id));
    }
}
