/*
 * Holds one string that is set in the constructor and can only be read afterwards.
 */
package com.solvevex.certified.entity;

/**
 * 正文编辑完成后通过 EventBus 发出的文章 JSON（含 content）
 */
public class MaterialArticles {

    private String material;

    public MaterialArticles(String material) {
        this.material = material;
    }

    public String getMaterial() {
        return material;
    }
}
