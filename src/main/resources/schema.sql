CREATE DATABASE IF NOT EXISTS consumer;
CREATE USER IF NOT EXISTS 'consumer'@'localhost' IDENTIFIED BY 'consumer';
GRANT ALL ON consumer.* TO 'consumer'@'localhost';
USE consumer;
CREATE TABLE IF NOT EXISTS behavior_log (
    user_id VARCHAR(32),
    action VARCHAR(10),
    amount INT,
    visit_time DATETIME,
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS login_log (
    user_id VARCHAR(32),
    login_time DATETIME,
    create_time DATETIME
);
