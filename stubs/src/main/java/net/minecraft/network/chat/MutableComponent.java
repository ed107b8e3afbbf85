// Stand-in for Minecraft's MutableComponent: a component that more parts can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {

    /** Minecraft's argument slots: %s in order, or %1$s by position. */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    private String translate() {
        String format = Language.getInstance().getOrDefault(key);
        // A %% stays as two characters here, where Minecraft prints one %.
        Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // A missing argument gives empty text here; Minecraft treats it as a format error.
            Object arg = index < args.length ? args[index] : "";
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    arg instanceof Component component ? component.getString() : String.valueOf(arg)));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
