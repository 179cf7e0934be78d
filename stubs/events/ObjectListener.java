// Engine stand-in: base of EventDispatcher.EventListener, taking any object (so overrides may type it Any or Any?).
package events;

public interface ObjectListener {
    void onEvent(Object event);
}
