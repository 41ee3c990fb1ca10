/*
 * Plain mutable holder for a broker host, port, topic prefix and secure flag, all set in the
 * constructor and changeable through the setters.
 */
package com.jaltavio.util.mqtt;

public class MqttConnectionConfig {
    public String topicPrefix;

    public int port;

    public String host;

    public boolean secure;

    /**
     * Values are stored exactly as given, with no checks: the port is not range-checked and null
     * strings are kept as null.
     */
    public MqttConnectionConfig(String host, String topicPrefix, int port, boolean secure) {
        this.host = host;
        this.topicPrefix = topicPrefix;
        this.port = port;
        this.secure = secure;
    }

    public String getTopicPrefix() {
        return topicPrefix;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setTopicPrefix(String topicPrefix) {
        this.topicPrefix = topicPrefix;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
