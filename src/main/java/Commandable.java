public interface Commandable {
    int dd = ScreenConstants.VIEW_HEIGHT;
}
