// Stand-in for the emojicon library's emoji entry: the emoji's characters.
package com.belrorix.emoji.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
