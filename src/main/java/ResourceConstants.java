/**
 * Declares no members; nothing is inherited from it.
 */
public interface ResourceConstants {
}
