/*
 * Sets type to 1, which switches the article lists, broadcast action and removed-category key.
 */
package com.solvevex.certified.fragment;

/**
 * 爆文：与排行相同的分类页面，文章按阅读率排列；删除的分类单独记录。
 */
public class BlastingFragment extends RankingListFragment {

    public static final String RANK_OTHERCG = "blast_other_category";

    public BlastingFragment() {
        type = 1;
    }
}
