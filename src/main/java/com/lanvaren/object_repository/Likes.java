/*
 * Gives each like state a fixed integer code and converts codes back to states.
 */
package com.lanvaren.object_repository;

public class Likes {
    public enum Like {
        None(0),
        Liked(1),
        Disliked(2);

        public final int value;

        private Like(int value){
            this.value = value;
        }

        /**
         * Scans all three constants; an unknown code such as 3 returns null rather than throwing,
         * so callers must check.
         */
        public static Like fromValue(int value) {
            for (Like like : Like.values() ) {
                if (like.value == value)
                    return like;
            }
            return null;
        }


    }
}
