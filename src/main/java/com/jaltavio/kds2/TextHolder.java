/*
 * Mutable holder for one string, readable through the field or getText.
 */
package com.jaltavio.kds2;

public class TextHolder {
    public String text;

    // 构造函数，参数为要存储的文本
    public TextHolder(String text) {
        this.text = text;
    }

    // 获取存储的文本
    public String getText() {
        return text;
    }
}
