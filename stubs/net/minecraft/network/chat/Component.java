/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

/** A text: literal, or a translation key with arguments that resolves through the lang file. */
public final class Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args.clone(), true);
    }

    public String getString() {
        if (!translatable) {
            return text;
        }
        Object[] resolved = Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg))
                .toArray();
        return String.format(Language.getOrDefault(text), resolved);
    }

    @Override
    public String toString() {
        return getString();
    }
}
