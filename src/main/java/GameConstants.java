/**
 * An empty interface; implementing it adds no constants or methods.
 */
public interface GameConstants {
}
