/*
 * Turns emoji codes in text into inline images and supplies paged emoji lists for a picker. One
 * shared instance, obtained from getInstace, holds the table read from the emoji asset.
 * getFileText fills emojis, emojiMap and emojiLists on its first successful run, and later calls
 * return at once. getExpressionString loads the table itself before scanning, but callers that
 * read emojiLists must call getFileText first.
 */
package com.solvevex.certified.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：文本中的表情码(如 [微笑])显示为表情图片。表情表在 assets/emoji，每行 "图片名,表情码"
 */
public class FaceConversionUtil {
    //每页表情数
    private static final int PAGE_SIZE = 20;
    /**
     * Matches one bracketed run with no brackets inside it, such as [微笑]. In "[[a]" only "[a]"
     * matches.
     */
    private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]]+\\]");
    private static FaceConversionUtil mFaceConversionUtil;

    //表情码 -> 图片资源
    private HashMap<String, Integer> emojiMap = new HashMap<String, Integer>();
    private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
    //按页分好的表情
    public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();

    private FaceConversionUtil() {
    }

    public static FaceConversionUtil getInstace() {
        if (mFaceConversionUtil == null) {
            mFaceConversionUtil = new FaceConversionUtil();
        }
        return mFaceConversionUtil;
    }

    /**
     * 把文本中认识的表情码换成图片，其余文字不变
     */
    public SpannableString getExpressionString(Context context, String str) {
        getFileText(context);
        SpannableString spannableString = new SpannableString(str == null ? "" : str);
        Matcher matcher = FACE.matcher(spannableString);
        // Images are 20dp square, so at density 3.0 the size is 60 pixels.
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        while (matcher.find()) {
            Integer resId = emojiMap.get(matcher.group());
            if (resId != null) {
                spannableString.setSpan(imageSpan(context, resId, size), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * 一个表情的文本，用于插入输入框
     */
    public SpannableString addFace(Context context, ChatEmoji emoji) {
        SpannableString spannableString = new SpannableString(emoji.getCharacter());
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        spannableString.setSpan(imageSpan(context, emoji.getId(), size), 0, emoji.getCharacter().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private ImageSpan imageSpan(Context context, int resId, int size) {
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, size, size);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    /**
     * 读取表情表(只读一次)
     */
    public void getFileText(Context context) {
        // A non-empty list means the table is already loaded. If loading found no usable line, the
        // list stays empty and the asset is read again on the next call.
        if (!emojis.isEmpty()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // For "smile,[微笑]" the name is smile and the code is [微笑]. A code containing a
                // comma is cut at that comma, and a line with fewer than two fields, such as a
                // blank line, is skipped.
                String[] item = line.trim().split(",");
                if (item.length < 2) {
                    continue;
                }
                // getIdentifier returns 0 when no drawable has that name, so such lines are
                // dropped.
                int resId = context.getResources().getIdentifier(item[0], "drawable", context.getPackageName());
                if (resId == 0) {
                    continue;
                }
                ChatEmoji emoji = new ChatEmoji();
                emoji.setId(resId);
                emoji.setFaceName(item[0]);
                emoji.setCharacter(item[1]);
                emojis.add(emoji);
                // A later line with the same code replaces the map entry but still adds a second
                // ChatEmoji, so both appear in the pages.
                emojiMap.put(item[1], resId);
            }
            reader.close();
        } catch (IOException e) {
            Log.e("FaceConversionUtil", "emoji", e);
        }
        // Splits the list into pages of PAGE_SIZE, so 45 emojis give pages of 20, 20 and 5. Each
        // page is a subList view backed by emojis.
        for (int i = 0; i < emojis.size(); i += PAGE_SIZE) {
            emojiLists.add(emojis.subList(i, Math.min(i + PAGE_SIZE, emojis.size())));
        }
    }
}
