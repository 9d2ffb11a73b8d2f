/**
 * Declares no members; implementing it adds nothing.
 */
public interface Tickable {
}
