/*
 * Plain holder filled by FaceConversionUtil.getFileText. id is the drawable resource id found from
 * faceName, and character is the code that getExpressionString replaces with that drawable.
 */
package com.solvevex.certified.utils;

/**
 * 一个表情：图片资源、图片名与文本中的表情码(如 [微笑])
 */
public class ChatEmoji {
    private int id;
    private String faceName;
    private String character;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
