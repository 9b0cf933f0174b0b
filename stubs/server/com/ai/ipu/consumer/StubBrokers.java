package com.ai.ipu.consumer;

import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.consumer.config.KafkaConfig;
import com.ai.ipu.consumer.config.RocketmqConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaRaftServer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in servers for tests and for starting by hand: a single-node Kafka broker on the address of
 * kafka.properties, and an Apache RocketMQ name server and broker in place of the Aliyun ONS service, on the
 * address of rocketmq.properties. Each keeps its data in a new folder under target/.
 * Usage: StubBrokers kafka|rocketmq ...
 */
public final class StubBrokers {
    private StubBrokers() {
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            if ("kafka".equals(arg)) {
                startKafka();
            } else {
                startRocketmq();
            }
        }
    }

    public static void startKafka() throws Exception {
        String dir = Files.createTempDirectory(Paths.get("target"), "kafka").toAbsolutePath().toString();
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@localhost:9093");
        props.put("listeners", "PLAINTEXT://" + KafkaConfig.getZkConnect() + ",CONTROLLER://localhost:9093");
        props.put("controller.listener.names", "CONTROLLER");
        props.put("log.dirs", dir);
        // A single node cannot meet Kafka's default of three replicas for the offsets topic, so
        // this sets it to one.
        props.put("offsets.topic.replication.factor", "1");
        // Kafka by default waits 3000 ms before a new group's first rebalance; zero lets consumers
        // start at once.
        props.put("group.initial.rebalance.delay.ms", "0");
        // Topics created on first use get two partitions here, not Kafka's default of one.
        props.put("num.partitions", "2");
        new Formatter().setNodeId(1).setClusterId(Uuid.randomUuid().toString()).setDirectories(List.of(dir))
                .setMetadataLogDirectory(dir).setControllerListenerName("CONTROLLER")
                .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).setPrintStream(System.out).run();
        new KafkaRaftServer(kafka.server.KafkaConfig.fromProps(props, false), Time.SYSTEM).startup();
    }

    /**
     * Creates the topics of common.properties before the broker registers, so consumers find them at once.
     */
    public static void startRocketmq() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "rocketmq").toAbsolutePath().toString());
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        String[] address = RocketmqConfig.getNameSrvAddr().split(":");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(Integer.parseInt(address[1]));
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(RocketmqConfig.getNameSrvAddr());
        brokerConfig.setBrokerIP1(address[0]);
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setHaListenPort(10912);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        for (String topic : CommonConfig.getTopics()) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.start();
    }
}
