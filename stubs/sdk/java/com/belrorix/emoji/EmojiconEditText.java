// Stand-in for the emojicon library's text field. Emoji are drawn by the system font, so it is a
// plain EditText; EmojiconsFragment types into it.
package com.belrorix.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
