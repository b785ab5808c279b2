// Stand-in for androidx.emoji's EmojiCompat: init does nothing; the platform font draws emoji.
package androidx.emoji.text;

public class EmojiCompat {

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        return new EmojiCompat();
    }

    public abstract static class Config {

        protected Config() {
        }
    }
}
