/**
 * Declares no members, so it only names a type for implementers.
 */
public interface Commandable {
}
