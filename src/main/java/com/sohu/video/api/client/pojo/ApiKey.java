/*
 * Mutable holder for one key and its status; status is an Integer, so it stays null when never
 * set.
 */
package com.sohu.video.api.client.pojo;

/**
 * 服务器下发的api key, 读自 data.apikeys 的每一项
 */
public class ApiKey {

    private String key;
    private Integer status;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}
