package io.zalvilix.clash.service.remote;

interface IRemoteService {
    void writeProfileConfig(String profileText, String groupName, String proxyName);
    boolean changeProxy(String groupName, String proxyName);
}
