package unnamed;

/**
 * Adds nothing to AtCommandBase. It only provides a final concrete type.
 */
public final class SimpleAtCommand extends AtCommandBase {
}
