package delegate;

/**
 * What a {@link app.core.Handle} hands out; nothing in this app implements it.
 */
public interface Delegate {
}
