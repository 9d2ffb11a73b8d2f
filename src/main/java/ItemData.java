public final class ItemData {

}
