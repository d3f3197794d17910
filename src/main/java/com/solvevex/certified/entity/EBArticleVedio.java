/*
 * Carries a single mutable integer choice value, given at construction and changeable afterwards
 * through the setter.
 */
package com.solvevex.certified.entity;

public class EBArticleVedio {

    private int chooseType;

    public EBArticleVedio(int chooseType) {
        this.chooseType = chooseType;
    }

    public int getChooseType() {
        return chooseType;
    }

    public void setChooseType(int chooseType) {
        this.chooseType = chooseType;
    }
}
