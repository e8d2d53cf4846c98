/*
 * Reuses the whole link game of its parent and changes only how cells look. The adapter it returns
 * forwards font-size changes and cell views to a text-only adapter built on the same data list.
 */
package com.zalvorix.liquan.engcorner;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单词连连看（纯文字）：游戏与图片连连看 WordLinkMixActivity 相同，只是格子由 WordLinkAdapter 显示。
 */
public class WordLinkActivity extends WordLinkMixActivity {

    @Override
    protected WordLinkMixAdapter createWordLinkAdapter(ArrayList<HashMap<String, String>> datas) {
        // Both adapters get the same list, so the positions the game uses refer to the same words
        // in the text adapter's views.
        final WordLinkAdapter textAdapter = new WordLinkAdapter(this, datas);
        // 字号设置和格子视图都交给 WordLinkAdapter
        return new WordLinkMixAdapter(this, datas) {
            @Override
            public void setWordNameFontSize(int sizeIndex) {
                textAdapter.setWordNameFontSize(sizeIndex);
            }

            @Override
            public void setWordDescFontSize(int sizeIndex) {
                textAdapter.setWordDescFontSize(sizeIndex);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return textAdapter.getView(position, convertView, parent);
            }
        };
    }
}
