package com.jaltavio.kds2.vo;

/**
 * A category (code, name and parent code), from the REST "cate" action or the BST POS. Also
 * carries a log line to RestClient.postLog as (code, text, "").
 */
public class Cate {
    private String code;

    private String name;

    private String parentCode;

    public Cate(String code, String name, String parentCode) {
        this.code = code;
        this.name = name;
        this.parentCode = parentCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getParentCode() {
        return parentCode;
    }
}
