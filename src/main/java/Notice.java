public final class Notice {
    Notice(String a0, String a1) {
    }
}
