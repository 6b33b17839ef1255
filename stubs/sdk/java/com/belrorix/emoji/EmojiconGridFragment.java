// Stand-in for the emojicon library's grid page. Here EmojiconsFragment shows the grid itself;
// this class only carries the click callback type that the chat screens implement.
package com.belrorix.emoji;

import com.belrorix.emoji.emoji.Emojicon;

public class EmojiconGridFragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
