// Stand-in for the game's chat hover event.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /**
     * Only SHOW_TEXT exists here, unlike the game's item and entity actions.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {}
    }
}
